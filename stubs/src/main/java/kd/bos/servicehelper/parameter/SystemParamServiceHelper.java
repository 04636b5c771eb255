// Stand-in for the host platform: app parameters from an in-memory map by parameter name (absent means null).
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    /** The map a host fills with parameter values. */
    public static Map<String, Object> getParameters() {
        return PARAMETERS;
    }

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        return PARAMETERS.get(name);
    }
}
