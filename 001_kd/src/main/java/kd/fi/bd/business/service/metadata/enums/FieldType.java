/*
 * Each name is used verbatim as an element name inside XPath queries.
 */
package kd.fi.bd.business.service.metadata.enums;

/**
 * <p> 元数据字段类型，即实体元数据中字段节点的名称
 */
public enum FieldType {

    AmountField,

    DecimalField,

    CurrencyField
}
