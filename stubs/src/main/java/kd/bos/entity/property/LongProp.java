// Stand-in for the host platform: a property holding a long value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        setPropertyType(Long.class);
    }

    public LongProp(String name) {
        super(name, Long.class, null);
    }
}
