// Stand-in for the host platform: one org-structure edge (org, its parent, duty/view).
package kd.bos.org.model;

public class OrgParam {

    private long id;
    private long parentId;
    private String duty;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }
}
