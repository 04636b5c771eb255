// Stand-in for the host platform's BillUtil.
package kd.bos.ext.fi.fa.business.util;

public class BillUtil {
}
