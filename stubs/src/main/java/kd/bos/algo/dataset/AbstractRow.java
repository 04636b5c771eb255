// Stand-in for the host platform: a row holding its values in an array, read by name or index.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    private int indexOf(String field) {
        int i = rowMeta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("No field '" + field + "' in row " + Arrays.toString(rowMeta.getFieldNames()));
        }
        return i;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[indexOf(field)];
    }

    @Override
    public String getString(int index) {
        return Values.toStr(get(index));
    }

    @Override
    public String getString(String field) {
        return Values.toStr(get(field));
    }

    @Override
    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    @Override
    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        return Values.toInteger(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        return Values.toBoolean(get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    @Override
    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    @Override
    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
