/*
 * Maps the two account book kinds to stored codes "1" and "2", and builds a filter keeping only
 * main-book rows.
 */
package kd.fi.bd.enums;

import kd.bos.orm.query.QFilter;

/**
 * 账簿类型<br>
 *
 * */
public enum AccountBooksType {
  /**
   * 1
   */
  MAIN_BOOK("1"),

  /**
   * 2
   */
  DEPUTY_BOOK("2");

  private final String value;

  AccountBooksType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Compares only against MAIN_BOOK's code whatever constant it is called on, so
   * DEPUTY_BOOK.isMainBook("1") is also true; null gives false.
   */
  public boolean isMainBook(String val) {
    return MAIN_BOOK.value.equals(val);
  }

  public static QFilter buildMainBookFilter(String typeName) {
    return new QFilter(typeName,"=",MAIN_BOOK.getValue());
  }
}
