/*
 * An IPropContext backed by a fastjson JSONObject, using the same toTypeName() key rule as
 * Context. This lets a Context's values move into it and leave as a JSON string. Static factories
 * build it from a JSON string, a map or a Context.
 */
package kd.fi.bd.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 上下文适配器
 * 基于JSON序列化
 */
public class JsonObjectAdapter implements IPropContext {

    private final JSONObject source;

    public JSONObject getSource() {
        return source;
    }

    public JsonObjectAdapter(JSONObject source) {
        this.source = source;
    }

    /**
     * 增加上下文值
     */
    @Override
    public JsonObjectAdapter registerContext(Prop prop, Object value) {
        this.source.put(prop.toTypeName(), value);
        return this;
    }

    @Override
    public JsonObjectAdapter registerContext(String prop, Object value) {
        this.source.put(prop, value);
        return this;
    }

    /**
     * 查询上下文值
     */
    @Override
    public Object query(Prop prop) {
        return this.source.get(prop.toTypeName());
    }

    @Override
    public Object query(String prop) {
        return this.source.get(prop);
    }


    public static JsonObjectAdapter getEmpty() {
        // Relies on fromJson treating null as "start empty".
        return fromJson(null);
    }

    public static JsonObjectAdapter fromJson(String jsonStr) {
        // A null string gives an empty JSONObject rather than an error.
        if (jsonStr == null) {
            return new JsonObjectAdapter(new JSONObject());
        }
        // Parsed into a Map by the platform SerializationUtils and then wrapped in a JSONObject.
        Map<String, Object> data = SerializationUtils.fromJsonString(jsonStr, Map.class);
        return new JsonObjectAdapter(new JSONObject(data));

    }

    public static JsonObjectAdapter fromContext(Context context) {
        // getRepo returns a fresh HashMap, so writes through the adapter never reach the original
        // Context.
        return fromMap(context.getRepo());
    }

    /**
     * 从源属性添加到适配器
     */
    public static JsonObjectAdapter fromMap(Map<String, Object> source) {
        return new JsonObjectAdapter(new JSONObject(source));
    }

    public String toJsonStr() {
        // Serializes the current contents, including entries added after creation.
        return this.source.toJSONString();
    }

}
