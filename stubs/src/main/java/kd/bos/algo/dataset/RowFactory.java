// Stand-in for the host platform: creates rows for a RowMeta.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {

    /** A row over the values; with copy the array is copied first. */
    public static Row createRow(RowMeta rowMeta, Object[] values, boolean copy) {
        return new AbstractRow(rowMeta, copy ? values.clone() : values) {
        };
    }
}
