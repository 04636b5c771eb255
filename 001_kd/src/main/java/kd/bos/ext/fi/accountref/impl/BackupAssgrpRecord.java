/*
 * Plain bean with one field per column of a backup record: the record id, the document and entry
 * row it came from, change type, field type and name, the serialized prior value, the creator, and
 * the creation time held as a long.
 */
package kd.bos.ext.fi.accountref.impl;

/**
 * 
 * @Description 备份动态对象属性setting
 */

class BackupAssgrpRecord {
    private long id;
    private long dataId;
    private String entryName;
    private String changeType;
    /**
     * Held as a string, while AssistEntrySingleReplace writes the entry row's primary key value
     * into this column.
     */
    private String dataEntryId;
    private String fieldType;
    private String fieldName;
    /**
     * Corresponds to the befasstvalue column, which holds the JSON that DynamicObjectJsonParser
     * produces for one entry row.
     */
    private String befAsstValue;
    private long creater;
    /**
     * A long here, whereas the record written by AssistEntrySingleReplace stores a Date under
     * createtime.
     */
    private long createTime;

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    long getDataId() {
        return dataId;
    }

    void setDataId(long dataId) {
        this.dataId = dataId;
    }

    String getEntryName() {
        return entryName;
    }

    void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    String getChangeType() {
        return changeType;
    }

    void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    String getDataEntryId() {
        return dataEntryId;
    }

    void setDataEntryId(String dataEntryId) {
        this.dataEntryId = dataEntryId;
    }

    String getFieldType() {
        return fieldType;
    }

    void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    String getFieldName() {
        return fieldName;
    }

    void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    String getBefAsstValue() {
        return befAsstValue;
    }

    void setBefAsstValue(String befAsstValue) {
        this.befAsstValue = befAsstValue;
    }

    long getCreater() {
        return creater;
    }

    void setCreater(long creater) {
        this.creater = creater;
    }

    long getCreatetime() {
        return createTime;
    }

    void setCreatetime(long createtime) {
        this.createTime = createtime;
    }

}
