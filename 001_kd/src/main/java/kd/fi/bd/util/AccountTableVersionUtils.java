/*
 * Checks whether an account-table reference record exists for an organization and an old account
 * table, caching the answer for the current thread.
 */
package kd.fi.bd.util;

import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目表版本辅助类
 */
public class AccountTableVersionUtils {

    public static boolean isEnableAccountTableRef(long orgId, long accountTableId) {
        // Org 10 with table 20 gives the key "isEnableAccountTableRef-10-20", so each pair is
        // queried at most once per thread cache.
        String key = String.join("-", "isEnableAccountTableRef", String.valueOf(orgId), String.valueOf(accountTableId));
        return (Boolean)ThreadCache.get(key, () -> {
            QFBuilder qfBuilder = new QFBuilder("org", "=", orgId);
            qfBuilder.add("oldaccttab", "=", accountTableId);
            return QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray());
        });
    }
}
