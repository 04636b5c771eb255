/*
 * Checks, for each use org in t_bd_accountusereg, that every segment of each current account's
 * long number is itself the number of an account that org uses. checkIsMissingUpperOrLower lists
 * the distinct orgs and hands each one to checkIsMissingUpperOrLowerByOrgId. That method loads the
 * org's current accounts through AccountUtils and gathers their numbers and long-number segments
 * into two sets. It then reports every segment absent from the number set to the shared
 * ControlCheckCtx.
 */
package kd.fi.bd.checktools.account.check.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * @Description 管控关系缺失检查Impl
 */
public class RelationIncompleteCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {
    private Log logger = LogFactory.getLog(RelationIncompleteCheckSubscribeServiceImpl.class);


    /**
     * The context kept by the base class supplies the account table id, the org lookup and the
     * result list used by the per-org check.
     */
    public RelationIncompleteCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {
        checkIsMissingUpperOrLower();
        return true;
    }


    private void checkIsMissingUpperOrLower() {
        SqlBuilder sb = new SqlBuilder();
        // Grouping makes each use org appear once, so each org is checked once.
        sb.append(" select fuseorgid from t_bd_accountusereg group by fuseorgid ");
        try (DataSet dataSet = DB.queryDataSet("RelationIncompleteCheckSubscribeServiceImpl", DB_ROUTE, sb)) {
            for (Row row : dataSet) {
                checkIsMissingUpperOrLowerByOrgId(row.getLong("fuseorgid"));
            }
        }
    }

    /**
     *检查指定管控组织下的管控关系是否缺失
     * @param fuseorgid 使用组织id
     */
    private void checkIsMissingUpperOrLowerByOrgId(Long fuseorgid) {
        DynamicObject bosOrg = ctx.getOrgById(fuseorgid);
        // An unknown org is reported once, and its accounts are not loaded.
        if(null == bosOrg) {
            AccountOrgPairVO accountOrgPairVO= new AccountOrgPairVO("",fuseorgid);

            ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO,ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{}),ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[]{})));
            return;
        }
        List<QFilter> filters = new ArrayList<>(10);
        // Only the current version, as given by AccountVersionUtil's end date, is loaded.
        filters.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        Set<String> numberSet = new HashSet<>(1000);
        Set<String> longNumberSplitSet = new HashSet<>(1000);
        try (DataSet dataSet = AccountUtils.queryAccountDataSet(fuseorgid, ctx.getAccountTableId(), "number,longnumber", filters)) {
            for (Row row : dataSet) {
                numberSet.add(row.getString("number"));
                String flongnumber = row.getString("longnumber");
                // For example, number "100101" with long number "1001_100101" adds "1001" and
                // "100101" to the segment set. If no account numbered "1001" is in numberSet,
                // "1001" is reported.
                String[] split = flongnumber.split("_");
                Collections.addAll(longNumberSplitSet, split);
            }
        }  

        // Because both collections are sets, each missing segment is reported once per org however
        // many long numbers contain it. HashSet iteration gives the results no fixed order.
        for (String numberSplit:longNumberSplitSet) {

            if(!numberSet.contains(numberSplit)) {
                String resultTip = String.format(ResManager.loadKDString("组织“%1$s”缺少科目“%2$s”。", "RelationIncompleteChecksServiceImpl_1", "fi-bd-formplugin", new Object[]{}), bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",numberSplit + "(" + numberSplit + ")");
                AccountOrgPairVO accountOrgPairVO= new AccountOrgPairVO(numberSplit,fuseorgid);
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO,resultTip,ResManager.loadKDString("科目缺失", "RelationIncompleteChecksServiceImpl_3", "fi-bd-formplugin", new Object[]{})));
            }

        }
    }

}
