// Stand-in for the host platform: copies DynamicObjects with their entry rows (references stay shared).
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public Object clone(Object source) {
        if (source instanceof DynamicObject) {
            return copy((DynamicObject) source, ((DynamicObject) source).getDynamicObjectType(), false);
        }
        if (source instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) source;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            for (DynamicObject row : src) {
                rows.add(copy(row, row.getDynamicObjectType(), false));
            }
            return rows;
        }
        return source;
    }

    /** Copies the values of source that the target type has (entry rows into its entry types). */
    public Object clone(DynamicObjectType targetType, Object source) {
        return copy((DynamicObject) source, targetType, true);
    }

    private DynamicObject copy(DynamicObject src, DynamicObjectType type, boolean onlyTypeProps) {
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            String name = e.getKey();
            IDataEntityProperty prop = type.getProperties().get(name);
            if (onlyTypeProps && prop == null) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection srcRows = (DynamicObjectCollection) v;
                DynamicObjectType itemType = srcRows.getDynamicObjectType();
                if (prop instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) prop).getItemType() != null) {
                    itemType = ((DynamicCollectionProperty) prop).getItemType();
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, target);
                for (DynamicObject row : srcRows) {
                    rows.add(copy(row, itemType == null ? row.getDynamicObjectType() : itemType, onlyTypeProps));
                }
                v = rows;
            } else if (v instanceof LocaleString) {
                LocaleString ls = new LocaleString();
                ls.putAll((LocaleString) v);
                v = ls;
            }
            target.values().put(name, v);
        }
        if (clearPrimaryKeyValue) {
            Object pk = target.values().get("id");
            target.values().put("id", pk instanceof Number ? (Object) 0L : null);
        } else {
            target.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        }
        return target;
    }
}
