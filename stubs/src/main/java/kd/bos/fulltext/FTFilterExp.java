// Stand-in for the host platform: a full-text filter as expression text ("prop op ?" parts) plus its values in order.
package kd.bos.fulltext;

public class FTFilterExp {
    private final String exp;
    private final FTValue[] values;

    public FTFilterExp(String exp, FTValue[] values) {
        this.exp = exp;
        this.values = values;
    }

    public String getExp() {
        return exp;
    }

    public FTValue[] getValues() {
        return values;
    }
}
