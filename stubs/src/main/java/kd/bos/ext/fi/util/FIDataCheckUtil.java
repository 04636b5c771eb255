// Stand-in for the host platform's FIDataCheckUtil.
package kd.bos.ext.fi.util;

public class FIDataCheckUtil {
}
