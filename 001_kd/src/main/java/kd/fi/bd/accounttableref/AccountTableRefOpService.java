/*
 * Runs enable, disable, delete, re-enable, balance-transfer and restore operations for an account
 * table reference, and records each run as a saved report. The public entry points pass an op code
 * to excute, which dispatches to VirtualOrgExcutor or SingleOrgExcutor and hands the per-org
 * results to createReprot. restoreAfterSave calls the executor's disable path directly. Both
 * normal and failure reports start from getNewReport and are saved through BusinessDataWriter, and
 * the saved report's primary key is returned. A KDBizException becomes a returned failure report,
 * while any other exception is recorded the same way and then rethrown.
 */
package kd.fi.bd.accounttableref;

import static kd.fi.bd.accounttableref.AccountTableRefOpReport.ACCTTABREF;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.CHILDORG;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.DATE;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.ENTRYENTITY;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.ERRORMSG;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.OP;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.OP_BAL_TRANS;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.OP_DELETE;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.OP_DISABLE;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.OP_ENABLE;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.OP_RESTORE;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.OP_RE_ENABLE;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.ORG;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.RESULT;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.RESULT_FAIL;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.RESULT_SUCCESS;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.TIME;
import static kd.fi.bd.accounttableref.AccountTableRefOpReport.USER;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.util.ContextUtil;

public class AccountTableRefOpService {

