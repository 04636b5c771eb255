/*
 * Reports level-1 accounts of the context's account table that were created by an org other than
 * the table's own org. The constructor reads the table's org and stores it on the context as the
 * top org, which process excludes in its query. Each row found adds one failed result, or an
 * org-missing result when the org cannot be loaded. The method returns true.
 */
package kd.fi.bd.checktools.account.check.service;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * 检查一级科目是否由非当前科目表组织创建
 */
public class FirstLevelSubscribeServiceImpl extends AbstractCheckSubscribeService {

    public FirstLevelSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
        // The top org is stored on the shared context, and process reads it back from there in its
        // filter.
        DynamicObject accounttable = QueryServiceHelper.queryOne("bd_accounttable", "org_id", new QFilter[]{new QFilter("id", "=", ctx.getAccountTableId())});
        ctx.setTopOrgId(accounttable.getLong("org_id"));
    }

    @Override
    protected boolean process() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // fid = fmasterid keeps one row per master account. Together with the filters below, only
        // level-1 accounts whose start date equals AccountVersionUtil's initial begin date are
        // returned.
        sqlBuilder.append(" select fid,fnumber,forgid from t_bd_account where fid = fmasterid ");
        sqlBuilder.append(" and faccounttableid = ? ", ctx.getAccountTableId());
        sqlBuilder.append(" and forgid != ? ", ctx.getTopOrgId());
        sqlBuilder.append(" and flevel = ? ", 1);
        sqlBuilder.append(" and fstartdate = ? ", AccountVersionUtil.getInitBeginDate());
        try (DataSet dataSet = DB.queryDataSet("FirstLevelSubscribeServiceImpl", DB_ROUTE, sqlBuilder)) {
            for (Row row : dataSet) {
                String number = row.getString("fnumber");
                long orgId = row.getLong("forgid");
                DynamicObject bosOrg = ctx.getOrgById(orgId);
                // A row whose org cannot be loaded gets an org-missing result with an empty
                // account number, and the loop moves on to the next row.
                if (null == bosOrg) {
                    AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", orgId);
                    this.ctx.addTaskExecutionResult(TaskExecutionResult.failed(
                            accountOrgPairVO,
                            ResManager.loadKDString("组织不存在", "FirstLevelSubscribeServiceImpl_2", "fi-bd-common"),
                            ResManager.loadKDString("组织不存在", "FirstLevelSubscribeServiceImpl_2", "fi-bd-common")
                    ));
                    continue;
                }
                // The message names the org as name(number) and the account by its number; the
                // result's last text is the account name label.
                String resultTip = String.format(ResManager.loadKDString("组织'%1$s'的'%2$s'科目，非当前科目表创建组织创建。", "FirstLevelSubscribeServiceImpl_1", "fi-bd-common"),
                        bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                        number);
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(number, orgId);
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                this.ctx.addTaskExecutionResult(TaskExecutionResult.failed(
                        accountOrgPairVO,
                        resultTip,
                        ResManager.loadKDString("科目名称", "FirstLevelSubscribeServiceImpl_3", "fi-bd-common")
                ));

            }
        }
        return true;
    }
}
