/*
 * Finds account numbers used more than once by the same use org among enabled accounts of the
 * current version in the context's account table. process groups usage rows by number and use org
 * and keeps groups with a count above one. It adds one failed TaskExecutionResult per group to
 * ControlCheckCtx, naming the org and the count, or an org-missing result when the org cannot be
 * resolved.
 */
package kd.fi.bd.checktools.account.check.service;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * @Description 同组织下科目不能重复
 */
public class RepeatAccountCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    private Log logger = LogFactory.getLog(RepeatAccountCheckSubscribeServiceImpl.class);


    /**
     * The context kept by the base class supplies the account table id, the org lookup and the
     * result list that process writes to.
     */
    public RepeatAccountCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select u.fuseorgid,a.fnumber,count(a.fnumber) as fnumbercount ");
        sql.append(" from T_BD_ACCOUNT_u as u");
        sql.append(" inner join t_bd_account as a on u.fdataid=a.fid ");
        // Pinning to AccountVersionUtil's end date means an older version of an account does not
        // count as a second copy.
        sql.append(" where a.fenddate = ? ", AccountVersionUtil.getEndDate());
        sql.append(" and a.faccounttableid = ?", ctx.getAccountTableId());
        // Disabled accounts are excluded, so a number counts as repeated only when at least two
        // enabled copies exist.
        sql.append(" and a.fenable = ?", "1");
        sql.append(" group by a.fnumber,u.fuseorgid");
        // For example, if org 10 uses two enabled current accounts numbered "1001", the group's
        // count is 2 and one result says the number repeats 2 times. A single copy is never
        // reported.
        sql.append(" having count(a.fnumber)>1");
        try (DataSet dataSet = DB.queryDataSet("LongNumberCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            for (Row row : dataSet) {
                DynamicObject bosOrg = ctx.getOrgById(row.getLong("fuseorgid"));
                if (null == bosOrg) {
                    AccountOrgPairVO accountOrgPairVO= new AccountOrgPairVO("",row.getLong("fuseorgid"));

                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{}), ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{})));
                } else {
                    String resultTip = String.format(ResManager.loadKDString("组织“%1$s”的“%2$s”科目重复%3$s次。", "RepeatAccountChecksServiceImpl_1", "fi-bd-formplugin", new Object[]{}), bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")", row.getString("fnumber") + "(" +  row.getString("fnumber") + ")", row.getInteger("fnumbercount") + "(" + row.getInteger("fnumbercount") + ")");
                    AccountOrgPairVO accountOrgPairVO= new AccountOrgPairVO(row.getString("fnumber"),row.getLong("fuseorgid"));
                    accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip, ResManager.loadKDString("科目重复", "RepeatAccountChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{})));
                }
            }
        } 
        // Always true, because the findings are collected in ctx.
        return true;
    }
}
