/*
 * Enables sharding for the main index of each record in the operation through ESServiceHelper, and
 * keeps only the records whose call succeeded. onPreparePropertys requests the mainindex field
 * that beginOperationTransaction reads. A failed call records a fatal error carrying the service
 * message and the record's primary key, and marks the operation result unsuccessful.
 */
package kd.fi.bd.opplugin.es.shard;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.business.service.es.shard.ESShardingResult;

public class ESShardingEnablePlugin extends AbstractOperationServicePlugIn{

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Ensures mainindex is loaded on the entities, since the operation may not load every
        // field.
        e.getFieldKeys().add("mainindex");
    }
	
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<DynamicObject> dataEntities = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            String mainIndex = dataEntity.getString("mainindex");
            ESShardingResult ret = ESServiceHelper.enableSharding(mainIndex);
            if (ret.isSuccess()) {
                dataEntities.add(dataEntity);
            } else {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ret.getMessage());
                operateErrorInfo.setErrorLevel(ErrorLevel.FatalError.name());
                operateErrorInfo.setPkValue(dataEntity.getPkValue());
                getOperationResult().addErrorInfo(operateErrorInfo);
                getOperationResult().setSuccess(false);
            }
        }
        // Only records that succeeded continue through the operation; failed ones stay reported in
        // the result.
        e.setDataEntities(dataEntities.toArray(new DynamicObject[0]));
    }
}
