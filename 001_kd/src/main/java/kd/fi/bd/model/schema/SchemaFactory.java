/*
 * Keeps a static map from entity name to schema instance. The map is filled by
 * AbstractFormSchema's constructor through cacheSchema and read by get.
 */
package kd.fi.bd.model.schema;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>
 * SchemaModel工厂
 */
public class SchemaFactory {

    private static final Log logger = LogFactory.getLog(SchemaFactory.class);

    /**
     * Entity模型缓存
     */
    private static final Map<String, AbstractFormSchema> INSTANCE_CACHE = new HashMap<>();

    /**
     * 仅加载Class，触发其static{}方法块
     *
     * @param clazzTypeName 类全名
     */
    private static void loadSchemaClazz(String clazzTypeName) {
        try {
            // Class.forName initialises the class, so static schema instances such as
            // AccountTableSchema.instance get constructed and cached. A missing class is only
            // logged.
            Class.forName(clazzTypeName);
        } catch (ClassNotFoundException e) {
            logger.warn("not find class by " + clazzTypeName, e);
        }
    }


    /**
     * 缓存模型实例
     *
     * @param schema   schema
     * @param override 是否覆盖
     */
    protected static void cacheSchema(AbstractFormSchema schema, Boolean override) {
        // override is unboxed, so it must not be null. With false, putIfAbsent keeps whichever
        // schema for an entity was registered first.
        if (override) {
            INSTANCE_CACHE.put(schema.entity, schema);
        } else {
            INSTANCE_CACHE.putIfAbsent(schema.entity, schema);
        }
    }

    /**
     * 获取Schema模型
     *
     * @param entity entity
     * @return AbstractFormSchema
     */
    private static AbstractFormSchema get(String entity) {
        return INSTANCE_CACHE.get(entity);
    }




}
