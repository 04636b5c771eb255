/*
 * Reports account view rows that have the journal flag set to '1' while the cash equivalent flag
 * is '0'. process queries bd_accountview for id, number and org with only those two conditions, so
 * no account table or org filter applies. It adds one failed result per row, or an org-missing
 * result when the org cannot be loaded, and returns true.
 */
package kd.fi.bd.checktools.account.check.service;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * 检查勾选登日记账 未勾选现金等价物的数据
 */
public class JournalCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    public JournalCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {
        // 检查科目视图
        QFilter journalFilter = new QFilter("isjournal", "=", Character.valueOf('1'));
        journalFilter.and("iscashequivalent", "=", Character.valueOf('0'));
        // This DataSet is closed by the try-with-resources, like the other checks.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ChecPropHelper", "bd_accountview",
                "id,number,org", new QFilter[]{journalFilter}, null)) {
        for (Row row : dataSet) {
            String number = row.getString("number");
            long orgId = row.getLong("org");
            DynamicObject bosOrg = ctx.getOrgById(orgId);
            // An org that cannot be loaded gets a result with an empty account number, and the row
            // is skipped.
            if (null == bosOrg) {
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", orgId);
                this.ctx.addTaskExecutionResult(TaskExecutionResult.failed(
                        accountOrgPairVO,
                        ResManager.loadKDString("组织不存在", "JournalCheckSubscribeServiceImpl_2", "fi-bd-common"),
                        ResManager.loadKDString("组织不存在", "JournalCheckSubscribeServiceImpl_2", "fi-bd-common")
                ));
                continue;
            }
            // The message names the org as name(number) and the account by its number; the
            // result's last text is the account name label.
            String resultTip = String.format(
                    ResManager.loadKDString(
                            "组织'%1$s'的'%2$s'科目，勾选了登日记账，但未勾选现金等价物。",
                            "JournalCheckSubscribeServiceImpl_1",
                            "fi-bd-common"),
                    bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                    number);
            AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(number, orgId);
            accountOrgPairVO.setOrgName(bosOrg.getString("name"));
            this.ctx.addTaskExecutionResult(TaskExecutionResult.failed(
                    accountOrgPairVO,
                    resultTip,
                    ResManager.loadKDString("科目名称", "JournalCheckSubscribeServiceImpl_3", "fi-bd-common")
            ));
        }
        }
        return true;
    }
}
