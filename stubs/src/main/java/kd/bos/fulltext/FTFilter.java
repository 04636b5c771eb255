// Stand-in for the host platform: a full-text filter condition (property, operator, value), and-combinable, matchable in memory.
package kd.bos.fulltext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FTFilter {
    private final String property;
    private final FTCompare cp;
    private final FTValue value;
    private final List<FTFilter> ands = new ArrayList<>();

    public FTFilter(String property, FTCompare cp, FTValue value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public FTCompare getCp() {
        return cp;
    }

    public FTValue getValue() {
        return value;
    }

    public FTFilter and(FTFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public FTFilterExp toExp() {
        List<FTValue> values = new ArrayList<>();
        String exp = buildExp(values);
        return new FTFilterExp(exp, values.toArray(new FTValue[0]));
    }

    private String buildExp(List<FTValue> values) {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(" ?");
        values.add(value);
        for (FTFilter f : ands) {
            sb.append(" and (").append(f.buildExp(values)).append(')');
        }
        return sb.toString();
    }

    /** True when the row (property name -> value) meets this condition and every and-ed one. */
    public boolean matches(Map<String, Object> row) {
        if (!matchSelf(row.get(property))) {
            return false;
        }
        for (FTFilter f : ands) {
            if (!f.matches(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchSelf(Object rowValue) {
        Object[] vals = value == null ? new Object[0] : value.getValues();
        if (cp == FTCompare.NOTNULL) {
            return rowValue != null && !"".equals(rowValue);
        }
        if (rowValue == null) {
            return false;
        }
        for (Object v : vals) {
            if (v != null && matchOne(rowValue, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchOne(Object rowValue, Object v) {
        switch (cp) {
            case EQ:
            case IN:
                return compareValues(rowValue, v) == 0;
            case GT:
                return compareValues(rowValue, v) > 0;
            case LT:
                return compareValues(rowValue, v) < 0;
            case LIKE:
            case MATCH:
                String text = rowValue.toString().toLowerCase();
                String pattern = v.toString().toLowerCase();
                if (pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0) {
                    String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
                    return Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches();
                }
                return text.contains(pattern);
            default:
                return false;
        }
    }

    /** Compares as numbers when both are numeric, else as strings; null sorts first. */
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toNumber(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return toExp().getExp();
    }
}
