/*
 * Reads system properties with a per-tenant override: each getter first looks up the name prefixed
 * with the current tenant id and an underscore, then falls back to the plain name with a default.
 * The boolean getter backs the debug flag and the feature switches prefixed with "fi.". The
 * register methods only look up an existing value before throwing.
 */
package kd.fi.bd.util.optimizor;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bd.util.data.IDataValueUtil;

public class OptimizeControlPanel {

    private final static String DefaultApp_Prefix = "fi";
    private final static String FI_XDB_AUTO_Optimize_SliceHint = "xdb_auto_optimize_slice_hint";
    private final static String FI_Filter_AUTO_Optimize = "filter_auto_optimize";
    private final static String ThreadPool_Max_Size = "threadpool_max_size.";

    public static boolean debug_isDefaultEnabledSystemOutput(){
        // Reads the tenant-prefixed key, then the plain fi.debug.timecostmeter.systemout, and
        // defaults to false.
        return getSysPropertyBoolean("fi.debug.timecostmeter.systemout", false);
    }

    /**
     * For appName "GL" the property read is threadpool_max_size.gl; the result is null when
     * neither the tenant key nor the plain key is set.
     */
    public static Integer getThreadPoolMaxSize(String appName){
        if(appName == null)
            throw new IllegalArgumentException("App Name cannot be null!");
        String paramName = ThreadPool_Max_Size + appName.toLowerCase();
        return getSysPropertyInteger(paramName, null);
    }

    public static String getSysPropertyString(String propertyName, String defaultValue) {
        // With tenant id t1 and name x, "t1_x" is tried first, and "x" is tried only when it is
        // missing.
        String tenantPropValue = ConfigurationUtil
                .getString(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName));
        if (null == tenantPropValue) {
            return ConfigurationUtil.getString(propertyName, defaultValue);
        } else {
            return tenantPropValue;
        }
    }

    public static Integer getSysPropertyInteger(String propertyName, Integer defaultValue){
        Integer tenantPropValue = ConfigurationUtil
                .getInteger(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName));
        if (null == tenantPropValue) {
            return ConfigurationUtil.getInteger(propertyName, defaultValue);
        } else {
            return tenantPropValue;
        }
    }

    public static Long getSysPropertyLong(String propertyName, Long defaultValue){
        Long tenantPropValue = ConfigurationUtil
                .getLong(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName));
        if (null == tenantPropValue) {
            return ConfigurationUtil.getLong(propertyName, defaultValue);
        } else {
            return tenantPropValue;
        }
    }

    public static Boolean getSysPropertyBoolean(String propertyName, Boolean defaultValue) {
        // In both branches the value is read as a string and converted by
        // IDataValueUtil.getBoolean. defaultValue must not be null, because it is unboxed to build
        // the fallback string.
        final String val = ConfigurationUtil
                .getString(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName));
        if (null == val) {
            return IDataValueUtil.getBoolean(ConfigurationUtil.getString(propertyName,
                    defaultValue.booleanValue() ? "true" : "false"));
        } else {
            return IDataValueUtil.getBoolean(val);
        }
    }


    /**
     * 系统变量（以租户ID为前缀）需在MC中手动注册发布，本方法总是抛出异常
     * 如果之前已经注册过该系统变量，抛出异常并报出之前的值
     */
    @Deprecated
    public static synchronized void registerSystemProperty(String propertyName, String value) {
        final String key = String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), propertyName);
        // Both branches end in an exception: IllegalArgumentException carrying the stored value if
        // one is found, otherwise KDBizException.
        final String originalValue = getSysPropertyString(key);
        if (originalValue != null)
            throw new IllegalArgumentException(String.format("Already Contain System Property: %s=%s", key, originalValue));
        throw new KDBizException(String.format("System Property need to be manually registered and published in MC, %s=%s",
                propertyName, value));
    }

    /**
     * 系统变量（不拼接租户前缀）需在MC中手动注册发布，本方法总是抛出异常
     * 如果之前已经注册过该系统变量，抛出异常并报出之前的值
     */
    @Deprecated
    public static synchronized void registerSystemPropertyDirect(String propertyName, String value) {
        // Works like registerSystemProperty, but the name is looked up as given, first with the
        // tenant prefix and then without it.
        final String originalValue = getSysPropertyString(propertyName);
        if (originalValue != null)
            throw new IllegalArgumentException(String.format("Already Contain System Property: %s=%s", propertyName, originalValue));
        throw new KDBizException(String.format("System Property need to be manually registered and published in MC, %s=%s",
                propertyName, value));
    }

    public static String getSysPropertyString(String propertyName) {
        // Returns null when neither key is set.
        return getSysPropertyString(propertyName, null);
    }

    private static String getSysParamName(String sysParamName) {
        return DefaultApp_Prefix + "." + sysParamName;
    }

    private static String getSysParamName(String appPrefix, String sysParamName) {
        return appPrefix + "." + sysParamName;
    }

    /**
     * 根据不同的应用前缀和系统参数值判断是否启用
     */
    public static boolean isParamEnabled(String appPrefix, String sysParamName) {
        // A missing property reads as false; for example, isParamEnabled("gl", "x") reads gl.x.
        return getSysPropertyBoolean(getSysParamName(appPrefix, sysParamName), false);
    }

    /**
     * 固定应用前缀 查询系统参数
     */
    public static boolean isParamEnabled(String sysParamName) {
        return isParamEnabled(DefaultApp_Prefix, sysParamName);
    }

    /**
     * 系统参数 XDB算子是否自动使用slice hint优化
     */
    public static boolean isXDBAutoOptimizeEnabled() {
        // Reads fi.xdb_auto_optimize_slice_hint, tenant value first, default false.
        return isParamEnabled(FI_XDB_AUTO_Optimize_SliceHint);
    }

    /**
     * 系统参数 过滤条件是否自动优化
     */
    public static boolean isFilterAutoOptimizeEnabled() {
        // Reads fi.filter_auto_optimize the same way.
        return isParamEnabled(FI_Filter_AUTO_Optimize);
    }
}
