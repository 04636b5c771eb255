/*
 * Checks each account selected for deletion and adds an error message to every one that may not be
 * deleted. validate first writes one delete log entry per account. preprateData then finds, for
 * each creating organization, which selected master ids are parents of accounts in its subordinate
 * organizations. Each account runs through a fixed chain of checks: child accounts in subordinate
 * organizations, then whether it is a master record or the versionlist option is set, then whether
 * its end date is the latest version end date, then business references and cash flow mapping
 * references.
 */
package kd.fi.bd.opplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.PerformanceMonitor;

/**
 * 核算组织科目表（科目），删除校验器
 */
public class AccountviewDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        //校验时，既要满足业务规则，也要符合业务逻辑。校验首先需要通过给出提示，根据业务逻辑实现业务想要实现的业务效果。直接处理数据的功能，需要放在业务类中
        List<OperationLogEntry> entryList = new ArrayList<>(8);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject account = extendedDataEntity.getDataEntity();
            // The log entries are built and written before any check runs, so accounts that fail
            // validation are logged as well.
            OperationLogEntry entry = new OperationLogEntry(account.getLong("createorg_id"), account.getLong("id"),
                    AccountOperationType.DELETE, Boolean.TRUE);
            entry.setNumber(account.getString("number"));
            entry.setAccountName(account.getString("name"));
            entryList.add(entry);
        }
        AccountOperationLogUtil.addLogEntryRow(entryList);

        // Both maps are keyed by creating organization id. preprateData adds no key for an
        // organization whose subordinates hold no child account.
        Map<Long, Set<Long>> hasSubAccts = new HashMap<>();
        Map<Long, Set<Long>> hasSubAcctOrgMap = new HashMap<>();
        preprateData(hasSubAccts, hasSubAcctOrgMap);

        // With the versionlist option set, versioned records (id differs from masterid) go through
        // the version checks instead of being rejected outright.
        boolean isVersionList = getOption().containsVariable("versionlist");
        // 存在校验不通过的科目id
        Set<Long> failedAccIds = new HashSet<>(8);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject acct = extendedDataEntity.getDataEntity();
            Long accId = acct.getLong("id");
            final long masterid = acct.getLong("masterid");
            final long orgid = acct.getLong("createorg_id");
            // Example: deleting master id 500 created by org 1, where subordinate org 2 holds an
            // account whose parent master id is 500, gives hasSubAccts {1: {500}} and
            // hasSubAcctOrgMap {1: {2}}, so the message names org 2.
            Set<Long> subAccts = hasSubAccts.get(orgid);
            if (subAccts != null && subAccts.contains(masterid)) {
                failedAccIds.add(accId);
                // This set holds every subordinate org that has a child of any selected account of
                // this creating org, not only children of this account, so the message can list
                // more orgs than apply to this one.
                Set<Long> hasSubAccOrgIds = hasSubAcctOrgMap.get(orgid);
                DynamicObjectCollection qryResult = QueryServiceHelper.query("bos_org",
                        "number,name",
                        new QFilter[]{new QFilter("id", "in", hasSubAccOrgIds)});
                // Each org is shown as name(number); collecting into a set drops duplicates and
                // leaves the order unspecified.
                Set<String> orgInfos = qryResult.stream().map(d -> d.getString("name") + "(" + d.getString("number") + ")").collect(Collectors.toSet());
                String errTips = String.join(",", orgInfos);
                addMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("请先删除下级核算组织该科目的下级科目。存在下级科目的组织为：%s。", "AccountviewDeleteValidator_10", "fi-bd-opplugin"), errTips),
                        ErrorLevel.Error);
            } else if (isVersionList || acct.getLong("id") == acct.getLong("masterid")) {
                // An account counts as the latest version only when its end date equals
                // AccountVersionUtil.getEndDate; any other end date falls to the
                // not-latest-version message.
                if (0 == AccountVersionUtil.compareDate(acct.getDate("enddate"), AccountVersionUtil.getEndDate())) {
                    // Business references are checked before cash flow mapping references, so an
                    // account with both gets only the business reference message.
                    if (BizHappenUtils.exist(accId, Collections.EMPTY_SET)) {
                        failedAccIds.add(accId);
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("该科目存在相关业务（凭证、余额、初始化等）引用，不允许删除。", "AccountviewDeleteValidator_13", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                    } else if (isExistPreset(accId)) {
                        // 存在引用不能被删除
                        failedAccIds.add(accId);
                        this.addMessage(extendedDataEntity,
                                ResManager.loadKDString("存在引用不能被删除，“科目现金流量映射关系”的字段“科目”引用了此资料数据。", "AccountviewDeleteValidator_14", "fi-bd-opplugin", new Object[0]),
                                ErrorLevel.Error);
                    }
                } else {
                    // "该科目不是最新版本科目，不允许删除。"
                    failedAccIds.add(accId);
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("该科目不是最新版本科目，不允许删除。", "AccountviewDeleteValidator_4", "fi-bd-opplugin", new Object[0]),
                            ErrorLevel.Error);
                }
            } else {
                // Reached when the record is a version (id differs from masterid) and the
                // versionlist option is absent.
                failedAccIds.add(accId);
                // "该科目已被版本化，请前往版本化记录表删除。"
                this.addMessage(extendedDataEntity, ResManager.loadKDString("该科目已被版本化，请前往版本化记录表删除。", "AccountviewDeleteValidator_3", "fi-bd-opplugin", new Object[0]),
                        ErrorLevel.Error);
            }
        }

        List<ValidateResult> validateResults = getValidateContext().getValidateResults().getValidateErrors();
        // Runs only when some account failed and the context already holds errors. Set.contains
        // compares each pk value by equals, so only pk values that are Long objects equal to a
        // failed id are removed.
        if (!CollectionUtils.isEmpty(failedAccIds) && !CollectionUtils.isEmpty(validateResults)) {
            // 移除校验失败科目的错误信息
            validateResults.stream().forEach(x -> x.getAllErrorInfo()
                    .removeAll(x.getAllErrorInfo().stream()
                            .filter(y -> failedAccIds.contains(y.getPkValue())).collect(Collectors.toList())));
        }
    }

    /**
     * 准备数据：各核算组织中存在下级科目的科目，以及这些下级科目所在的组织
     *
     * @param hasSubAccts      核算组织与其存在下级科目的科目masterid
     * @param hasSubAcctOrgMap 核算组织与其下级科目所在的组织
     */
    private void preprateData(Map<Long, Set<Long>> hasSubAccts, Map<Long, Set<Long>> hasSubAcctOrgMap) {
        // orgMap caches the subordinate org list per creating org, so each distinct org costs one
        // OrgUnitServiceHelper lookup however many selected accounts share it.
        Map<Long, List<Long>> orgMap = new HashMap<>();
        Set<Long> tableSet = new HashSet<>(dataEntities.length);
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject acct = extendedDataEntity.getDataEntity();
            final long accttableid = acct.getLong("accounttable_id");
            final long masterid = acct.getLong("masterid");
            final long orgid = acct.getLong("createorg_id");
            List<Long> orgids = orgMap.get(orgid);
            List<Long> paramOrg = new ArrayList<>();
            paramOrg.add(orgid);
            // 获取该组织下级所有组织
            if (orgids == null) {
                orgids = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, false);
                orgMap.put(orgid, orgids);
            }
            // Table ids and master ids are pooled across all selected accounts, so the query for
            // one org filters by every selected table and master id, not only those of accounts
            // created in that org.
            tableSet.add(accttableid);
            idSet.add(masterid);
        }
        for (Map.Entry<Long, List<Long>> entry : orgMap.entrySet()) {
            // A returned row is an account in one of this org's subordinate orgs and in a selected
            // table, whose parent's master id is one of the selected master ids; the org list
            // reaches the query as batchOrgs through BatchProcessUtil.
            DynamicObjectCollection accts = BatchProcessUtil.batchQueryDynColl(entry.getValue(),
                    batchOrgs -> QueryServiceHelper.query("bd_accountview",
                            "id,masterid,parent.masterid,createorg,accounttable",
                    new QFilter[]{
                            new QFilter("createorg", "in", batchOrgs),
                            new QFilter("accounttable", "in", tableSet),
                            new QFilter("parent.masterid", "in", idSet)}));
            long curOrgId = entry.getKey();
            for (DynamicObject acct : accts) {
                final long pmasterid = acct.getLong("parent.masterid");
                // Map entries are created only when a row is found, which is why validate
                // null-checks the result of hasSubAccts.get.
                Set<Long> acctIds = hasSubAccts.computeIfAbsent(curOrgId, k -> new HashSet<>());
                Set<Long> hasSubAccOrgIds = hasSubAcctOrgMap.computeIfAbsent(curOrgId, k -> new HashSet<>());
                acctIds.add(pmasterid);
                hasSubAccOrgIds.add(acct.getLong("createorg"));
            }
        }

    }

    // 判断是否存在科目现金流量映射
    private boolean isExistPreset(final long accountId) {
        // An id of 0 returns false without touching the database.
        if (accountId == 0) {
            return false;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // TOP 1 stops at the first matching mapping row, because the handler only needs to know
        // whether any row exists.
        sqlBuilder.append("select TOP 1 fid from t_gl_presetcfentry where ");
        sqlBuilder.append("faccountid = ? ", new Object[]{accountId});
        // The query runs on the fi route inside PerformanceMonitor.watch, which returns the
        // handler's Boolean.
        return PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws SQLException {
                if (resultSet.next()) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        }), 10, sqlBuilder);
    }

}
