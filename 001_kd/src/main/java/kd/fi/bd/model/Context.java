/*
 * A map-backed key-value context that stores Prop keys under prop.toTypeName(), so
 * registerContext(prop, v) and query(prop.toTypeName()) reach the same entry. The constructor map
 * is used directly, while getRepo and copy work on shallow copies.
 */
package kd.fi.bd.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.model.schema.property.Prop;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 上下文对象
 */
public class Context implements IPropContext {


    private final Map<String, Object> repo;

    public Context(Map<String, Object> source) {
        // The caller's map is shared, so later writes on either side are visible to both.
        this.repo = source;
    }

    public Context() {
        this.repo = new HashMap<>(8);
    }


    @Override
    public Context registerContext(Prop prop, Object value) {
        this.repo.put(prop.toTypeName(), value);
        return this;
    }

    @SdkDeprecated
    @Override
    public IPropContext registerContext(String prop, Object value) {
        this.repo.put(prop, value);
        return this;
    }

    /**
     * 查询上下文值
     */
    @SdkDeprecated
    @Override
    public Object query(Prop prop) {
        return this.repo.get(prop.toTypeName());
    }

    @SdkDeprecated
    @Override
    public Object query(String prop) {
        return this.repo.get(prop);
    }


    /**
     * 受保护访问，返回副本
     */
    protected Map<String, Object> getRepo() {
        // Shallow copy: the map is new, but the values are the same objects.
        Map<String, Object> map = new HashMap<>(repo);
        return map;
    }

    /**
     * 拷贝上下文信息
     */
    public Context copy() {
        return new Context(this.getRepo());
    }
}
