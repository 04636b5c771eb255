package kd.fi.bd.business.service.metadata.enums;

/**
 * <p> 表单元数据中字段控件节点的名称
 */
public enum FormAp {

    /**
     * 表头字段
     */
    FieldAp,

    /**
     * 分录字段
     */
    EntryFieldAp
}
