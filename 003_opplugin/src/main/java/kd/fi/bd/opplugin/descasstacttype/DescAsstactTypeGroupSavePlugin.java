/*
 * Drives the save operation for descriptive-dimension combination groups: it asks for the "seq"
 * field to be loaded, registers the save validator and hands it this plugin's lock map. The
 * validator fills that map with distributed locks, one per combination key. When the operation
 * returns, this plugin releases them. After the save transaction it queues an upgrade task under
 * the name of DescFlexUpgradeServiceImpl.
 */
package kd.fi.bd.opplugin.descasstacttype;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.fi.bd.business.service.dataupgrade.DataUpgradeHelper;
import kd.fi.bd.business.service.dataupgrade.impl.DescFlexUpgradeServiceImpl;

/**
 * @Description 保存
 */
public class DescAsstactTypeGroupSavePlugin extends AbstractOperationServicePlugIn {
    /**
     * 存 锁的
     */
    private Map<String,DLock> locks = new HashMap<>(8);

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("seq");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new DescAsstactTypeGroupSaveValidator(locks));
    }

    /**
     * Unlocks every lock the validator stored in the shared map, so a combination key locked
     * during validation is freed once the save returns.
     */
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        for (Map.Entry<String,DLock> lock : locks.entrySet()) {
            lock.getValue().unlock();
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Registers the task by the simple class name, with the fully qualified class name.
        DataUpgradeHelper.addTask(DescFlexUpgradeServiceImpl.class.getSimpleName(), DescFlexUpgradeServiceImpl.class.getName());
    }
}
