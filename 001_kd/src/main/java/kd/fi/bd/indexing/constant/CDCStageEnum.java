/*
 * Lifecycle stages of a change-data-capture task, each with an integer value equal to its
 * declaration position.
 */
package kd.fi.bd.indexing.constant;

public enum CDCStageEnum {
    Waiting_Start(0), Started(1), Processing(2), Suspend(3), Completed(4), Canceled(5);
    private final int value;

    CDCStageEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps the stored integers 0 to 5 back to stages; any other value, including a negative one,
     * returns null.
     */
    public static CDCStageEnum getCDCStageEnum(int code) {
        switch (code) {
            case 0:
                return Waiting_Start;
            case 1:
                return Started;
            case 2:
                return Processing;
            case 3:
                return Suspend;
            case 4:
                return Completed;
            case 5:
                return Canceled;
            default:
                return null;
        }
    }
}
