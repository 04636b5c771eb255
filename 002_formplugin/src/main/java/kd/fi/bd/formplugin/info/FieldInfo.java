/*
 * Mutable pair of a field key and its localized display name. DynamicModifyViewAndModelUtil uses
 * the key for both the property and the control, and the name as the property's display name.
 */
package kd.fi.bd.formplugin.info;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 动态字段信息：字段标识与显示名称
 */
public class FieldInfo {

    private String fieldKey;

    private LocaleString fieldName;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
