/*
 * Save operation plugin that passes its lock map to a validator, then expands each submitted
 * record into one record per selected account inside the transaction. After the transaction it
 * evicts distributed cache entries keyed by creating org and account table. When the operation
 * returns, it unlocks every lock in the shared map.
 */
package kd.fi.bd.opplugin.descasstacttype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;

public class AssociatedAccountSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * Shared with the validator at registration and walked in onReturnOperation to unlock each
     * entry.
     */
    private Map<String, DLock> locks = new HashMap<>(8);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AssociatedAccountSaveValidator(locks));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> successObjs = new ArrayList<>(10);
        try {
            for (DynamicObject descAsstactType : e.getDataEntities()) {
                DynamicObjectCollection accounts = descAsstactType.getDynamicObjectCollection("mulaccount");
                // One id is generated per account row, so newIds[i] stays in range while the inner
                // loop walks the same collection.
                long[] newIds = DBServiceHelper.genLongIds("bd_associated_account", accounts.size());
                int i = 0;
                // one saved record per selected account
                for (DynamicObject account : accounts) {
                    // Cloned while the source still has its previous id; each clone then gets its
                    // own new id.
                    DynamicObject clone = (DynamicObject) OrmUtils.clone(descAsstactType, true, true);
                    // The source is also stamped each pass, so it ends with the last account's id.
                    descAsstactType.set("id", newIds[i]);
                    descAsstactType.set("masterid", newIds[i]);
                    clone.set("id", newIds[i]);
                    clone.set("masterid", newIds[i]);
                    DynamicObject accountDy = (DynamicObject) account.get("fbasedataid");
                    // The selected account's primary key is read as a long by way of its string
                    // form.
                    long accountId = Long.parseLong(accountDy.getPkValue().toString());
                    clone.set("account_id", accountId);
                    clone.set("number", descAsstactType.getString("number"));
                    clone.set("name", descAsstactType.getString("name"));
                    DynamicObject org = descAsstactType.getDynamicObject("createorg");
                    clone.set("org", org);
                    DynamicObject group = descAsstactType.getDynamicObject("group");
                    clone.set("group", group);
                    successObjs.add(clone);
                    i++;
                }
            }

        } catch (KDBizException exp) {
            // Rethrown with the same error code and message.
            throw new KDBizException(exp.getErrorCode(), exp.getMessage());
        }
        // If no record had accounts, the original entities are kept. With one record of 3 accounts
        // and one of 2, the operation continues with 5 clones.
        if (successObjs.size() > 0) {
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Releases every lock the map holds, whether the save succeeded or not.
        for (Map.Entry<String, DLock> lock : locks.entrySet()) {
            lock.getValue().unlock();
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> keys = new HashSet<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong("createorg.id");
            long accountTableId = dataEntity.getLong("accounttable.id");
            // For example, org 100 and account table 7 give "bd_associated_account_100_7". The set
            // removes each key only once.
            String paramKey = "bd_associated_account_" + orgId + "_" + accountTableId;
            keys.add(paramKey);
        }
        for (String key : keys) {
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.BD_ASSOCIATED_ACCOUNT);
            cache.remove(key);
        }
    }

}
