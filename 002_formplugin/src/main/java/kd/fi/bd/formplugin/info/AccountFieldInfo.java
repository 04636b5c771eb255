/*
 * Carries one dynamic account field: the inherited key and display name, plus the id and localized
 * name of the account table that the field's accounts belong to.
 */
package kd.fi.bd.formplugin.info;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 动态科目字段信息：字段所对应的科目表
 */
public class AccountFieldInfo extends FieldInfo {

    private Long actTableId;

    private LocaleString actTableName;

    public Long getActTableId() {
        return actTableId;
    }

    public void setActTableId(Long actTableId) {
        this.actTableId = actTableId;
    }

    public LocaleString getActTableName() {
        return actTableName;
    }

    public void setActTableName(LocaleString actTableName) {
        this.actTableName = actTableName;
    }
}
