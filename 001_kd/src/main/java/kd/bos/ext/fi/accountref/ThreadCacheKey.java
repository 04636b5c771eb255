/*
 * Builds the string keys for per-thread caches. Each key is a fixed prefix followed by its parts
 * joined with hyphens, so equal arguments give the same key and different methods don't collide.
 * The private constructor throws, so the class serves only through its static methods.
 */
package kd.bos.ext.fi.accountref;

import com.google.common.base.Joiner;

import java.util.Date;
import java.util.TimeZone;

import kd.bos.service.KDDateFormatUtils;

/**
 * 线程缓存的key。
 */
public class ThreadCacheKey {

    private ThreadCacheKey() {
        throw new IllegalStateException("Utility class");
    }

    public static String getBookIdKey(Object orgId, Object bookTypeId) {
        // Concatenation turns null parts into "null". Example: org 100 and book type 2 give
        // "bookid-ext-100-2".
        return "bookid-ext-" + orgId + "-" + bookTypeId;
    }

    public static String getAccountBookKey(Object orgId, Object bookTypeId) {
        return "accountbook-ext-" + orgId + "-" + bookTypeId;
    }

    public static String getReloadFlexMasterIdKey(String valueSource, Object value) {
        return "FlexUtils-ext-" + valueSource + "-" + value;
    }

    public static String getEntityContainsDbPropertyKey(String entityId, String dbProperty) {
        return String.join("-", "Metadata-contains-db",
                entityId, dbProperty);
    }

    public static String getExRateCacheKey(Long originalCurrencyId, Long targetCurrencyId,
                                           Long rateTableId, Date effectDate) {
        // The date part uses the date format for the default time zone, so two instants on the
        // same formatted date share a key. A null date becomes "null".
        String date = (effectDate == null) ? "null"
                : KDDateFormatUtils.getDateFormat(TimeZone.getDefault()).format(effectDate);
        // Joiner throws on a null currency or rate table id because no null substitute is set.
        // Example: ids 1, 2, 3 with no date give "RateServiceHelper#getExRate-1-2-3-null".
        return Joiner.on("-").join("RateServiceHelper#getExRate",
                originalCurrencyId, targetCurrencyId, rateTableId, date);
    }

    public static String getAllChildrenOrgIdsKey(Object orgId) {
        return "childorgids-ext-" + orgId;
    }

}
