// Stand-in for the host platform: whether an entity came from the store and which values changed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject owner;
    private final Set<String> dirtyNames = new LinkedHashSet<>();
    private boolean fromDatabase;
    private boolean dirty;

    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isDirty() {
        return dirty || !dirtyNames.isEmpty();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (!dirty) {
            dirtyNames.clear();
        }
    }

    void markDirty(String name) {
        dirtyNames.add(name);
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (String name : dirtyNames) {
            IDataEntityProperty p = owner.getDataEntityType().getProperties().get(name);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return GetDirtyProperties();
    }
}
