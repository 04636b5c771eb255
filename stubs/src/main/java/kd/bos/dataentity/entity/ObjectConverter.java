// Stand-in for the host platform: converts values between the simple types entities hold.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObjectConverter {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};

    public static Object convert(Object value, Class<?> type, boolean ignoreError) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject) {
            return convert(((DynamicObject) value).getPkValue(), type, ignoreError);
        }
        if (value instanceof LocaleString && type != LocaleString.class) {
            value = ((LocaleString) value).getLocaleValue();
            if (value == null) {
                return null;
            }
        }
        try {
            if (type == String.class) {
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            }
            if (type == Boolean.class || type == boolean.class) {
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                String s = String.valueOf(value).trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            if (type == Date.class) {
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                return parseDate(String.valueOf(value).trim());
            }
            if (type == LocaleString.class) {
                return new LocaleString(String.valueOf(value));
            }
            BigDecimal n = toDecimal(value);
            if (n == null) {
                return null;
            }
            if (type == BigDecimal.class) {
                return n;
            }
            if (type == Long.class || type == long.class) {
                return n.longValue();
            }
            if (type == Integer.class || type == int.class) {
                return n.intValue();
            }
            if (type == Short.class || type == short.class) {
                return n.shortValue();
            }
            if (type == Byte.class || type == byte.class) {
                return n.byteValue();
            }
            if (type == Double.class || type == double.class) {
                return n.doubleValue();
            }
            if (type == Float.class || type == float.class) {
                return n.floatValue();
            }
        } catch (RuntimeException e) {
            if (!ignoreError) {
                throw e;
            }
            return null;
        }
        return value;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    private static Date parseDate(String s) {
        if (s.isEmpty()) {
            return null;
        }
        for (String f : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }
}
