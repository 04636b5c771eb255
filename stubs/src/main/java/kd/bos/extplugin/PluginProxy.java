// Stand-in for the host platform: the extension plug-ins registered for an extension point (none unless registered).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** Plug-ins registered for the point, or the default plug-in (if given) when none are. */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> list = new ArrayList<>();
        List<Object> registered = REGISTERED.get(extPointName);
        if (registered != null) {
            for (Object p : registered) {
                if (type.isInstance(p)) {
                    list.add(type.cast(p));
                }
            }
        }
        if (list.isEmpty() && defaultPlugin != null) {
            list.add(defaultPlugin);
        }
        return new PluginProxy<>(list);
    }

    public static void register(String extPointName, Object plugin) {
        REGISTERED.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(plugin);
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
