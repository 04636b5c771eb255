/*
 * Finds accounts in the context's account table that link the same dimension item more than once,
 * and records one failed task result for each such account. The result either reports that the
 * account's creating org cannot be found, or gives a formatted message naming the org and the
 * account. The method always returns true, even when no rows match.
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
 * 该服务类检查科目的核算维度是否有重复
 */
public class AsstRepeatCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    public AsstRepeatCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {
        // 查询存在重复核算维度的科目
        SqlBuilder sql = new SqlBuilder();
        // Grouping by item and account with count>1 keeps only accounts that repeat an item. The
        // distinct collapses these to one row per account. Example: an account that links item 5
        // twice and item 7 twice yields a single row.
        sql.append(" select  a.fnumber ,a.fcreateorgid from  (select distinct fid from t_bd_accountasstactitem  ");
        sql.append(" group by fasstactitemid,fid having count(fasstactitemid)>1 ) s inner join t_bd_account a ");
        // The account table id is bound as the only query parameter, which limits the search to
        // accounts in this table.
        sql.append(" on s.fid =a.fid where a.faccounttableid = ? ", ctx.getAccountTableId());
        // Try-with-resources closes the DataSet even if building a result throws.
        try (DataSet dataSet = DB.queryDataSet("AsstRepeatCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            for (Row row : dataSet) {
                long orgId = row.getLong("fcreateorgid");
                String number = row.getString("fnumber");
                DynamicObject bosOrg = ctx.getOrgById(orgId);
                // When the org is unknown, the pair gets an empty account number and the same text
                // is used for both messages; continue skips the formatting that needs the org.
                if (null == bosOrg) {
                    AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", orgId);
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, ResManager.loadKDString("组织不存在",
                            "FirstLevelSubscribeServiceImpl_2", "fi-bd-common"), ResManager.loadKDString("组织不存在",
                            "FirstLevelSubscribeServiceImpl_2", "fi-bd-common")));
                    continue;
                }
                // The account number fills both the name and number slots, for example
                // "1001(1001)", while the org is shown as name(number).
                String resultTip = String.format(ResManager.loadKDString("组织“%1$s”的科目“%2$s”核算维度重复。",
                        "AsstRepeatCheckSubscribeServiceImpl_0", "fi-bd-common"), bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                        number + "(" + number + ")");
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(number, orgId);
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip, ResManager.loadKDString(
                        "科目核算维度重复。", "AsstRepeatCheckSubscribeServiceImpl_1", "fi-bd-common")));
            }
        }
        return true;
    }
}
