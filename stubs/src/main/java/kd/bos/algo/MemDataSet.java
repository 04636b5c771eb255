// Stand-in helper for the host platform's DataSet: the in-memory implementation. Operations read
// the rows not yet consumed by next() and leave this set as it is.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.Values;

final class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Row> rows;
    private int pos;

    MemDataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private List<Row> rest() {
        return rows.subList(pos, rows.size());
    }

    static Object[] valuesOf(Row row, int count) {
        if (row instanceof AbstractRow && ((AbstractRow) row).values().length == count) {
            return ((AbstractRow) row).values().clone();
        }
        Object[] v = new Object[count];
        for (int i = 0; i < count; i++) {
            v[i] = row.get(i);
        }
        return v;
    }

    static List<Object> keyOf(Object[] values) {
        List<Object> key = new ArrayList<>(values.length);
        for (Object v : values) {
            key.add(Values.key(v));
        }
        return key;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(pos++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Row r : rest()) {
            Object v = r.get(i);
            if (v != null && (!distinct || seen.add(Values.key(v)))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public DataSet filter(String expr) {
        Expr.Node n = Expr.parse(expr);
        Expr.Ctx c = new Expr.Ctx(meta);
        List<Row> out = new ArrayList<>();
        for (Row r : rest()) {
            c.row = r;
            if (Values.truthy(n.eval(c))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String... exprs) {
        return project(Expr.items(exprs), null);
    }

    @Override
    public DataSet select(boolean distinct, String[] exprs) {
        DataSet ds = select(exprs);
        return distinct ? ds.distinct() : ds;
    }

    private List<Expr.Item> allFields() {
        return Expr.refs(meta.getFieldNames());
    }

    @Override
    public DataSet addField(String expr, String name) {
        List<Expr.Item> items = allFields();
        items.add(new Expr.Item(Expr.parse(expr), name, false));
        return project(items, null);
    }

    /** Adds a decimal (amount) field computed from the expression. */
    @Override
    public DataSet addBalanceField(String expr, String name) {
        List<Expr.Item> items = allFields();
        items.add(new Expr.Item(Expr.parse(expr), name, false));
        return project(items, DataType.BigDecimalType);
    }

    /** Evaluates the items on every row; lastType, when given, is the type of the last column. */
    private DataSet project(List<Expr.Item> items, DataType lastType) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = i == fields.length - 1 && lastType != null ? lastType : items.get(i).type(meta);
            fields[i] = new Field(items.get(i).name, t);
        }
        RowMeta out = new RowMeta(fields);
        Expr.Ctx c = new Expr.Ctx(meta);
        c.outMeta = out;
        List<Row> result = new ArrayList<>();
        for (Row r : rest()) {
            c.row = r;
            Object[] vals = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                c.self = i;
                vals[i] = Values.coerce(items.get(i).node.eval(c), fields[i].getDataType());
            }
            result.add(RowFactory.createRow(out, vals, false));
            c.prevOut = vals;
        }
        return new MemDataSet(out, result);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<String> drop = new HashSet<>();
        for (String f : fields) {
            drop.add(f.trim().toLowerCase());
        }
        List<Expr.Item> keep = allFields();
        keep.removeIf(it -> drop.contains(it.name.toLowerCase()));
        return project(keep, null);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        final List<Expr.Item> items = Expr.orderItems(fields);
        final Expr.Ctx a = new Expr.Ctx(meta);
        final Expr.Ctx b = new Expr.Ctx(meta);
        List<Row> out = new ArrayList<>(rest());
        Collections.sort(out, (x, y) -> {
            a.row = x;
            b.row = y;
            for (Expr.Item it : items) {
                int r = Values.compare(it.node.eval(a), it.node.eval(b));
                if (r != 0) {
                    return it.desc ? -r : r;
                }
            }
            return 0;
        });
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Row> seen = new LinkedHashMap<>();
        for (Row r : rest()) {
            seen.putIfAbsent(keyOf(valuesOf(r, meta.getFieldCount())), r);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public DataSet top(int n) {
        List<Row> r = rest();
        return new MemDataSet(meta, new ArrayList<>(r.subList(0, Math.min(n, r.size()))));
    }

    /** Appends the other sets' rows; their columns are taken by position. */
    @Override
    public DataSet union(DataSet... others) {
        List<Row> out = new ArrayList<>(rest());
        int n = meta.getFieldCount();
        for (DataSet ds : others) {
            DataSet src = ds.copy();
            while (src.hasNext()) {
                Object[] v = Arrays.copyOf(valuesOf(src.next(), src.getRowMeta().getFieldCount()), n);
                for (int i = 0; i < n; i++) {
                    v[i] = Values.coerce(v[i], meta.getField(i).getDataType());
                }
                out.add(RowFactory.createRow(meta, v, false));
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(meta, rest(), fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        List<Row> right = new ArrayList<>();
        DataSet src = other.copy();
        while (src.hasNext()) {
            right.add(src.next());
        }
        return new JoinDataSet(meta, rest(), other.getRowMeta(), right, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(meta.getFieldNames()) + " rows=" + rest().size();
    }
}
