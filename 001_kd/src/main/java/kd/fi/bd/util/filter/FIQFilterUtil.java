/*
 * Turns a filter value into the value list of a SQL IN condition. getWithoutDuplicateInValues
 * flattens arrays, collections, iterables and MultiBaseDataFilterValue into an Object array,
 * dropping duplicates for arrays, non-Set collections and iterables and passing their count to
 * HugeInConfig.limitInSize. getInQParameter wraps that array in a QParameter, either as
 * comma-separated ? placeholders with the values attached, or with numeric values written straight
 * into the SQL. parametertoString renders the same values as literal SQL text, and getValueSize
 * counts values without removing duplicates.
 */
package kd.fi.bd.util.filter;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.DateUtil;

public class FIQFilterUtil {

    /**
     * Keeps one formatter per thread because SimpleDateFormat has mutable state and cannot be
     * shared across threads.
     */
    private static final ThreadLocal<SimpleDateFormat> thSDF = ThreadLocals.create(() -> DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * isNumber checks exact class membership, so other Number subclasses such as BigInteger or
     * Byte are not in the set and get quoted.
     */
    private static final Set<Class<?>> numberClsSet = new HashSet<>();
    static {
        numberClsSet.add(int.class);
        numberClsSet.add(long.class);
        numberClsSet.add(short.class);
        numberClsSet.add(float.class);
        numberClsSet.add(double.class);
        numberClsSet.add(Integer.class);
        numberClsSet.add(Long.class);
        numberClsSet.add(Short.class);
        numberClsSet.add(Float.class);
        numberClsSet.add(Double.class);
        numberClsSet.add(BigDecimal.class);
    }

    public static boolean isNumber(Class<?> cls) {
        return numberClsSet.contains(cls);
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. O'Neil becomes
     * O''Neil.
     */
    private static String toSqlValueString(Object value) {
        String v = String.valueOf(value);
        return v.replaceAll("'", "''");
    }

    /**
     * Renders the values as a comma-separated literal list: null as '', numbers and Boolean
     * unquoted, dates quoted in the per-thread format, arrays by recursion, and anything else
     * quoted with escaped quotes. When no values result, it returns "".
     */
    static String parametertoString(Object value) {
        QParameter qParameter = getInQParameter(value);
        if (qParameter == null) {
            return "";
        }
        Object[] params = qParameter.getParameters();
        StringBuilder s = new StringBuilder(params.length * 10);
        for (Object param : params) {
            if (s.length() > 0) {
                s.append(',');
            }
            if (param == null) {
                s.append("''");
            } else {
                Class<?> cls = param.getClass();
                if (isNumber(cls) || cls == Boolean.class) {
                    s.append(param);
                } else if (Date.class.isAssignableFrom(cls)) {
                    s.append('\'').append(thSDF.get().format((Date) param)).append('\'');
                } else if (cls.isArray()) {
                    // Each array element goes back through the full conversion, so a null element
                    // adds an empty entry between its commas.
                    int n = Array.getLength(param);
                    for (int i = 0; i < n; i++) {
                        if (i > 0) {
                            s.append(',');
                        }
                        s.append(parametertoString(Array.get(param, i)));
                    }
                } else {
                    if (value instanceof MultiBaseDataFilterValue) {
                        MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;
                        s.append("{\"baseDataName\":\"")
                            .append(multi.getBaseDataName())
                            .append("\",\"joinProperty\":\"")
                            .append(multi.getJoinProperty())
                            .append("\",\"value\":\"")
                            .append((Object) multi.getValue())
                            .append("\"}");
                    } else {
                        s.append('\'').append(toSqlValueString(param)).append('\'');
                    }
                }
            }
        }
        return s.toString();
    }

    /**
     * Always uses placeholders; it returns null for a null value or when no values result.
     */
    static QParameter getInQParameter(Object value) {
        if (value == null) {
            return null;
        }
        Object[] params = getWithoutDuplicateInValues(value);
        int c = params.length;
        if (c > 0) {
            String sql = multiParamsSQL(c);
            return new QParameter(sql, params);
        } else {
            return null;
        }
    }

    /**
     * 生成 select in 的条件：sqlWithParam 为 true 时直接拼接数值生成 sql，否则生成 ? 占位符并携带参数
     * @param value 条件值
     * @param sqlWithParam 是否把参数直接拼入 sql
     * @return 无值时返回 null
     */
    public static QParameter getInQParameter(Object value, boolean sqlWithParam) {
        if (value == null) {
            return null;
        }
        Object[] params = getWithoutDuplicateInValues(value);
        int c = params.length;
        if (c > 0) {
            if (sqlWithParam) {
                // The inlined form carries an empty parameter array, and multiParamsSQL throws
                // unless the first value is a Number.
                String sql = multiParamsSQL(params);
                return new QParameter(sql, new Object[0]);
            } else {
                String sql = multiParamsSQL(c);
                return new QParameter(sql, params);
            }
        } else {
            return null;
        }
    }

    /**
     * Works on an already prepared array, with no duplicate removal or HugeInConfig size check.
     */
    public static QParameter getInQParameter(Object[] params, boolean sqlWithParam) {
        int c = params.length;
        if (c > 0) {
            if (sqlWithParam) {
                String sql = multiParamsSQL(params);
                return new QParameter(sql, new Object[0]);
            } else {
                String sql = multiParamsSQL(c);
                return new QParameter(sql, params);
            }
        } else {
            return null;
        }
    }

    /**
     * Joins c placeholders with commas, e.g. c = 3 gives ?,?,?.
     */
    static String multiParamsSQL(int c) {
        StringBuilder s = new StringBuilder(c * 2);
        for (int i = 0; i < c; i++) {
            if (i > 0) {
                s.append(',');
            }
            s.append('?');
        }
        return s.toString();
    }

    static String multiParamsSQL(Object[] params) {
        // Every element must be a Number; any other type throws.
        Object firstParam = params[0];
        if (firstParam instanceof Number) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    s.append(',');
                }
                // Null entries after the first pass this check and print as the text null, e.g.
                // [1, null, 3] gives 1,null,3.
                if (params[i] != null && !(params[i] instanceof Number)) {
                    throw new KDException(BosErrorCode.bOS, "Unsupported data type:" + params[i].getClass());
                }
                s.append(params[i]);
            }
            return s.toString();
        } else {
            throw new KDException(BosErrorCode.bOS, "Unsupported data type:" + firstParam.getClass());
        }
    }

    public static Object[] getWithoutDuplicateInValues(Object values) {
        if (values == null) {
            return null;
        }
        System.currentTimeMillis();
        Object[] params = null;

        // Reads the array reflectively so primitive arrays work too; Array.get boxes each element.
        if (values.getClass().isArray()) {
            int c = Array.getLength(values);
            Set<Object> set = new HashSet<>(c);
            for (int i = 0; i < c; i++) {
                set.add(Array.get(values, i));
            }
            c = set.size();
            HugeInConfig.limitInSize(c);
            params = set.toArray(new Object[c]);
        } else if (values instanceof Set) {
            // A Set already has no duplicates, so it is copied without the size check.
            params = ((Set<?>) values).toArray(new Object[((Set<?>) values).size()]);
        } else if (values instanceof Collection<?>) {
            Set<?> set = new HashSet<>((Collection<?>) values);
            int c = set.size();
            HugeInConfig.limitInSize(c);
            params = set.toArray(new Object[c]);
        } else if (values instanceof Iterable<?>) {
            Set<Object> set = new HashSet<>(16);
            for (Iterator<?> iterator = ((Iterable<?>) values).iterator(); iterator.hasNext();) {
                Object item = (Object) iterator.next();
                set.add(item);
            }
            int c = set.size();
            HugeInConfig.limitInSize(c);
            params = set.toArray(new Object[c]);
        } else if (values instanceof MultiBaseDataFilterValue) {
            // Uses the wrapped value: a collection's elements are taken with duplicates kept, and
            // anything else becomes a single entry.
            Object originValue = ((MultiBaseDataFilterValue) values).getValue();
            if (originValue instanceof Collection<?>) {
                params = ((Collection<?>) originValue).toArray();
            } else {
                params = new Object[]{originValue};
            }
        } else {
            // Any other object is treated as one value.
            params = new Object[]{values};
        }

        return params;
    }

    /**
     * Counts raw values with no duplicate removal and walks an Iterable once to count it. A
     * MultiBaseDataFilterValue counts 0 for a null inner value and the size of an inner
     * collection; any other non-null value counts as 1.
     */
    public static int getValueSize(Object values) {
        if (values == null) {
            return 0;
        }

        if (values.getClass().isArray()) {
            return Array.getLength(values);
        } else if (values instanceof Collection<?>) {
            return ((Collection<?>) values).size();
        } else if (values instanceof Iterable<?>) {
            int count = 0;
            for (Iterator<?> iterator = ((Iterable<?>) values).iterator(); iterator.hasNext();) {
                iterator.next();
                count++;
            }

            return count;
        } else if (values instanceof MultiBaseDataFilterValue) {
            Object v = ((MultiBaseDataFilterValue) values).getValue();
            if (v == null) {
                return 0;
            } else if (v instanceof Collection<?>) {
                return ((Collection<?>) v).size();
            }
        }

        return 1;
    }
}
