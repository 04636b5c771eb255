/*
 * Bundles the source organization, the source account table and the optional destination
 * organization and account table that select an account mapping. The source pair is validated on
 * construction, and the class has no setters, so the values stay fixed afterwards.
 */
package kd.fi.bd.accountmap;

import com.google.common.base.Preconditions;

/**
 * @Description 会计科目映射的各种入参组合对象
 */
public class AccountMappingParam {

    /**
     * 原科目对应组织
     */
    private Long srcOrgId;

    /**
     * 目标业务组织：如果为空表示查询政府会计科目映射关系
     */
    private Long destOrgId;

    /**
     * 原科目表
     */
    private Long srcAccountTableId;

    /**
     * 目标科目表
     */
    private Long destAccountTableId;

    /**
     * 映射关系传参：srcOrgId和srcAccountTableId必须为正数，否则抛出异常。
     * @param srcOrgId 原科目对应组织
     * @param srcAccountTableId 原科目表
     */
    public AccountMappingParam(Long srcOrgId, Long srcAccountTableId) {

        // Null, zero and negative ids all fail here with an IllegalArgumentException whose message
        // shows the value, e.g. "srcOrgId:0" or "srcOrgId:null".
        Preconditions.checkArgument(srcOrgId != null && srcOrgId > 0, "srcOrgId:" + srcOrgId);
        Preconditions.checkArgument(srcAccountTableId != null && srcAccountTableId > 0, "srcAccountTableId:" + srcAccountTableId);

        this.srcOrgId = srcOrgId;

        this.srcAccountTableId = srcAccountTableId;
    }

    /**
     * 映射关系传参：srcOrgId和srcAccountTableId必须为正数，否则抛出异常。
     * destOrgId和destAccounttableId如果为null表示获取政府会计科目映射工具
     * @param srcOrgId 原科目对应组织
     * @param destOrgId 目标业务组织
     * @param srcAccountTableId 原科目表
     * @param destAccountTableId 目标科目表
     */
    public AccountMappingParam(Long srcOrgId, Long destOrgId, Long srcAccountTableId, Long destAccountTableId) {
        // Delegating first means the source checks run before the destination values are set; the
        // destination ids are not checked and may be null.
        this(srcOrgId, srcAccountTableId);
        this.destOrgId = destOrgId;
        this.destAccountTableId = destAccountTableId;
    }


    public Long getSrcOrgId() {
        return srcOrgId;
    }

    public Long getDestOrgId() {
        return destOrgId;
    }

    public Long getSrcAccountTableId() {
        return srcAccountTableId;
    }

    public Long getDestAccountTableId() {
        return destAccountTableId;
    }
}
