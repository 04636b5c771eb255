package kd.fi.bd.util.filter;

/**
 * Filter 自动汇总内容的状态码枚举
 */
public enum FilterMergedStatusCode {
    /** 成功 */
    Success,
    /** 失败 */
    Failed,
    /** 终止 */
    Terminated
}
