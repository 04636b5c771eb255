package kd.fi.bd.enums;

/**
 * 状态枚举提示类型
 * normal为提醒通常可以被恢复的状态，
 * huge表示当前状态下不允许重新进行相关的业务（如当前处理器正在执行相关任务，或某些任务执行完成后就不允许被重新执行）
 *
 */
public enum StatusIndication {

  /**
   * 可重试提示
   */
  Normal,

  /**
   * 不可重试提示
   */
  Huge;


}
