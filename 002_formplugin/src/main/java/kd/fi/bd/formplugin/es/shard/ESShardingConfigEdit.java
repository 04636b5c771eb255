/*
 * Keeps a list of the sharding indices that belong to the configured main index in step with the
 * form. After data loads and after every operation, refreshIndices rebuilds the indices entry from
 * the ES service and then restores the model's changed flag, so a rebuild on its own never marks
 * the form as edited.
 */
package kd.fi.bd.formplugin.es.shard;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.es.ESServiceHelper;

public class ESShardingConfigEdit extends AbstractBillPlugIn {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        refreshIndices();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        refreshIndices();
        // A successful save has stored the edits, so nothing is left unsaved.
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && result != null && result.isSuccess()) {
            this.getModel().setDataChanged(false);
        }
    }

    void refreshIndices() {
        // Captured before any entry change, so the final restore reflects only the user's own
        // edits.
        boolean dataChanged = this.getModel().getDataChanged();
        List<String> indices = ESServiceHelper.getAllShardingDataIndices((String) getModel().getValue("mainindex"));
        if (CollectionUtils.isNotEmpty(indices)) {
            TableValueSetter valueSetter = new TableValueSetter("shardingindex");
            indices.forEach(valueSetter::addRow);
            AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
            // The old rows are deleted and the new ones created inside one init block, and the
            // entry control is then refreshed explicitly.
            model.beginInit();
            model.deleteEntryData("indices");
            model.batchCreateNewEntryRow("indices", valueSetter);
            model.endInit();
            getView().updateView("indices");
        } else {
            // With no indices, or a null list, the entry is simply emptied.
            this.getModel().deleteEntryData("indices");
        }
        // The entry is derived display data, so the model's prior changed state is restored and no
        // unsaved-changes prompt follows a refresh alone.
        this.getModel().setDataChanged(dataChanged);
    }
}
