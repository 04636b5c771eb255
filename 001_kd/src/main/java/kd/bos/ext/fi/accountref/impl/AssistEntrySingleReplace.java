/*
 * Moves entry rows whose assist item no longer fits their account out of each document, backs up
 * each moved row, and can later put those rows back. On replacement, each qualifying row is
 * serialized with DynamicObjectJsonParser into a bd_asstacttype_update record. That record is
 * appended to the inherited backUpRecordList, and the documents are saved without the rows. On
 * recovery, BackUpAssgrpUtil finds those records and the stored JSON is parsed back into the same
 * entry collection. The documents are then saved and the consumed records deleted in one new
 * transaction. Both paths use entryName as the record field name when assgrpField is empty, so a
 * recovery finds what a replacement with the same arguments wrote.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * @Description 单据辅助核算替换逻辑
 */

class AssistEntrySingleReplace extends AbstractAssgrpReplaceService {

    private static Log logger = LogFactory.getLog(AssistEntrySingleReplace.class);

    @Override
    List<DynamicObject> replaceAccountAssgrp(List<DynamicObject> entityList, String entryField, String accountField,
        String assgrpField, String subEntryAssgrp, String rowIdField, Set<Long> rowIds) {
        return replaceAccountAssgrp(entityList, entryField, accountField, assgrpField, rowIds);
    }

