// Stand-in for the host platform: groups a DataSet's rows by fields and collects the aggregates
// asked for (sum/count/min); finish() gives one row per group, in order of first appearance.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.Values;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final List<Row> rows;
    private final List<Expr.Item> keys;
    private final List<String> kinds = new ArrayList<>();
    private final List<Expr.Item> aggs = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Row> rows, String[] fields) {
        this.meta = meta;
        this.rows = rows;
        this.keys = fields == null ? new ArrayList<>() : Expr.items(fields);
    }

    private GroupbyDataSet agg(String kind, String expr, String name) {
        kinds.add(kind);
        aggs.add(new Expr.Item(expr == null ? null : Expr.parse(expr), name, false));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        return agg("sum", expr, alias);
    }

    public GroupbyDataSet count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field);
    }

    public DataSet finish() {
        int k = keys.size();
        Field[] fields = new Field[k + aggs.size()];
        for (int i = 0; i < k; i++) {
            fields[i] = new Field(keys.get(i).name, keys.get(i).type(meta));
        }
        for (int j = 0; j < aggs.size(); j++) {
            DataType t;
            if ("count".equals(kinds.get(j))) {
                t = DataType.LongType;
            } else {
                t = aggs.get(j).type(meta);
                if ("sum".equals(kinds.get(j))) {
                    t = t == DataType.IntegerType || t == DataType.LongType ? DataType.LongType : DataType.BigDecimalType;
                }
            }
            fields[k + j] = new Field(aggs.get(j).name, t);
        }
        RowMeta out = new RowMeta(fields);

        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        Expr.Ctx c = new Expr.Ctx(meta);
        for (Row r : rows) {
            c.row = r;
            Object[] keyValues = new Object[k];
            for (int i = 0; i < k; i++) {
                keyValues[i] = keys.get(i).node.eval(c);
            }
            Object[] acc = groups.get(MemDataSet.keyOf(keyValues));
            if (acc == null) {
                acc = new Object[fields.length];
                System.arraycopy(keyValues, 0, acc, 0, k);
                groups.put(MemDataSet.keyOf(keyValues), acc);
            }
            for (int j = 0; j < aggs.size(); j++) {
                String kind = kinds.get(j);
                if ("count".equals(kind)) {
                    acc[k + j] = acc[k + j] == null ? 1L : (Long) acc[k + j] + 1;
                    continue;
                }
                Object v = aggs.get(j).node.eval(c);
                if (v == null) {
                    continue;
                }
                Object cur = acc[k + j];
                if ("sum".equals(kind)) {
                    BigDecimal d = Values.toBigDecimal(v);
                    acc[k + j] = cur == null ? d : ((BigDecimal) cur).add(d);
                } else if (cur == null || Values.compare(v, cur) < 0) {
                    acc[k + j] = v;
                }
            }
        }
        List<Row> result = new ArrayList<>(groups.size());
        for (Object[] acc : groups.values()) {
            for (int i = 0; i < acc.length; i++) {
                acc[i] = Values.coerce(acc[i], fields[i].getDataType());
            }
            result.add(RowFactory.createRow(out, acc, false));
        }
        return new MemDataSet(out, result);
    }
}
