/*
 * Schema for bd_measureunits with a group property. Its static instance is built and cached at
 * class initialisation.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>
 * 计量单位模型
 */
public class MeasureUnitSchema extends BaseDataSchema {

    public static final MeasureUnitSchema instance = new MeasureUnitSchema();

    public final Prop group;
    public MeasureUnitSchema() {
        super("bd_measureunits");
        group = new Prop(entity, "group");
    }
}
