// Stand-in for the host platform: a query condition (property, compare operator, value) with and/or nests; matches DynamicObjects (SQL parts on H2).
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORMHint;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int PLAIN = 0;
    private static final int EXPRESSION = 1;
    private static final int SQL_EXPRESS = 2;
    private static final int JOIN = 3;
    private static final int JOIN_SQL = 4;

    private static final Pattern SYMBOL_CONDITION = Pattern.compile("\\s*(\\S+?)\\s*(>=|<=|!=|<>|=|>|<)\\s*(.*?)\\s*");
    private static final Pattern WORD_CONDITION = Pattern.compile(
            "\\s*(\\S+)\\s+(?i)(not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*");

    private String property;
    private String cp;
    private Object value;
    private int kind = PLAIN;
    private Object[] parameters;
    private String joinEntityPath;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    private QFilter(String property, String cp, Object value, int kind, Object[] parameters) {
        this(property, cp, value);
        this.kind = kind;
        this.parameters = parameters;
    }

    /** An expression such as "1=1" or "a = ? and b >= ?" with its parameters. */
    public static QFilter of(String expression, Object... parameters) {
        return new QFilter(expression, "expr", null, EXPRESSION, parameters);
    }

    public static QFilter like(String property, String pattern) {
        return new QFilter(property, "like", pattern);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** An SQL sub-select "(select ...)" as the value list of property's in / not in; it runs on H2. */
    public static QFilter sqlExpress(String property, String cp, String expression) {
        return new QFilter(property, cp, expression, SQL_EXPRESS, null);
    }

    /** A join written in SQL on entity (path) columns such as "entity.fid"; keeps the objects it gives a row for on H2. */
    public static QFilter joinSQL(String entity, String sql, Object... parameters) {
        return new QFilter(entity, "joinsql", sql, JOIN_SQL, parameters);
    }

    /** A join of property to joinProperty under the on-condition (left: every object; inner: those meeting it). */
    public static QFilter join(String property, String joinProperty, QFilter on, ORMHint.JoinHint hint, boolean withOn) {
        QFilter f = new QFilter(property, "join", joinProperty, JOIN, new Object[] {on, hint, withOn});
        f.joinEntityPath = property;
        return f;
    }

    public static QFilter or(QFilter a, QFilter b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a.copy().or(b);
    }

    /** A filter from Base64 Java serialization text (as SerializationUtils.serializeToBase64 writes). */
    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized QFilter", e);
        }
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public String getJoinEntityPath() {
        return joinEntityPath;
    }

    public void setJoinEntityPath(String joinEntityPath) {
        this.joinEntityPath = joinEntityPath;
    }

    public boolean isJoinFilter() {
        return kind == JOIN;
    }

    public boolean isJoinSQLFilter() {
        return kind == JOIN_SQL;
    }

    public boolean isExpressValue() {
        return kind == SQL_EXPRESS;
    }

    /**
     * Always false in this stub, since no filter built here can be an exists filter, while the
     * platform's QFilter gives true for its exists filters.
     */
    public boolean isExistsFilter() {
        return false;
    }

    public boolean isParseExistsValue() {
        return false;
    }

    public boolean isOnMetaJoinPropertyFilter() {
        return false;
    }

    /** The nested and/or filters; with recursive also those nested inside them. */
    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter copy() {
        return __copy(true);
    }

    /** A copy of this condition, with copies of its nests when withNests is true. */
    public QFilter __copy(boolean withNests) {
        QFilter f = new QFilter(property, cp, value, kind, parameters);
        f.joinEntityPath = joinEntityPath;
        if (withNests) {
            for (QFilterNest n : nests) {
                f.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
            }
        }
        return f;
    }

    /** Whether the object meets this condition and its nests (evaluated left to right). */
    public boolean matches(DynamicObject obj) {
        boolean result = matchSelf(obj);
        for (QFilterNest n : nests) {
            result = n.isAnd() ? result && n.getFilter().matches(obj) : result || n.getFilter().matches(obj);
        }
        return result;
    }

    private boolean matchSelf(DynamicObject obj) {
        switch (kind) {
            case EXPRESSION:
                return matchExpression(obj);
            case SQL_EXPRESS:
                return test(DataStore.values(obj, property), cp, subSelect((String) value));
            case JOIN:
                // a left join keeps every row, an inner join the rows whose joined object meets the on-condition
                return parameters[1] != ORMHint.JoinHint.INNER || ((QFilter) parameters[0]).matches(obj);
            case JOIN_SQL:
                return matchJoinSQL(obj);
            default:
                return test(DataStore.values(obj, property), cp, value);
        }
    }

    /** The first column of the rows of an SQL sub-select "(select ...)", run on H2. */
    private static List<Object> subSelect(String sql) {
        String select = sql.trim();
        if (select.startsWith("(") && select.endsWith(")")) {
            select = select.substring(1, select.length() - 1);
        }
        // The sub-select runs on its own on the "fi" route and only its first column is kept,
        // while the platform's QFilter puts the sub-select into the query's own SQL.
        return DB.query(DBRoute.of("fi"), select, rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        });
    }

    /**
     * Whether the join SQL gives a row on H2 for the object, or for one of its entry rows when the
     * joined path names an entry ("gl_voucher.entries"): each column of the path in the SQL
     * ("bd_accountview.fid") becomes a parameter holding that row's value.
     */
    private boolean matchJoinSQL(DynamicObject obj) {
        int dot = property.indexOf('.');
        List<Object> rows = dot < 0 ? Collections.singletonList(obj) : DataStore.values(obj, property.substring(dot + 1));
        Pattern columnOrParam = Pattern.compile("\\?|" + Pattern.quote(property) + "\\.(\\w+)", Pattern.CASE_INSENSITIVE);
        for (Object row : rows) {
            for (Object r : row instanceof DynamicObjectCollection ? (List<?>) row : Collections.singletonList(row)) {
                if (r instanceof DynamicObject && joinRowExists(columnOrParam, (DynamicObject) r)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean joinRowExists(Pattern columnOrParam, DynamicObject row) {
        Matcher m = columnOrParam.matcher((String) value);
        StringBuffer sql = new StringBuffer("select 1 from (select 1 as one) j ");
        List<Object> params = new ArrayList<>();
        int param = 0;
        while (m.find()) {
            params.add(m.group(1) == null ? parameters[param++] : column(row, m.group(1)));
            m.appendReplacement(sql, "?");
        }
        m.appendTail(sql);
        return DB.query(DBRoute.of("fi"), sql.toString(), params.toArray(), ResultSet::next);
    }

    /** A row's value of a DB column: the property with that column name, else its id for fid or fentryid. */
    private static Object column(DynamicObject row, String column) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (column.equalsIgnoreCase(p.getAlias())) {
                return plain(row.get(p.getName()));
            }
        }
        return "fid".equalsIgnoreCase(column) || "fentryid".equalsIgnoreCase(column) ? row.getPkValue() : null;
    }

    private boolean matchExpression(DynamicObject obj) {
        String[] parts = property.split("(?i)\\s+(?=(and|or)\\s)");
        int param = 0;
        boolean result = true;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            boolean and = true;
            if (i > 0) {
                and = part.toLowerCase().startsWith("and");
                part = part.substring(and ? 3 : 2).trim();
            }
            Matcher m = SYMBOL_CONDITION.matcher(part);
            if (!m.matches()) {
                m = WORD_CONDITION.matcher(part);
            }
            boolean r = true;
            if (m.matches()) {
                String op = m.group(2).toLowerCase().replaceAll("\\s+", " ");
                List<Object> left = operand(obj, m.group(1), param);
                if ("?".equals(m.group(1))) {
                    param++;
                }
                Object right = null;
                if (!op.startsWith("is")) {
                    List<Object> rv = operand(obj, m.group(3), param);
                    if ("?".equals(m.group(3))) {
                        param++;
                    }
                    right = rv.isEmpty() ? null : rv.get(0);
                }
                r = test(left, op, right);
            }
            result = i == 0 ? r : (and ? result && r : result || r);
        }
        return result;
    }

    private List<Object> operand(DynamicObject obj, String text, int param) {
        String t = text.trim();
        if ("?".equals(t)) {
            return Collections.singletonList(parameters != null && param < parameters.length ? parameters[param] : null);
        }
        if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
            return Collections.<Object>singletonList(t.substring(1, t.length() - 1));
        }
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            return Collections.<Object>singletonList(new BigDecimal(t));
        }
        if ("null".equalsIgnoreCase(t)) {
            return Collections.singletonList(null);
        }
        return DataStore.values(obj, t);
    }

    private static boolean test(List<Object> actuals, String cp, Object expected) {
        if (actuals.isEmpty()) {
            return test((Object) null, cp, expected);
        }
        for (Object a : actuals) {
            if (test(a, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object actual, String cp, Object expected) {
        Object a = plain(actual);
        switch (cp) {
            case "=":
            case "==":
                return same(a, expected);
            case "!=":
            case "<>":
                return !same(a, expected);
            case ">":
                return a != null && expected != null && compare(a, expected) > 0;
            case ">=":
                return a != null && expected != null && compare(a, expected) >= 0;
            case "<":
                return a != null && expected != null && compare(a, expected) < 0;
            case "<=":
                return a != null && expected != null && compare(a, expected) <= 0;
            case "in":
                return inList(a, expected);
            case "not in":
                return !inList(a, expected);
            case "like":
                return matchesLike(a, expected);
            case "not like":
                return !matchesLike(a, expected);
            case "ftlike":
            case "match":
                return a != null && expected != null
                        && a.toString().toLowerCase().contains(String.valueOf(plain(expected)).toLowerCase());
            case "is null":
                return a == null || "".equals(a.toString().trim());
            case "is not null":
                return a != null && !"".equals(a.toString().trim());
            default:
                return true;
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        b = plain(b);
        if (a == null || b == null) {
            return empty(a) && empty(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean empty(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0);
    }

    private static boolean inList(Object a, Object list) {
        if (list instanceof MultiBaseDataFilterValue) {
            list = ((MultiBaseDataFilterValue) list).getValue();
        }
        if (list instanceof Collection) {
            for (Object v : (Collection<?>) list) {
                if (same(a, v)) {
                    return true;
                }
            }
            return false;
        }
        if (list != null && list.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(list); i++) {
                if (same(a, Array.get(list, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(a, list);
    }

    private static boolean matchesLike(Object a, Object pattern) {
        if (a == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(plain(pattern)).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(a.toString()).matches();
    }

    /** Orders two plain values: numbers by value, dates by time, booleans as booleans, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = (Boolean) ObjectConverter.convert(a, Boolean.class, true);
            Boolean y = (Boolean) ObjectConverter.convert(b, Boolean.class, true);
            return Boolean.compare(Boolean.TRUE.equals(x), Boolean.TRUE.equals(y));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = (Date) ObjectConverter.convert(a, Date.class, true);
            Date y = (Date) ObjectConverter.convert(b, Date.class, true);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = (BigDecimal) ObjectConverter.convert(a, BigDecimal.class, true);
            BigDecimal y = (BigDecimal) ObjectConverter.convert(b, BigDecimal.class, true);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (kind == EXPRESSION || kind == JOIN_SQL) {
            sb.append(kind == JOIN_SQL ? value : property);
            if (parameters != null && parameters.length > 0) {
                sb.append(' ').append(Arrays.deepToString(parameters));
            }
        } else if (kind == JOIN) {
            sb.append("join ").append(property).append(" on ").append(value).append(' ').append(parameters[0]);
        } else {
            sb.append(property).append(' ').append(cp);
            if (!cp.startsWith("is")) {
                sb.append(' ').append(text(value));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n);
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (v instanceof Collection) {
            v = ((Collection<?>) v).toArray();
        }
        if (v != null && v.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(text(Array.get(v, i)));
            }
            return "(" + String.join(",", items) + ")";
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(plain(v));
    }

    /** One and/or nest of a filter. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "AND".equalsIgnoreCase(op);
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
