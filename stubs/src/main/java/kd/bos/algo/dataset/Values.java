// Stand-in helper for the host platform's data sets: converts and compares row values.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataType;

public final class Values {

    private Values() {
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    /** The value converted to the column type; a value that cannot be converted stays as it is. */
    public static Object coerce(Object v, DataType type) {
        if (v == null || type == null) {
            return v;
        }
        try {
            if (type == DataType.LongType) {
                return toLong(v);
            } else if (type == DataType.IntegerType) {
                return toInteger(v);
            } else if (type == DataType.BigDecimalType) {
                return toBigDecimal(v);
            } else if (type == DataType.StringType) {
                return toStr(v);
            } else if (type == DataType.BooleanType) {
                return toBoolean(v);
            } else if (type == DataType.DateType) {
                return toDate(v);
            } else if (type == DataType.TimestampType) {
                Date d = toDate(v);
                return d instanceof Timestamp ? d : new Timestamp(d.getTime());
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    public static boolean truthy(Object v) {
        Boolean b = toBoolean(v);
        return b != null && b;
    }

    private static boolean isNumber(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** Orders two values; null comes first, numbers by value, dates by time, others as text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** Equality that treats two nulls as equal and compares numbers by value. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** A form of the value fit for hashing, so that equal numbers of different types match. */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }
}
