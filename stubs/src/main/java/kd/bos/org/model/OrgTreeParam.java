// Stand-in for the host platform: which org tree to build (view by id or number, start org, build type).
package kd.bos.org.model;

public class OrgTreeParam {

    private Long id;
    private Long orgViewId;
    private String orgViewNumber;
    private OrgTreeBuildType treeBuildType;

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

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
