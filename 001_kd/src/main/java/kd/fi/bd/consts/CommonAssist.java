package kd.fi.bd.consts;

/**
 * 常用辅助核算类常量
 */
public class CommonAssist {
    /**
     * 科目表启用预制常用辅助核算类的前缀
     */
    public static final String PREFIX_COMASSIST = "comassist";
}
