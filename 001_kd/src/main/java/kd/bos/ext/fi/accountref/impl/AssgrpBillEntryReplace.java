/*
 * Trims assist-accounting values that a row's account does not support and can later restore them,
 * for bills whose assist values are kept in separate gl_finalprocess_assgrp records linked by a
 * row-number string. replaceAccountAssgrp finds each selected entry row's linked record and drops
 * the assist rows whose flex field is not among the account's check items. When a row is trimmed,
 * it queues bd_asstacttype_update backup records holding each assist row as JSON, then saves the
 * linked records. recoverAccountAssgrp reads those backups, writes the JSON back into the linked
 * records, and saves them together with deleting the used backups in one new transaction.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AssgrpBillEntryReplace extends AbstractAssgrpReplaceService {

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
    List<DynamicObject> replaceAccountAssgrp(List<DynamicObject> entityList, String entryName, String accountField, String assgrpField,
                                                           String subEntryAssgrp, String rowIdField, Set<Long> rowIds) {
        // This label becomes the backup's fieldname and is how recoverAccountAssgrp finds the
        // backups again, so both methods must derive it the same way; for example, an empty
        // assgrpField with entryName "entry" gives "entry".
        String assgrpFilter = StringUtils.isEmpty(assgrpField)? entryName : assgrpField;
        //行号与辅助核算行映射
        Map<String, DynamicObject> assgrpRowMap = new HashMap<>();
        for (DynamicObject entity : entityList) {
            //校验实体中是否有指定的分录，若有分录，则获取分录
            IDataEntityProperty prop = (IDataEntityProperty)entity.getDataEntityType().getProperties().get(entryName);
            if (entryName == null || prop == null) {
                //该单据没有分录
                continue;
            }
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection(prop);
            DynamicProperty accountProp = entryEntity.getDynamicObjectType().getProperty(accountField);
            DynamicProperty rowIdProp = entryEntity.getDynamicObjectType().getProperty(rowIdField);
            // Both fields are required: the account gives the supported flex fields, and the row
            // number is the only link to the assist record.
            if (accountProp == null || rowIdProp == null) {
                //不存在指定会计科目字段或行号字段
                continue;
            }
            Iterator<DynamicObject> entryEntityIter = entryEntity.iterator();
            while (entryEntityIter.hasNext()) {
                DynamicObject entryRow = entryEntityIter.next();
                // Only rows whose primary key "id" is in rowIds are trimmed; every other row is
                // left as it is.
                if (!rowIds.contains(entryRow.getLong("id"))) {
                    //不是需要裁剪的行
                    continue;
                }
                //获取分录中的辅助核算值
                long acctId = entryRow.getLong(accountField + "_id");
                String rowId = entryRow.getString(rowIdField);
                QFilter rowIdFilter = new QFilter("assgrprow", "=", rowId);
                DynamicObject assgrpRow = assgrpRowMap.get(rowId);
                if (assgrpRow == null) {
                    // Looks up at most one primary key whose assgrprow equals this row number; if
                    // there are more matches, only the first is used.
                    List<Object> assgrpRowPk = QueryServiceHelper.queryPrimaryKeys("gl_finalprocess_assgrp", rowIdFilter.toArray(),
                            null, 1);
                    //根据行号查询，仅限制查询一条数据
                    if (assgrpRowPk == null || assgrpRowPk.isEmpty()) {
                        continue;
                    }
                    assgrpRow = BusinessDataServiceHelper.loadSingle(assgrpRowPk.get(0), "gl_finalprocess_assgrp");
                    if (assgrpRow == null) {
                        continue;
                    }
                    assgrpRowMap.put(rowId, assgrpRow);
                }

                DynamicObjectCollection assgrpRowColl = null;
                // An account id of 0 means the row has no account, so there is nothing to check
                // the assist rows against.
                if (acctId == 0 || assgrpRow == null) {
                    //无会计科目或者没有辅助核算属性
                    continue;
                }

                assgrpRowColl = assgrpRow.getDynamicObjectCollection("entryentity");
                if (assgrpRowColl == null || assgrpRowColl.isEmpty()) {
                    continue;
                }
                //获取该科目支持的辅助核算项FlexField
                Set<String> flexFields = AssgrpLoader.loadAcctFlexField(acctFlexFieldMap, acctId);
                List<DynamicObject> backUpRowList = new ArrayList<>(10);
                boolean needBackUp = false;
                Iterator<DynamicObject> iter = assgrpRowColl.iterator();
                while (iter.hasNext()) {
                    DynamicObject assistRow = iter.next();
                    long fieldNameId = assistRow.getLong(subEntryAssgrp + "_id");
                    AssistItem assistItem = AssgrpLoader.loadAssistItem(assgrpMap, fieldNameId);
                    // Each assist row is added to the backup list before the check, so the backup
                    // keeps the full pre-trim set; with rows A, B, C where only B is unsupported,
                    // B is removed but three backup records A, B, C are written.
                    backUpRowList.add(assistRow);
                    if (!flexFields.contains(assistItem.getFlexField())) {
                        //裁剪删除
                        iter.remove();
                        needBackUp = true;
                    }
                }

                // When no assist row was removed, nothing is backed up for this entry row.
                if (needBackUp) {
                    for (DynamicObject backUpRow : backUpRowList) {
                        String oriJsonVal = DynamicObjectJsonParser.toJson(backUpRow);
                        addBackUpEntryRow(entity, entryRow, oriJsonVal, assgrpFilter);
                    }
                }
            }
        }

        //保存单据体中的辅助核算字段值
        SaveServiceHelper.save(assgrpRowMap.values().toArray(new DynamicObject[0]));
        return entityList;

    }

    /**
     * 新增单据体中裁剪的辅助核算属性备份记录
     * @param entity 异构实体
     * @param entryRow 被裁剪的分录行
     * @param oriJsonVal 被裁剪掉的分录行json值
     * @param assgrpFilter 备份业务展示字段
     */
    private void addBackUpEntryRow(DynamicObject entity, DynamicObject entryRow, String oriJsonVal, String assgrpFilter) {
        // Builds one backup record per assist row, tying it to the bill id, the bill's entity type
        // name and the entry row's primary key so that recovery can find the exact row again.
        DynamicObject updateRecord = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype_update");
        updateRecord.set("dataid", entity.get("id"));
        updateRecord.set("metadata_id", entity.getDataEntityType().getName());
        updateRecord.set("changetype", "2");
        updateRecord.set("dataentryid", entryRow.getPkValue());
        updateRecord.set("befasstvalue", oriJsonVal);
        updateRecord.set("fieldname", assgrpFilter);
        // The current user id is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        updateRecord.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        updateRecord.set("createtime", new Date());
        // The record is only queued in the inherited backUpRecordList and is not saved by this
        // method.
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
        // Must match the label computed in replaceAccountAssgrp, or the backups written there will
        // not be found.
        String assgrpFilter = StringUtils.isEmpty(assgrpField)? entryName : assgrpField;
        DynamicObject[] updateRecordArray = BackUpAssgrpUtil.loadBackUpAssgrpRecordByEntityName(entityList,
                assgrpFilter, rowIds);

        // With no backups, nothing is loaded, saved or deleted.
        if (updateRecordArray == null || updateRecordArray.length == 0) {
            logger.info("no recover back-up data --" + metadata);
            return;
        }

        Set<Long> dataIdSet = new HashSet<>();
        Map<Long, List<DynamicObject>> updateRecordMap = new HashMap<>();
        // Fills dataIdSet with the bill ids to load and updateRecordMap with each bill's backup
        // records.
        BackUpAssgrpUtil.collectUpdateRecord(updateRecordArray, dataIdSet, updateRecordMap);
        List<Object> deleteRecords = new ArrayList<>();
        //按照实体类型加载指定单据
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(dataIdSet.toArray(), metadata);
        Map<String, DynamicObject> assgrpRowMap = new HashMap<>();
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
                // A backup with no JSON is skipped and is not added to the delete list, so it
                // stays in place.
                if (asstValue == null) {
                    continue;
                }
                //只考虑单据分录情况，因为备份是单据体辅助核算
                IDataEntityProperty prop = (IDataEntityProperty)entity.getDataEntityType().getProperties().get(entryName);
                // instanceof also fails when prop is null, so a bill without this entry is
                // skipped.
                if (entryName == null || !(prop instanceof EntryProp)) {
                    //该单据没有分录
                    continue;
                }

                DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection(prop);
                DynamicProperty rowIdProp = entryEntity.getDynamicObjectType().getProperty(rowIdField);
                if (rowIdProp == null) {
                    //没有分录行号
                    continue;
                }
                Iterator<DynamicObject> entryEntityIter = entryEntity.iterator();
                // Each entry row's linked assist record is looked up and cached before the row is
                // compared with the backup's entry id.
                while (entryEntityIter.hasNext()) {
                    DynamicObject entryRow = entryEntityIter.next();
                    String rowId = entryRow.getString(rowIdField);
                    QFilter rowIdFilter = new QFilter("assgrprow", "=", rowId);
                    DynamicObject assgrpRow = assgrpRowMap.get(rowId);
                    if (assgrpRow == null) {
                        List<Object> assgrpRowPk = QueryServiceHelper.queryPrimaryKeys("gl_finalprocess_assgrp",
                                rowIdFilter.toArray(), null, 1);
                        //根据行号查询，仅限制查询一条数据
                        if (assgrpRowPk == null || assgrpRowPk.isEmpty()) {
                            continue;
                        }
                        assgrpRow = BusinessDataServiceHelper.loadSingle(assgrpRowPk.get(0), "gl_finalprocess_assgrp");
                        if (assgrpRow == null) {
                            continue;
                        }
                        assgrpRowMap.put(rowId, assgrpRow);
                    }

                    IDataEntityProperty assistEntryProp = (IDataEntityProperty)assgrpRow.getDataEntityType().
                            getProperties().
                            get("entryentity");
                    // Restoring needs an "entryentity" collection on the linked record to write
                    // the JSON into.
                    if (!(assistEntryProp instanceof EntryProp)) {
                        //没有单据体属性，不能恢复
                        continue;
                    }

                    // entryId is a boxed Long, so this matches only when the row's primary key is
                    // a Long with the same value.
                    if (!entryId.equals(entryRow.getPkValue())) {
                        continue;
                    }

                    //json恢复
                    DynamicObjectCollection coll = assgrpRow.getDynamicObjectCollection(assistEntryProp);
                    // The backup JSON is written into the linked record's collection, and the
                    // backup id is queued so it is deleted once the save succeeds.
                    DynamicObjectJsonParser.fromJson(coll, asstValue);
                    deleteRecords.add(updateRecord.get("id"));
                }
            }
        }

        //编程式事务，若失败则进行回退
        TXHandle handle = TX.requiresNew();
        try {
            SaveServiceHelper.save(assgrpRowMap.values().toArray(new DynamicObject[0]));
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_asstacttype_update"), deleteRecords.toArray());
        } catch (Exception e) {
            handle.markRollback();
            logger.error(e);
            // The exception is rethrown after rollback is marked, so callers still see the
            // failure.
            throw e;
        } finally {
            // Closing the handle in finally ends the transaction on both the success path and the
            // failure path.
            if (handle != null) {
                handle.close();
            }
        }
    }
}
