/*
 * Modification that targets the FieldName child of one field element and supplies dbId as its new
 * text. For example, AmountField with key amt gives the XPath //AmountField[Key='amt']/FieldName.
 * Instances come only from create, since the constructor is private, and getFieldType and getKey
 * expose the target for callers.
 */
package kd.fi.bd.business.service.metadata.field;

import kd.fi.bd.business.service.metadata.enums.FieldType;
import kd.fi.bd.business.service.metadata.utils.XMLModifyArg;

/**
 * <p> 字段数据库名称调整：把实体元数据中标识为 key 的字段的 FieldName 改为 dbId
 */
public class FieldName implements XMLModifyArg {

    private final FieldType fieldType;
    private final String key;
    private final String dbId;

    private FieldName(FieldType fieldType, String key, String dbId) {
        this.fieldType = fieldType;
        this.key = key;
        this.dbId = dbId;
    }

    public static FieldName create(FieldType fieldType, String key, String dbId) {
        return new FieldName(fieldType, key, dbId);
    }

    @Override
    public String getXpath() {
        return "//" + fieldType.name() + "[Key='" + key + "']/FieldName";
    }

    @Override
    public String getValue() {
        return dbId;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "FieldName{" + fieldType + ", key=" + key + ", dbId=" + dbId + '}';
    }
}
