/*
 * Names the reverse-relation entity and its fields that link a source voucher to its against
 * voucher.
 */
package kd.fi.bd.consts;

/**
 * 用于冲销关系
 */
public class VoucherAgainst {

    public static final String REVERSE_RELATION = "gl_reverserelation";

    public static final String SOURCE_ENTITY_ID = "srcentity";

    public static final String AGAINST_VOUCHER_ID = "targentity";

    public static final String AGAINSTTYPE = "againsttype";
}
