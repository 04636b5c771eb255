// Stand-in for the host platform: a set of rows in memory, read once as an iterator, with
// relational operations (filter, select, join, group by, union, order by ...) giving new sets.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    boolean isEmpty();

    int count(String field, boolean distinct);

    DataSet copy();

    DataSet filter(String expr);

    DataSet select(String... exprs);

    DataSet select(boolean distinct, String[] exprs);

    DataSet addField(String expr, String name);

    DataSet addBalanceField(String expr, String name);

    DataSet removeFields(String... fields);

    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet top(int n);

    DataSet union(DataSet... others);

    GroupbyDataSet groupBy(String... fields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);
}
