package kd.fi.bd.enums;

/**
 * orm join 类型
 *
 */
public enum OrmJoinType {

  /**
   * 强制使用Inner join
   */
  FORCE_INNER,

  /**
   * 自适应
   */
  AUTO,

  /**
   * 强制使用LEFT JOIN
   */
  FORCE_LEFT,
}
