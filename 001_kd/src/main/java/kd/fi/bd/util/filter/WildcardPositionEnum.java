/*
 * Classifies where wildcards sit in a key as bit flags: Suffix 1, Mid 2 and Prefix 4 combine by OR
 * into the compound constants, while Global 8 stands apart; parse maps an int back, giving None
 * for any unknown value.
 */
package kd.fi.bd.util.filter;

/**
 * 通配符位置分类
 */
public enum WildcardPositionEnum {

    None(0), Suffix(1), Mid(2), Mid_Suffix(3), Prefix(4), Pre_Suffix(5), Pre_Mid(6), Pre_Mid_Suffix(7), Global(8);

    WildcardPositionEnum(int value) {
        this.value = value;
    }

    int value;

    public static WildcardPositionEnum parse(int value) {
        switch(value) {
            case 0:
            default:
                return None;
            case 1:
                return Suffix;
            case 2:
                return Mid;
            case 3:
                return Mid_Suffix;
            case 4:
                return Prefix;
            case 5:
                return Pre_Suffix;
            case 6:
                return Pre_Mid;
            case 7:
                return Pre_Mid_Suffix;
            case 8:
                return Global;
        }
    }

    /**
     * 检测checkTargets是否都包含checkMask的通配符位置
     * 
     * @param checkMask
     * @param checkTargets
     * @return
     */
    public static boolean check(WildcardPositionEnum checkMask, WildcardPositionEnum... checkTargets) {
        if(checkTargets == null || checkTargets.length <= 0) {
            return false;
        }
        // Example: check(Suffix, Pre_Suffix) is true since 5 & 1 == 1, while check(Suffix, Global)
        // is false since 8 & 1 == 0; a None mask passes any target.
        int checkValue = checkMask.value;
        for(WildcardPositionEnum p : checkTargets) {
            if((p.value & checkValue) != checkValue) {
                return false;
            }
        }
        return true;
    }

    public int getValue() {
        return value;
    }

}
