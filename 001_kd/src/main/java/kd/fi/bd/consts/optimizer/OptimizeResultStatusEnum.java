/*
 * Four outcome statuses for an optimization result: Success, Error, Skipped and Waring.
 */
package kd.fi.bd.consts.optimizer;

/**
 * @description: 状态枚举
 */
public enum OptimizeResultStatusEnum {

    Success,

    Error,

    Skipped,

    Waring;
}
