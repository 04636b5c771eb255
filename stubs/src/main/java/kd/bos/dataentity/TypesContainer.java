// Stand-in for the host platform: one shared instance per class name, created on first request.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) INSTANCES.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + n, e);
            }
        });
    }
}
