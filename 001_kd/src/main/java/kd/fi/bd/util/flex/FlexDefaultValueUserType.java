/*
 * Codes that say who a default-value row applies to: MUL ("1") rows are tied to a list of users
 * and ALL ("0") rows are public; fromValue rejects any other code.
 */
package kd.fi.bd.util.flex;

/**
 * 当人员类型为多人时，判断当前人是否在该人员下
 */
public enum FlexDefaultValueUserType {
    MUL("1"),ALL("0");

    private final String value;

    FlexDefaultValueUserType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static FlexDefaultValueUserType fromValue(String value) {
        switch (value) {
            case "1":
                return MUL;
            case "0":
                return ALL;
            default:
                throw new IllegalArgumentException("userTypeValue:" + value);
        }
    }

}
