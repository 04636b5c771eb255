// Stand-in for the host platform: a property holding a long value (0 until set, so a new record's long key reads 0).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        this(null);
    }

    public LongProp(String name) {
        super(name, Long.class, 0L);
    }
}
