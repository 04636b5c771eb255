// Stand-in for the host platform: writes a DynamicObject (with entry rows and referenced objects) as JSON text and reads it back.
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * JSON form: an object is {"$type": entity name, property: value, ...}; entry rows are arrays of such
 * objects; a date is {"$date": millis}; a multi-language text is {"$locale": text}. Without
 * setSerializeComplexProperty(true) a referenced object is written as its type and id only.
 */
public class DcJsonSerializer {

    private static final String TYPE = "$type";
    private static final String DATE = "$date";
    private static final String LOCALE = "$locale";

    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;
    private boolean serializeComplexProperty;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    public String serializeToString(Object value, Object option) {
        return JSON.toJSONString(toJson(value, true));
    }

    public Object deserializeFromString(String text, Object option) {
        Object json = JSON.parse(text);
        return json instanceof JSONObject ? toObject((JSONObject) json, binder.getDataEntityType()) : fromJson(json);
    }

    private Object toJson(Object value, boolean full) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row, true));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            JSONObject json = new JSONObject(true);
            json.put(TYPE, obj.getDynamicObjectType().getName());
            if (!full) {
                json.put("id", obj.getPkValue());
                return json;
            }
            for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
                json.put(property.getName(), toJson(obj.get(property.getName()), serializeComplexProperty));
            }
            return json;
        }
        if (value instanceof Date) {
            JSONObject json = new JSONObject();
            json.put(DATE, ((Date) value).getTime());
            return json;
        }
        if (value instanceof LocaleString) {
            JSONObject json = new JSONObject();
            json.put(LOCALE, ((LocaleString) value).getLocaleValue());
            return json;
        }
        return value;
    }

    private DynamicObject toObject(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type != null ? type : new DynamicObjectType(json.getString(TYPE)));
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (TYPE.equals(name)) {
                continue;
            }
            IDataEntityProperty property = obj.getDynamicObjectType().getProperty(name);
            if (value instanceof JSONArray && (property instanceof DynamicCollectionProperty || isObjectArray((JSONArray) value))) {
                DynamicObjectType itemType = property instanceof DynamicCollectionProperty
                        ? ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType() : null;
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                if (rows == null) {
                    rows = new DynamicObjectCollection();
                    obj.set(name, rows);
                }
                for (Object item : (JSONArray) value) {
                    rows.add(toObject((JSONObject) item, itemType));
                }
            } else {
                obj.set(name, fromJson(value));
            }
        }
        return obj;
    }

    private static boolean isObjectArray(JSONArray array) {
        return !array.isEmpty() && array.get(0) instanceof JSONObject && ((JSONObject) array.get(0)).containsKey(TYPE);
    }

    private Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.containsKey(TYPE)) {
                return toObject(json, null);
            }
            if (json.containsKey(DATE)) {
                return new Date(json.getLongValue(DATE));
            }
            if (json.containsKey(LOCALE)) {
                return new LocaleString(json.getString(LOCALE));
            }
        }
        // JSON gives small whole numbers as Integer; values such as ids were written from longs.
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }
}
