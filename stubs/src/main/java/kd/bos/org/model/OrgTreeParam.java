// Stand-in for the host platform: which org tree to build (view by id or number, start org).
package kd.bos.org.model;

public class OrgTreeParam {

    private Long id;
    private Long orgViewId;
    private String orgViewNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    /** The build type is not used here. */
    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
    }
}
