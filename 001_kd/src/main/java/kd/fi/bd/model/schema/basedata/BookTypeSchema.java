/*
 * Schema for bd_accountbookstype that adds an accounttype property to the base-data fields.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * <p>
 * 账簿类型
 */
public class BookTypeSchema extends BaseDataSchema {

    public final Prop accountType;

    /**
     * <p>账簿类型Schema</p>
     */
    public BookTypeSchema() {
        super("bd_accountbookstype");
        accountType = new Prop(entity, "accounttype");
    }
}
