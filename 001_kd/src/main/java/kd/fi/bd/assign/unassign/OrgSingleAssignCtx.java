/*
 * Carries the unassign state for a single use org: the org id, the shared UnAssignCtx, and a map
 * from a parent org's account code to its OrgAcctParent. The constructor sizes that map from the
 * context's account-code tree map.
 */
package kd.fi.bd.assign.unassign;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 单个组织调用取消分配上下文
 */
public class OrgSingleAssignCtx implements Serializable {

    private static final long serialVersionUID = 6654782709896930585L;
    /**
     * 取消分配组织索引
     */
    private Long useOrgid;
    /**
     * 取消分配上下文
     */
    private UnAssignCtx assignCtx;

    /**
     * <br>
     * Key: 上级组织的科目编码
     * <br>
     * Value: 科目上下级信息
     */
    private Map<String, OrgAcctParent> oapopMap;

    /**
     * 按科目编码树节点数量初始化oapopMap
     */
    public OrgSingleAssignCtx(UnAssignCtx assignCtx, Long useOrgid) {
        this.assignCtx = assignCtx;
        this.useOrgid = useOrgid;
        // Requires assignCtx and its getCuAccountNumTreeNodeMap result to be non-null. The map's
        // size is only an initial capacity, so the map can still grow.
        this.oapopMap = new HashMap<>(assignCtx.getCuAccountNumTreeNodeMap().size());
    }

    public Long getUseOrgid() {
        return useOrgid;
    }

    public void setUseOrgid(Long useOrgid) {
        this.useOrgid = useOrgid;
    }

    public UnAssignCtx getAssignCtx() {
        return assignCtx;
    }

    public void setAssignCtx(UnAssignCtx assignCtx) {
        this.assignCtx = assignCtx;
    }

    public Map<String, OrgAcctParent> getOapopMap() {
        return oapopMap;
    }

    public void setOapopMap(Map<String, OrgAcctParent> oapopMap) {
        this.oapopMap = oapopMap;
    }
}
