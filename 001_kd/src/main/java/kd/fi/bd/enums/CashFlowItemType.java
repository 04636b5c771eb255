/*
 * Pairs cash-flow item kinds with their type codes and a supplier of base query conditions
 * selecting leaf items of that type with isprefit false; main items also exclude direction "b".
 */
package kd.fi.bd.enums;

import java.util.function.Supplier;

import kd.fi.bd.util.filter.QFilterBuilder;

public enum CashFlowItemType {

  /**
   * 主表项目
   */
  MAIN("1", () -> new QFilterBuilder()
      .add("type", "=", "1")
      .add("isleaf", "=", true)
      .add("isprefit", "=", false)
      .add("direction", "!=", "b")
  ),
  /**
   * 补充资料
   */
  SUPP("3", () -> new QFilterBuilder()
      .add("type", "=", "3")
      .add("isleaf", "=", true)
      .add("isprefit", "=", false)
  );

  private final String value;
  private final Supplier<QFilterBuilder> baseFilter;

  CashFlowItemType(String value, Supplier<QFilterBuilder> baseFilter) {
    this.value = value;
    this.baseFilter = baseFilter;
  }

  public String getValue() {
    return value;
  }

  /**
   * Each get() on the supplier builds a new QFilterBuilder, so one caller adding conditions does
   * not change the filter another caller receives.
   */
  public Supplier<QFilterBuilder> getBaseFilter() {
    return baseFilter;
  }


}
