// Stand-in for the host platform: compare operators of full-text filters (toString gives the operator).
package kd.bos.fulltext;

public enum FTCompare {
    EQ("="),
    IN("in"),
    LIKE("like"),
    MATCH("match"),
    GT(">"),
    LT("<"),
    NOTNULL("notnull");

    private final String op;

    FTCompare(String op) {
        this.op = op;
    }

    @Override
    public String toString() {
        return op;
    }
}
