/*
 * DataSet helpers. It reads field names, builds an empty data set, turns rows into comma-separated
 * text for logging, and queries in batches driven by the values of one field. Text output uses a
 * header line of field names, then one line per row. printDataSet works on a copy, while
 * logDataSet reads the data set passed in.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * DataSet 工具：字段、调试输出、分批构建
 */
public class DataSetHelper {

    private static final Log LOG = LogFactory.getLog(DataSetHelper.class);

    /**
     * 没有字段、没有行的数据集
     */
    public static DataSet createEmptyDataSet() {
        // A row meta with zero fields yields a data set with no columns and no rows.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[0], new DataType[0]);
        return Algo.create(DataSetHelper.class.getName()).createDataSetBuilder(rowMeta).build();
    }

    public static List<String> getFields(DataSet dataSet) {
        // Copied into an ArrayList, so callers may add or remove names freely.
        return new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
    }

    public static List<String> getDataSetCols(DataSet dataSet) {
        return getFields(dataSet);
    }

    /**
     * 逐行输出到日志，会读完传入的数据集
     */
    public static void logDataSet(String title, DataSet dataSet) {
        LOG.info(title + " " + toText(dataSet));
    }

    /**
     * 数据集内容的文本形式，读取其副本，不影响传入的数据集
     */
    public static String printDataSet(DataSet dataSet) {
        if (dataSet == null) {
            return "null";
        }
        // Reading a copy leaves the caller's data set unread.
        return toText(dataSet.copy());
    }

    private static String toText(DataSet dataSet) {
        if (dataSet == null) {
            return "null";
        }
        String[] fields = dataSet.getRowMeta().getFieldNames();
        // e.g. fields id,name and one row (1, a) give "id,name\n1,a"; no rows gives just the
        // header.
        StringBuilder sb = new StringBuilder(String.join(",", fields));
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            sb.append('\n');
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                // Values are read by position, which matches the order of the field names.
                sb.append(row.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * 按字段值分批（每批最多 batchSize 个值）调用 builder 构建数据集，结果合并为一个数据集
     */
    public static DataSet partitionBuild(DataSet source, String field, int batchSize, Function<List<Object>, DataSet> builder) {
        // batchSize only sets the initial capacity here.
        List<Object> values = new ArrayList<>(batchSize);
        // Closes the source after reading all of it, so the caller must not use it again.
        try (DataSet ds = source) {
            for (Row row : ds) {
                values.add(row.get(field));
            }
        }
        // Values keep source order, including repeats and nulls. Each batch is copied before the
        // builder gets it, so the builder may keep the list.
        return BatchProcessUtil.batchQueryDataSet(batchSize, values, batch -> builder.apply(new ArrayList<>(batch)));
    }
}
