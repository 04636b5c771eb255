// Stand-in for the host platform: the properties of an entity type, by position and by name (safe to read while others add).
package kd.bos.dataentity.metadata.clr;

import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final IDataEntityType parent;

    public DataEntityPropertyCollection(IDataEntityType parent) {
        this.parent = parent;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName() != null && p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
