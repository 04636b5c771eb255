/*
 * Saves account health-check task logs. Each AccountHealthLogVO becomes a new bd_accounthealth_log
 * object, and its entryentity collection gets one row per entry VO. The built objects are then
 * saved in batches of 200. Entry categories and descriptions pass through subStringDes first, so
 * they are never null and hold at most 500 characters. Any failure while building or saving is
 * logged with the current trace id and rethrown as a KDBizException.
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.vo.AccountHealthLogEntryVO;
import kd.fi.bd.business.vo.AccountHealthLogVO;
import kd.fi.bd.interfaces.service.AccountHealthLogService;

import org.apache.commons.collections4.ListUtils;

/**
 * 科目体检任务日志服务
 */
public class AccountHealthLogServiceImpl implements AccountHealthLogService {

    private static final Log log = LogFactory.getLog(AccountHealthLogServiceImpl.class);

    @Override
    public void saveLog(List<AccountHealthLogVO> healthLogVOList) {
        // A null or empty list only writes an info log; nothing is built or saved.
        if (CollectionUtils.isEmpty(healthLogVOList)) {
            log.info("healthLogVOList is empty");
            return;
        }

        try {
            List<DynamicObject> logList = new ArrayList<>(16);
            for (AccountHealthLogVO healthLogVO : healthLogVOList) {
                // Each VO gets a fresh object, and its header fields are copied one to one from
                // the VO getters.
                DynamicObject healthLog = BusinessDataServiceHelper.newDynamicObject("bd_accounthealth_log");
                healthLog.set("org", healthLogVO.getOrgId());
                healthLog.set("createtime", healthLogVO.getCreateTime());
                healthLog.set("accounttable", healthLogVO.getAccountTableId());
                healthLog.set("creater", healthLogVO.getCreater());
                healthLog.set("optype", healthLogVO.getOpType());
                healthLog.set("requestid", healthLogVO.getRequestId());
                healthLog.set("exeresult", healthLogVO.getExeResult());

                List<AccountHealthLogEntryVO> healthLogEntry = healthLogVO.getHealthLogEntryVOList();
                // Entry rows are added only when the VO carries entries; otherwise the log is
                // saved with an empty entry collection.
                if (CollectionUtils.isNotEmpty(healthLogEntry)) {
                    DynamicObjectCollection newColl = healthLog.getDynamicObjectCollection("entryentity");
                    for (AccountHealthLogEntryVO healthLogEntryVO : healthLogEntry) {
                        // Rows are created from the collection's own element type, so they fit the
                        // entryentity schema before they are appended.
                        DynamicObject newRow = new DynamicObject(newColl.getDynamicObjectType());
                        newRow.set("exestate", healthLogEntryVO.getExeState());
                        newRow.set("acctnumber", healthLogEntryVO.getAcctNumber());
                        newRow.set("categories", subStringDes(healthLogEntryVO.getCategories()));
                        newRow.set("description", subStringDes(healthLogEntryVO.getDescription()));
                        newRow.set("versiondate", healthLogEntryVO.getVersionDate());
                        newRow.set("repairaccid", healthLogEntryVO.getRepairAccId());
                        newRow.set("seq", healthLogEntryVO.getSeq());
                        newColl.add(newRow);
                    }
                }
                logList.add(healthLog);
            }
            //保存
            if (!logList.isEmpty()) {
                // 200条/批次
                List<List<DynamicObject>> batchList = ListUtils.partition(logList, 200);
                // ListUtils.partition yields consecutive sublists of up to 200 objects. For
                // example, 450 logs are saved in three calls of 200, 200 and 50. An exception in
                // any call jumps straight to the catch block, so later batches are not attempted.
                for (List<DynamicObject> list : batchList) {
                    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                }
            }
        } catch (Exception e) {
            // The message fills the localized template with the trace id and the full stack-trace
            // text. The original exception object goes only to the error log; the thrown
            // KDBizException carries just the message.
            String msg = String.format(ResManager.loadKDString("科目健康巡查日志保存服务异常“%1$s”：%2$s。",
                    "AccountHealthLogServiceImpl_0", "fi-fcm-mservice", new Object[0]),
                    TraceIdUtil.getCurrentTraceIdString(), ExceptionUtils.getExceptionStackTraceMessage(e));
            log.error(msg, e);
            throw new KDBizException(msg);
        }
    }

    //字符非空处理，超过500位截断
    protected String subStringDes(String str) {
        // Null and empty strings both become "", and longer text keeps only its first 500
        // characters. For example, a 620-character description is stored as characters 0 to 499.
        if (StringUtils.isNotEmpty(str)) {
            return (str.length() > 500) ? str.substring(0, 500) : str;
        } else {
            return "";
        }
    }
}
