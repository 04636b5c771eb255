// Stand-in for the host platform's CollectionUtils.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils {
}
