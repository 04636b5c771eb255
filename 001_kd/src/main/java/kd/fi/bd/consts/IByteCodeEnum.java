package kd.fi.bd.consts;

/**用于转换为byte的枚举值的抽象接口*/
public interface IByteCodeEnum<E> {
    /**<p>获取byte形式的枚举值</p>
     * @return byte形式的枚举值*/
    byte getCode();

    /**
     * <p>获取string形式的枚举值</p>
     * @return string形式的枚举值
     */
    default String getCodeString() {
        // Decimal text of the code, e.g. 5 gives "5", which matches what
        // DataValueTypeEnum.getEnum(String) accepts.
        return Byte.toString(getCode());
    };

    default int getIntCode() {
        // Widens the byte, so negative codes stay negative.
        return getCode();
    }
    /**
     * <p>将byte值转为枚举值</p>
     * @param code byte类型的code
     * @return 约定的枚举值
     */
    E parse(Byte code);
}
