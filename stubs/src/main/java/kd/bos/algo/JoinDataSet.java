// Stand-in for the host platform: joins two DataSets on pairs of equal fields (INNER, LEFT,
// RIGHT, FULL, or CROSS) and gives the selected columns of both sides.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.Values;

public class JoinDataSet {

    private final RowMeta leftMeta;
    private final List<Row> leftRows;
    private final RowMeta rightMeta;
    private final List<Row> rightRows;
    private final JoinType type;
    private final List<Expr.Node[]> ons = new ArrayList<>();
    private List<Expr.Item> leftSelect;
    private List<Expr.Item> rightSelect;

    JoinDataSet(RowMeta leftMeta, List<Row> leftRows, RowMeta rightMeta, List<Row> rightRows, JoinType type) {
        this.leftMeta = leftMeta;
        this.leftRows = leftRows;
        this.rightMeta = rightMeta;
        this.rightRows = rightRows;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        ons.add(new Expr.Node[]{Expr.parse(leftField), Expr.parse(rightField)});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftSelect = Expr.items(leftFields);
        rightSelect = Expr.items(rightFields);
        return this;
    }

    /** Selects only left-side columns. */
    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    private List<Object> key(Row r, RowMeta meta, int side) {
        Expr.Ctx c = new Expr.Ctx(meta);
        c.row = r;
        List<Object> key = new ArrayList<>(ons.size());
        for (Expr.Node[] on : ons) {
            Object v = on[side].eval(c);
            if (v == null) {
                return null;
            }
            key.add(Values.key(v));
        }
        return key;
    }

    public DataSet finish() {
        List<Expr.Item> ls = leftSelect != null ? leftSelect : Expr.refs(leftMeta.getFieldNames());
        List<Expr.Item> rs = rightSelect != null ? rightSelect : Expr.refs(rightMeta.getFieldNames());
        Field[] fields = new Field[ls.size() + rs.size()];
        for (int i = 0; i < ls.size(); i++) {
            fields[i] = new Field(ls.get(i).name, ls.get(i).type(leftMeta));
        }
        for (int i = 0; i < rs.size(); i++) {
            fields[ls.size() + i] = new Field(rs.get(i).name, rs.get(i).type(rightMeta));
        }
        RowMeta out = new RowMeta(fields);

        boolean cross = type == JoinType.CROSS || ons.isEmpty();
        Map<List<Object>, List<Row>> index = new HashMap<>();
        if (!cross) {
            for (Row r : rightRows) {
                List<Object> key = key(r, rightMeta, 1);
                if (key != null) {
                    index.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
                }
            }
        }
        boolean keepLeft = type == JoinType.LEFT || type == JoinType.FULL;
        boolean keepRight = type == JoinType.RIGHT || type == JoinType.FULL;
        Row nullLeft = RowFactory.createRow(leftMeta, new Object[leftMeta.getFieldCount()], false);
        Row nullRight = RowFactory.createRow(rightMeta, new Object[rightMeta.getFieldCount()], false);
        Map<Row, Boolean> matched = new IdentityHashMap<>();
        List<Row> result = new ArrayList<>();
        for (Row l : leftRows) {
            List<Row> matches;
            if (cross) {
                matches = rightRows;
            } else {
                List<Object> key = key(l, leftMeta, 0);
                matches = key == null ? null : index.get(key);
            }
            if (matches != null && !matches.isEmpty()) {
                for (Row r : matches) {
                    result.add(row(out, ls, l, rs, r));
                    matched.put(r, Boolean.TRUE);
                }
            } else if (keepLeft) {
                result.add(row(out, ls, l, rs, nullRight));
            }
        }
        if (keepRight) {
            for (Row r : rightRows) {
                if (!matched.containsKey(r)) {
                    result.add(row(out, ls, nullLeft, rs, r));
                }
            }
        }
        return new MemDataSet(out, result);
    }

    private Row row(RowMeta out, List<Expr.Item> ls, Row l, List<Expr.Item> rs, Row r) {
        Object[] vals = new Object[out.getFieldCount()];
        Expr.Ctx lc = new Expr.Ctx(leftMeta);
        lc.row = l;
        for (int i = 0; i < ls.size(); i++) {
            vals[i] = Values.coerce(ls.get(i).node.eval(lc), out.getField(i).getDataType());
        }
        Expr.Ctx rc = new Expr.Ctx(rightMeta);
        rc.row = r;
        for (int i = 0; i < rs.size(); i++) {
            int j = ls.size() + i;
            vals[j] = Values.coerce(rs.get(i).node.eval(rc), out.getField(j).getDataType());
        }
        return RowFactory.createRow(out, vals, false);
    }
}
