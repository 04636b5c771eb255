// Stand-in for the host platform: builds SQL text together with its positional (?) parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Pieces are joined with a space, as callers write them without separating blanks. */
    public SqlBuilder append(String text, Object... values) {
        space();
        sql.append(text);
        if (values != null) {
            for (Object v : values) {
                params.add(v);
            }
        }
        return this;
    }

    /** Appends "field IN (?,?,...)" with one parameter per value; no values give "IN (NULL)". */
    public SqlBuilder appendIn(String field, Object[] values) {
        space();
        sql.append(field).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(values[i]);
            }
        }
        sql.append(")");
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values == null ? null : values.toArray());
    }

    /** Appends the other builder's SQL and parameters; null appends nothing. */
    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        if (other == null) {
            return this;
        }
        space();
        sql.append(other.sql);
        params.addAll(other.params);
        return this;
    }

    private void space() {
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1))) {
            sql.append(' ');
        }
    }

    public boolean isEmpty() {
        return sql.toString().trim().isEmpty();
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
