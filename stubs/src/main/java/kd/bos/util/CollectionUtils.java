// Stand-in for the host platform's CollectionUtils.
package kd.bos.util;

public class CollectionUtils {
}
