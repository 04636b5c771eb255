/*
 * Describes an entity by its name and one property object per standard field, each bound to that
 * entity name, and offers itself to SchemaFactory's cache.
 */
package kd.fi.bd.model.schema;

import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>
 * 基于控件关系的Entity模型结构
 */
public abstract class AbstractFormSchema {

    public final String entity;
    public final Prop id;
    public final Prop name;
    public final Prop number;
    public final ParentProp entry;
    public final Prop seq;
    public final Prop enable;

    public AbstractFormSchema(String entity) {
        this.entity = entity;
        this.id = new Prop(entity, "id");
        this.name = new Prop(entity, "name");
        this.number = new Prop(entity, "number");
        this.entry = new ParentProp(entity, "entry");
        this.seq = new Prop(entity, "seq");
        this.enable = new Prop(entity, "enable");
        // Runs after the base properties exist but before any subclass constructor body. Passing
        // false as override keeps the first schema cached for each entity name.
        SchemaFactory.cacheSchema(this, false);
    }


}
