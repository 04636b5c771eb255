/*
 * Runs two independent data checks over the account rows of the context's account table, with no
 * version filter. Each bad row becomes a failed TaskExecutionResult keyed by the account's
 * creating org. process first runs existsfname, which finds missing or blank Chinese names and
 * full names, then existsfna, which finds rows whose level disagrees with the depth of their long
 * number. Both look up the creating org in ControlCheckCtx and report an org-missing result with
 * an empty account number when it cannot be found.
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
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

public class LongNumberCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {
    private Log logger = LogFactory.getLog(LongNumberCheckSubscribeServiceImpl.class);

    /**
     * The context kept by the base class supplies the account table id, the org lookup and the
     * result list that both checks append to.
     */
    public LongNumberCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }


    @Override
    protected boolean process() {
        existsfname();
        existsfna();
        // Always true, because failures are collected in ctx.
        return true;
    }

    /**
     * 检查科目名称或全称为空
     */
    private void existsfname() {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select a.fcreateorgid,a.fnumber,a.flevel,a.flongnumber,l.fname,l.ffullname ");
        sql.append(" from T_BD_ACCOUNT as a ");
        sql.append(" left join t_Bd_account_l as l on a.fid=l.fid ");
        sql.append(" where a.faccounttableid = ? ", ctx.getAccountTableId());
        // A name counts as blank only when it is null or equal to the single-space literal.
        sql.append(" and (l.fname is null or l.ffullname is null or l.fname =' '  or l.ffullname = ' ' ) ");
        // Because the locale condition sits in WHERE, an account with no zh_CN row in
        // t_Bd_account_l is not returned at all, and rows in other locales are never checked.
        sql.append(" and l.flocaleid = ? ", "zh_CN");
        try (DataSet dataSet = DB.queryDataSet("LongNumberCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            for (Row row : dataSet) {
                // The org comes from the account's creating org, not from a use org.
                DynamicObject bosOrg = ctx.getOrgById(row.getLong("fcreateorgid"));
                if (null == bosOrg) {
                    AccountOrgPairVO accountOrgPairVO= new AccountOrgPairVO("",row.getLong("fcreateorgid"));
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{}), ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{})));
                } else {
                    // Each value is repeated in parentheses.
                    String resultTip = String.format(ResManager.loadKDString("组织“%1$s”的“%2$s”科目的名称“%3$s”或者长名称“%4$s”不正确。", "LongNumberChecksServiceImpl_1", "fi-bd-formplugin", new Object[]{}), bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",row.getString("fnumber") + "(" +  row.getString("fnumber") + ")", row.getString("fname") + "(" + row.getString("fname") + ")",row.getString("ffullname") + "(" + row.getString("ffullname") + ")");
                    AccountOrgPairVO accountOrgPairVO= new AccountOrgPairVO(row.getString("fnumber"),row.getLong("fcreateorgid"));
                    accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip, ResManager.loadKDString("科目名称", "LongNumberChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{})));
                }
            }
        }
    }

    /**
     * 检查科目级次与长编码层级不一致
     */
    private void existsfna() {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select a.fcreateorgid,a.fnumber,a.flevel,a.flongnumber ");
        sql.append(" from T_BD_ACCOUNT as a ");
        // The expected level is the number of '_' separators plus one. For flongnumber
        // "1001_01_02", length 10 minus length 8 without underscores gives 2, so level 3 is
        // expected and any other flevel is reported. A null flongnumber makes the comparison
        // unknown, so such rows are not returned.
        sql.append(" where (a.flevel <> (length(a.flongnumber) - length( replace (a.flongnumber, '_' , '' )) + 1)) ");
        sql.append(" and a.faccounttableid = ? ", ctx.getAccountTableId());
        try (DataSet dataSet = DB.queryDataSet("LongNumberCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            for (Row row : dataSet) {
                DynamicObject bosOrg = ctx.getOrgById(row.getLong("fcreateorgid"));
                if (null == bosOrg) {
                    AccountOrgPairVO accountOrgPairVO= new AccountOrgPairVO("",row.getLong("fcreateorgid"));
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{}), ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{})));
                } else {
                    // flevel is read with getString so the value can be placed in the %3$s slot as
                    // text.
                    String resultTip = String.format(ResManager.loadKDString("组织“%1$s”的“%2$s”科目的科目级次“%3$s”或者长编码“%4$s”不正确。", "LongNumberChecksServiceImpl_3", "fi-bd-formplugin", new Object[]{}), bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")", row.getString("fnumber") + "(" +  row.getString("fnumber") + ")", row.getString("flevel") + "(" + row.getString("flevel") + ")",row.getString("flongnumber") + "(" + row.getString("flongnumber") + ")");
                    AccountOrgPairVO accountOrgPairVO= new AccountOrgPairVO(row.getString("fnumber"),row.getLong("fcreateorgid"));
                    accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip, ResManager.loadKDString("科目编码", "LongNumberChecksServiceImpl_4", "fi-bd-formplugin", new Object[]{})));
                }
            }
        }
    }

}
