/*
 * Checks whether a new child account may be added directly under its parent, must be blocked, or
 * must be assigned to subordinate use organizations. The constructor stores the account, and
 * check() runs the steps in order, returning at the first decisive one. The first step is a
 * versioning test done by isVersioned(). Next come later-period voucher or opening-balance data,
 * then versioned leaf parents and existing business data. The last step looks for several numbers
 * under one master id. Every step writes its outcome into one shared VersionBizCheckRst.
 * isVersioned() reads pAccount, which only check() sets.
 */
package kd.fi.bd.formplugin.account.autoversion.check;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.formplugin.account.autoversion.check.vo.QueryParam;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceMonitor;

public class HasBizOrAlreadyVersionedBySubOrgCheck {

    private Log logger = LogFactory.getLog(HasBizOrAlreadyVersionedBySubOrgCheck.class);

    /**
     * Single result object per checker; check() and isVersioned() only ever set flags on it and
     * never reset them, so calling check() again returns the same object with earlier flags still
     * set.
     */
    private VersionBizCheckRst versionBizCheckRst;

    private DynamicObject account;

    /**
     * Filled at the start of check(); isVersioned() uses it for its failure message, so it needs
     * check() to have run first.
     */
    private DynamicObject pAccount;

    /**
     * Organization ids under the account's create organization, used as the IN list of every SQL
     * query in check() and as the base set of organizations that later steps test.
     */
    private List allChildrenOrgIds;

    public HasBizOrAlreadyVersionedBySubOrgCheck(DynamicObject account) {
        this.account = account;
        this.versionBizCheckRst = new VersionBizCheckRst();
    }

    /**
     * 校验父科目在当前创建组织及其下级组织中的版本化与业务发生情况：
     * 1.下级组织已对父科目进行版本化时，校验不通过。
     * 2.父科目在当前版本之后有凭证或初始化余额数据时，校验不通过。
     * 3.父科目已版本化且为叶子、在下级组织有业务数据、或该科目在下级组织存在多个编码时，需要分配下级使用组织。
     */
    public VersionBizCheckRst check() {
        this.pAccount = account.getDynamicObject("parent");

        List<Long> currCreateOrgIds = new ArrayList<>(8);
        currCreateOrgIds.add(account.getLong("createorg_id"));
        // check() later removes createorg_id from a copy of this list, so the create organization
        // itself is expected to be among the returned ids.
        allChildrenOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", currCreateOrgIds, true);
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            logger.info("HasBizOrAlreadyVersionedBySubOrgCheck_allChildrenOrgIds: {},callSource: {}", JSONObject.toJSONString(allChildrenOrgIds), callSource);
        }

        // Several ids can match, because every account record with the parent's number in this
        // account table counts, whether it is used or registered in a subordinate organization.
        Set<Long> parentAccountIds = new HashSet<>(10);

        // 当前父科目在下级使用组织使用
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select u.fuseorgid,u.fdataid from t_bd_account_u as u");
        sqlBuilder.append("inner join t_bd_account as a on a.fid=u.fdataid");
        sqlBuilder.append("where a.fnumber = ?", pAccount.getString("number"));
        sqlBuilder.append("and a.faccounttableid = ?", account.getLong("accounttable_id"));
        sqlBuilder.appendIn("and u.fuseorgid ", allChildrenOrgIds);

        Set<Object> useOrgIds = new HashSet<>(10);
        // Use-organization ids come back as plain objects; they are converted to Long below.
        try (DataSet dataSet = DB.queryDataSet(HasBizOrAlreadyVersionedBySubOrgCheck.class.getName(), DBRoute.of("fi"), sqlBuilder)) {
            for (Row row : dataSet) {
                useOrgIds.add(row.get("fuseorgid"));
                parentAccountIds.add(row.getLong("fdataid"));
            }
        }

        sqlBuilder = new SqlBuilder();
        // The registration table only adds parent ids; its organizations are not collected into
        // useOrgIds.
        sqlBuilder.append("select u.fuseorgid,u.fdataid from t_bd_accountusereg as u");
        sqlBuilder.append("inner join t_bd_account as a on a.fid=u.fdataid");
        sqlBuilder.append("where a.fnumber = ?", pAccount.getString("number"));
        sqlBuilder.append("and a.faccounttableid = ?", account.getLong("accounttable_id"));
        sqlBuilder.appendIn("and u.fuseorgid ", allChildrenOrgIds);
        try (DataSet dataSet = DB.queryDataSet(HasBizOrAlreadyVersionedBySubOrgCheck.class.getName(), DBRoute.of("fi"), sqlBuilder)) {
            for (Row row : dataSet) {
                parentAccountIds.add(row.getLong("fdataid"));
            }
        }

        // Each value is parsed through toString() so that any numeric type from the row becomes a
        // Long.
        Set<Long> orgIds = useOrgIds.stream().map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
        orgIds.retainAll(allChildrenOrgIds);
        if (orgIds.size() > 0 && DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            logger.info("HasBizOrAlreadyVersionedBySubOrgCheck_assignToOrgids: {},callSource: {}", JSONObject.toJSONString(orgIds), callSource);
        }

        // Widens the set to every subordinate organization, used or not. For example, use orgs
        // {101} with children {100,101,102} give orgIds {100,101,102}.
        orgIds.addAll(allChildrenOrgIds);

        // 排除当前创建组织，判断是否已经版本化
        Set<Long> createOrgIds = new HashSet<>(orgIds);
        // With create org 100, this leaves {101,102}; if the create org has no other
        // organizations, the set is empty and the versioning test is skipped.
        createOrgIds.remove(account.getLong("createorg_id"));
        if (createOrgIds.size() > 0 && this.isVersioned(createOrgIds)) {
            return this.versionBizCheckRst;
        }

