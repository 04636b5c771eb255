// Stand-in for the host platform: kinds of code-rule segments (type text stored on a segment).
package kd.bos.coderule.api.enums;

public enum CodeRuleEntryTypeEnum {
    TYPE_DATE_FIELD("2"),
    TYPE_ITEM_FIELD("3");

    private final String typeStr;

    CodeRuleEntryTypeEnum(String typeStr) {
        this.typeStr = typeStr;
    }

    public String getTypeStr() {
        return typeStr;
    }
}
