// Stand-in for the host platform: an entity instance holding values by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.orm.DataStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState(this);
    private transient Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.dataEntityType = type == null ? new DynamicObjectType() : type;
        for (IDataEntityProperty p : dataEntityType.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || dataEntityType.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** The value of a property; "a.b" follows referenced objects, "x_id" gives the id of reference "x". */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = dataEntityType.getProperties().get(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        // "x_id" is the id of reference "x", also when another object of the type learnt "x_id" as a plain property
        if (name != null && name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            return DataStore.idOf(values.get(name.substring(0, name.length() - 3)));
        }
        if (p == null && name != null && name.indexOf('.') > 0) {
            return DataStore.value(this, name);
        }
        // A name that is neither a value nor a property of the type gives null in this stub,
        // unlike the platform's DynamicObject, which throws for a property its type does not
        // define.
        return null;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (base != null && !values.containsKey(name)
                && (values.containsKey(base) || dataEntityType.getProperties().get(base) instanceof DynamicComplexProperty)) {
            // "x_id" sets reference "x"
            values.put(base, storedOrId(base, value));
            dataEntityState.markDirty(base);
            return;
        }
        IDataEntityProperty p = dataEntityType.getProperties().get(name);
        if (p == null) {
            // An unknown name is added to the shared type here, guessed from the value, unlike the
            // platform's DynamicObject, which throws when setting a property its type does not
            // define.
            registerProperty(name, value);
        } else if (p instanceof DynamicComplexProperty && (value instanceof Number || value instanceof String)) {
            // a reference set by its id (or the id's text), as "x_id" does
            value = storedOrId(name, value);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        dataEntityState.markDirty(name);
    }

    /**
     * A property learned from a value: "id" a long key (column fid, fentryid in entry rows), an
     * object a base data reference (an org reference for bos_org, an account reference for
     * bd_accountview; column f + name + id), rows an entry, anything else a plain field (column f + name).
     */
    private void registerProperty(String name, Object value) {
        if ("id".equals(name)) {
            dataEntityType.getPrimaryKey();
            return;
        }
        DynamicProperty property;
        if (value instanceof DynamicObjectCollection) {
            property = new EntryProp(name, ((DynamicObjectCollection) value).getDynamicObjectType());
        } else if (value instanceof DynamicObject) {
            DynamicObjectType refType = ((DynamicObject) value).getDynamicObjectType();
            property = "bos_org".equals(refType.getName()) ? new OrgProp()
                    : "bd_accountview".equals(refType.getName()) ? new AccountProp() : new BasedataProp();
            property.setName(name);
            ((BasedataProp) property).setComplexType(refType);
            property.setAlias("f" + name + "id");
        } else {
            property = new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), null);
            property.setAlias("f" + name);
        }
        dataEntityType.addProperty(property);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : (String) ObjectConverter.convert(v, String.class, false);
    }

    public long getLong(String name) {
        Object v = get(name);
        Object c = v == null ? null : ObjectConverter.convert(v, Long.class, false);
        return c == null ? 0L : (Long) c;
    }

    public int getInt(String name) {
        Object v = get(name);
        Object c = v == null ? null : ObjectConverter.convert(v, Integer.class, false);
        return c == null ? 0 : (Integer) c;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        Object c = v == null ? null : ObjectConverter.convert(v, BigDecimal.class, false);
        return c == null ? BigDecimal.ZERO : (BigDecimal) c;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        Object c = v == null ? null : ObjectConverter.convert(v, Boolean.class, false);
        return c != null && (Boolean) c;
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : (Date) ObjectConverter.convert(v, Date.class, false);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString ls = v == null ? new LocaleString() : new LocaleString(String.valueOf(v));
        if (name.indexOf('.') < 0) {
            values.put(name, ls);
        }
        return ls;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    /** The referenced object; a reference held as an id is looked up in the data store. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return v == null || DataStore.isEmptyId(v) ? null : stored(name, v);
    }

    /** What reference property name holds when set to an id: the stored object of that id, else the bare id. */
    private Object storedOrId(String name, Object id) {
        DynamicObject ref = DataStore.isEmptyId(id) ? null : stored(name, id);
        return ref == null ? id : ref;
    }

    /** A copy of the stored object with this id of the entity that reference property name refers to, or null. */
    private DynamicObject stored(String name, Object id) {
        IDataEntityProperty p = dataEntityType.getProperties().get(name);
        if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
            DynamicObject found = DataStore.find(((DynamicComplexProperty) p).getComplexType().getName(), id);
            return found == null ? null : DataStore.copy(found, true);
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    /** The entry rows of a property; an empty collection is created on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && name.indexOf('.') > 0) {
            Object r = DataStore.value(this, name);
            if (r instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) r;
            }
        }
        IDataEntityProperty p = dataEntityType.getProperties().get(name);
        DynamicObjectType itemType = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
        if (itemType == null) {
            itemType = new EntryType(name);
            itemType.setParent(dataEntityType);
            if (p instanceof DynamicCollectionProperty) {
                ((DynamicCollectionProperty) p).setItemType(itemType);
            } else if (p == null) {
                dataEntityType.addProperty(new EntryProp(name, itemType));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return (dataEntityType.getName() == null ? "DynamicObject" : dataEntityType.getName()) + "[" + getPkValue() + "]";
    }
}
