/*
 * Reads business parameters per application through a tenant-scoped local cache and turns their
 * string values into typed results. Each typed getter resolves its filters with getCustomFilter
 * and calls getStringValue, which reaches getValueFromCache; that method queries FiBillParamUtil
 * only on a cache miss, and it stores a marker for absent parameters so repeat lookups skip the
 * query. getFIBizAppIdByNumber keeps its own static map from app number to app ID.
 * getBillParamValue falls back to a system property when no bill parameter is found, and
 * removeKeyFromCache clears every cached entry of one parameter key for the current tenant.
 */
package kd.fi.bd.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 公共业务参数工具类
 * 特征：具有缓存
 */
public class BillParamUtil {
    
    private static final Log LOG = LogFactory.getLog(BillParamUtil.class);
    
    /**
     * 应用编码 -> 应用ID
     */
    private static Map<String, String> appNumToIdMap = new HashMap<>(8);
    
    /**
     * Used whenever a caller passes null filters: org equal to 0 and entity equal to a single
     * space character.
     */
    private static final List<QFilter> defaultFilters = Arrays.asList(new QFilter("org", "=", 0),
        new QFilter("entity", "=", ' '));
    
    /**
     * Stored in place of a missing value so that a known miss can be told apart from an entry
     * never loaded; getValueFromCache turns it back into null before returning.
     */
    private static final String INVALID_PARAM_KEY = "invalid_param_key";
    
