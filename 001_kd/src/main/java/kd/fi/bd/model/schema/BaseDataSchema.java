/*
 * Adds the masterid property to the standard entity properties for base-data schemas.
 */
package kd.fi.bd.model.schema;

import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>基础资料 Schema</p>
 */
public abstract class BaseDataSchema extends AbstractFormSchema {

    /**
     * 主数据主键-原生字段
     */
    public final Prop masterID;

    public BaseDataSchema(String entity) {
        super(entity);
        this.masterID = new Prop(this.entity, "masterid");
    }
}
