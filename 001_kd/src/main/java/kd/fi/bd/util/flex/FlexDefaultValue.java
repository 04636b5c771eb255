package kd.fi.bd.util.flex;

public class FlexDefaultValue {
    private final String flexField;
    private final Object value;
    private int compareIndex = 0;

    public FlexDefaultValue(String userType, Long accId, Long currencyId, String flexField, Object value) {
        this.flexField = flexField;
        this.value = value;
        initCompareIndex(userType, accId, currencyId);
    }

    /**
     * Builds a bit mask where account outranks user type, which outranks currency, so a sorted
     * descending list puts the most specific row first. Example: account and MUL give 4|2 = 6,
     * currency only gives 1. Null ids throw on unboxing.
     */
    private void initCompareIndex(String userType, Long accId, Long currencyId) {
        if (currencyId > 0) {
            compareIndex |= 1;
        }
        // A user's own (MUL) row ranks above the currency bit, as in FlexDefaultValueBatchReader.
        if (FlexDefaultValueUserType.MUL.getValue().equals(userType)) {
            compareIndex |= 2;
        }
        if (accId > 0) { // 最高优先级
            compareIndex |= 4;
        }
    }

    public String getFlexField() {
        return flexField;
    }

    public Object getValue() {
        return value;
    }

    public int getCompareIndex() {
        return compareIndex;
    }

}
