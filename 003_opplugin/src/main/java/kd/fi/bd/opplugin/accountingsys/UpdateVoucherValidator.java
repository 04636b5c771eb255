/*
 * Checks a batch of accounts before a voucher update. The operation options must name a use
 * organisation and an account table, the organisation must be a leaf node, and no other holder may
 * have the update lock for that pair. Each account is then reserved through the "bd_accountview"
 * mutex, and the reserved ids are written into the set passed to the constructor, so the caller
 * sees them. Reserved accounts still get per-entity errors if they are not the latest version or
 * not leaf accounts.
 */
package kd.fi.bd.opplugin.accountingsys;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountDataMutexUtil;
import kd.fi.bd.util.AccountVersionUtil;

public class UpdateVoucherValidator extends AbstractValidator {

    /**
     * 记录传入的账户id
     */
    private Set<Long> mutexAccountIds = new HashSet<>(16);

    /**
     * The caller's set is stored by reference, so it replaces the empty set from the field
     * initializer and receives every id added in validate.
     */
    public UpdateVoucherValidator(Set<Long> mutexAccountIds) {
        this.mutexAccountIds = mutexAccountIds;
    }

    @Override
    public void validate() {
        String useOrg = getOption().getVariableValue("useorg", "0");
        long useOrgId = Long.parseLong(useOrg);
        String accountTable = getOption().getVariableValue("accounttable", "0");

        // Both options default to "0", so a missing option fails here with an exception for the
        // whole batch rather than a per-entity error.
        if (useOrg.equals("0") || accountTable.equals("0")) {
            throw new KDBizException(ResManager.loadKDString("请先选择组织和科目表。", "UpdateVoucherValidator_0", "fi-bd-opplugin", new Object[0]));
        }

        // Reads the organisation's node in view 10 that is marked as the default view; no row, or
        // a node that is not a leaf, stops the batch.
        DynamicObject orgStruct = QueryServiceHelper.queryOne("bos_org_structure", "isleaf", new QFilter[] {
            new QFilter("org", "=", useOrgId),
            new QFilter("view", "=",10L),
            new QFilter("view.isdefault", "=",true)});
        if (orgStruct == null || !orgStruct.getBoolean("isleaf")) {
            throw new KDBizException(
                ResManager.loadKDString("请选择明细组织。", "UpdateVoucherValidator_1", "fi-bd-opplugin", new Object[0]));
        }

        String lockKey = "fi/bd/updatevoucher/" + useOrg + accountTable;
        // The try-with-resources closes the lock as soon as this block ends, so this only tests
        // whether another holder has the key at this moment, and fails fast instead of waiting.
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            if (!lock.tryLock()) {
                throw new KDBizException(
                    ResManager.loadKDString("当前“组织”、“科目表”正在进行凭证更新，请稍后再试。", "UpdateVoucherValidator_2", "fi-bd-opplugin", new Object[0]));
            }
        }

        // Keyed by account id, so a duplicate id keeps only the last entity.
        Map<Long, ExtendedDataEntity> pendingAccounts = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject accountDyn = dataEntity.getDataEntity();
            pendingAccounts.put(accountDyn.getLong("id"), dataEntity);
        }

        // 需要将未被占用的数据放入悲观锁
        Map<Long, String> requireMutex = AccountDataMutexUtil.requireMutex("bd_accountview", pendingAccounts.keySet());
        // Each returned entry becomes that entity's error, and the account is dropped, so it is
        // neither recorded in the shared set nor checked further.
        for (Map.Entry<Long, String> entry : requireMutex.entrySet()) {
            this.addErrorMessage(pendingAccounts.get(entry.getKey()), entry.getValue());
            pendingAccounts.remove(entry.getKey());
        }

        for (Map.Entry<Long, ExtendedDataEntity> entry : pendingAccounts.entrySet()) {
            // Recorded before the version and leaf checks, so an account that fails them is still
            // in the caller's set.
            mutexAccountIds.add(entry.getKey());
            ExtendedDataEntity dataEntity = entry.getValue();
            DynamicObject account = dataEntity.getDataEntity();
            // 不是最新版本的科目不允许更新
            if (account.getDate("enddate").compareTo(AccountVersionUtil.getEndDate()) != 0) {
                this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("科目“%s”不是最新版本科目，请重新选择。", "UpdateVoucherValidator_3", "fi-bd-opplugin",
                        new Object[0]), account.getString("number")));
            }
            // Independent of the version check, so one account can get both errors.
            if (!account.getBoolean("isleaf")) {
                this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("科目“%s”不是明细科目。", "UpdateVoucherValidator_4", "fi-bd-opplugin", new Object[0]),
                    account.getString("number")));
            }
        }
    }

}
