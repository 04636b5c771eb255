// Stand-in for the host platform: counts of the last list query.
package kd.bos.mvc.list;

public class QueryResult {

    private int dataCount;
    private int billDataCount;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }
}
