/*
 * Maps base-data primary keys to their master ids. getMasterIdField reads the master-id property
 * name from the entity metadata, and the lookup methods load records from the business-data cache
 * and read that property. An empty field name means the entity has no master id; batch lookups
 * then return an empty map and single lookups return 0. reloadMasterId instead falls back to the
 * id field.
 */
package kd.fi.bd.util;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 主实体基础资料相关工具类
 *
 */
public class MasterBaseDataUtils {
    /**
     * Private constructor; the class only offers static methods.
     */
    private MasterBaseDataUtils() {
    }

    /**
     * 获取主实体主键
     *
     * @param entityName 实体名称/实体ID
     * @return 主实体主键
     */
    public static String getMasterIdField(String entityName) {
        // 主实体主键
        String masterIdField = "";
        // 实体名称/实体ID为空直接返回
        if (StringUtils.isBlank(entityName)) {
            return masterIdField;
        }
        // 获取实体类型
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // 实体名称/实体ID对应实体不合法
        if (!(dataEntityType instanceof BasedataEntityType)) {
            return masterIdField;
        }
        // 主实体找不到主实体主键
        BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
        int masterIdType = basedataEntityType.getMasteridType();
        String masterIdPropName = basedataEntityType.getMasteridPropName();
        // A master-id type of 0 and a blank property name both mean there is no master id,
        // returned as an empty string.
        if (masterIdType == 0 || StringUtils.isBlank(masterIdPropName)) {
            return masterIdField;
        }

        masterIdField = masterIdPropName;
        return masterIdField;
    }

    /**
     * 获取主实体主键
     *
     * @param entityName 实体名称/实体ID
     * @param pkValue    主键值
     * @return 主实体主键
     */
    public static long getMasterId(String entityName, Object pkValue) {
        // 得到主实体主键
        Map<Object, Long> batchResults = batchGetMasterIds(entityName, pkValue);
        // Gives 0 when the entity has no master-id field or when no returned key equals pkValue.
        return batchResults.getOrDefault(pkValue, 0L);
    }

    /**
     * 获取主实体主键
     * 注意！！！ 若主实体主键未取到，则使用当前时点数据进行补救！！！
     *
     * @param entityId 实体名称/实体ID
     * @param originalPk 主键值
     * @return 主实体主键
     */
    public static long reloadMasterId(String entityId, Object originalPk) {
        String idField = getMasterIdField(entityId);
        // With no master-id field the record's own id is read, so the result is then the primary
        // key as a long.
        idField = StringUtils.isBlank(idField) ? "id" : idField;
        // Loads only the chosen field for originalPk; a missing record gives 0.
        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(originalPk, entityId, idField);
        return baseData == null ? 0L : baseData.getLong(idField);
    }

    /**
     * 根据主键批量获取主实体主键
     *
     * @param entityName 实体名称/实体ID
     * @param pkValues   主键值
     * @return <主键, 主实体主键>
     */
    public static Map<Object, Long> batchGetMasterIds(String entityName, Object... pkValues) {
        // Null arguments throw NullPointerException before any lookup.
        Objects.requireNonNull(entityName);
        Objects.requireNonNull(pkValues);

        // 拿不到则直接返回空
        String masterIdField = getMasterIdField(entityName);
        if (StringUtils.isBlank(masterIdField)) {
            return Collections.emptyMap();
        }

        // 从缓存中获取最新主实体主键
        Map<Object, DynamicObject> cacheValues = BusinessDataServiceHelper.loadFromCache(pkValues, entityName);

        // 得到主实体主键
        return cacheValues.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getLong(masterIdField)));
    }
}
