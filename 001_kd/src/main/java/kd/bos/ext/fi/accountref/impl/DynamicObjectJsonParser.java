/*
 * Converts entry rows to and from text for the assist backup. Each object is written by
 * DcJsonSerializer with only database properties, and the resulting strings are wrapped in a JSON
 * string array through fastjson. Reading reverses both steps against the collection's row type.
 * fromJson merges the parsed rows into an existing collection, skipping rows whose primary key is
 * already there.
 */
package kd.bos.ext.fi.accountref.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

/**
 * 
 * @Description DynamicObject Json 序列化和反序列化工具类
 */

class DynamicObjectJsonParser {

    /**
     * A null entity gives null; otherwise the result is an array with exactly one element.
     */
    protected static  String toJson(DynamicObject entity) {
        if (entity == null) {
            return null;
        }
        return serialize(new DynamicObject[] {entity}, entity.getDynamicObjectType());
    }

    private static String serialize(Object[] result, DynamicObjectType dataType) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataType);
        // Only database-backed properties are written, so other values are absent from the backup
        // and are not restored.
        binder.setOnlyDbProperty(true);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        String[] jsonStrings = new String[result.length];
        for (int i = 0; i < jsonStrings.length; i++) {
            jsonStrings[i] = serializer.serializeToString(result[i], null);
        }
        return JSON.toJSONString(jsonStrings);
    }

    private static Object[] deserialize(String json, DynamicObjectType dataType) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataType);
        binder.setOnlyDbProperty(true);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        // The outer layer is parsed as a plain string array before each element is read back into
        // an object.
        String[] jsonStrings = JSON.parseObject(json, String[].class);

        Object[] result = new Object[jsonStrings.length];
        for (int i = 0; i < jsonStrings.length; i++) {
            DynamicObject dynamicObject = (DynamicObject) serializer.deserializeFromString(jsonStrings[i], null);
            result[i] = dynamicObject;
        }

        return result;
    }

    /**
     * 解析并设置JSON字符串到实体集合属性上
     *
     * @param entityColl 实体集合
     * @param jsonStr    json 字符串
     * @return DynamicObjectCollection 目标实体集合
     */
    protected static DynamicObjectCollection fromJson(DynamicObjectCollection entityColl, String jsonStr) {
        // A null collection is returned as is, and the JSON is left unparsed.
        if (entityColl == null) {
            return entityColl;
        }
        // The set starts with the keys already present, so a backed-up row is added only when no
        // row with its key exists. A key repeated within the JSON is also added only once.
        Set<Object> pkValueSet = new HashSet<>(10);
        for (DynamicObject entityRow : entityColl) {
            pkValueSet.add(entityRow.getPkValue());
        }
        CloneUtils clone = new CloneUtils(true, true);
        Object[] entityRowArray = deserialize(jsonStr, entityColl.getDynamicObjectType());
        for (Object entityRow : entityRowArray) {
            DynamicObject entityRowDy = (DynamicObject) entityRow;
            Object pkValue = entityRowDy.getPkValue();
            if (pkValueSet.add(entityRowDy.getPkValue())) {
                // The clone is given the backed-up primary key again, so the restored row keeps
                // the id recorded in the backup.
                DynamicObject entityRowClone = (DynamicObject) clone.clone(entityRowDy);
                ISimpleProperty pkProp = entityRowClone.getDataEntityType().getPrimaryKey();
                entityRowClone.set(pkProp, pkValue);
                entityColl.add(entityRowClone);
            }
        }
        return entityColl;
    }

}
