// Stand-in for the host platform: counts of the last list query.
package kd.bos.mvc.list;

public class QueryResult {

    private int dataCount;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    /** The bill count is not kept here. */
    public void setBillDataCount(int billDataCount) {
    }
}