        // 父科目在当前版本生效日期之后，在当前组织或下级组织有业务发生或期初余额数据则阻断
        if (orgIds.size() > 0) {
            // The first parent record with later-period data ends the check as a failure; the
            // remaining ids are not tested.
            for (Long parentAccountId : parentAccountIds) {
                if (BizHappenUtils.existOnLaterPeriods(parentAccountId, orgIds, account.getDate("startdate"))) {
                    String resultTip = String.format(ResManager.loadKDString("%s科目在当前组织或下级组织有凭证或初始化余额数据，不允许直接新增下级，请先删除凭证或初始化余额数据后再新增，或通过版本化新增下级科目。",
                            "BizCheckS_1", "fi-bd-formplugin"), pAccount.getString("number"));
                    this.versionBizCheckRst.setSuccess(false);
                    this.versionBizCheckRst.setMsg(resultTip);
                    return this.versionBizCheckRst;
                }
            }
        }

        // 父科目是否已经版本化
        if (parentAccountIds.size() > 0) {
            // Records are loaded through the bd_accountview entity so that the versioning state
            // and the isleaf flag can be read.
            DynamicObject[] parentAccounts = BusinessDataServiceHelper.load(parentAccountIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("bd_accountview"));
            for (DynamicObject parentAccount : parentAccounts) {
                // 是否存在已版本化的叶子科目
                boolean isExitBiz = AccountVersionUtil.isAccountVersionalized(parentAccount) && parentAccount.getBoolean("isleaf");
                if (isExitBiz) {
                    this.versionBizCheckRst.setNeedAssign(true);
                    this.versionBizCheckRst.setVersionAddLeaf(true);
                    return this.versionBizCheckRst;
                }
            }

            // 父科目在下级组织存在业务数据
            if (BizHappenUtils.batchExist(parentAccountIds, orgIds)) {
                this.versionBizCheckRst.setNeedAssign(true);
                this.versionBizCheckRst.setVersionAddLeaf(true);
                return this.versionBizCheckRst;
            }

        }

        // Collects the distinct numbers of records that share this account's master id in
        // subordinate organizations; two different numbers mean the same account appears under
        // several codes.
        Set<String> acctNums = new HashSet<>(10);
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fnumber from t_bd_account_u as u");
        sqlBuilder.append("inner join t_bd_account as a on a.fid=u.fdataid");
        sqlBuilder.append("where a.fmasterid = ?", account.getLong("masterid"));
        sqlBuilder.append("and a.faccounttableid = ?", account.getLong("accounttable_id"));
        sqlBuilder.appendIn("and u.fuseorgid ", allChildrenOrgIds);
        try (DataSet dataSet = DB.queryDataSet(HasBizOrAlreadyVersionedBySubOrgCheck.class.getName(), DBRoute.of("fi"), sqlBuilder)) {
            for (Row row : dataSet) {
                acctNums.add(row.getString("fnumber"));
            }
        }

        // 同一科目在下级组织存在多个编码
        if (acctNums.size() > 1) {
            this.versionBizCheckRst.setNeedAssign(true);
            this.versionBizCheckRst.setVersionAddLeaf(true);
        }
        // When none of the earlier steps set a flag, the result returns as it was built by the
        // constructor.
        return this.versionBizCheckRst;
    }


    /**
     * Builds its SQL by appending a where clause to the caller's select, so the select must alias
     * the account table as a and the registration table as reg, and must end so that "where" can
     * follow.
     */
    public static Set<Object> queryAssignOrgIdByMasterId(String select, String field, QueryParam param) {

        List<Long> useOrgIdList = param.getAllChildrenOrgIds();
        // List.toString() gives "[1, 2]"; the substring below strips the brackets to "1, 2" for
        // the IN clause, and an empty list yields "in ()".
        String useOrgIds = useOrgIdList.toString();

        String sql = String.format(select + "where a.fmasterid = %1s and a.faccounttableid = %2s and reg.fuseorgid in (%3s)",
                param.getMasterId(), param.getAccountTableId(), useOrgIds.substring(1, useOrgIds.length() - 1));

        Set<Object> orgIds = new HashSet<>(10);
        try (DataSet dataSet = DB.queryDataSet(HasBizOrAlreadyVersionedBySubOrgCheck.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : dataSet) {
                orgIds.add(row.get(field));
            }
        }
        return orgIds;
    }

    /**
     * Reports whether another organization holds a parent record with a later start date. On a
     * match it also marks the shared result as failed with a message, so the caller only needs to
     * return that result.
     */
    public boolean isVersioned(Set<Long> createOrgIds) {
        Date startDate = account.getDate("startdate");

        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("createorg_id", "in", createOrgIds));
        qFilters.add(new QFilter("accounttable_id", "=", account.getLong("accounttable_id")));
        qFilters.add(new QFilter("number", "=", account.getDynamicObject("parent").getString("number")));
        qFilters.add(new QFilter("masterid", "=", account.getDynamicObject("parent").getLong("masterid")));
        // Strictly later start dates only: a parent record that starts on the same date as the
        // account does not count as versioned.
        qFilters.add(new QFilter("startdate", ">", startDate));
        boolean isVersioned = QueryServiceHelper.exists("bd_accountview", qFilters.toArray(new QFilter[qFilters.size()]));
        if (isVersioned) {
            String resultTip = String.format(ResManager.loadKDString("%s下级组织已对该科目进行版本化，当前期间无法再次版本化。",
                    "BizCheckS_2", "fi-bd-formplugin"), pAccount.getString("number"));
            this.versionBizCheckRst.setSuccess(false);
            this.versionBizCheckRst.setMsg(resultTip);
            return true;
        }
        return false;
    }
}
