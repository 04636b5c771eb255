/*
 * Returns the account ids usable by one or more organizations. Per-org results are kept in one
 * local map stored under a fixed key in the bd_accountview entity cache. Lookups check that map
 * first, and only on a miss do they query IAccountQueryService and store the result.
 */
package kd.fi.bd.cache.account;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.interfaces.service.IAccountQueryService;

/**
 * <p>
 * <h1>账户视图账户缓存<h1/>
 * </p>
 */
public class AccountCacheHelper {

    private static final int captactiy = 40;

    /**
     * <h3>根据核算组织account_view模型查询,客户账户数据，</h3>
     *
     * @param orgId 组织id
     * @return 查询到的账户id集合
     */
    public synchronized static Set<Long> getAccountIdsByOrgId(long orgId) {
        // Runs under the class lock because the shared map is read and written here. The map is
        // created on first use with capacity 40, with 3600 passed to getOrLoadSync, and the same
        // map serves every org.
        EntityLocalCacheService<LRULinkedHashMap<Long, Set<Long>>> cacheService = new EntityLocalCacheService<>("bd_accountview");
        String accountLocalCacheKey = getAccountLocalCacheKey();
        LRULinkedHashMap<Long, Set<Long>> cacheMap = cacheService.getOrLoadSync(accountLocalCacheKey, () -> {
            return new LRULinkedHashMap<>(captactiy);
        }, 3600);
        if (cacheMap.containsKey(orgId)) {
            return new HashSet<>(cacheMap.get(orgId));
        }
        IAccountQueryService accountQueryService = BDGLServiceFactory.getService(IAccountQueryService.class);
        // The first result is cached and a copy is returned, so a caller cannot change the
        // cached set.
        Set<Long> accountIds = accountQueryService.queryUseAccountIdsByOrgId(orgId);
        cacheMap.put(orgId, accountIds);
        return new HashSet<>(accountIds);
    }

    /**
     * <h3>根据核算组织account_view模型查询,客户账户数据，</h3>
     *
     * @param orgIds 组织id集合
     * @return 查询到的账户id集合
     */
    public static Set<Long> getAccountIdsByOrgId(Set<Long> orgIds) {
        // Unions the per-org results, so an empty orgIds gives an empty set. Each org takes the
        // lock separately, which means the loop as a whole is not one atomic read.
        Set<Long> resultIds = new HashSet<>(128);
        for (Long orgId : orgIds) {
            resultIds.addAll(getAccountIdsByOrgId(orgId));
        }
        return resultIds;
    }

    private static String getAccountLocalCacheKey() {
        return "AccountCacheHelper_getAccountLocalCacheKey_account";
    }

}
