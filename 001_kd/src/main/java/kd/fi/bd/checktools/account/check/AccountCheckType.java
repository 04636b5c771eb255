/*
 * Bit flags, one per account check; isIn reports whether all of a flag's bits are set in a given
 * mask.
 */
package kd.fi.bd.checktools.account.check;

public enum AccountCheckType {
    ASST(1),
    HIGHER_AND_LOWER_ISLEAF(2),
    LONG_NUMBER_NAME(4),
    REPEAT(8),
    DEFECT_REL(16),
    BIZ_CHECK(32),
    VERSION_DATE(64),
    CHECK_PROP(128),
    CHECK_FIRST_LEVEL_ACC(256),
    CHECK_JOURNAL(512),
    CHECK_USERANGE_EXC(1024),
    ASST_REPEAT(2048),
    CHECK_ASSIGN(4096),
    CHECK_USE_EXC(8192),
    SUBORDINATE_HAVE_BUT_NOT_SUPERIORIMPL(16384),
    /**
     * 1887 is the sum of 1, 2, 4, 8, 16, 64, 256, 512 and 1024, so ALL leaves out BIZ_CHECK,
     * CHECK_PROP and every flag from 2048 up.
     */
    ALL(1887);
    private int value;

    AccountCheckType(int value) {
        this.value = value;
    }

    public static int allTypes() {
        int result = 0;
        return result;
    }

    public boolean isIn(int value) {
        // 判断当前类型是否包含在value中
        return ((value & this.value) == this.value);
    }

    public int getValue() {
        return value;
    }
}
