// Stand-in for the host platform: entry point for building in-memory DataSets.
package kd.bos.algo;

import java.util.Iterator;

public class Algo {

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** A DataSet of the rows given, each an Object[] of values or a Row. */
    public DataSet createDataSet(Iterator<?> rows, RowMeta rowMeta) {
        DataSetBuilder builder = new DataSetBuilder(rowMeta);
        while (rows.hasNext()) {
            Object r = rows.next();
            if (r instanceof Row) {
                builder.append((Row) r);
            } else {
                builder.append((Object[]) r);
            }
        }
        return builder.build();
    }
}
