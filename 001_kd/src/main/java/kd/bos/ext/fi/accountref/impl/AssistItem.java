/*
 * Holds an assist item's id and the flex field that AssistEntrySingleReplace checks against an
 * account's flex fields.
 */
package kd.bos.ext.fi.accountref.impl;

/**
 * 
 * @Description 核算项目
 */

class AssistItem {
    // id
    private long id;
    // 字段
    private String flexField;

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    String getFlexField() {
        return flexField;
    }

    void setFlexField(String flexField) {
        this.flexField = flexField;
    }

}
