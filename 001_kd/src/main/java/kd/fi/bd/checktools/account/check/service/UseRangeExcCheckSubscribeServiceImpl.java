/*
 * Finds rows of the account exclusion table, for the current account table, whose use organization
 * has no row in the account use table with the same account number in the same account table, and
 * records each as a failed task result in the shared context. A single query does the matching,
 * and the loop only resolves the account's creating organization through the context and formats
 * the messages.
 */
package kd.fi.bd.checktools.account.check.service;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * 排除表中存在但使用表中不存在的数据检查
 *
 */
public class UseRangeExcCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    public UseRangeExcCheckSubscribeServiceImpl(final ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {
        doCheck();
        return true;
    }

    private void doCheck() {
        // The correlated subquery matches on the exclusion row's fuseorgid and on account number
        // and table, not on the account id, so a use row for any account with the same number
        // clears the exclusion row.
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select ea.fcreateorgid,ea.fnumber,ea.flongnumber ");
        sql.append(" from t_bd_accountexc as ec ");
        sql.append(" inner join t_Bd_account as ea on ec.fdataid=ea.fid");
        sql.append(" where ea.faccounttableid = ? ", ctx.getAccountTableId());
        sql.append(" and not exists ( ");
        sql.append("   select 1 from t_bd_account_u as uc");
        sql.append("   inner join t_Bd_account as ua on uc.fdataid=ua.fid");
        sql.append("   where uc.fuseorgid =ec.fuseorgid ");
        sql.append("   and ua.fnumber = ea.fnumber ");
        sql.append("   and ua.faccounttableid = ea.faccounttableid");
        sql.append(" ) ");
        DataSet dataSet = DB.queryDataSet("UseRangeExcCheckSubscribeServiceImpl", DB_ROUTE, sql);
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                // The organization named in the result is the account's creating organization
                // (fcreateorgid), not the exclusion row's use organization. When it does not
                // resolve, a result saying the organization is missing, with an empty account
                // number, is added and the row is skipped.
                DynamicObject bosOrg = ctx.getOrgById(row.getLong("fcreateorgid"));
                if (null == bosOrg) {
                    AccountOrgPairVO accountOrgPairVO =
                            new AccountOrgPairVO("", row.getLong("fcreateorgid"));
                    ctx.addTaskExecutionResult(
                            TaskExecutionResult.failed(
                                    accountOrgPairVO,
                                    ResManager.loadKDString(
                                            "组织不存在",
                                            "RelationIncompleteChecksServiceImpl_2",
                                            "fi-bd-formplugin"),
                                    ResManager.loadKDString(
                                            "组织不存在",
                                            "RelationIncompleteChecksServiceImpl_2",
                                            "fi-bd-formplugin")));
                    continue;
                }
                String resultTip =
                        String.format(
                                ResManager.loadKDString(
                                        "组织“%1$s”的科目“%2$s”在排除表但不在使用表中。",
                                        "UseRangeExcCheckSubscribeServiceImpl_1",
                                        "fi-bd-common"),
                                bosOrg.getString("name")
                                        + "("
                                        + bosOrg.getString("number")
                                        + ")",
                                row.getString("fnumber") + "(" + row.getString("fnumber") + ")");

                String solutionTip =
                        ResManager.loadKDString(
                                "使用表和排除表矛盾的错误数据。",
                                "UseRangeExcCheckSubscribeServiceImpl_2",
                                "fi-bd-common");
                // The pair uses the account number and the creating organization id, matching the
                // organization named in the message.
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(row.getString("fnumber"), row.getLong("fcreateorgid"));
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                ctx.addTaskExecutionResult(
                        TaskExecutionResult.failed(accountOrgPairVO, resultTip, solutionTip));
            }
        }
    }
}
