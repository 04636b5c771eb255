// Stand-in for the host platform: a property referring to a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private String orgProp;

    public BasedataProp() {
    }

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }

    /** Number of the referenced entity (the referenced type's name when not set). */
    public String getBaseEntityId() {
        if (baseEntityId == null && getComplexType() != null) {
            return getComplexType().getName();
        }
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Name of the org field that controls which base data can be chosen, as set on the property. */
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }
}
