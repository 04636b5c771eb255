/*
 * Finds, in the current version of the context's account table, each non-leaf account together
 * with each org that uses it. The search can be limited to the orgs selected in the context. For
 * each account-org pair with business already recorded, it adds a failed result to the shared
 * context. When the org cannot be found in the context, it adds an "org not found" failure
 * instead.
 */
package kd.fi.bd.checktools.account.check.service;

import java.util.ArrayList;
import java.util.Collections;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * 业务检查：非末级科目在使用组织已发生业务
 */
public class BizAccountCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    public BizAccountCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // 当前版本的非末级科目及其使用组织
        sqlBuilder.append(" select a.fid, a.fnumber, u.fuseorgid from t_bd_account a ");
        sqlBuilder.append(" inner join t_bd_accountusereg u on a.fid = u.fdataid ");
        sqlBuilder.append(" where a.faccounttableid = ? ", ctx.getAccountTableId());
        sqlBuilder.append(" and a.fisleaf = ? ", false);
        sqlBuilder.append(" and a.fenddate = ? ", AccountVersionUtil.getEndDate());
        // An empty selection adds no org condition, so every use org of the account table is
        // checked.
        if (!ctx.getSelectOrgs().isEmpty()) {
            sqlBuilder.appendIn(" and u.fuseorgid ", new ArrayList<>(ctx.getSelectOrgs()));
        }
        // Try-with-resources closes the data set even if a row throws.
        try (DataSet dataSet = DB.queryDataSet("BizAccountCheckSubscribeServiceImpl", DB_ROUTE, sqlBuilder)) {
            for (Row row : dataSet) {
                long accountId = row.getLong("fid");
                String number = row.getString("fnumber");
                long orgId = row.getLong("fuseorgid");
                // The check runs once per row with a single org, so each pair costs a separate
                // lookup. Pairs with no business are skipped without a result.
                if (!BizHappenUtils.exist(accountId, Collections.singleton(orgId))) {
                    continue;
                }
                DynamicObject bosOrg = ctx.getOrgById(orgId);
                // The result carries an empty account number and uses the same text for both the
                // tip and the type.
                if (null == bosOrg) {
                    AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", orgId);
                    this.ctx.addTaskExecutionResult(TaskExecutionResult.failed(
                            accountOrgPairVO,
                            ResManager.loadKDString("组织不存在", "BizAccountCheckSubscribeServiceImpl_2", "fi-bd-common"),
                            ResManager.loadKDString("组织不存在", "BizAccountCheckSubscribeServiceImpl_2", "fi-bd-common")
                    ));
                    continue;
                }
                // The first argument is "name(number)" of the org, e.g. "Sales(S01)"; the second
                // is the account code.
                String resultTip = String.format(ResManager.loadKDString("组织'%1$s'的'%2$s'科目，为非末级科目，但已发生业务。", "BizAccountCheckSubscribeServiceImpl_1", "fi-bd-common"),
                        bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                        number);
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(number, orgId);
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                this.ctx.addTaskExecutionResult(TaskExecutionResult.failed(
                        accountOrgPairVO,
                        resultTip,
                        ResManager.loadKDString("科目业务", "BizAccountCheckSubscribeServiceImpl_3", "fi-bd-common")
                ));
            }
        }
        // Returns true whether or not any failures were recorded.
        return true;
    }
}