    /**
     * Returns the primary key of the saved report. An op code with no case here, such as
     * OP_RESTORE, falls to default and returns null without saving anything.
     */
    private static Object excute(long orgId, Date date, long accountTableRefId, String op, String taskId) {
        try {
            switch (op) {
                case OP_ENABLE: {
                    List<SingleOrgExcuteResult> results = VirtualOrgExcutor.getInstance()
                        .enable(VirtualOrgExcuteParam.create(orgId, date, accountTableRefId, null, taskId));
                    return createReprot(results, orgId, date, accountTableRefId, OP_ENABLE);
                }
                // Delete and disable both go through the executor's disable call; only the
                // DisableParam variant passed in tells them apart.
                case OP_DELETE: {
                    List<SingleOrgExcuteResult> results = VirtualOrgExcutor.getInstance()
                        .disable(VirtualOrgExcuteParam.create(orgId, date, accountTableRefId, DisableParam.getDeleteDisableParam(), taskId));
                    return createReprot(results, orgId, date, accountTableRefId, OP_DELETE);
                }
                case OP_DISABLE: {
                    List<SingleOrgExcuteResult> results = VirtualOrgExcutor.getInstance()
                        .disable(VirtualOrgExcuteParam.create(orgId, date, accountTableRefId, DisableParam.getFakeDisableParam(), taskId));
                    return createReprot(results, orgId, date, accountTableRefId, OP_DISABLE);
                }
                // Re-enable first disables with the real-disable parameter. Enable runs only when
                // every disable result succeeded, and its results are appended to the same list,
                // so one org can appear twice; createReprot groups by org for this op.
                case OP_RE_ENABLE: {
                    List<SingleOrgExcuteResult> results = VirtualOrgExcutor.getInstance()
                        .disable(VirtualOrgExcuteParam.create(orgId, date, accountTableRefId, DisableParam.getRealDisableParam(), taskId));
                    boolean isFail = results.stream().anyMatch(x -> !x.getCommonResult().isSuccess());
                    if (!isFail) {
                        results.addAll(VirtualOrgExcutor.getInstance()
                            .enable(VirtualOrgExcuteParam.create(orgId, date, accountTableRefId, null, taskId)));
                    }
                    return createReprot(results, orgId, date, accountTableRefId, OP_RE_ENABLE);
                }
                case OP_BAL_TRANS: {
                    // Balance transfer runs for the given org alone, so its single result is
                    // wrapped in a one-element list to reuse createReprot.
                    List<SingleOrgExcuteResult> results = Collections.singletonList(SingleOrgExcutor.getInstance()
                        .balTrans(orgId, accountTableRefId, date));
                        return createReprot(results, orgId, date, accountTableRefId, OP_BAL_TRANS);
                }
                default: {
                }
            }
        } catch (KDBizException e) {
            // A business exception does not propagate; the caller receives the key of a one-row
            // failure report instead.
            return createFailReprot(orgId, date, accountTableRefId, op, e.getMessage());
        } catch (Exception e) {
            // Other exceptions are still recorded before being rethrown. If saving that failure
            // report throws, its exception is the one that propagates.
            createFailReprot(orgId, date, accountTableRefId, op,  ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
        // Only reached through the default branch.
        return null;
    }
    /**
     * 启用
     */
    public static Object enable(long orgId, Date enableDate, long accountTableRefId, String taskId) {
        return excute(orgId, enableDate, accountTableRefId, OP_ENABLE, taskId);
    }

    /**
     * 删除
     */
    public static Object deleteRecord(long orgId, Date disableDate, long accountTableRefId, String taskId) {
        return excute(orgId, disableDate, accountTableRefId, OP_DELETE, taskId);
    }

    /**
     * 禁用
     */
    public static Object disable(long orgId, Date disableDate, long accountTableRefId, String taskId) {
        return excute(orgId, disableDate, accountTableRefId, OP_DISABLE, taskId);
    }

    /**
     * 重新启用
     */
    public static Object reEnable(long orgId, Date enableDate, long accountTableRefId, String taskId) {
        return excute(orgId, enableDate, accountTableRefId, OP_RE_ENABLE, taskId);
    }

    /**
     * 余额结转
     */
    public static Object balTrans(long orgId, Date enableDate, long accountTableRefId, String taskId) {
        return excute(orgId, enableDate, accountTableRefId, OP_BAL_TRANS, taskId);
    }

    /**
     * Returns null when saveData is null or when both id and masterid are non-positive. Otherwise
     * it returns a pair: whether every result succeeded, and the report key. The report is dated
     * with the saved object's enabledate.
     */
    public static Tuple<Boolean, Object> restoreAfterSave(DynamicObject saveData, long orgId, boolean isPersonalized) {
        if (saveData == null) {
            return null;
        }
        long id = saveData.getLong("id");
        long accountTableRefMasterId = saveData.getLong("masterid");
        if (id <= 0 && accountTableRefMasterId <= 0) {
            return null;
        }
        // 优先使用 id，否则使用 masterid
        long accountTableRefId = id > 0 ? id : accountTableRefMasterId;
        try {
            VirtualOrgExcuteParam virtualOrgExcuteParam = VirtualOrgExcuteParam.createRestoreParam(saveData, orgId, isPersonalized);
            List<SingleOrgExcuteResult> results = VirtualOrgExcutor.getInstance().disable(virtualOrgExcuteParam);
            boolean isFail = results.stream().anyMatch(x -> !x.getCommonResult().isSuccess());
            return new Tuple<>(!isFail, createReprot(results, orgId, saveData.getDate("enabledate"), accountTableRefId, OP_RESTORE));
        } catch (KDBizException e) {
            return new Tuple<>(false, createFailReprot(orgId, saveData.getDate("enabledate"), accountTableRefId, OP_RESTORE, e.getMessage()));
        } catch (Exception e) {
            createFailReprot(orgId, saveData.getDate("enabledate"), accountTableRefId, OP_RESTORE, ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * Builds one entry row per org result, saves the report and returns its key, or 0L when the
     * save returns no objects.
     */
    private static Object createReprot( List<SingleOrgExcuteResult> results, long orgId, Date date, long accountTableRefId, String op) {
        DynamicObject report = getNewReport(orgId, date, accountTableRefId, op);
        DynamicObjectCollection entries =  report.getDynamicObjectCollection(ENTRYENTITY);
        // For re-enable, the disable and enable results of the same org are merged into one row
        // keyed by that org.
        if(OP_RE_ENABLE.equals(op)) {
            Map<Long, List<SingleOrgExcuteResult>> orgResults = results.stream().collect(Collectors.groupingBy(x -> x.getParam().getOrgId()));
            for (Map.Entry<Long, List<SingleOrgExcuteResult>> entry : orgResults.entrySet()) {
                DynamicObject row = entries.addNew();
                Long childOrgId = entry.getKey();
                row.set(CHILDORG, childOrgId);
                List<String> errorMsgs = entry.getValue().stream().map(SingleOrgExcuteResult::getMsgStr).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                boolean haveFail = entry.getValue().stream().anyMatch(x -> !x.getCommonResult().isSuccess());
                // The row counts as plain success only with no messages and no failed result. A
                // row whose results all succeeded but carry messages is still success, with the
                // messages kept.
                if (errorMsgs.isEmpty() && !haveFail) {
                    row.set(RESULT, RESULT_SUCCESS);
                } else {
                    // Non-blank messages from both phases are joined with newlines in result
                    // order.
                    String errorMsg = String.join("\n", errorMsgs.toArray(new String[0]));
                    // Messages over 255 characters are cut to 252 characters plus "...", which is
                    // exactly 255. A 300-character message, for example, becomes 255.
                    if (errorMsg.length() > 255) {
                        errorMsg = errorMsg.substring(0, 252) + "...";
                    }
                    row.set(ERRORMSG, errorMsg);
                    row.set(RESULT, haveFail ? RESULT_FAIL : RESULT_SUCCESS);
                }
            }
        } else {
            for (SingleOrgExcuteResult singleOrgExcuteResult : results) {
                DynamicObject row = entries.addNew();
                row.set(CHILDORG, singleOrgExcuteResult.getParam().getOrgId());
                String errorMsgStr = singleOrgExcuteResult.getMsgStr();
                // Success with a blank message gives a bare success row; any message, or a
                // failure, goes to the else branch and is stored.
                if (!StringUtils.isNotBlank(errorMsgStr) && singleOrgExcuteResult.getCommonResult().isSuccess()) {
                    row.set(RESULT, RESULT_SUCCESS);
                } else {
                    if(errorMsgStr.length() > 255) {
                        errorMsgStr = errorMsgStr.substring(0, 252) + "...";
                    }
                    row.set(ERRORMSG, errorMsgStr);
                    // A result that succeeded but carries a message is still marked success.
                    row.set(RESULT, singleOrgExcuteResult.getCommonResult().isSuccess() ? RESULT_SUCCESS : RESULT_FAIL);
                }
            }
        }
        // Only the report header is passed in; the entry rows are saved as part of it.
        DynamicObject[] saveResult = (DynamicObject[]) BusinessDataWriter.save(EntityMetadataCache.getDataEntityType(AccountTableRefOpReport.ENTITY),
            new DynamicObject[]{report});
        return saveResult.length == 0 ? 0L : saveResult[0].getPkValue();
    }

    /**
     * Writes a single row for the requested org itself, always marked fail, regardless of which
     * child orgs the operation would have touched.
     */
    private static Object createFailReprot(long orgId, Date date, long accountTableRefId, String op, String errorMsg) {
        DynamicObject report = getNewReport(orgId, date, accountTableRefId, op);
        DynamicObjectCollection entries =  report.getDynamicObjectCollection(ENTRYENTITY);
        DynamicObject row = entries.addNew();
        row.set(CHILDORG, orgId);
        // Same 255-character cap as in createReprot.
        if (errorMsg.length() > 255) {
            errorMsg = errorMsg.substring(0, 252) + "...";
        }
        row.set(ERRORMSG, errorMsg);
        row.set(RESULT, RESULT_FAIL);
        DynamicObject[] saveResult = (DynamicObject[]) BusinessDataWriter.save(EntityMetadataCache.getDataEntityType(AccountTableRefOpReport.ENTITY),
            new DynamicObject[]{report});
        return saveResult.length == 0 ? 0L : saveResult[0].getPkValue();
    }

    private static DynamicObject getNewReport(long orgId, Date date, long accountTableRefId, String op) {
        // Every report creation first removes the cached data for the bd_accttabref_record entity
        // type.
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("bd_accttabref_record"));
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(AccountTableRefOpReport.ENTITY);
        report.set(ORG, orgId);
        report.set(DATE, date);
        report.set(OP, op);
        report.set(ACCTTABREF, accountTableRefId);
        // The operation time is the moment the report is built and the user is the current context
        // user, while date is the business date passed in.
        report.set(TIME, new Date());
        report.set(USER, ContextUtil.getUserId());
        DynamicObjectCollection entries =  report.getDynamicObjectCollection(ENTRYENTITY);
        // Clearing the entries guarantees that rows added by the callers are the only ones the
        // report holds.
        entries.clear();
        return report;
    }
}
