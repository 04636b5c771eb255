// Stand-in for the host platform: a named entity type whose properties can grow at run time.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.LongProp;

public class DynamicObjectType implements IDataEntityType, Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private String dbRouteKey;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    /** Finds a property by name here or in the entry types below ("entries.account" also works). */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = properties.get(name.substring(0, dot));
            DynamicObjectType next = null;
            if (head instanceof DynamicCollectionProperty) {
                next = ((DynamicCollectionProperty) head).getItemType();
            } else if (head instanceof DynamicComplexProperty) {
                next = ((DynamicComplexProperty) head).getComplexType();
            }
            return next == null ? null : next.findProperty(name.substring(dot + 1));
        }
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : properties) {
            if (c instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) c).getItemType() != null) {
                IDataEntityProperty found = ((DynamicCollectionProperty) c).getItemType().findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds a property, replacing one of the same name in its place. */
    public synchronized void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        if (property instanceof DynamicCollectionProperty
                && ((DynamicCollectionProperty) property).getItemType() != null) {
            ((DynamicCollectionProperty) property).getItemType().setParent(this);
        }
        if (old != null) {
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get("id");
        if (p instanceof ISimpleProperty) {
            return (ISimpleProperty) p;
        }
        LongProp pk = new LongProp("id");
        pk.setAlias(parent == null ? "fid" : "fentryid");
        if (p == null) {
            addProperty(pk);
        }
        return pk;
    }

    /** The entry row keys the entity had when loaded (rows still there or deleted since), per entry table. */
    public PkSnapshotSet getPkSnapshot(DynamicObject dataEntity) {
        if (!dataEntity.getDataEntityState().getFromDatabase()) {
            return null;
        }
        PkSnapshotSet set = new PkSnapshotSet();
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(p.getName());
                List<Object> oids = new ArrayList<>();
                for (DynamicObject row : rows) {
                    if (row.getDataEntityState().getFromDatabase()) {
                        oids.add(row.getPkValue());
                    }
                }
                for (DynamicObject row : rows.getDeleteRows()) {
                    oids.add(row.getPkValue());
                }
                DynamicObjectType item = rows.getDynamicObjectType();
                String table = item == null ? p.getName() : (item.getAlias() != null ? item.getAlias() : item.getName());
                set.Snapshots.add(new PkSnapshot(table, oids.toArray()));
            }
        }
        return set;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** A copy whose property list (and entry types) can be changed without touching this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection(copy);
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicProperty) {
                DynamicProperty cp = (DynamicProperty) ((DynamicProperty) p).clone();
                cp.setParent(copy);
                if (cp instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) cp).getItemType() != null) {
                    DynamicObjectType item = (DynamicObjectType) ((DynamicCollectionProperty) cp).getItemType().clone();
                    item.setParent(copy);
                    ((DynamicCollectionProperty) cp).setItemType(item);
                }
                copy.properties.add(cp);
            } else {
                copy.properties.add(p);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
