// Stand-in for the host platform: null-safe collection checks.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
