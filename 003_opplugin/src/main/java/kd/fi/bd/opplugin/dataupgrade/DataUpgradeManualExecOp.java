/*
 * Runs data upgrade tasks on demand. Before the records are loaded, the plugin asks for each
 * task's service and class names. When the operation transaction begins, it starts one
 * DataUpgradeTask per record, passing the record's id and those two names.
 */
package kd.fi.bd.opplugin.dataupgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.plugin.bdctrl.BaseDataDeletePlugin;
import kd.fi.bd.business.service.dataupgrade.DataUpgradeTask;

public class DataUpgradeManualExecOp extends BaseDataDeletePlugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the base class validators are added; this plugin adds none of its own.
        super.onAddValidators(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("servicename");
        e.getFieldKeys().add("classname");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject task : e.getDataEntities()) {
            long taskId = task.getLong("id");
            String serviceName = task.getString("servicename");
            String className = task.getString("classname");
            new DataUpgradeTask().startTask(taskId, serviceName, className);
        }
    }
}
