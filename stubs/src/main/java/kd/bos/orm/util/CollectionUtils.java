// Stand-in for the host platform's CollectionUtils.
package kd.bos.orm.util;

public class CollectionUtils {
}
