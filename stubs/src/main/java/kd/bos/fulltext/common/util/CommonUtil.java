// Stand-in for the host platform's CommonUtil.
package kd.bos.fulltext.common.util;

public class CommonUtil {
}
