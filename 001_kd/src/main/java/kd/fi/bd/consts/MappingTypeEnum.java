/*
 * Gives each account-mapping kind a string code from "0" to "2", read through getValue.
 */
package kd.fi.bd.consts;

public enum MappingTypeEnum {
    PRIMARY_SECONDARY("0"),//主辅
    NEW_OLD("1"),//新旧
    BUDGET_ACCOUNTING("2");//预算会计

    private final String value;

    MappingTypeEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
