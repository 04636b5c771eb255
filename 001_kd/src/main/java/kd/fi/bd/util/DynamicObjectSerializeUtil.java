/*
 * Turns a DynamicObject into a JSON string and back, using a binder built for the given
 * DynamicObjectType. Both methods configure the binder the same way, so a string made by serialize
 * can be read back by deserialize with the same type.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 序列化工具类
 */
public class DynamicObjectSerializeUtil {
    
    /**
     * 序列化动态对象为json字符串
     * @param obj  需要序列化的动态对象
     * @param dt   动态对象的类型
     * @return
     */
    @SdkDeprecated
    public static String serialize(DynamicObject obj, DynamicObjectType dt) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        // With false the binder is not limited to database-backed properties; deserialize sets the
        // same flag, so both directions cover the same property set.
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        String result = serializer.serializeToString(obj, null);
        return result;
    }

    /**
     * 反序列化json数据为动态对象
     * @param str  需要反序列化的字符串
     * @param dt   动态对象的类型
     * @return    反序列化后的动态对象
     */
    @SdkDeprecated
    public static DynamicObject deserialize(String str, DynamicObjectType dt) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        // The result is cast to DynamicObject, so the type passed in should be the one the string
        // was serialized with.
        DynamicObject result = (DynamicObject)serializer.deserializeFromString(str, null);
        return result;
    }

}
