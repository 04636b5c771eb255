/*
 * Serializable holder for one field mapping of an account mapping scheme. It records which source
 * entity and field supply a value, the field's data type string, and whether the field belongs to
 * the first assist level. It is a plain bean: nothing here checks that the data type is one of the
 * listed kinds, and nothing links entries to one another.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 *@description 科目对照方案字段映射
 */
public class AccountMapTypeFieldMapEntry implements Serializable {
    private static final long serialVersionUID = 112849631914742637L;
    /**
     * 源实体标识
     */
    private String entityid;
    /**
     * 源字段标识
     */
    private String fieldkey;
    /**
     * 字段类型:basedata、F7、value、date
     */
    private String dataType;
    /**
     * 是否一级辅助段（依次层级从1开始）
     */
    private boolean firstLevel;

    /**
     * 源实体标识
     *
     * @return 源实体标识
     */
    public String getEntityid() {
        return this.entityid;
    }

    /**
     * 源实体标识
     *
     * @param entityid 源实体标识
     */
    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }

    /**
     * 源字段标识
     *
     * @return 源字段标识
     */
    public String getFieldkey() {
        return this.fieldkey;
    }

    /**
     * 源字段标识
     *
     * @param fieldkey 源字段标识
     */
    public void setFieldkey(String fieldkey) {
        this.fieldkey = fieldkey;
    }

    /**
     * 字段类型:basedata、F7、value、date
     *
     * @return 字段类型:basedata、F7、value、date
     */
    public String getDataType() {
        return this.dataType;
    }

    /**
     * 字段类型:basedata、F7、value、date
     *
     * @param dataType 字段类型:basedata、F7、value、date
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns false unless setFirstLevel(true) was called, since the primitive field starts at
     * false.
     */
    public boolean isFirstLevel() {
        return firstLevel;
    }

    public void setFirstLevel(boolean firstLevel) {
        this.firstLevel = firstLevel;
    }
}
