// Stand-in for the host platform: an SQL fragment with its parameters.
package kd.bos.orm.query;

public class QParameter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String sql;
    private final Object[] parameters;

    public QParameter(String sql, Object... parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return sql + " " + java.util.Arrays.toString(parameters);
    }
}
