// Stand-in for the host platform's CollectionUtil.
package kd.bos.openapi.common.util;

public class CollectionUtil {
}
