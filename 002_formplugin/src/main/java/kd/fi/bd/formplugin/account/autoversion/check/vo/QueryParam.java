/*
 * Holds, in final fields, the inputs for looking up the organizations an account master id is
 * assigned to: the master id, the account table id and the candidate child organization ids.
 */
package kd.fi.bd.formplugin.account.autoversion.check.vo;

import java.util.List;

/**
 * 按科目主数据id查询分配组织的参数
 */
public class QueryParam {

    private final long masterId;

    private final long accountTableId;

    private final List<Long> allChildrenOrgIds;

    public QueryParam(long masterId, long accountTableId, List<Long> allChildrenOrgIds) {
        this.masterId = masterId;
        this.accountTableId = accountTableId;
        this.allChildrenOrgIds = allChildrenOrgIds;
    }

    public long getMasterId() {
        return masterId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public List<Long> getAllChildrenOrgIds() {
        return allChildrenOrgIds;
    }
}
