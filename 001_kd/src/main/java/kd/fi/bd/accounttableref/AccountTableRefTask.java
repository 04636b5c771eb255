/*
 * Scheduled job that performs one versioning operation for an organization. It reads the
 * organization id, the account table reference id, an operation key and a date from the job
 * parameters, and validates them. It then calls the matching AccountTableRefOpService method with
 * this task's taskId. Any non-null report it gets back is sent as custom data under the key
 * report.
 */
package kd.fi.bd.accounttableref;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;

public class AccountTableRefTask extends  AbstractTask {
    private static final Log logger = LogFactory.getLog(AccountTableRefTask.class);

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        if (DebugTrace.enable()) {
            logger.info("customparams_paramMap :{}", DebugTraceHelper.toString(paramMap));
        }
        Map<String, Object> reports = new HashMap<>(1);
        long orgId = Long.parseLong(paramMap.get("org").toString());
        long accountTableRefId = Long.parseLong(paramMap.get("accountTableRefId").toString());
        String key = (String) paramMap.get("op_key");
         // The date may arrive as a Date or as text in yyyy-MM-dd HH:mm:ss form; unparsable text
         // is only logged here, which leaves date null so the check below rejects the run.
         Object dateParam = paramMap.get("date");
         boolean isDate= dateParam instanceof  Date;
        Date date = null;
        if (!Objects.isNull(dateParam)) {
            if (!isDate) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    date = sdf.parse(dateParam.toString());
                } catch (ParseException e) {
                    logger.error("date parse exception :{}, dateParam :{}", e.getStackTrace(), dateParam);
                }
            }else{
                date =(Date) dateParam;
            }
        }
        // Zero or negative ids and a missing date all end the job with the same business exception
        // before any operation runs.
        if (orgId <= 0 || accountTableRefId <= 0 || Objects.isNull(date)) {
            throw new KDBizException(ResManager.loadKDString("科目表版本化执行参数有误。", "AccountTableRefTask_0", "fi-bd-common", new Object[0]));
        }
        Object report =null;
        // A null op_key makes the string switch throw a NullPointerException; an unknown key
        // matches no case, leaves report null and ends the job without feedback.
        switch (key) {
            case "refenable":
                report = AccountTableRefOpService.enable(orgId, date, accountTableRefId, taskId);
                break;
            case "refdisable":
                report = AccountTableRefOpService.disable(orgId, date, accountTableRefId, taskId);
                break;
            case "refdelete":
                report = AccountTableRefOpService.deleteRecord(orgId, date, accountTableRefId, taskId);
                break;
            case "refreenable":
                report = AccountTableRefOpService.reEnable(orgId, date, accountTableRefId, taskId);
                break;
            case "baltrans":
                report = AccountTableRefOpService.balTrans(orgId, date, accountTableRefId, taskId);
                break;
        }
        if (!Objects.isNull(report)) {
            reports.put("report", report);
            feedbackCustomdata(reports);
        }
        return;
    }
}
