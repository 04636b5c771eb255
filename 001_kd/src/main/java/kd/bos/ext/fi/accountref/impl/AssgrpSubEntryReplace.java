/*
 * Trims and restores assist-accounting values for bills that keep them in a sub-entry collection
 * on each entry row. replaceAccountAssgrp removes the sub-entry rows whose assist type's flex
 * field is not supported by the row's account. It queues one bd_asstacttype_update backup per
 * removed row as JSON, marks the bill dirty, and saves the whole list when any row changed.
 * recoverAccountAssgrp loads the backups, rebuilds the matching sub-entry collections from that
 * JSON, and saves the bills together with deleting the used backups in one new transaction.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AssgrpSubEntryReplace extends AbstractAssgrpReplaceService {
    private static Log logger = LogFactory.getLog(AssgrpSubEntryReplace.class);
    /**
     * 裁剪会计科目不支持的辅助核算属性并备份
     * @param entryName 分录Id
     * @param accountField 会计科目属性
     * @param assgrpField  辅助核算属性
     * @param subEntryAssgrp 子分录辅助核算
     * @param rowIdField 行号
     * @param rowIds 指定需要处理行，即把裁剪过的行传入
     * @return 异构实体
     */
    @Override
    List<DynamicObject> replaceAccountAssgrp(List<DynamicObject> entityList, String entryName, String accountField,
                                                           String assgrpField, String subEntryAssgrp, String rowIdField,
                                             Set<Long> rowIds) {
        // The fallback label is stored as the backup's fieldname, and recoverAccountAssgrp
        // recomputes it to find those backups again.
        String assgrpFilter = StringUtils.isEmpty(assgrpField)? entryName : assgrpField;
        // Used only to tell whether any row was trimmed, which decides whether the save runs.
        List<DynamicObject> entryRowList = new ArrayList<>();
        for (DynamicObject entity : entityList) {
            //校验实体中是否有指定的分录，若有分录，则获取分录
            IDataEntityProperty prop = (IDataEntityProperty)entity.getDataEntityType().getProperties().get(entryName);
            if (entryName == null || prop == null) {
                //该单据没有分录
                continue;
            }
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection(prop);
            DynamicProperty accountProp = entryEntity.getDynamicObjectType().getProperty(accountField);
            DynamicProperty assistProp = entryEntity.getDynamicObjectType().getProperty(assgrpField);
            // Both the account field and the sub-entry field must exist on the entry type,
            // otherwise this bill is skipped.
            if (accountProp == null || assistProp == null) {
                //不存在指定会计科目字段或辅助核算字段
                continue;
            }
            Iterator<DynamicObject> entryEntityIter = entryEntity.iterator();
            while (entryEntityIter.hasNext()) {
                DynamicObject entryRow = entryEntityIter.next();
                // Only entry rows whose primary key is in rowIds are processed.
                if (!rowIds.contains(entryRow.getLong("id"))) {
                    //不是需要裁剪的行
                    continue;
                }
                //获取分录中的辅助核算值
                long acctId = entryRow.getLong(accountField + "_id");
                DynamicObjectCollection assistColl = entryRow.getDynamicObjectCollection(assgrpField);
                // Rows with no account (id 0) or an empty sub-entry collection have nothing to
                // trim.
                if (acctId == 0 || assistColl == null || assistColl.isEmpty()) {
                    //无会计科目或者没有辅助核算属性
                    continue;
                }

                //获取该科目支持的辅助核算项FlexField
                Set<String> flexFields = AssgrpLoader.loadAcctFlexField(acctFlexFieldMap, acctId);
                List<DynamicObject> backUpRowList = new ArrayList<>(10);
                boolean needBackUp = false;
                Iterator<DynamicObject> subEntryIter = assistColl.iterator();
                while (subEntryIter.hasNext()) {
                    DynamicObject assistRow = subEntryIter.next();
                    long fieldNameId = assistRow.getLong(subEntryAssgrp + "_id");
                    AssistItem assistItem = AssgrpLoader.loadAssistItem(assgrpMap, fieldNameId);
                    if (!flexFields.contains(assistItem.getFlexField())) {
                        // Only removed rows are backed up here; with sub-entry rows A, B, C where
                        // only B is unsupported, one backup record for B is written.
                        backUpRowList.add(assistRow);
                        //科目未支持该辅助核算项，备份软删除
                        subEntryIter.remove();
                        needBackUp = true;
                    }
                }

                if (needBackUp) {
                    entryRowList.add(entryRow);
                    // Marking the bill dirty makes the later save write the removed sub-entry
                    // rows.
                    entity.getDataEntityState().setDirty(true);
                    for (DynamicObject backUpRow : backUpRowList) {
                        String oriJsonVal = DynamicObjectJsonParser.toJson(backUpRow);
                        addBackUpEntryRow(entity, entryRow, oriJsonVal, assgrpFilter);
                    }
                }
            }
        }

        //保存单据体中的辅助核算字段值
        if (!entryRowList.isEmpty()) {
            // Every entity in the list is saved, not just the ones that changed, but only when at
            // least one row was trimmed.
            SaveServiceHelper.save(entityList.toArray(new DynamicObject[0]));
        }
        return entityList;
    }

    /**
     * 新增单据体中裁剪的辅助核算属性备份记录
     * @param entity 异构实体
     * @param entryRow 被裁剪的分录行
     * @param oriJsonVal 被裁剪掉的分录行json值
     * @param assgrpFilter 分录上业务展示字段
     */
    private void addBackUpEntryRow(DynamicObject entity, DynamicObject entryRow, String oriJsonVal, String assgrpFilter) {
        // One backup record per removed sub-entry row, keyed by the bill id, entity type name and
        // entry row primary key.
        DynamicObject updateRecord = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype_update");
        updateRecord.set("dataid", entity.get("id"));
        updateRecord.set("metadata_id", entity.getDataEntityType().getName());

        updateRecord.set("changetype", "2");
        updateRecord.set("dataentryid", entryRow.getPkValue());
        updateRecord.set("befasstvalue", oriJsonVal);
        updateRecord.set("fieldname", assgrpFilter);
        // A non-numeric user id makes Long.parseLong throw NumberFormatException.
        updateRecord.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        updateRecord.set("createtime", new Date());
        // Only queued in the inherited backUpRecordList; this method does not save it.
        backUpRecordList.add(updateRecord);
    }

    /**
     * 根据备份记录恢复指定实体的辅助核算属性
     * @param entityList 待备份的异构实体集合
     * @param metadata   恢复的表单id
     * @param entryName  恢复的分录Id
     * @param accountField 会计科目业务展示字段
     * @param assgrpField 分录辅助核算业务展示字段
     * @param subEntryAssgrp 子分录辅助核算业务展示字段
     * @param rowIdField 行号字段
     * @param rowIds 指定需要恢复的分录行
     */
    @Override
    void recoverAccountAssgrp(List<DynamicObject> entityList, String metadata, String entryName, String accountField,
                              String assgrpField,
                              String subEntryAssgrp, String rowIdField, Set<Long> rowIds) {
        String assgrpFilter = StringUtils.isEmpty(assgrpField)? entryName : assgrpField;
        DynamicObject[] updateRecordArray = BackUpAssgrpUtil.loadBackUpAssgrpRecordByEntityName(entityList,
                assgrpFilter, rowIds);
        // With no backups, the method returns before loading or saving anything.
        if (updateRecordArray == null || updateRecordArray.length == 0) {
            logger.info("no recover back-up data --" + metadata);
            return;
        }
        Set<Long> dataIdSet = new HashSet<>();
        Map<Long, List<DynamicObject>> updateRecordMap = new HashMap<>();
        BackUpAssgrpUtil.collectUpdateRecord(updateRecordArray, dataIdSet, updateRecordMap);
        List<Object> deleteRecords = new ArrayList<>();
        //按照实体类型加载指定单据
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(dataIdSet.toArray(), metadata);
        for (Map.Entry<Object, DynamicObject> data : dataMap.entrySet()) {
            Object id = data.getKey();
            DynamicObject entity = data.getValue();
            List<DynamicObject> updateRecordList = updateRecordMap.get(id);
            if (updateRecordList == null) {
                //无需恢复
                continue;
            }
            for (DynamicObject updateRecord : updateRecordList) {
                String asstValue = updateRecord.getString("befasstvalue");
                Long entryId = updateRecord.getLong("dataentryid");
                if (asstValue == null) {
                    // A backup without JSON is skipped and left undeleted.
                    continue;
                }
                //只考虑单据分录情况，因为备份是单据体辅助核算
                IDataEntityProperty prop = (IDataEntityProperty)entity.getDataEntityType().getProperties().get(entryName);
                if (entryName == null || !(prop instanceof EntryProp)) {
                    //该单据没有分录
                    continue;
                }
                EntryProp entryProp = (EntryProp)prop;
                DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection(entryName);
                IDataEntityType entryType = entryProp.getItemType();
                // The sub-entry is looked up on the entry's item type by assgrpField, and
                // restoring goes ahead only when it is a SubEntryProp.
                IDataEntityProperty entryItemProp = (IDataEntityProperty)entryType.getProperties().get(assgrpField);
                for (DynamicObject entryRow : entryEntity) {
                    // Only the entry row whose primary key equals the backup's entry id receives
                    // that backup's JSON.
                    if (entryItemProp instanceof SubEntryProp && entryId.equals(entryRow.getPkValue())) {
                        //json恢复
                        DynamicObjectCollection coll = entryRow.getDynamicObjectCollection(entryItemProp);
                        // The JSON is written into the row's sub-entry collection, and the bill is
                        // marked dirty so the save writes it.
                        DynamicObjectJsonParser.fromJson(coll, asstValue);
                        entity.getDataEntityState().setDirty(true);
                        deleteRecords.add(updateRecord.get("id"));
                    }
                }
            }
        }
        //编程式事务，若失败则进行回退
        TXHandle handle = TX.requiresNew();
        try {
            // Saves every loaded bill, including any where no row was restored.
            SaveServiceHelper.save(dataMap.values().toArray(new DynamicObject[0]));
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_asstacttype_update"), deleteRecords.toArray());
        } catch (Exception e) {
            handle.markRollback();
            logger.error(e);
            // The exception is rethrown after rollback is marked; the handle is then closed in
            // finally.
            throw e;
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }
}
