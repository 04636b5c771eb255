// Stand-in for the host platform: collects rows (values converted to the column types) into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.Values;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] v = Arrays.copyOf(values, rowMeta.getFieldCount());
        for (int i = 0; i < v.length; i++) {
            v[i] = Values.coerce(v[i], rowMeta.getField(i).getDataType());
        }
        rows.add(RowFactory.createRow(rowMeta, v, false));
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(MemDataSet.valuesOf(row, rowMeta.getFieldCount()));
    }

    public DataSet build() {
        return new MemDataSet(rowMeta, new ArrayList<>(rows));
    }
}
