// Stand-in for the host platform's FileNameUtils.
package kd.bos.util;

public class FileNameUtils {
}
