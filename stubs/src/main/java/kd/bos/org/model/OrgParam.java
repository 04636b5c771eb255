// Stand-in for the host platform: one org-structure edge (org, its parent, duty/view).
package kd.bos.org.model;

public class OrgParam {

    private long id;
    private long parentId;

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

    /** The duty is not used here. */
    public void setDuty(String duty) {
    }
}
