// Stand-in for another finance module: bill helpers (dotted property paths).
package kd.bos.ext.fi.fa.business.util;

public class BillUtil {

    /** Joins the parts with dots, e.g. {"org", "id"} gives "org.id". */
    public static String dot(String... parts) {
        return String.join(".", parts);
    }
}
