/*
 * Rebuilds the flex assistant-value records of bill fields so that each keeps only the dimensions
 * its account still has, and restores the old values from backup records. replaceAccountAssgrp
 * makes two passes over the same bills. The first pass trims each selected row's flex value and
 * records the trimmed data, plus a key made of account id and old flex id, in the two instance
 * fields. AssgrpLoader then saves all trimmed data in one call and returns new ids keyed by the
 * concatenated string, and the second pass swaps those ids in and queues a backup record per swap
 * in the inherited backUpRecordList. recoverAccountAssgrp reads those records back and writes the
 * old ids into the bills.
 */
package kd.bos.ext.fi.accountref.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 替换新科目可能出现的分录核算维度替换：按科目的核算维度重新生成核算项目，并用新的核算项目唯一标识进行替换
 */
class FlexReplaceService extends AbstractAssgrpReplaceService {

    private static Log logger = LogFactory.getLog(FlexReplaceService.class);
    // 科目ID-原核算维度ID 到 新核算维度拼接字符串的映射
    private Map<String, String> assgrpIdToConcatStr = new HashMap<>(16);
    /**
     * Trimmed flex data waiting to be saved in one batch; flexAssgrpBeforeReplace adds to it and
     * replaceAccountAssgrp hands the whole list to AssgrpLoader.saveNewAssgrpVal. Like the key map
     * above it lives on the instance and nothing in this class clears either, so entries from an
     * earlier call on the same object stay in both.
     */
    private List<FlexEntireData> flexEntireDataList = new ArrayList<>(10);

    @Override
    List<DynamicObject> replaceAccountAssgrp(List<DynamicObject> entityList, String entryName, String accountField,
            String assgrpField, String subEntryAssgrp, String rowIdField, Set<Long> rowIds) {
        // Only entryName, assgrpField and rowIds are passed on: the account is found through the
        // flex property's base property key, so accountField, subEntryAssgrp and rowIdField play
        // no part here.
        return replaceAccountAssgrp(entityList, entryName, assgrpField, rowIds);
    }

    /**
     * Changes flex references in place and returns the same list it was given; a null or empty
     * list comes back untouched. Both passes must run over the same bills, because pass two finds
     * new ids only through keys that pass one recorded.
     */
    protected List<DynamicObject> replaceAccountAssgrp(List<DynamicObject> entityList, String entryName,
            String assgrpField, Set<Long> rowIds) {
        // 统计需要的构建的核算维度
        if (entityList == null || entityList.isEmpty()) {
            return entityList;
        }
        // 1.先解析entityList，得到需要构建的核算维度
        for (DynamicObject entity : entityList) {
            // When entryName names no property of the bill, assgrpField is read as a header field;
            // otherwise it is looked up on the item type of that entry and checked on every row.
            IDataEntityProperty prop = entity.getDataEntityType().getProperties().get(entryName);
            if (entryName == null || prop == null) {
                // 单据头分录
                IDataEntityProperty assgrpProp = entity.getDataEntityType().getProperties().get(assgrpField);
                flexAssgrpBeforeReplace(assgrpProp, entity, rowIds);
            } else {
                // 单据体分录
                entryFlexAssgrpBeforeReplace(entryName, assgrpField, entity, prop, rowIds);
            }
        }
        // 2.保存新的核算维度
        Map<String, Long> flexSaveResult = AssgrpLoader.saveNewAssgrpVal(flexEntireDataList);
        // 3.填充最新的核算维度
        for (DynamicObject entity : entityList) {
            // Runs after the batch save; rows whose account and old flex id pair was not recorded
            // in pass one find no key and are left as they are.
            IDataEntityProperty prop = entity.getDataEntityType().getProperties().get(entryName);
            if (entryName == null || prop == null) {
                // 单据头分录
                IDataEntityProperty assgrpProp = entity.getDataEntityType().getProperties().get(assgrpField);
                // For a header field the bill itself is the row, so its id is the data id and its
                // primary key becomes the entry id of the backup record.
                flexAssgrpReplace(entity.getLong("id"), assgrpProp, entity, flexSaveResult,
                        entity.getDataEntityType().getName());
            } else {
                // 单据体分录
                entryFlexAssgrpReplace(entryName, assgrpField, acctFlexFieldMap, entity, prop, flexSaveResult);
            }
        }
        return entityList;
    }

