// Stand-in for the host platform: runs SQL over JDBC on one in-memory H2 database, whatever the
// route; results come back as DataSets or through a ResultSetHandler. Ids come from a counter.
package kd.bos.db;

import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;

public class DB {

    private static final String URL = "jdbc:h2:mem:fibd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    private static final AtomicLong IDS = new AtomicLong(1000000000L);

    private static Connection open() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static RuntimeException fail(String sql, Exception e) {
        return new RuntimeException("SQL failed: " + sql + " : " + e.getMessage(), e);
    }

    /** A parameter value as JDBC takes it (SqlParameter gives its value, java.util.Date a Timestamp). */
    private static Object jdbcValue(Object v) throws Exception {
        if (v != null && "SqlParameter".equals(v.getClass().getSimpleName())) {
            Method m = v.getClass().getMethod("getValue");
            v = m.invoke(v);
        }
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws Exception {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbcValue(params[i]));
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = open(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw fail(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    /** Reads the whole result into a DataSet; column names are the lower-case column labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] names = new String[n];
            DataType[] types = new DataType[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
                types[i] = typeOf(md.getColumnType(i + 1));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
            while (rs.next()) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    values[i] = v instanceof Clob ? rs.getString(i + 1) : v;
                }
                builder.append(values);
            }
            return builder.build();
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection con = open(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (Exception e) {
            throw fail(sql, e);
        }
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSQL(), sql.getParams());
    }

    /** Runs the statement; true when it ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection con = open(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
            return true;
        } catch (Exception e) {
            throw fail(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    /** Runs the statement once per parameter row (an Object[], or a single value). */
    public static int[] executeBatch(DBRoute route, String sql, List<?> paramsList) {
        try (Connection con = open(); PreparedStatement ps = con.prepareStatement(sql)) {
            if (paramsList == null || paramsList.isEmpty()) {
                return new int[0];
            }
            for (Object p : paramsList) {
                bind(ps, p instanceof Object[] ? (Object[]) p : new Object[]{p});
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (Exception e) {
            throw fail(sql, e);
        }
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
                new Object[]{table}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /**
     * The table is not looked at: every table counts as unsharded here, whereas the platform
     * answers true for a table that is set up for sharding.
     */
    public static boolean isSharded(String table) {
        return false;
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }
}
