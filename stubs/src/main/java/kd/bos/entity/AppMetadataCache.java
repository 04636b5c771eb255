// Stand-in for the host platform: application infos by number, made on demand (the id is the number).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appNumber) {
        return APPS.computeIfAbsent(appNumber, k -> new AppInfo(k, k));
    }
}
