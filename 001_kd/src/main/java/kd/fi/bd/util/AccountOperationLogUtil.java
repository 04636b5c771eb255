/*
 * Keeps one account-operation log per request in a static map shared by all threads and keyed by
 * the current request id, and writes it to the database when the request finishes. The expected
 * order of calls is: initRawOperationLog creates the header, then addLogEntryRow, setOperationLog
 * and updateFailedEntry change it, and persistLog removes it from the map and saves it. Every call
 * first checks openLog, so when that setting is off nothing is cached or saved. Most methods catch
 * every exception and only log it, so a logging failure does not stop the calling operation.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLog;
import kd.fi.bd.consts.OperationLogEntry;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helper with no instances; every method reads or changes the log stored for the request
 * running on the current thread.
 */
public class AccountOperationLogUtil {

    /**
     * 单据日志缓存，key是requestId
     */
    private static final Map<String, OperationLog> OPERATION_LOG_MAP =
        Collections.synchronizedMap(new HashMap<>(8));
    /**
     * 日志对象
     */
    private static final Log LOGGER = LogFactory.getLog(AccountOperationLogUtil.class);

    /**
     * @description 初始化OperationLog对象, 线程安全
     * @param operationOrgId
     * @param operationType
     * @param accountTableId 科目表id
     * @param accountIds 选中的科目id
     */
    public static void initRawOperationLog(final Long operationOrgId, final AccountOperationType operationType,
        final Long accountTableId, final Set<Long> accountIds) {
        try {
            if (!openLog()){
                return;
            }
            OperationLog operationLog =
                new OperationLog(operationOrgId, operationType, accountTableId, accountIds);
            // Replaces any log already stored under the same request id, so calling this twice in
            // one request discards the rows added after the first call.
            OPERATION_LOG_MAP.put(RequestContext.get().getRequestId(), operationLog);
        } catch (Exception e) {
            LOGGER.error("AccountOperationLogUtil_initRawOperationLog: "
                + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Wraps the single row in a list and uses the list overload, which checks openLog again and
     * catches failures; the check on this line sits outside any try block.
     */
    public static void addLogEntryRow(OperationLogEntry entryRow) {
        if (!openLog()){
            return;
        }
        List<OperationLogEntry> entryList = new ArrayList<>();
        entryList.add(entryRow);
        addLogEntryRow(entryList);
    }

    /**
     * @description 线程安全地向分录新增行数据
     * @param entryList
     */
    public static void addLogEntryRow(List<OperationLogEntry> entryList) {
        try {
            if (!openLog()){
                return;
            }
            // Rows are appended only when a log was initialized for this request; otherwise
            // setOperationLog skips the consumer and the rows are dropped without any error.
            setOperationLog(operationLog -> operationLog.getEntryEntity().addAll(entryList));
        } catch (Exception e) {
            LOGGER.error(
                    "AccountOperationLogUtil_addLogEntryRow: " + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * @description 线程安全地将日志持久化到数据库中
     */
    public static void persistLog() {
        // An empty message makes the overload leave the header log text unchanged.
        persistLog("");
    }

    /**
     * @description 根据message的值生成单据头日志，可以为空字符串
     * @param message
     */
    public static void persistLog(final String message) {
        try {
            if (!openLog()){
                return;
            }
            String requestId = RequestContext.get().getRequestId();
            // 设置单据头的日志内容
            setOperationLog(operationLog -> {
                // A null or empty message keeps whatever header text is already set, for example
                // the failure text written by updateFailedEntry.
                if (StringUtils.isNotEmpty(message)) {
                    operationLog.setLog(message);
                }
            });
            // The log is removed before it is saved, so the map entry is gone even when the save
            // throws, and a second persistLog call in the same request finds nothing to save.
            OperationLog operationLog = OPERATION_LOG_MAP.remove(requestId);
            SaveServiceHelper.save(new DynamicObject[] {operationLog.toDynamicObject()});
        } catch (Exception e) {
            LOGGER.error("AccountOperationLogUtil_persistLog: " + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * @description 针对当前requestId下的operationLog, 设置对象属性
     */
    public static void setOperationLog(final Consumer<OperationLog> function) {
        try {
            if (!openLog()){
                return;
            }
            // The consumer runs on the object held in the shared map, so its changes are seen by
            // later calls in the same request without being stored again.
            OperationLog operationLog = OPERATION_LOG_MAP.get(RequestContext.get().getRequestId());
            if (operationLog != null && function != null) {
                function.accept(operationLog);
            }
        } catch (Exception e) {
            LOGGER.error(
                "AccountOperationLogUtil_setOperationLog: " + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * @description 针对打出失败标的科目，更新分录的成功状态及日志内容
     * @param operationResult
     */
    public static void updateFailedEntry(final OperationResult operationResult) {
        try {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // With no errors the method does nothing, so the header and the entry rows keep their
            // current success values.
            if (allErrorOrValidateInfo.size() > 0) {
                setOperationLog(operationLog -> {
                    List<OperationLogEntry> entryEntity = operationLog.getEntryEntity();
                    Map<Long, OperationLogEntry> operationLogEntityMap = new HashMap<>(8);
                    for (OperationLogEntry entity : entryEntity) {
                        // Rows are indexed by account id; when two rows share an account id, the
                        // later row replaces the earlier one and only that row gets marked.
                        operationLogEntityMap.put(entity.getAccountId(), entity);
                    }
                    for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                        // An error whose primary key matches no logged account is skipped, but the
                        // header is still set to the failure text below.
                        OperationLogEntry entity = operationLogEntityMap.get(operateInfo.getPkValue());
                        if (entity != null) {
                            entity.setSuccess(false);
                            // Each message is appended with a trailing newline; a row with log
                            // "A\n" that receives error "B" ends up with "A\nB\n".
                            entity.setLog(kd.bos.dataentity.utils.StringUtils.isNotEmpty(entity.getLog())
                                ? entity.getLog() + operateInfo.getMessage() + "\n"
                                : operateInfo.getMessage() + "\n");
                        }
                    }
                    // Runs once for the whole result, after every error has been applied, even
                    // when no row matched.
                    operationLog.setLog(ResManager.loadKDString("失败", "AccountTreeList_12",
                        "fi-bd-formplugin", new Object[0]));
                });
            }
        } catch (Exception e) {
            LOGGER.error(
                "AccountOperationLogUtil_updateFailedEntry: " + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Reads a boolean bill parameter through BillParamUtil; it is read again on every call, so a
     * change to the setting between init and persist takes effect partway through a request.
     */
    private static boolean openLog(){
        return BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.account.operation.log", true);
    }
}
