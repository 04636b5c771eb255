/*
 * Maps the stored code of an assist value type ("1" base data, "2" assist data, "3" manual text)
 * to its constant, and tests a code against one type.
 */
package kd.fi.bd.util.flex;

/**
 * 辅助项值的类型
 */
public enum AssistValueType {
    none("-1"),
    baseData("1"),
    assistData("2"),
    manualTxt("3");

    private final String value;

    AssistValueType(String value) {
        this.value = value;
    }

    /**
     * Unknown codes, including "-1", fall back to none; a null code throws NullPointerException
     * from the string switch.
     */
    public static AssistValueType getTypeEnum(String type) {
        switch (type) {
            case "1":
                return baseData;
            case "2":
                return assistData;
            case "3":
                return manualTxt;
            default:
                return none;
        }
    }

    public static boolean isManualTxt(String type) {
        return manualTxt.value.equals(type);
    }

    public static boolean isBaseData(String type) {
        return baseData.value.equals(type);
    }

    public static boolean isAssistData(String type) {
        return assistData.value.equals(type);
    }
}
