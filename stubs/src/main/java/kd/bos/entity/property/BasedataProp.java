// Stand-in for the host platform: a property referring to a base data entity; its org field is read from the data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;

    private String baseEntityId;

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

    /** Name of the org field that controls which base data can be chosen: the field beside this one that refers to an org, or null. */
    public String getOrgProp() {
        return fieldBeside("bos_org");
    }

    /** The base data field beside this one (same entity or entry row) that refers to the entity, or null. */
    protected String fieldBeside(String entity) {
        if (getParent() != null) {
            for (IDataEntityProperty p : getParent().getProperties()) {
                if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())) {
                    return p.getName();
                }
            }
        }
        return null;
    }
}
