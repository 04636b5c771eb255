/*
 * Maps each way an account's auxiliary attribute takes its value to a one-byte code and back:
 * getEnum(Byte) switches on the code, the String overload parses text and delegates, and parse
 * sends IByteCodeEnum callers to the same lookup.
 */
package kd.fi.bd.consts;

/**科目辅助属性取值方式*/
public enum DataValueTypeEnum implements IByteCodeEnum<DataValueTypeEnum> {
    /**
     * 日期
     */
    Date((byte)0),
    /**
     * 基础资料字段
     */
    BaseProp((byte)1),
    /**
     * 浮点数
     */
    Double((byte)2),
    /**
     * 整数
     */
    Int((byte)3),
    /**
     * 布尔值
     */
    Bool((byte)4),
    /**
     * 文本
     */
    String((byte)5),
    /**
     * 附件
     */
    UploadFile((byte)6),
    ;

    private byte code;

    @Override
    public byte getCode() {
        return this.code;
    }

    /**
     * A null or unknown code returns null rather than throwing, e.g. 5 gives String and 7 gives
     * null.
     */
    public static DataValueTypeEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 0: return Date;
            case 1: return BaseProp;
            case 2: return Double;
            case 3: return Int;
            case 4: return Bool;
            case 5: return  String;
            case 6: return UploadFile;
            default: return null;
        }
    }

    public static DataValueTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }

        // Text such as "3" gives Int; text that is not a byte, such as "x" or "200", makes
        // Byte.valueOf throw NumberFormatException instead of returning null.
        return getEnum(Byte.valueOf(code));
    }

    @Override
    public DataValueTypeEnum parse(Byte code) {
        return getEnum(code);
    }

    DataValueTypeEnum(byte b) {
        this.code = b;
    }
}