    /**
     * Only found IDs are stored in the map, so an unknown number returns "" and is queried again
     * on each call, while a found ID is served from the map after the first query.
     */
    public static String getFIBizAppIdByNumber(String appNumber) {
        if (!(appNumToIdMap.containsKey(appNumber))) {
            DynamicObject bizAppInfo =
                QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[] {new QFilter("number", "=", appNumber),
                    new QFilter("bizcloud", "=", "83bfebc8000002ac")});
            if (Objects.nonNull(bizAppInfo)) {
                String appId = bizAppInfo.getString("id");
                appNumToIdMap.put(appNumber, appId);
                return appId;
            } else {
                return "";
            }
        }
        return appNumToIdMap.get(appNumber);
    }
    
    public static BigDecimal getBigDecimalValue(String appId, String paramKey, BigDecimal defaultVal) {
        return getBigDecimalValue(appId, paramKey, null, defaultVal);
    }
    
    /**
     * 数值定义：数值
     *
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数KEY
     * @param defaultVal
     *            默认值
     * @return
     */
    public static BigDecimal getBigDecimalValue(String appId, String paramKey, List<QFilter> customFilter, BigDecimal defaultVal) {
        String value = getStringValue(appId, paramKey, getCustomFilter(customFilter), null);
        // A stored value such as "0.05" yields 0.05; a non-numeric string makes the BigDecimal
        // constructor throw NumberFormatException rather than return the default.
        return Objects.nonNull(value) ? new BigDecimal(value) : defaultVal;
    }
    
    public static boolean getBooleanValue(String appId, String paramKey, boolean defaultVal) {
        return getBooleanValue(appId, paramKey, null, defaultVal);
    }
    
    /**
     * 数值定义：是/否
     *
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数KEY
     * @param defaultVal
     *            默认值
     * @return
     */
    public static boolean getBooleanValue(String appId, String paramKey, List<QFilter> customFilter, boolean defaultVal) {
        String value = getStringValue(appId, paramKey, getCustomFilter(customFilter), null);
        // The default applies only when the parameter is missing; a stored "yes" gives false, and
        // only "true" in any letter case gives true.
        return Objects.nonNull(value) ? Boolean.parseBoolean(value) : defaultVal;
    }
    
    @SdkDeprecated
    public static int getIntegerValue(String appId, String paramKey, int defaultVal) {
        return getIntegerValue(appId, paramKey, null, defaultVal);
    }
    
    /**
     * 数值定义：整数
     *
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数KEY
     * @param defaultVal
     *            默认值
     * @return
     */
    @SdkDeprecated
    public static int getIntegerValue(String appId, String paramKey, List<QFilter> customFilter, int defaultVal) {
        String value = getStringValue(appId, paramKey, getCustomFilter(customFilter), null);
        // "12" gives 12, while "1.5" or an out-of-range number makes Integer.parseInt throw
        // NumberFormatException.
        return Objects.nonNull(value) ? Integer.parseInt(value) : defaultVal;
    }
    
    public static List<String> getListValue(String appId, String paramKey, List<String> defaultVal) {
        return getListValue(appId, paramKey, null, defaultVal);
    }
    
    /**
     * 数值定义：列表
     *
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数KEY
     * @param defaultVal
     *            默认值
     * @return
     */
    public static List<String> getListValue(String appId, String paramKey, List<QFilter> customFilter, List<String> defaultVal) {
        String value = getStringValue(appId, paramKey, getCustomFilter(customFilter), null);
        // The split does not trim, so "a, b" gives ["a", " b"], and an empty stored string gives
        // the one-element list [""].
        return Objects.nonNull(value) ? Arrays.stream(value.split(",")).collect(Collectors.toList()) : defaultVal;
    }
    
    public static long getLongValue(String appId, String paramKey, long defaultVal) {
        return getLongValue(appId, paramKey, null, defaultVal);
    }
    
    /**
     * 数值定义：整数
     *
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数KEY
     * @param defaultVal
     *            默认值
     * @return
     */
    public static long getLongValue(String appId, String paramKey, List<QFilter> customFilter, long defaultVal) {
        String value = getStringValue(appId, paramKey, getCustomFilter(customFilter), null);
        // Same parsing rule as getIntegerValue, within the long range.
        return Objects.nonNull(value) ? Long.parseLong(value) : defaultVal;
    }
    
    public static String getStringValue(String appId, String paramKey) {
        // Null filters fall back to defaultFilters and the default is null, so a missing parameter
        // returns null here.
        return getStringValue(appId, paramKey, null, null);
    }
    
    /**
     * 数值定义：字符
     *
     * @param appId
     *            应用ID
     * @param paramKey
     *            参数KEY
     * @param defaultVal
     *            默认值
     * @return
     */
    
    @SdkDeprecated
    public static String getStringValue(String appId, String paramKey, String defaultVal) {
        return getStringValue(appId, paramKey, null, defaultVal);
    }
    
    @SdkDeprecated
    public static String getStringValue(String appId, String paramKey, List<QFilter> customFilter, String defaultVal) {
        Object value = getValueFromCache(appId, paramKey, customFilter);
        // Whatever was cached for the key is cast to String.
        return Objects.nonNull(value) ? (String)value : defaultVal;
    }
    
    /**
     * Returns the caller's list unchanged unless it is null.
     */
    public static List<QFilter> getCustomFilter(List<QFilter> customFilter) {
        if (Objects.isNull(customFilter)) {
            customFilter = defaultFilters;
        }
        return customFilter;
    }
    
    /**
     * Looks up a parameter through a tenant-scoped local cache. The cache entry of the tenant ID
     * and paramKey holds the value per appId and filters, so removeKeyFromCache drops them all.
     */
    private static Object getValueFromCache(String appId, String paramKey, List<QFilter> customFilter) {
        // The key holds only the tenant ID and paramKey; appId and filters are told apart inside
        // the cached map.
        LocalCacheKey cacheKey =
            LocalCacheKey.getCacheKey(CacheKeyPrefix.BD_BILL_PARAM, new Object[] {RequestContext.getOrCreate().getTenantId(), paramKey});
        Map<String, Object> values = LocalCacheHelper.get(cacheKey, Map.class);
        if (Objects.isNull(values)) {
            values = new ConcurrentHashMap<>();
        }
        // Null filters become defaultFilters before concatenation, so passing null and passing
        // defaultFilters share one entry, while the same app with other filters gets its own
        // entry.
        String valueKey = appId + getCustomFilter(customFilter);
        // A null here means the app and filters are not cached yet. The stored marker is not
        // null, so it reaches the branch below.
        Object value = values.get(valueKey);
        if (Objects.isNull(value)) {
            value = FiBillParamUtil.getStringValue("83bfebc8000002ac", appId, paramKey, getCustomFilter(customFilter), false);
            if (Objects.isNull(value)) {
                values.put(valueKey, INVALID_PARAM_KEY);
            } else {
                values.put(valueKey, value);
            }
            // The map is written back after each miss, so a map created just above is also stored
            // in the local cache.
            LocalCacheHelper.put(cacheKey, values);
        } else if (INVALID_PARAM_KEY.equals(value.toString())) {
            value = null;
        }
        // Logs only when DebugTrace is enabled; a missing parameter is logged as null.
        if (DebugTrace.enable()) {
            LOG.info("get bill param: key = " + paramKey + ", value = " + value);
        }
        return value;
    }
    
    /**
     * 从缓存中删除Key
     *
     * @param key
     */
    public static void removeKeyFromCache(String key) {
        // Removing the whole map drops the values of every appId and filter combination for this
        // key, so the next lookup queries again.
        LocalCacheHelper
            .remove(LocalCacheKey.getCacheKey(CacheKeyPrefix.BD_BILL_PARAM, new Object[] {RequestContext.get().getTenantId(), key}));
    }
    
    /**
     * 获取单据业务参数,如果不存在查询系统参数,返回默认值
     * 
     * @param appId
     *            应用ID
     * @param paramKey
     *            业务参数标识
     * @param defaultVal
     *            默认值
     * @return
     */
    public static String getBillParamValue(String appId, String paramKey, String defaultVal) {
        String billParamValue = getStringValue(appId, paramKey);
        // The system property is read only when the bill parameter is null; an empty stored string
        // is returned as it is.
        return Objects.nonNull(billParamValue) ? billParamValue : AppHelper.getSystemProperty(paramKey, defaultVal);
    }
    
    /**
     * 单据业务参数,返回int类型
     * 
     * @param appId
     *            应用ID
     * @param paramKey
     *            业务参数标识
     * @param defaultVal
     *            默认值
     * @return
     */
    public static int getBillParamIntegerVal(String appId, String paramKey, int defaultVal) {
        // With defaultVal 3 and neither a bill parameter nor a system property, "3" is passed down
        // and parsed back to 3; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(getBillParamValue(appId, paramKey, String.valueOf(defaultVal)));
    }
}
