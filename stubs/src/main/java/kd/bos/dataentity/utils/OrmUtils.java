// Stand-in for the host platform's OrmUtils.
package kd.bos.dataentity.utils;

public class OrmUtils {
}
