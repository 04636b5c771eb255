/*
 * Takes voucher ids from outside, looks up each voucher's org and period in gl_voucher, and passes
 * the result to CDCServiceGLIntegrator, mapping the SDK operation enum to the internal one by its
 * code. registerCDCChangedRecord queries in groups of ids and forwards the rows for recording.
 * raiseCDCEvent queries the distinct org/period pairs at once and raises one event for the whole
 * set.
 */
package kd.fi.bd.indexing.integrator;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.iterators.impl.BaseBufferedIterator;
import kd.sdk.fi.bd.service.cdc.CDCRecOperationTypeEnum;

/**
 * 支持外部加载凭证ID, 然后触发CDC增量维护 ==> Query + 事件触发CDC提交
 */
public class CDCServiceGLIntegratorFacade {

    public boolean registerCDCChangedRecord(CDCRecOperationTypeEnum operationType, Collection<Long> voucherIdColl){

        // A null operation or a null or empty id collection returns false before any query runs.
        if (
                operationType == null ||
                voucherIdColl == null ||
                voucherIdColl.isEmpty()){
            return false;
        }

        // The buffered iterator hands out the ids in groups of up to 1000, and each group becomes
        // one IN query.
        BaseBufferedIterator<Long> baseBufferedIterator = new BaseBufferedIterator<>(voucherIdColl.iterator(), 1000);
        while (baseBufferedIterator.hasNext() ){
            // The aliases org_id and period_id match the property names that
            // CDCServiceGLIntegrator reads from each record.
            DynamicObjectCollection changeRecords = QueryServiceHelper.query("gl_voucher",
                    "id, org org_id,period period_id",
                    new QFilter("id","in", baseBufferedIterator.next() ).toArray());
            boolean success = CDCServiceGLIntegrator.register(
                    kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum.get(operationType.getCode()),(DynamicObject[])changeRecords.toArray(new DynamicObject[0]));
            // Stops at the first group that is refused, e.g. when registration is disabled; groups
            // already sent stay registered.
            if(!success){
                return false;
            }
        }
        return true;
    }


    public boolean raiseCDCEvent(CDCRecOperationTypeEnum operationType, Collection<Long> voucherIdColl){
        if (null == operationType || null == voucherIdColl || voucherIdColl.isEmpty()) {
            return false;
        }

        // try-with-resources closes the DataSet; distinct() yields each org/period pair once, and
        // all ids go into a single IN filter without grouping.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#raiseCDCEvent",
                "gl_voucher",
                "org,period",
                new QFilter("id", "in", voucherIdColl).toArray(),
                null).distinct()) {
            Set<PairTuple<Long, Long>> orgPeriodGroups = new LinkedHashSet<>(8);
            for (Row row: ds) {
                orgPeriodGroups.add(new PairTuple<>(row.getLong(0), row.getLong(1)));
            }

            // Returns false when GL CDC is disabled or no pairs were found, and true after
            // enqueuing or for a Delete.
            return CDCServiceGLIntegrator.raiseEvent(kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum.get(operationType.getCode()), orgPeriodGroups);
        }

    }


}
