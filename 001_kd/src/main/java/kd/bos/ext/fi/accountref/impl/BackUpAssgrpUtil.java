/*
 * Static helpers that link documents to their registrations and backup records. The two execute
 * methods load every bd_assisttype_reginfo row for a metadata name and hand each one the row ids
 * collected under its account field. During recovery, AssistEntrySingleReplace uses the two
 * loading helpers to find bd_asstacttype_update records and group them per document.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 处理依赖的服务和逻辑
 */
class BackUpAssgrpUtil {

    /**
     * 加载辅助核算更新备份数据
     *
     * @param entityList
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    protected static DynamicObject[] loadBackUpAssgrpRecordByEntityName(List<DynamicObject> entityList,
        String assgrpFilter, Set<Long> rowIds) {
        // Returns null, not an empty array, for a null or empty list; the recovery in
        // AssistEntrySingleReplace tests for both.
        if (entityList == null || entityList.isEmpty()) {
            return null;
        }
        String metadata = null;
        Set<Object> dataIdSet = new HashSet<>(10);
        for (DynamicObject entity : entityList) {
            // metadata ends as the type name of the last entity, so the query assumes every entity
            // in the list has the same type.
            metadata = entity.getDynamicObjectType().getName();
            dataIdSet.add(entity.getPkValue());
        }
        String selectProperties = "id,dataid,metadata,entryname,changetype,dataentryid,fieldtype,fieldname,befasstvalue";
        QFilter metadataFilter = new QFilter("metadata", "=", metadata);
        QFilter dataIdFilter = new QFilter("dataid", "in", dataIdSet);
        QFilter fieldnameFilter = new QFilter("fieldname", "=", assgrpFilter);
        // The load receives four filters: type name, document ids, field name and entry row ids.
        QFilter dataentryidFilter = new QFilter("dataentryid", "in", rowIds);

        DynamicObject[] updateRecordArray = BusinessDataServiceHelper.load("bd_asstacttype_update", selectProperties,
            new QFilter[] {metadataFilter, dataIdFilter, fieldnameFilter, dataentryidFilter});
        return updateRecordArray;
    }

    protected static void collectUpdateRecord(DynamicObject[] updateRecordArray, Set<Long> dataIdSet,
        Map<Long, List<DynamicObject>> updateRecordMap) {
        // Example: records with dataid 7, 7 and 8 give dataIdSet {7, 8} and the map {7: [first,
        // second], 8: [third]}, keeping array order within each list.
        for (DynamicObject updateRecord : updateRecordArray) {
            long dataId = updateRecord.getLong("dataid");
            dataIdSet.add(dataId);
            List<DynamicObject> entryIdUpdateRecordSet = updateRecordMap.computeIfAbsent(dataId, v -> new ArrayList<>());
            entryIdUpdateRecordSet.add(updateRecord);
        }
    }

    /**
     * 
     * @Description 替换程序入口
     * @param metadata
     * @param dataEntity
     * @param map
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    protected static List<DynamicObject> excuteAssgrpReplaceService(String metadata, List<DynamicObject> dataEntity,
        Map<String, Set<Long>> map) {

        QFilter filter = new QFilter("metadata", "=", metadata);

        // Registrations are found by metadata name and handled one by one, in the map's iteration
        // order.
        Map<Object, DynamicObject> regInfoMap =
            BusinessDataServiceHelper.loadFromCache("bd_assisttype_reginfo", filter.toArray());

        for (Map.Entry<Object, DynamicObject> entry : regInfoMap.entrySet()) {
            BackUpAssgrpRegInfo regInfoEntity = new BackUpAssgrpRegInfo(entry.getValue());

            String accountField = regInfoEntity.getAccountField();

            // map is keyed by account field name, and a registration whose field has no set or an
            // empty set is skipped. Example: with map {"account": {1, 2}}, a registration on field
            // account runs for rows 1 and 2, while one on another field does not run.
            Set<Long> entryIds = map.get(accountField);
            if (CollectionUtils.isEmpty(entryIds)) {
                continue;
            }
            // A KDException from one registration leaves the loop, so later registrations are not
            // run.
            regInfoEntity.replaceAccountAssgrp(dataEntity, entryIds);
        }
        // Returns the list it was given; the plugins change its documents in place, as
        // AssistEntrySingleReplace does when it removes rows.
        return dataEntity;
    }

    /**
     * 
     * @Description 恢复原始信息
     * @param metadata
     * @param dataEntity
     * @param map
     * @return void
     */
    protected static void excuteAssgrpRecoverService(String metadata, List<DynamicObject> dataEntity,
        Map<String, Set<Long>> map) {
        QFilter filter = new QFilter("metadata", "=", metadata);

        Map<Object, DynamicObject> regInfoMap =
            BusinessDataServiceHelper.loadFromCache("bd_assisttype_reginfo", filter.toArray());
        for (Map.Entry<Object, DynamicObject> entry : regInfoMap.entrySet()) {
            BackUpAssgrpRegInfo regInfoEntity = new BackUpAssgrpRegInfo(entry.getValue());
            String accountField = regInfoEntity.getAccountField();
            Set<Long> entryIds = map.get(accountField);
            if (CollectionUtils.isEmpty(entryIds)) {
                continue;
            }

            // As with replacement, an exception here ends the loop.
            regInfoEntity.recoverAccountAssgrp(dataEntity, entryIds);

        }

    }

}
