// Stand-in for the host platform: a data model keeping one data entity and its entry rows in memory; tells the form's plug-ins of changed values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private boolean initializing;
    private boolean dataChanged;
    private String lastEntryKey;
    private final Set<String> entryKeys = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final List<String> changes = new ArrayList<>();
    private List<AbstractFormPlugin> plugins = new ArrayList<>();

    public AbstractFormDataModel() {
    }

    public AbstractFormDataModel(String entityName) {
        this.entityType = EntityMetadataCache.getDataEntityType(entityName);
    }

    public AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setDataEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The form's plug-ins, told by setValue of a changed value (the view hands its list over). */
    public void setPlugins(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    /** The values set through setValue, as "key[row]: old -> new", for a host to print. */
    public List<String> getChanges() {
        return changes;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (entityType == null && dataEntity != null && dataEntity.getDataEntityType() instanceof MainEntityType) {
            return (MainEntityType) dataEntity.getDataEntityType();
        }
        return entityType;
    }

    @Override
    public void createNewData() {
        MainEntityType type = getDataEntityType();
        createNewData(type != null ? new DynamicObject(type) : new DynamicObject(new DynamicObjectType("model")));
    }

    @Override
    public void createNewData(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    /**
     * includeEntry is ignored: the whole entity comes back with whatever entry rows it holds,
     * while the platform leaves the entry data out when false is passed.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty prop = getDataEntity().getDataEntityType().getProperty(key);
        if (prop == null) {
            String entry = findEntry(key, false);
            if (entry != null) {
                prop = getEntryEntity(entry).getDynamicObjectType().getProperty(key);
            }
        }
        return prop;
    }

    @Override
    public Object getValue(String key) {
        String entry = findEntry(key, false);
        if (entry == null) {
            return read(getDataEntity(), key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        return target == null ? null : read(target, key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = findEntry(key, false);
        if (entry == null) {
            change(getDataEntity(), key, value, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        if (target != null) {
            change(target, key, value, rowIndex);
        }
    }

    /**
     * parentRowIndex is ignored, so a sub-entry field is set on the row found from key and
     * rowIndex alone; the platform uses the parent row index to pick the row of the parent entry
     * first.
     */
    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        setValue(key, value, rowIndex);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject data = getDataEntity();
        Object rows = data.get(entryKey);
        if (!(rows instanceof DynamicObjectCollection)) {
            rows = new DynamicObjectCollection(entryItemType(entryKey), data);
            data.set(entryKey, rows);
        }
        entryKeys.add(entryKey);
        return (DynamicObjectCollection) rows;
    }

    /** Rows startRowIndex (inclusive) to endRowIndex (exclusive) of the entry. */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int endRowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int start = Math.max(startRowIndex, 0);
        int end = Math.min(endRowIndex, rows.size());
        return rows.subList(start, Math.max(start, end)).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
        lastEntryKey = entryKey;
    }

    /**
     * Unlike the platform's model, adding a row tells no plug-in of the new row; it only sets the
     * new row current and marks the data changed outside init.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        int rowIndex = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, rowIndex);
        if (!initializing) {
            dataChanged = true;
        }
        return rowIndex;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        int[] rows = batchCreateNewEntryRow(entryKey, valueSetter.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            for (String field : valueSetter.getFields()) {
                row.set(field, valueSetter.getValue(field, i));
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    /**
     * Unlike the platform's model, no plug-in is told before or after rows are deleted; indexes
     * run from the highest down so earlier removals do not shift later ones, and out-of-range
     * indexes are skipped.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.remove(entryKey);
        if (!initializing) {
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void clearNoDataRow() {
        for (String entry : entries()) {
            Iterator<DynamicObject> it = getEntryEntity(entry).iterator();
            while (it.hasNext()) {
                if (isEmptyRow(it.next())) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public boolean isInitializing() {
        return initializing;
    }

    @Override
    public void updateCache() {
        // the data is kept in memory only; there is no cache to write
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    @Override
    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }

    private void change(DynamicObject target, String key, Object value, int rowIndex) {
        Object old = read(target, key);
        // a multi base data field set to null holds no rows
        target.set(key, value == null && old instanceof DynamicObjectCollection
                ? new DynamicObjectCollection(((DynamicObjectCollection) old).getDynamicObjectType(), target) : value);
        changes.add(key + (rowIndex >= 0 ? "[" + rowIndex + "]" : "") + ": " + old + " -> " + value);
        if (!initializing) {
            dataChanged = true;
            // a changed value goes to the plug-ins (a header field as row 0); base data compare by id
            Object now = read(target, key);
            IDataEntityProperty prop = target.getDataEntityType().getProperty(key);
            if (prop != null && !Objects.equals(DataStore.idOf(old), DataStore.idOf(now))) {
                PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {
                        new ChangeData(Math.max(rowIndex, 0), target, old, now)});
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.propertyChanged(args);
                }
            }
        }
    }

    /** The object holding the field: the data entity, or with a row given the row of the entry that has the field. */
    private DynamicObject target(String key, int rowIndex) {
        String entry = findEntry(key, rowIndex >= 0);
        if (entry == null) {
            return rowIndex >= 0 ? null : getDataEntity();
        }
        return getEntryRowEntity(entry, rowIndex);
    }

    /**
     * The entry a field belongs to, or null for a field of the data entity. With a row given, a
     * field no entry has yet goes to the entry used last, else to the first entry.
     */
    private String findEntry(String key, boolean rowGiven) {
        DynamicObject data = getDataEntity();
        boolean inHead = hasProperty(data.getDataEntityType(), key);
        if (inHead && !rowGiven) {
            return null;
        }
        for (String entry : entries()) {
            if (!entry.equals(key) && hasProperty(getEntryEntity(entry).getDynamicObjectType(), key)) {
                return entry;
            }
        }
        if (!rowGiven) {
            return null;
        }
        if (lastEntryKey != null) {
            return lastEntryKey;
        }
        Iterator<String> entries = entries().iterator();
        return entries.hasNext() ? entries.next() : null;
    }

    private Set<String> entries() {
        DynamicObject data = getDataEntity();
        for (IDataEntityProperty prop : data.getDataEntityType().getProperties()) {
            if (prop instanceof DynamicCollectionProperty || data.get(prop.getName()) instanceof DynamicObjectCollection) {
                entryKeys.add(prop.getName());
            }
        }
        return new LinkedHashSet<>(entryKeys);
    }

    private DynamicObjectType entryItemType(String entryKey) {
        IDataEntityProperty prop = getDataEntity().getDataEntityType().getProperty(entryKey);
        if (prop instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
        }
        return new EntryType(entryKey);
    }

    private static boolean hasProperty(DynamicObjectType type, String key) {
        if (type == null) {
            return false;
        }
        if (type.getProperty(key) != null) {
            return true;
        }
        return key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null;
    }

    /** A field value; a base data field held as an id gives the base data object. */
    private static Object read(DynamicObject target, String key) {
        Object value = target.get(key);
        IDataEntityProperty prop = target.getDataEntityType().getProperty(key);
        if (value == null || value instanceof DynamicObject || !(prop instanceof DynamicComplexProperty)) {
            return value;
        }
        DynamicObject ref = target.getDynamicObject(key);
        if (ref == null && prop instanceof BasedataProp) {
            ref = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) prop).getBaseEntityId());
        }
        return ref != null ? ref : value;
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            Object value = row.get(name);
            if (value != null && !"".equals(value.toString().trim())) {
                return false;
            }
        }
        return true;
    }
}
