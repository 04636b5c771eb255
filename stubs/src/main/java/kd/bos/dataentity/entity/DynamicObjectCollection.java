// Stand-in for the host platform: the entry rows (or query rows) of one item type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private transient Object parent;
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.dynamicObjectType = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    public DynamicObject addNew() {
        if (dynamicObjectType == null) {
            dynamicObjectType = new DynamicObjectType();
        }
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        noteDeleted(row);
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        if (removed && row instanceof DynamicObject) {
            noteDeleted((DynamicObject) row);
        }
        return removed;
    }

    @Override
    public void clear() {
        for (DynamicObject row : this) {
            noteDeleted(row);
        }
        super.clear();
    }

    private void noteDeleted(DynamicObject row) {
        if (row != null && row.getDataEntityState().getFromDatabase()) {
            deleteRows.add(row);
        }
    }

    public List<DynamicObject> getInsertRows() {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : this) {
            if (!row.getDataEntityState().getFromDatabase()) {
                list.add(row);
            }
        }
        return list;
    }

    public List<DynamicObject> getUpdateRows() {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : this) {
            if (row.getDataEntityState().getFromDatabase() && row.getDataEntityState().isDirty()) {
                list.add(row);
            }
        }
        return list;
    }

    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }
}
