/*
 * Singleton that batch-loads account views from cache, reading only the fields the value object
 * needs. It turns each view into an AccountVO holding the ids, the quantity flag, the unit fields,
 * the account currency, the set of allowed currency ids and the set of assist item flex fields.
 */
package kd.fi.bd.service.budgetaccounting.dao;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.service.budgetaccounting.vo.AccountVO;

/**
 * 科目信息数据访问对象
 *
 */
public class AccountDaoImpl implements AccountDao {
    // 单例对象
    private static final AccountDaoImpl INSTANCE = new AccountDaoImpl();

    private AccountDaoImpl() {
    }

    public static AccountDaoImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 根据ID集批量查询科目信息
     *
     * @param accountIds 科目ID数组
     * @return 科目信息
     */
    @Override
    public List<AccountVO> getBatchByIds(Collection<Long> accountIds) {
        // The result is built from the returned map's values, so its order follows that map rather
        // than the input collection.
        Map<Object, DynamicObject> dynObjs = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(),
                EntityMetadataCache.getSubDataEntityType("bd_accountview",
                        Arrays.asList("id", "masterid", "isqty", "measureunitgroup", "measureunit",
                                "acctcurrency", "currencyentry.currency", "checkitementry.asstactitem")));
        // Currency rows and assist item rows are collapsed into sets, so duplicates count once;
        // each assist item is identified by its flexfield string.
        return dynObjs.values().stream().map(dyn -> new AccountVO(dyn.getLong("id"), dyn.getLong("masterid"),
                dyn.getBoolean("isqty"), dyn.getLong("measureunitgroup_id"),
                dyn.getLong("measureunit_id"), dyn.getString("acctcurrency"),
                dyn.getDynamicObjectCollection("currencyentry").stream()
                        .map(row -> row.getLong("currency_id")).collect(Collectors.toSet()),
                dyn.getDynamicObjectCollection("checkitementry").stream()
                        .map(row -> row.getString("asstactitem.flexfield")).collect(Collectors.toSet()))
        ).collect(Collectors.toList());
    }
}
