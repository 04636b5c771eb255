// Stand-in helper for the host platform's DataSet: parses and evaluates the small expressions
// passed to filter/select/addField/groupBy (fields, literals, + - * / %, comparisons, and/or/not,
// in (...), is [not] null, case when ... end, cast(x as type), PreRowValue(field)).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.dataset.Values;

final class Expr {

    private static final int NUM = 0, STR = 1, ID = 2, OP = 3, END = 4;
    private static final List<String> TWO_CHAR_OPS = Arrays.asList("==", "!=", "<>", "<=", ">=", "&&", "||");
    private static final List<String> CMP_OPS = Arrays.asList("==", "=", "!=", "<>", "<=", ">=", "<", ">");

    /** What an expression is evaluated against: the row, and for select the previous output row. */
    static final class Ctx {
        RowMeta meta;
        Row row;
        RowMeta outMeta;
        Object[] prevOut;
        int self;

        Ctx(RowMeta meta) {
            this.meta = meta;
        }
    }

    abstract static class Node {
        abstract Object eval(Ctx c);

        /** The result type, or null when it cannot be told before evaluation. */
        abstract DataType type(RowMeta meta);
    }

    /** A select item: an expression and the name of its column. */
    static final class Item {
        final Node node;
        final String name;
        final boolean desc;

        Item(Node node, String name, boolean desc) {
            this.node = node;
            this.name = name;
            this.desc = desc;
        }

        DataType type(RowMeta meta) {
            DataType t = node.type(meta);
            return t == null ? DataType.StringType : t;
        }
    }

    private static final class Tok {
        final int kind;
        final String text;
        final Object value;
        final int start;

