// Stand-in for the host platform: calls a service of another application (none is deployed here).
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    /** No other application runs here, so there is no result. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return null;
    }
}
