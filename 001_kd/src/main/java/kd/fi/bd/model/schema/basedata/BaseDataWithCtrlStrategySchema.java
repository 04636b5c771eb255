/*
 * Adds create-organization and use-organization properties for base data controlled by
 * organization.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;

/**
 * <p>多空间基础资料的基类，增加了创建组织和使用组织属性</p>
 */
public abstract class BaseDataWithCtrlStrategySchema extends BaseDataSchema{

    public final BaseDataProp<OrgSchema> createOrg;
    public final BaseDataProp<OrgSchema> useOrg;

    public BaseDataWithCtrlStrategySchema(String entity) {
        super(entity);
        // Each property gets its own OrgSchema, so two bos_org schemas are built per instance and
        // only the first one ever built stays cached.
        createOrg = new BaseDataProp<>(new OrgSchema(), this.entity, "createorg");
        useOrg = new BaseDataProp<>(new OrgSchema(), this.entity, "useorg");

    }
}
