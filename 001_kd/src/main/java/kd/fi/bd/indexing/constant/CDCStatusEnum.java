/*
 * Record statuses stored as single-character codes.
 */
package kd.fi.bd.indexing.constant;

public enum CDCStatusEnum {
    /**
     * Declaration order does not follow the codes, so ordinal() is not the stored value.
     */
    NEW('0'), ENABLE('3'), DELETED('9'), FAILURE('8'), DISABLE('2'), PROCESSING('1');
    private final char value;

    CDCStatusEnum(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }

    /**
     * For example, ENABLE gives "3".
     */
    public String getStringValue() {
        return String.valueOf(value);
    }
}
