/*
 * Result states of a record-count check, each stored as an integer from -1 to 2.
 */
package kd.fi.bd.indexing.constant;

public enum RecordCheckStatus {
    UnCheck(-1), No_Record(0), Within_Limit(1), Exceed_Limit(2);
    private final int value;

    RecordCheckStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Anything other than -1, 0 or 1 maps to Exceed_Limit; for example, 2, 7 and -5 all do.
     */
    public static RecordCheckStatus parse(int value) {
        switch (value) {
            case -1:
                return UnCheck;
            case 0:
                return No_Record;
            case 1:
                return Within_Limit;
            default:
                return Exceed_Limit;
        }
    }
}
