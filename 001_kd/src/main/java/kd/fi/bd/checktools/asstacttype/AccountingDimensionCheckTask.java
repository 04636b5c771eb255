/*
 * Runs a data check that flags bd_asstacttype records with valuetype "2" and a blank valuesource.
 * It passes when no record matches. Otherwise it logs the tenant, saves a failed result listing
 * the matching numbers, and returns false. It returns false at once when FIDataCheckUtil.isStop()
 * reports a stop.
 */
package kd.fi.bd.checktools.asstacttype;

import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @ Description    bd_asstacttype表，取值方式：”输入“的核算维度，取值来源不能为空。如果为空时，检查工具要给出明确的提示。
 */
public class AccountingDimensionCheckTask implements FIDataCheckTask {

    private final Log logger = LogFactory.getLog(AccountingDimensionCheckTask.class);

    @Override
    public boolean execute() {
        if (FIDataCheckUtil.isStop()) {
            return false;
        }
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        //查询核算维度表，跟入的条件，是取值方式：输入、取值来源为null
        QFilter filter = new QFilter("valuetype", "=", "2");
        // The blank test compares valuesource with a single-space string, and and() joins it to
        // the valuetype filter.
        QFilter filterAnd = filter.and(new QFilter("valuesource", "=", " "));
        DynamicObjectCollection dybs = QueryServiceHelper.query("bd_asstacttype", "number", filterAnd.toArray());
        // No match means every such dimension has a source, so the check passes and no result is
        // saved.
        if (dybs.size() == 0) {
            return true;
        }

        String tenantName = rc.getTenantInfo().getName();
        StringBuilder sb = new StringBuilder();
        logger.error(
                "###### The scheduling task result shows that the value_type is 2 and the source_value is null exists in the accounting dimension(bd_asstacttype). Please check it in time![tenantId:"
                        + tenantId + ",tenantName:" + tenantName + "]");
        sb.append(ResManager.loadKDString(
                "核算维度检查工具检查出可能存在值来源为null的辅助资料类型核算维度, 编码如下：", "AccountingDimensionCheckTask_2", "fi-bd-common"));
        sb.append("\n");
        // Numbers are joined with ", ", so records A01 and A02 give "A01, A02" on the line after
        // the message.
        sb.append(dybs.stream().map(dyb -> String.valueOf(dyb.get("number"))).collect(Collectors.joining(", ")));
        // The result key accountingDimensionCheck and the module fibd identify this check in the
        // saved results.
        FIDataCheckUtil.saveResult("accountingDimensionCheck", "fibd", false, sb.toString(),
                "AccountingDimensionCheckTask");
        return false;
    }
}
