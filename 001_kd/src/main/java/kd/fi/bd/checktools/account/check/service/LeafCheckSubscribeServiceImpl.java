/*
 * Flags accounts that are leaves for a use org while the same org also uses a child of them, with
 * both in the current version of the context's account table. process runs one join that finds
 * parent–child pairs whose parent is marked leaf and shares the child's creating org. For each
 * pair it calls checkLasterVerIsLeaf to confirm the org still uses a current leaf account with the
 * parent's number. Each confirmed pair becomes a failed TaskExecutionResult on the shared
 * ControlCheckCtx, or an org-missing result when the org cannot be resolved.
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
 * @Description 上级明细科目与下级相同科目的明细属性
 */
public class LeafCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {
    private Log logger = LogFactory.getLog(LeafCheckSubscribeServiceImpl.class);

    /**
     * The context kept by the base class supplies the account table id, the org lookup and the
     * result list that process writes to.
     */
    public LeafCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }


    @Override
    protected boolean process() {
        SqlBuilder sql = new SqlBuilder();
        // The query returns one row per parent, child and use org, so a leaf parent with two
        // children used by the same org yields two rows and two results.
        sql.append(" select su.fuseorgid as suseorgid,pa.fid as pid, pa.fmasterid as pmasterid,pa.fnumber as pnumber,sa.FNUMBER as snumber,sa.fid as sid,sa.fparentid as sparentid,pa.fisleaf ");
        sql.append(" from t_bd_account_u pu ");
        sql.append(" inner join t_bd_account pa on pu.fdataid=pa.fid ");
        sql.append(" inner join t_bd_account sa on sa.fparentid=pa.FID");
        // Joining su on pu's use org keeps only pairs where one org uses both the parent and the
        // child.
        sql.append(" inner join t_bd_account_u su on pu.fuseorgid=su.FUseOrgID and su.fdataid=sa.fid ");
        sql.append(" where pa.FNUMBER is not null and pa.fisleaf = ? ", true);
        sql.append(" and pa.fcreateorgid=sa.fcreateorgid ");
        // Both sides are pinned to the end date AccountVersionUtil gives for the current version,
        // so older versions are never compared.
        sql.append(" and pa.fenddate=? ", AccountVersionUtil.getEndDate());
        sql.append(" and sa.fenddate=? ", AccountVersionUtil.getEndDate());
        sql.append(" and pa.faccounttableid = ? ", ctx.getAccountTableId());
        sql.append(" and sa.faccounttableid = ? ", ctx.getAccountTableId());
        try (DataSet dataSet = DB.queryDataSet("LongNumberCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            for (Row row : dataSet) {
                long fuseorgid = row.getLong("suseorgid");
                String pnumber = row.getString("pnumber");
                // Each row costs a second query, and only rows whose parent number is still a
                // current leaf for that org are reported.
                if(checkLasterVerIsLeaf(fuseorgid,pnumber)) {
                    DynamicObject bosOrg = ctx.getOrgById(fuseorgid);
                    if (null == bosOrg) {
                        // Without an org record the result carries an empty account number, with
                        // the same text as both message and type.
                        AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", fuseorgid);

                        ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{}), ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{})));
                    } else {
                        String resultTip = String.format(ResManager.loadKDString("组织“%1$s”的“%2$s”科目与组织“%3$s”的“%4$s”科目不满足管控关系，上下级都是明细。", "LeafChecksServiceImpl_1", "fi-bd-formplugin", new Object[]{}), bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",pnumber + "(" +  pnumber + ")", bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")", row.getString("snumber") + "(" + row.getString("snumber") + ")");
                        AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(pnumber, fuseorgid);
                        accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                        ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip, ResManager.loadKDString("上下级组织相同科目", "LeafChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{})));
                    }
                }

            }
        }
        // Always true, because findings are collected in ctx rather than returned.
        return true;
    }

    /**
     * Returns true when the use org has at least one current leaf account numbered fnumber in the
     * context's account table. Only the first row is checked, so duplicates do not change the
     * answer.
     */
    private boolean checkLasterVerIsLeaf(long fuseorgid, String fnumber) {
        boolean hasNext = false;
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select a.fid from t_bd_account_u as u ");
        sql.append(" inner join t_bd_account as a on u.fdataid=a.fid ");
        sql.append(" where u.fuseorgid = ? ", fuseorgid);
        sql.append(" and a.FNUMBER = ? ", fnumber);
        sql.append(" and a.fenddate=? ", AccountVersionUtil.getEndDate());
        sql.append(" and a.faccounttableid = ? ", ctx.getAccountTableId());
        sql.append(" and a.fisleaf = ? ", true);
        try (DataSet dataSet = DB.queryDataSet("LeafCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            hasNext = dataSet.hasNext();
        }
        return hasNext;
    }
}
