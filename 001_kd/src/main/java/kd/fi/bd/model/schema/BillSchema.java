/*
 * Bill schemas add an organization property that links to a freshly built OrgSchema.
 */
package kd.fi.bd.model.schema;

import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;

/**
 * <p>单据 Schema 模型</p>
 */
public abstract class BillSchema extends AbstractFormSchema{

    public final BaseDataProp<OrgSchema> org;

    public BillSchema(String entity) {
        super(entity);
        this.org = new BaseDataProp<>(new OrgSchema(), this.entity, "org");
        // Reuses the inherited number property, passing billno to overrideKey after the base
        // constructor created it with key number.
        this.number.overrideKey("billno");
    }



}
