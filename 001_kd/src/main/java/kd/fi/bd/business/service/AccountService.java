/*
 * Answers two existence questions about bd_accountview records. The first is whether an account
 * has a counterpart with the same master id and account table but a different creating
 * organization. The second is whether other account numbers exist under a given master id and
 * account table; this answer is cached in the thread cache.
 */
package kd.fi.bd.business.service;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目相关服务类
 *
 */
public class AccountService {
    /**
     * 科目实体
     */
    private static final String ENTITY = "bd_accountview";

    /**
     * 判断科目是否是个性化科目
     *
     * @param accId 科目ID
     * @return true 个性化科目
     */

    public static Boolean isPersonalized(long accId) {
        DynamicObject account = QueryServiceHelper.queryOne(ENTITY,
                "masterid,accounttable,createorg",
                new QFilter("id", "=", accId).toArray());
        // An id with no account row counts as not personalized.
        if (null == account) {
            return false;
        }
        // Matches rows other than the account itself that share its masterid and account table but
        // were created by another organization; a single such row makes the result true.
        QFilter filters = new QFilter("id", "!=", accId);
        filters.and(new QFilter("masterid", "=", account.getLong("masterid")));
        filters.and(new QFilter("accounttable_id", "=", account.getLong("accounttable")));
        filters.and(new QFilter("createorg", "!=", account.getLong("createorg")));
        return QueryServiceHelper.exists(ENTITY, filters.toArray());
    }

    /**
     * 是否是第一批新增的末级科目
     *
     * @param masterId       科目主数据ID
     * @param accountTableId 科目表ID
     * @param number         新增的末级科目编码
     * @return true or false
     */
    public static boolean isFirstVersionAddLeaf(long masterId, long accountTableId, String number) {
        // The key joins all three arguments, so repeated calls with the same master id, table and
        // number can reuse the cached exists result instead of querying again.
        String key = "fi.bd.isFirstVersionAddLeaf_" + masterId + "_" + accountTableId + "_" + number;
        return (Boolean) ThreadCache.get(key, () -> {
            QFilter numberFilter = new QFilter("number", "!=", number);
            numberFilter.and(new QFilter("masterid", "=", masterId));
            numberFilter.and(new QFilter("accounttable_id", "=", accountTableId));
            //同一主数据、同一科目表下是否存在其他编码的科目
            return QueryServiceHelper.exists(ENTITY, numberFilter.toArray());
        });
    }

}