    /**
     * Restores backed-up rows for the given documents and row ids. Records are matched by type,
     * document id, field name and entry row id, grouped per document, and their JSON is merged
     * back into the entry collection named entryName. Returns without saving when no record
     * matches.
     */
    @Override
    void recoverAccountAssgrp(List<DynamicObject> entityList, String metadata, String entryName, String accountField,
        String assgrpField, String subEntryAssgrp, String rowIdField, Set<Long> rowIds) {
        // Uses the same fallback as the replacement path, so the field name queried equals the one
        // written into the backup records.
        String assgrpFilter = StringUtils.isEmpty(assgrpField) ? entryName : assgrpField;
        DynamicObject[] updateRecordArray =
            BackUpAssgrpUtil.loadBackUpAssgrpRecordByEntityName(entityList, assgrpFilter, rowIds);
        if (updateRecordArray == null || updateRecordArray.length == 0) {
            logger.info("no recover back-up data --" + metadata);
            return;
        }

        Set<Long> dataIdSet = new HashSet<>();
        Map<Long, List<DynamicObject>> updateRecordMap = new HashMap<>();
        // After this call dataIdSet holds every document id that has records, and updateRecordMap
        // lists those records per document id.
        BackUpAssgrpUtil.collectUpdateRecord(updateRecordArray, dataIdSet, updateRecordMap);

        List<Object> deleteRecords = new ArrayList<>();
        // Documents are reloaded from cache by the ids found in the records rather than taken from
        // entityList, and only these loaded copies are restored and saved.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(dataIdSet.toArray(), metadata);
        for (Map.Entry<Object, DynamicObject> data : dataMap.entrySet()) {
            Object id = data.getKey();
            DynamicObject entity = data.getValue();
            List<DynamicObject> updateRecordList = updateRecordMap.get(id);
            // A loaded document with no grouped records is left unchanged but is still part of the
            // save below.
            if (updateRecordList == null) {
                continue;
            }
            for (DynamicObject updateRecord : updateRecordList) {
                String asstValue = updateRecord.getString("befasstvalue");
                // A record without a stored value is skipped, and because its id never reaches
                // deleteRecords it stays in the table.
                if (asstValue == null) {
                    continue;
                }
                IDataEntityProperty prop = entity.getDataEntityType().getProperties().get(entryName);
                // Only an entry collection property can take the rows back; otherwise the record
                // is kept.
                if (entryName == null || !(prop instanceof EntryProp)) {
                    continue;
                }
                DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection(prop);
                // Rows whose primary key is already in the collection are not added again, so
                // applying the same record twice does not duplicate a row.
                DynamicObjectJsonParser.fromJson(entryEntity, asstValue);
                // Only records whose JSON was applied are queued for deletion.
                deleteRecords.add(updateRecord.get("id"));
            }
        }
        // The save and the delete run in a new transaction of their own and commit or roll back
        // together. On failure the error is logged and rethrown.
        TXHandle handle = TX.requiresNew();
        try {
            SaveServiceHelper.save(dataMap.values().toArray(new DynamicObject[] {}));
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_asstacttype_update"),
                deleteRecords.toArray());
        } catch (Exception e) {
            handle.markRollback();
            logger.error(e);
            throw e;
        } finally {
            handle.close();
        }

    }

    /**
     * For each document, rows listed in rowIds that have both an account and an assist item are
     * checked: the assist item's flex field must appear among the account's flex fields. Example:
     * account 5 allows {f1, f2}; a row whose assist item 9 has flex field f3 is removed and backed
     * up, while one with flex field f1 stays. Every document in entityList is saved afterwards,
     * changed or not, and the same list is returned.
     */
    List<DynamicObject> replaceAccountAssgrp(List<DynamicObject> entityList, String entryName, String accountField,
        String assgrpField, Set<Long> rowIds) {

        // Written as each backup record's field name; falls back to entryName when no assist field
        // is given.
        String assgrpFilter = StringUtils.isEmpty(assgrpField) ? entryName : assgrpField;
        for (DynamicObject entity : entityList) {
            IDataEntityProperty prop = entity.getDataEntityType().getProperties().get(entryName);
            if (entryName == null || prop == null) {
                // 分录不存在
                continue;
            }
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection(prop);
            DynamicProperty accountProp = entryEntity.getDynamicObjectType().getProperty(accountField);

            DynamicProperty assistProp = entryEntity.getDynamicObjectType().getProperty(assgrpField);

            // 备份替换掉的
            DynamicObjectCollection backUpEntryEntity = new DynamicObjectCollection(entryEntity.getDynamicObjectType(),
                entity);

            // When the row type lacks either field, no row of this document is examined or
            // removed.
            if (accountProp != null && assistProp != null) {

                // 分录集合替换掉的数据备份
                Iterator<DynamicObject> entryEntityIter = entryEntity.iterator();
                while (entryEntityIter.hasNext()) {
                    DynamicObject entryRow = entryEntityIter.next();
                    // Rows outside rowIds are never touched.
                    if (!rowIds.contains(entryRow.getLong("id"))) {
                        continue;
                    }
                    long acctId = entryRow.getLong(accountField + "_id");
                    long assistId = entryRow.getLong(assgrpField + "_id");
                    // A row with no account or no assist item has nothing to compare and is kept.
                    if (acctId == 0L || assistId == 0L) {
                        continue;
                    }
                    // 根据科目，获取科目上的辅助核算字段
                    Set<String> flexFields = AssgrpLoader.loadAcctFlexField(acctFlexFieldMap, acctId);
                    // 根据辅助核算项目获取辅助核算字段
                    AssistItem assistItem = AssgrpLoader.loadAssistItem(assgrpMap, assistId);
                    // Removal goes through the iterator, so the collection can shrink while it is
                    // being walked.
                    if (!flexFields.contains(assistItem.getFlexField())) {
                        backUpEntryEntity.add(entryRow);
                        entryEntityIter.remove();
                    }

                }

            }
            if (!backUpEntryEntity.isEmpty()) {

                for (DynamicObject backUpEntry : backUpEntryEntity) {
                    // Each backed-up row is stored on its own, as a JSON array with one serialized
                    // element.
                    String backUpStr = DynamicObjectJsonParser.toJson(backUpEntry);

                    DynamicObject updateRecord = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype_update");

                    updateRecord.set("dataid", entity.get("id"));
                    updateRecord.set("metadata_id", entity.getDataEntityType().getName());
                    updateRecord.set("changetype", "1");
                    // The entry row's primary key is what recovery later matches through the
                    // dataentryid filter.
                    updateRecord.set("dataentryid", backUpEntry.getPkValue());
                    updateRecord.set("befasstvalue", backUpStr);
                    updateRecord.set("fieldname", assgrpFilter);
                    // The current user id is parsed as a long; a non-numeric id would throw
                    // NumberFormatException.
                    updateRecord.set("creater", Long.parseLong(RequestContext.get().getUserId()));
                    updateRecord.set("createtime", new Date());
                    // The record is only collected here; this method does not save
                    // backUpRecordList.
                    backUpRecordList.add(updateRecord);
                }

            }

        }

        // The save runs in whatever transaction the caller holds; BackUpAssgrpRegInfo wraps the
        // call in a TX.required handle.
        SaveServiceHelper.save(entityList.toArray(new DynamicObject[] {}));
        return entityList;
    }

}
