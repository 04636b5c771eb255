/*
 * Runs the scheduled account health check. When the switch parameter is on, it collects the ids of
 * enabled account tables and the orgs whose change record is still unchecked. It then runs one
 * check service per table over that same org set, and afterwards marks those orgs as checked. Any
 * exception is logged and swallowed, and execute returns true on every path, so a skipped run, a
 * failed run and a finished run look the same to the caller.
 */
package kd.fi.bd.accounthealth.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.accounthealth.AccountCheckService;
import kd.fi.bd.accounthealth.CheckContext;
import kd.fi.bd.accounthealth.impl.AccountCheckServiceImpl;
import kd.fi.bd.util.BillParamUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 基础数据-会计科目-检查巡检
 */
public class AccountCheckAutoTask implements FIDataCheckTask {
    /**
     * Route for the fi database, used by the raw SQL status update.
     */
    private static final DBRoute ROUTE_FI = DBRoute.of("fi");
    private static final Log log = LogFactory.getLog(AccountCheckAutoTask.class);

    /**
     * 执行任务
     *
     * @return 始终返回true
     */
    @Override
    public boolean execute() {
        Set<Long> accountTableIdSet = new HashSet<>(8);
        try {
            // The default is false, so when the parameter is absent the check is off.
            boolean isOpen = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.account.healthcheck", false);
            if (!isOpen) {
                log.info("check switch not open");
                return true;
            }
            // 1、查询所有启用的会计体系
            QFilter enableFilter = new QFilter("enable", "=", true);
            // Only the id column is selected, so getLong(0) reads the account table id.
            try (DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable",
                    "id", new QFilter[]{enableFilter}, null)) {
                while (tableSet.hasNext()) {
                    Row row = tableSet.next();
                    accountTableIdSet.add(row.getLong(0));
                }
            }
            log.info("check accountTableId:{}", accountTableIdSet);
            // With no enabled table the task returns before touching org status, so the orgs stay
            // unchecked.
            if (CollectionUtils.isEmpty(accountTableIdSet)) {
                return true;
            }
            // 2、查询需要检查的核算组织
            Set<Long> orgSet = queryNeedCheckOrgList();
            // An empty org set also returns early, which guarantees updateStatus never gets an
            // empty IN list.
            if (CollectionUtils.isEmpty(orgSet)) {
                return true;
            }
            log.info("check orgSet:{}", orgSet);
            // 3、体系-核算组织进行检查；循环的个数为启用的会计体系数
            accountTableIdSet.forEach(accountTableId -> {
                CheckContext context = new CheckContext(accountTableId, orgSet);
                AccountCheckService accountCheckService = new AccountCheckServiceImpl(context);
                accountCheckService.check();
            });
            // 4、将检查的组织的检查状态更新为1，如果检查失败，则本次定时不更新检查状态
            updateStatus(orgSet);

        } catch (Exception e) {
            // A check that throws jumps here and skips updateStatus, so those orgs are picked up
            // again by the next run.
            log.error("AccountCheckAutoTask Exception:" + e.getMessage(), e);
        }
        return true;
    }

    /**
     * 更新核算组织变更表检查状态为1
     *
     * @param orgSet 要检查的核算组织列表
     */
    protected void updateStatus(Set<Long> orgSet) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("UPDATE T_BD_ORG_CHANGEINFO SET FCHECKED = '1' WHERE ");
        // orgSet is never empty here, because execute returns earlier when it is.
        sqlBuilder.appendIn("FORGID", new ArrayList<>(orgSet));
        // Rows already marked '1' are left untouched.
        sqlBuilder.append("AND FCHECKED <>'1'");
        DB.execute(ROUTE_FI, sqlBuilder);
    }


    /**
     * 查询需要检查的核算组织列表
     * 1）检查状态=否
     *
     * @return 检查的核算组织列表
     */
    protected Set<Long> queryNeedCheckOrgList() {
        // An org can have several unchecked change records, and the set keeps each org once.
        QFilter checkFilter = new QFilter("checked", "=", false);
        Set<Long> orgSet = new HashSet<>(8);
        try (DataSet orgDateSet = QueryServiceHelper.queryDataSet(AccountCheckAutoTask.class.getSimpleName(),
                "bd_org_changeinfo", "org", checkFilter.toArray(), null)) {
            for (Row row : orgDateSet) {
                orgSet.add(row.getLong(0));
            }
        }
        return orgSet;
    }
}