    /**
     * Applies flexAssgrpReplace to every row of the entry, passing the bill id rather than the row
     * id, so that each backup record points at the bill and carries the row only in dataentryid.
     * Does nothing when prop is not an entry property.
     */
    private void entryFlexAssgrpReplace(String entryField, String assgrpField,
                Map<Long, Set<String>> flexFieldMap, DynamicObject entity,
                IDataEntityProperty prop, Map<String, Long> flexSaveResult) {
        if (prop instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) prop;
            IDataEntityType entryType = entryProp.getItemType();
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection(entryField);
            IDataEntityProperty entryItemProp = entryType.getProperties().get(assgrpField);
            for (DynamicObject entryRow : entryEntity) {
                flexAssgrpReplace(entity.getLong("id"), entryItemProp, entryRow, flexSaveResult,
                                entity.getDataEntityType().getName());
            }
        }
    }

    /**
     * 替换核算维度
     */
    private void flexAssgrpReplace(long id, IDataEntityProperty assgrpProp, DynamicObject entity,
            Map<String, Long> flexSaveResult, String entityName) {
        // Non-flex properties are skipped. Example: account 1001 with old flex id 5 gives key
        // "1001-5"; if pass one stored a string under it and the batch save returned 77 for that
        // string, the reference becomes 77 and a backup record keeps 5.
        if (assgrpProp instanceof FlexProp) {
            FlexProp flexProp = (FlexProp) assgrpProp;
            DynamicObject flexDyObj = entity.getDynamicObject(flexProp);
            if (flexDyObj == null) {
                return;
            }
            long oriFlexId = flexDyObj.getLong("id");
            String basePropName = flexProp.getBasePropertyKey();
            long accountId = entity.getLong(basePropName + "_id");
            // Without both an account and an old flex id no key can be formed, so the row is left
            // alone.
            if (accountId == 0 || oriFlexId == 0) {
                return;
            }
            String assgrpKey = accountId + "-" + oriFlexId;
            String concatStr = assgrpIdToConcatStr.get(assgrpKey);
            if (concatStr == null) {
                return;
            }
            // A null here means the batch save returned no id for this string; the row is then
            // neither changed nor backed up.
            Long rebuildAssgrpId = flexSaveResult.get(concatStr);
            if (rebuildAssgrpId != null) {
                entity.set(flexProp.getRefIdProp(), rebuildAssgrpId);
                // The row's primary key goes into dataentryid so that recovery can find this exact
                // row again.
                Object pkValue = entity.getPkValue();
                DynamicObject updateRecord = BusinessDataServiceHelper
                                .newDynamicObject("bd_asstacttype_update");
                updateRecord.set("dataid", id);
                updateRecord.set("metadata_id", entityName);
                // Change type "2" marks flex replacements in the backup entity.
                // recoverAccountAssgrp reads befasstvalue and dataentryid back from these records.
                updateRecord.set("changetype", "2");
                updateRecord.set("dataentryid", pkValue);
                updateRecord.set("befasstvalue", oriFlexId);
                updateRecord.set("fieldname", flexProp.getName());
                updateRecord.set("creater", Long.parseLong(RequestContext.get().getUserId()));
                updateRecord.set("createtime", new Date());
                // Records are only added to the inherited list here; nothing in this class saves
                // them.
                backUpRecordList.add(updateRecord);
            }
        }
    }

    /**
     * Pass-one counterpart of entryFlexAssgrpReplace: runs the rebuild check on every row of the
     * entry, and the rowIds filter is applied per row inside flexAssgrpBeforeReplace.
     */
    private void entryFlexAssgrpBeforeReplace(String entryField, String assgrpField,
                    DynamicObject entity,
            IDataEntityProperty prop, Set<Long> rowIds) {
        if (prop instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) prop;
            IDataEntityType entryType = entryProp.getItemType();
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection(entryField);
            IDataEntityProperty entryItemProp = entryType.getProperties().get(assgrpField);
            for (DynamicObject entryRow : entryEntity) {
                flexAssgrpBeforeReplace(entryItemProp, entryRow, rowIds);
            }
        }
    }

    /**
     * 判断核算维度是否需要重建
     */
    private void flexAssgrpBeforeReplace(IDataEntityProperty assgrpProp, DynamicObject entity, Set<Long> rowIds) {
        if (assgrpProp instanceof FlexProp) {
            // Only rows whose own id is in rowIds are examined; for a header field that id is the
            // bill's id.
            if (!rowIds.contains(entity.getLong("id"))) {
                return;
            }
            FlexProp flexProp = (FlexProp) assgrpProp;
            String basePropName = flexProp.getBasePropertyKey();
            long accountId = entity.getLong(basePropName + "_id");
            if (accountId == 0) {
                return;
            }
            // Accounts with no flex fields are skipped, so their rows keep the old value.
            Set<String> flexFields = AssgrpLoader.loadAcctFlexField(acctFlexFieldMap, accountId);
            if (flexFields.isEmpty()) {
                return;
            }
            // 代表核算项目-核算维度的有效组合
            DynamicObject flexDyObj = entity.getDynamicObject(flexProp);
            if (flexDyObj == null) {
                // 原单据中流水值为空不处理该值
                return;
            }
            String value = flexDyObj.getString("value");
            long oriFlexId = flexDyObj.getLong("id");
            // The stored value is JSON text mapping field keys to values; it is parsed into a map
            // so that disallowed keys can be removed through the iterator while walking it.
            Map<String, Object> flexValue = SerializationUtils.fromJsonString(value, Map.class);
            Iterator<Map.Entry<String, Object>> flexValueIter = flexValue.entrySet().iterator();
            // Example: account fields {f1, f2} and value {"f1":…, "f3":…} drop f3 and set
            // needRebuild; if every key is allowed nothing is recorded and pass two leaves the row
            // alone.
            boolean needRebuild = false;
            while (flexValueIter.hasNext()) {
                Map.Entry<String, Object> entry = flexValueIter.next();
                String flexField = entry.getKey();
                if (!flexFields.contains(flexField)) {
                    // 按科目的核算维度删除不属于此科目的辅助属性
                    needRebuild = true;
                    flexValueIter.remove();
                }
            }
            if (needRebuild) {
                // 如果需要重建，将新的数据放到内存中，在flexAssgrpReplace中替换最终的值
                // 拼接特定字符串
                String assgrpKey = accountId + "-" + oriFlexId;
                FlexEntireData flexEntireData = AssgrpLoader.buildFlexEntireData(flexValue);
                // This concatenated string joins the two passes: the ids returned by
                // saveNewAssgrpVal are looked up by it in flexAssgrpReplace.
                String concatData = flexEntireData.concatFlexData();
                assgrpIdToConcatStr.put(assgrpKey, concatData);
                flexEntireDataList.add(flexEntireData);
            }
        }
    }

    /**
     * Undoes flex replacements from backup records. The record filter uses assgrpField, or
     * entryName when assgrpField is empty; records are grouped by bill id, and all bills are then
     * loaded from cache in one call.
     */
    @Override
    void recoverAccountAssgrp(List<DynamicObject> entityList, String metadata, String entryName,
            String accountField, String assgrpField, String subEntryAssgrp, String rowIdField,
            Set<Long> rowIds) {
        String assgrpFilter = StringUtils.isEmpty(assgrpField) ? entryName : assgrpField;
        DynamicObject[] updateRecordArray = BackUpAssgrpUtil
                        .loadBackUpAssgrpRecordByEntityName(entityList, assgrpFilter, rowIds);
        // With no records it only logs and returns, loading and saving nothing.
        if (updateRecordArray == null || updateRecordArray.length == 0) {
            logger.info("no recover back-up data --" + metadata);
            return;
        }
        Set<Long> dataIdSet = new HashSet<>();
        Map<Long, List<DynamicObject>> updateRecordMap = new HashMap<>();
        BackUpAssgrpUtil.collectUpdateRecord(updateRecordArray, dataIdSet, updateRecordMap);
        List<Object> deleteRecords = new ArrayList<>();
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(dataIdSet.toArray(), metadata);
        for (Map.Entry<Object, DynamicObject> data : dataMap.entrySet()) {
            Object id = data.getKey();
            DynamicObject entity = data.getValue();
            List<DynamicObject> updateRecordList = updateRecordMap.get(id);
            if (updateRecordList != null) {
                for (DynamicObject updateRecord : updateRecordList) {
                    String asstValue = updateRecord.getString("befasstvalue");
                    Long entryId = updateRecord.getLong("dataentryid");
                    // Records without an old value are skipped and are not queued for deletion, so
                    // they stay stored.
                    if(asstValue == null)
                        continue;
                    // Same header-or-entry choice as in replaceAccountAssgrp, made per record.
                    IDataEntityProperty prop = entity.getDataEntityType().getProperties().get(entryName);
                    if (entryName != null && prop != null) {
                        // 单据体分录
                        if (prop instanceof EntryProp) {
                            EntryProp entryProp = (EntryProp) prop;
                            IDataEntityType entryType = entryProp.getItemType();
                            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection(entryName);
                            IDataEntityProperty entryItemProp = entryType.getProperties().get(assgrpField);
                            for (DynamicObject entryRow : entryEntity) {
                                // 仅还原弹性域字段
                                if (entryItemProp instanceof FlexProp) {
                                    // Only the row whose primary key equals the stored dataentryid
                                    // is restored, and the record is queued for deletion only on
                                    // such a match, so a record whose row is gone is kept.
                                    if (entryId.equals(entryRow.getPkValue())) {
                                        entryRow.set(entryItemProp, Long.valueOf(asstValue));
                                        deleteRecords.add(updateRecord.get("id"));
                                    }
                                }
                            }
                        }
                    } else {
                        // 单据头分录
                        IDataEntityProperty entryItemProp = entity.getDynamicObjectType().getProperties()
                                .get(assgrpField);
                        if (entryItemProp instanceof FlexProp) {
                            // Header field: the bill itself gets the old flex id back.
                            entity.set(entryItemProp, Long.valueOf(asstValue));
                            deleteRecords.add(updateRecord.get("id"));
                        }
                    }
                }
            }
        }
        // Saves and deletes in a separate new transaction. On failure the work is rolled back,
        // logged and rethrown.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Every loaded bill is saved, including bills where no record matched.
                SaveServiceHelper.save(dataMap.values().toArray(new DynamicObject[0]));
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_asstacttype_update"),
                        deleteRecords.toArray());
            } catch (Exception e) {
                handle.markRollback();
                logger.error(e);
                throw e;
            }
        }
    }
}