        Tok(int kind, String text, Object value, int start) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
        }
    }

    private final String src;
    private final List<Tok> toks;
    private int p;

    private Expr(String src) {
        this.src = src;
        this.toks = lex(src);
    }

    // ---------------------------------------------------------------- entry points

    static Node parse(String s) {
        Expr e = new Expr(s);
        Node n = e.or();
        e.expectEnd();
        return n;
    }

    /** Parses select items "expr [[as] alias]" separated by commas, from each string. */
    static List<Item> items(String... parts) {
        List<Item> list = new ArrayList<>();
        for (String s : parts) {
            if (s == null || s.trim().isEmpty()) {
                continue;
            }
            Expr e = new Expr(s);
            do {
                int start = e.peek().start;
                Node n = e.or();
                int end = e.peek().start;
                String name;
                if (e.acceptKw("as") || e.peek().kind == ID) {
                    name = e.next().text;
                } else {
                    name = n instanceof Ref ? ((Ref) n).name : s.substring(start, end).trim();
                }
                list.add(new Item(n, name, false));
            } while (e.acceptOp(","));
            e.expectEnd();
        }
        return list;
    }

    /** Plain field items for the given field names. */
    static List<Item> refs(String[] names) {
        List<Item> list = new ArrayList<>();
        for (String f : names) {
            list.add(new Item(new Ref(f), f, false));
        }
        return list;
    }

    /** Parses order items "expr [asc|desc]". */
    static List<Item> orderItems(String... parts) {
        List<Item> list = new ArrayList<>();
        for (String s : parts) {
            Expr e = new Expr(s);
            do {
                Node n = e.or();
                boolean desc = e.acceptKw("desc");
                if (!desc) {
                    e.acceptKw("asc");
                }
                list.add(new Item(n, null, desc));
            } while (e.acceptOp(","));
            e.expectEnd();
        }
        return list;
    }

    // ---------------------------------------------------------------- lexer

    private static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (i < n) {
                    char d = s.charAt(i++);
                    if (d == c) {
                        if (i < n && s.charAt(i) == c) {
                            b.append(c);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        b.append(d);
                    }
                }
                out.add(new Tok(STR, s.substring(st, i), b.toString(), st));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                BigDecimal num = new BigDecimal(s.substring(st, i));
                Object v;
                if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')) {
                    i++;
                    v = num.longValue();
                } else if (s.substring(st, i).indexOf('.') >= 0) {
                    v = num;
                } else if (num.toBigInteger().bitLength() < 32) {
                    v = num.intValue();
                } else {
                    v = num.toBigInteger().bitLength() < 64 ? (Object) num.longValue() : num;
                }
                out.add(new Tok(NUM, s.substring(st, i), v, st));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                out.add(new Tok(ID, s.substring(st, i), null, st));
            } else if (i + 1 < n && TWO_CHAR_OPS.contains(s.substring(i, i + 2))) {
                i += 2;
                out.add(new Tok(OP, s.substring(st, i), null, st));
            } else if ("=<>+-*/%(),!".indexOf(c) >= 0) {
                i++;
                out.add(new Tok(OP, String.valueOf(c), null, st));
            } else {
                throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
            }
        }
        out.add(new Tok(END, "", null, n));
        return out;
    }

    // ---------------------------------------------------------------- parser

    private Tok peek() {
        return toks.get(p);
    }

    private Tok next() {
        return toks.get(p++);
    }

    private boolean isKw(int at, String kw) {
        Tok t = toks.get(Math.min(at, toks.size() - 1));
        return t.kind == ID && t.text.equalsIgnoreCase(kw);
    }

    private boolean acceptKw(String kw) {
        if (isKw(p, kw)) {
            p++;
            return true;
        }
        return false;
    }

    private boolean acceptOp(String op) {
        Tok t = peek();
        if (t.kind == OP && t.text.equals(op)) {
            p++;
            return true;
        }
        return false;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at " + peek().start + " in expression: " + src);
    }

    private void expectKw(String kw) {
        if (!acceptKw(kw)) {
            throw error("Expected '" + kw + "'");
        }
    }

    private void expectOp(String op) {
        if (!acceptOp(op)) {
            throw error("Expected '" + op + "'");
        }
    }

    private void expectEnd() {
        if (peek().kind != END) {
            throw error("Unexpected '" + peek().text + "'");
        }
    }

    private Node or() {
        Node l = and();
        while (acceptKw("or") || acceptOp("||")) {
            l = new Bin("or", l, and());
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (acceptKw("and") || acceptOp("&&")) {
            l = new Bin("and", l, not());
        }
        return l;
    }

    private Node not() {
        if (acceptKw("not") || acceptOp("!")) {
            return new Not(not());
        }
        return cmp();
    }

    private Node cmp() {
        Node l = add();
        if (acceptKw("is")) {
            boolean neg = acceptKw("not");
            expectKw("null");
            return new IsNull(l, neg);
        }
        boolean neg = isKw(p, "not") && isKw(p + 1, "in");
        if (neg) {
            p++;
        }
        if (acceptKw("in")) {
            expectOp("(");
            List<Node> list = new ArrayList<>();
            if (!acceptOp(")")) {
                do {
                    list.add(or());
                } while (acceptOp(","));
                expectOp(")");
            }
            return new In(l, list, neg);
        }
        Tok t = peek();
        if (t.kind == OP && CMP_OPS.contains(t.text)) {
            p++;
            return new Bin(t.text, l, add());
        }
        return l;
    }

    private Node add() {
        Node l = mul();
        while (true) {
            if (acceptOp("+")) {
                l = new Bin("+", l, mul());
            } else if (acceptOp("-")) {
                l = new Bin("-", l, mul());
            } else {
                return l;
            }
        }
    }

    private Node mul() {
        Node l = unary();
        while (true) {
            Tok t = peek();
            if (t.kind == OP && ("*".equals(t.text) || "/".equals(t.text) || "%".equals(t.text))) {
                p++;
                l = new Bin(t.text, l, unary());
            } else {
                return l;
            }
        }
    }

    private Node unary() {
        if (acceptOp("-")) {
            return new Neg(unary());
        }
        if (acceptOp("+")) {
            return unary();
        }
        return primary();
    }

    private Node primary() {
        Tok t = next();
        if (t.kind == NUM || t.kind == STR) {
            return new Lit(t.value);
        }
        if (t.kind == OP && "(".equals(t.text)) {
            Node n = or();
            expectOp(")");
            return n;
        }
        if (t.kind != ID) {
            p--;
            throw error("Unexpected '" + t.text + "'");
        }
        String w = t.text.toLowerCase();
        if ("null".equals(w)) {
            return new Lit(null);
        } else if ("true".equals(w) || "false".equals(w)) {
            return new Lit(Boolean.valueOf(w));
        } else if ("case".equals(w)) {
            return caseWhen();
        } else if ("cast".equals(w) && acceptOp("(")) {
            Node n = or();
            expectKw("as");
            String type = next().text.toLowerCase();
            if (acceptOp("(")) {
                while (!acceptOp(")")) {
                    next();
                }
            }
            expectOp(")");
            return new Cast(n, type);
        } else if ("prerowvalue".equals(w) && acceptOp("(")) {
            String name = acceptOp(")") ? null : next().text;
            if (name != null) {
                expectOp(")");
            }
            return new Pre(name);
        }
        if (peek().kind == OP && "(".equals(peek().text)) {
            throw error("Unsupported function '" + t.text + "'");
        }
        return new Ref(t.text);
    }

    private Node caseWhen() {
        Node operand = isKw(p, "when") ? null : or();
        List<Node> whens = new ArrayList<>();
        List<Node> thens = new ArrayList<>();
        while (acceptKw("when")) {
            Node w = or();
            whens.add(operand == null ? w : new Bin("=", operand, w));
            expectKw("then");
            thens.add(or());
        }
        Node otherwise = acceptKw("else") ? or() : new Lit(null);
        expectKw("end");
        return new Case(whens, thens, otherwise);
    }

    // ---------------------------------------------------------------- types and arithmetic

    private static int rank(DataType t) {
        if (t == DataType.IntegerType) {
            return 1;
        }
        if (t == DataType.LongType) {
            return 2;
        }
        return t == DataType.BigDecimalType ? 3 : 0;
    }

    static DataType widen(DataType a, DataType b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        if (rank(a) > 0 && rank(b) > 0) {
            return rank(a) >= rank(b) ? a : b;
        }
        return a;
    }

    static DataType typeOf(Object v) {
        if (v instanceof Integer) {
            return DataType.IntegerType;
        } else if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof Number) {
            return DataType.BigDecimalType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        } else if (v instanceof java.util.Date) {
            return DataType.DateType;
        }
        return v == null ? null : DataType.StringType;
    }

    private static boolean integral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    static Object arith(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return Values.toStr(a) + Values.toStr(b);
        }
        if (integral(a) && integral(b) && !"/".equals(op)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            switch (op) {
                case "+":
                    return x + y;
                case "-":
                    return x - y;
                case "*":
                    return x * y;
                default:
                    return x % y;
            }
        }
        BigDecimal x = Values.toBigDecimal(a);
        BigDecimal y = Values.toBigDecimal(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            case "/":
                return x.divide(y, MathContext.DECIMAL128);
            default:
                return x.remainder(y);
        }
    }

    // ---------------------------------------------------------------- nodes

    static final class Lit extends Node {
        private final Object value;

        Lit(Object value) {
            this.value = value;
        }

        Object eval(Ctx c) {
            return value;
        }

        DataType type(RowMeta meta) {
            return typeOf(value);
        }
    }

    static final class Ref extends Node {
        final String name;
        private RowMeta cachedMeta;
        private int cachedIndex;

        Ref(String name) {
            this.name = name;
        }

        private int index(RowMeta meta) {
            if (meta != cachedMeta) {
                int i = meta.getFieldIndex(name);
                if (i < 0) {
                    throw new IllegalArgumentException("No field '" + name + "' in " + Arrays.toString(meta.getFieldNames()));
                }
                cachedIndex = i;
                cachedMeta = meta;
            }
            return cachedIndex;
        }

        Object eval(Ctx c) {
            return c.row.get(index(c.meta));
        }

        DataType type(RowMeta meta) {
            return meta.getField(index(meta)).getDataType();
        }
    }

    static final class Neg extends Node {
        private final Node n;

        Neg(Node n) {
            this.n = n;
        }

        Object eval(Ctx c) {
            return arith("-", 0, n.eval(c));
        }

        DataType type(RowMeta meta) {
            return n.type(meta);
        }
    }

    static final class Not extends Node {
        private final Node n;

        Not(Node n) {
            this.n = n;
        }

        Object eval(Ctx c) {
            return !Values.truthy(n.eval(c));
        }

        DataType type(RowMeta meta) {
            return DataType.BooleanType;
        }
    }

    static final class Bin extends Node {
        private final String op;
        private final Node l;
        private final Node r;

        Bin(String op, Node l, Node r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        Object eval(Ctx c) {
            if ("and".equals(op)) {
                return Values.truthy(l.eval(c)) && Values.truthy(r.eval(c));
            }
            if ("or".equals(op)) {
                return Values.truthy(l.eval(c)) || Values.truthy(r.eval(c));
            }
            Object a = l.eval(c);
            Object b = r.eval(c);
            switch (op) {
                case "=":
                case "==":
                    return Values.same(a, b);
                case "!=":
                case "<>":
                    return !Values.same(a, b);
                case "<":
                    return a != null && b != null && Values.compare(a, b) < 0;
                case "<=":
                    return a != null && b != null && Values.compare(a, b) <= 0;
                case ">":
                    return a != null && b != null && Values.compare(a, b) > 0;
                case ">=":
                    return a != null && b != null && Values.compare(a, b) >= 0;
                default:
                    return arith(op, a, b);
            }
        }

        DataType type(RowMeta meta) {
            if (!"+-*/%".contains(op)) {
                return DataType.BooleanType;
            }
            DataType a = l.type(meta);
            DataType b = r.type(meta);
            if ("+".equals(op) && (a == DataType.StringType || b == DataType.StringType)) {
                return DataType.StringType;
            }
            return "/".equals(op) ? DataType.BigDecimalType : widen(a, b);
        }
    }

    static final class IsNull extends Node {
        private final Node n;
        private final boolean neg;

        IsNull(Node n, boolean neg) {
            this.n = n;
            this.neg = neg;
        }

        Object eval(Ctx c) {
            return (n.eval(c) == null) != neg;
        }

        DataType type(RowMeta meta) {
            return DataType.BooleanType;
        }
    }

    static final class In extends Node {
        private final Node n;
        private final List<Node> list;
        private final boolean neg;

        In(Node n, List<Node> list, boolean neg) {
            this.n = n;
            this.list = list;
            this.neg = neg;
        }

        Object eval(Ctx c) {
            Object v = n.eval(c);
            boolean found = false;
            for (Node e : list) {
                if (v != null && Values.same(v, e.eval(c))) {
                    found = true;
                    break;
                }
            }
            return found != neg;
        }

        DataType type(RowMeta meta) {
            return DataType.BooleanType;
        }
    }

    static final class Case extends Node {
        private final List<Node> whens;
        private final List<Node> thens;
        private final Node otherwise;

        Case(List<Node> whens, List<Node> thens, Node otherwise) {
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        Object eval(Ctx c) {
            for (int i = 0; i < whens.size(); i++) {
                if (Values.truthy(whens.get(i).eval(c))) {
                    return thens.get(i).eval(c);
                }
            }
            return otherwise.eval(c);
        }

        DataType type(RowMeta meta) {
            DataType t = otherwise.type(meta);
            for (Node n : thens) {
                t = widen(n.type(meta), t);
            }
            return t;
        }
    }

    static final class Cast extends Node {
        private final Node n;
        private final DataType to;

        Cast(Node n, String type) {
            this.n = n;
            if (type.startsWith("int")) {
                to = DataType.IntegerType;
            } else if ("long".equals(type) || "bigint".equals(type)) {
                to = DataType.LongType;
            } else if (type.startsWith("dec") || type.startsWith("num") || "double".equals(type) || "float".equals(type)) {
                to = DataType.BigDecimalType;
            } else if (type.startsWith("bool")) {
                to = DataType.BooleanType;
            } else if (type.startsWith("date")) {
                to = DataType.DateType;
            } else if (type.startsWith("timestamp")) {
                to = DataType.TimestampType;
            } else {
                to = DataType.StringType;
            }
        }

        Object eval(Ctx c) {
            return Values.coerce(n.eval(c), to);
        }

        DataType type(RowMeta meta) {
            return to;
        }
    }

    /** PreRowValue(field): the field's value in the previous output row; without a field, this column's. */
    static final class Pre extends Node {
        private final String name;

        Pre(String name) {
            this.name = name;
        }

        Object eval(Ctx c) {
            if (c.prevOut == null) {
                return null;
            }
            int i = name == null ? c.self : c.outMeta.getFieldIndex(name);
            return i < 0 ? null : c.prevOut[i];
        }

        DataType type(RowMeta meta) {
            int i = name == null ? -1 : meta.getFieldIndex(name);
            return i < 0 ? null : meta.getField(i).getDataType();
        }
    }
}
