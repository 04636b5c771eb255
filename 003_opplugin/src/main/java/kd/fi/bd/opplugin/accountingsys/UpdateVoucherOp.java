package kd.fi.bd.opplugin.accountingsys;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.fi.bd.util.AccountDataMutexUtil;

/**
 * 更新凭证操作：校验所选科目，操作完成后释放科目的数据互斥锁
 */
public class UpdateVoucherOp extends AbstractOperationServicePlugIn {

    /**
     * The validator adds the ids it takes a mutex on to this set.
     */
    private final Set<Long> mutexAccountIds = new HashSet<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are added so they are loaded with the selected accounts.
        List<String> keys = e.getFieldKeys();
        keys.add("number");
        keys.add("enddate");
        keys.add("isleaf");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator gets this same set instance, so the ids it fills are the ones released
        // when the operation returns.
        e.addValidator(new UpdateVoucherValidator(mutexAccountIds));
    }

    /**
     * Comes on every outcome, also when the validator refused every account.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Releases every collected id; the set is empty when no lock was taken.
        AccountDataMutexUtil.batchRelease("bd_accountview", mutexAccountIds);
    }
}
