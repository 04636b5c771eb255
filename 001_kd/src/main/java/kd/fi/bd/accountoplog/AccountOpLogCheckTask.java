/*
 * Scheduled task that removes account operation log records from bd_account_oplog in batches. Each
 * run reads the task parameters, selects up to defaultcount record ids in ascending id order, and
 * can limit them to records whose optime is at or before cleartime. It then deletes those ids in a
 * transaction of its own.
 */
package kd.fi.bd.accountoplog;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 科目历史操作记录定时清理任务
 */
public class AccountOpLogCheckTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(AccountOpLogCheckTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String tenentId = requestContext.getTenantId();
        String name = requestContext.getTenantInfo().getName();
        log.info("current tenantInfo " + tenentId + name);
        // defaultcount is required and must parse as an int; it caps how many rows one run can
        // delete.
        int maxCount = Integer.parseInt(map.get("defaultcount").toString());
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(map.get("cleartime").toString())) {
            Timestamp cleartime;
            try {
                // cleartime must match yyyy-MM-dd HH:mm:ss; a value in any other form is logged
                // and ends the run with nothing deleted.
                cleartime = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(map.get("cleartime").toString()).getTime());
                qFilter = new QFilter("optime", "<=", cleartime);
            } catch (ParseException e) {
                log.info("select data exception: analysis clearTime exception: " + map.get("cleartime"));
                return;
            }
        }
        // With no cleartime the filter array holds null, so the oldest maxCount rows by id are
        // selected regardless of age.
        DynamicObjectCollection bookEntity = QueryServiceHelper.query("bd_account_oplog", "id", new QFilter[]{qFilter}, "id asc", maxCount);
        if (bookEntity.isEmpty()) {
            return;
        }
        // The selected ids are gathered into a set so the delete runs as a single in-filter over
        // exactly those rows.
        Set<Long> deleteIdSet = new HashSet<>(8);
        for (DynamicObject dynamicObject : bookEntity) {
            deleteIdSet.add(dynamicObject.getLong("id"));
        }
        // requiresNew keeps the delete apart from any caller transaction. A delete count of zero
        // or any exception marks it for rollback, and the exception is only logged, so the task
        // itself does not fail.
        try (final TXHandle tx = TX.requiresNew()) {
            try {
                final QFilter deleteFilter = new QFilter("id", "in", deleteIdSet);
                final int deleteRes = DeleteServiceHelper.delete("bd_account_oplog", new QFilter[]{deleteFilter});
                log.info("maintenance result: " + deleteRes);
                if (deleteRes == 0) {
                    tx.markRollback();
                }
            } catch (Exception exception) {
                log.info("maintenance data exception: " + ExceptionUtils.getExceptionStackTraceMessage(exception));
                tx.markRollback();
            }
        }
    }

}
