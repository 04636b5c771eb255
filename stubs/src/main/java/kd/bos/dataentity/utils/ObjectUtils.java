// Stand-in for the host platform's ObjectUtils.
package kd.bos.dataentity.utils;

public class ObjectUtils {
}
