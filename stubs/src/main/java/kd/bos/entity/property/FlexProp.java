// Stand-in for the host platform: an assist dimension field; refers to an assist group row and depends on a base field (e.g. the account).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FlexProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;

    private final String basePropertyKey;

    public FlexProp(String name, DynamicObjectType complexType, String basePropertyKey) {
        super(name, complexType);
        this.basePropertyKey = basePropertyKey;
    }

    /** Name of the field the dimension depends on. */
    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    /** The property "<name>_id" holding the id of the referenced assist group row. */
    public ISimpleProperty getRefIdProp() {
        return new DynamicSimpleProperty(getName() + "_id", Long.class, null);
    }
}
