/*
 * Swaps old account ids and account-table ids for their new ones in the business entities that
 * hold multi-version account fields, for one org and enable date, and writes one
 * bd_account_updaterecord row per changed value so the swap can be undone. enable builds one
 * AcctVerInfo per entity by merging the bd_acct_reginfo registry with the fields found by scanning
 * metadata, minus an exclusion list, then replaces header table ids, header account ids and entry
 * account ids for each entity. disable reads back the records for the same org, date and mapping,
 * groups them by entity, object and entry row, writes the old ids back and deletes those records.
 * Each entry point runs in its own new transaction, which is marked for rollback and the exception
 * rethrown on any failure. Single-valued fields are switched through their _id property, and
 * multi-select fields through the fbasedataid value of each of their rows.
 */
package kd.bos.ext.fi.accountref.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.AccountTableRefUtils;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.cashitem.AccountCashFlowService;
import kd.fi.bd.business.vo.PresetCashFlowItemRelation;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;

/**
 * Holds only static methods and a logger, so nothing is kept between calls; each enable rereads
 * the registry and the metadata.
 */
@SuppressWarnings("restriction")
class AcctUpdateUtil {

    private static Log logger = LogFactory.getLog(AcctUpdateUtil.class);
    /**
     * Suffixes joined to field names to build property paths: "_id" sets a single base data
     * reference, ".id" filters on it, and ".fbasedataid" or "fbasedataid_id" reach the value held
     * in a row of a multi-select field.
     */
    private static final String _ID = "_id";
    private static final String POINTID = ".id";
    private static final String POINT = ".";
    private static final String ID = "id";
    private static final String FBASEDATAID = ".fbasedataid";
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    /**
     * Entity holding one row per replaced value; the replace methods insert rows with record
     * source "0", and restoreId reads and then deletes them.
     */
    private static final String BD_ACCOUNT_UPDATERECORD = "bd_account_updaterecord";
    private static final String METADATA = "metadata";
    private static final String FIELDTYPE = "fieldtype";
    private static final String ORG = "org";
    private static final String DATAID = "dataid";
    private static final String DATAENTRYID = "dataentryid";
    private static final String ENTRYNAME = "entryname";
    private static final String FIELDNAME = "fieldname";
    private static final String REACCOUNTID = "reaccountid";
    private static final String AFACCOUNTID = "afaccountid";
    private static final String CREATER = "creater";
    private static final String CREATEDATE = "createdate";
    private static final String RECORDSOURCE = "recordsource";
    private static final String VERSIONDATE = "versiondate";
    private static final String ACCT = "acct";
    private static final String ACCTTABLE = "accttable";
    private static final String BD_ACCT_REGINFO = "bd_acct_reginfo";
    /**
     * Keys of the per-entity maps built by getAcctVerInfoByMeta and read back in getAcctVerInfos.
     */
    private static final String ENTITYNAME = "entityName";
    private static final String USEORGFIELD = "useOrgField";
    private static final String ACCTFIELDNAMES = "acctFieldNames";
    private static final String ACCTTABFIELDNAMES = "acctTabFieldNames";
    private static final String ACCTENTRYFIELDNAMES = "acctEntryFieldNames";
    /**
     * Key under which restoreId groups records that have no entry name, that is, header fields and
     * rows of header multi-select fields.
     */
    private static final String HEAD = "head";

    /**
     * 启用多版本账簿替换账簿id
     *
     * @param orgId        会计主体id
     * @param enableDate   启用日期
     * @param accountIdRef 要替换的账簿
     */
    protected static void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        /*生成改动记录*/
        List<AcctVerInfo> acctVerInfos = getAcctVerInfos();
        // requiresNew opens a transaction apart from any caller's, so the replacements for all
        // entities and their update records commit or roll back together; the handle closes at the
        // end of the block.
        try (TXHandle handle = TX.requiresNew("kd.bos.ext.fi.accountref.util.AcctVersionUtil.enable")) {
            try {
                // Entities come from HashMap values, so their processing order is not fixed; each
                // entity is handled on its own and does not depend on the others.
                for (AcctVerInfo acctVerInfo : acctVerInfos) {
                    replaceAccountId(orgId, enableDate, accountIdRef, acctVerInfo);
                    logger.info(acctVerInfo.getEntityName() + "启用成功");
                }
            } catch (Exception e) {
                // The full trace is logged before markRollback, and the exception is rethrown so
                // the caller still sees the failure after the rollback.
                logger.info(printError(e));
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 取消启用多版本账簿 restoreAccountId
     *
     * @param orgId
     * @param enableDate
     * @param accountIdRef
     */
    protected static void disable(long orgId, Date enableDate,
                                  AccountTableRef accountIdRef) {
        try (TXHandle handle = TX.requiresNew("kd.bos.ext.fi.accountref.util.AcctVersionUtil.enable")) {
            try {
                // Selects what the grouping and the restore need: the record id to delete later,
                // the place of the value (metadata, dataid, dataentryid, entryname, fieldname) and
                // reaccountid, the id held before the replacement.
                String selectFields = "id,metadata,fieldtype,org,dataid,dataentryid,fieldname,entryname,versiondate,reaccountid,afaccountid";
                // Table records are written only when enable moved to a different table, so they
                // are restored only in that case; account records are restored in every case,
                // after the tables.
                if (accountIdRef.getNewAccountTableId() != accountIdRef.getOldAccountTableId())
                    restoreId(selectFields, orgId, enableDate, accountIdRef, ACCTTABLE);
                restoreId(selectFields, orgId, enableDate, accountIdRef, ACCT);
                logger.info("反启用成功");
            } catch (Exception e) {
                logger.info(printError(e));
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * restoreId
     *
     * @param selectFields
     * @param orgId
     * @param enableDate
     * @param accountIdRef
     * @param type
     */
    private static void restoreId(String selectFields, long orgId, Date enableDate,
                                  AccountTableRef accountIdRef, String type) {
        String algoKey = "kd.bos.ext.fi.accountref.util.AcctVersionUtil.restoreId";
        // Matches the records of this field type for this enable date and org, or org 0, that were
        // switched to one of the ids in the current mapping.
        List<QFilter> qFilters = getQfilters(orgId, enableDate, accountIdRef, type);
        // The sort keeps the records of one object together; the grouping below works without it,
        // but the order of each restore list follows it.
        String orderBys = "metadata,org,dataid,dataentryid";
        // Entity number to record id to data id: the keys name the records to delete afterwards,
        // and the values name the objects to load.
        Map<String, HashMap<Long, Long>> queryInfos = new HashMap<String, HashMap<Long, Long>>(100);
        // Per entity and data id, the records are nested as in the layout comment below: HEAD
        // holds a list for header fields, and ENTRYNAME leads to entry name, then entry row id,
        // then a list.
        Map<String, Map<Long, Object>> map = new HashMap<String, Map<Long, Object>>(100);
        // Filled only from account records: entity, then field name, then the id of the changed
        // object, which is passed to excuteAssgrpRecoverService before the ids are restored.
        Map<String, Map<String, Set<Long>>> entityNameAndDataIds = new HashMap<String, Map<String, Set<Long>>>(100);
        try (DataSet set = QueryServiceHelper.queryDataSet(algoKey, BD_ACCOUNT_UPDATERECORD, selectFields,
                qFilters.toArray(new QFilter[0]), orderBys)) {
            for (Row row : set) {
                queryInfos.computeIfAbsent(row.getString(METADATA), p -> new HashMap<Long, Long>())
                        .put(row.getLong(ID), row.getLong(DATAID));
                String metadata = row.getString(METADATA);
                Long dataid = row.getLong(DATAID);
                Long dataentryid = row.getLong(DATAENTRYID);
                Long reaccountid = row.getLong(REACCOUNTID);
                /*字段名称,如account,accttable*/
                String fieldname = row.getString(FIELDNAME);
                /*表体实体名，如entry*/
                String entryname = row.getString(ENTRYNAME);
                /*字段类型:1.acct,2.accttable*/
                String fieldtype = row.getString(FIELDTYPE);
                if (ACCT.equals(fieldtype)) {
                    // A zero dataentryid marks a header value, so the data id stands in for it;
                    // for example dataid 10 with dataentryid 0 gives 10, while dataentryid 55
                    // gives 55.
                    Long id = dataentryid == 0 ? dataid : dataentryid;
                    Map<String, Set<Long>> fieldNameAndDataids = new HashMap<String, Set<Long>>(100);
                    if (entityNameAndDataIds.containsKey(metadata)) {
                        fieldNameAndDataids = entityNameAndDataIds.get(metadata);
                        if (fieldNameAndDataids.containsKey(fieldname)) {
                            fieldNameAndDataids.get(fieldname).add(id);
                        } else {
                            Set<Long> idset = new HashSet<Long>(100);
                            idset.add(id);
                            fieldNameAndDataids.put(fieldname, idset);
                        }
                    } else {
                        Set<Long> idset = new HashSet<Long>(100);
                        idset.add(id);
                        fieldNameAndDataids.put(fieldname, idset);
                        entityNameAndDataIds.put(metadata, fieldNameAndDataids);
                    }
                }
                // One restore instruction: the field, the old id to put back, the record it came
                // from, and the row it belongs to, with 0 meaning the header field itself.
                Map<String, Object> bakInfo = new HashMap<String, Object>(2);
                bakInfo.put(FIELDNAME, fieldname);
                bakInfo.put(REACCOUNTID, reaccountid);
                bakInfo.put(ID, row.getLong(ID));
                bakInfo.put(DATAENTRYID, dataentryid);
                /* {metadata:[{dataid:[{null | entryname:{entryname:[{dataentryid:[{fieldname: reaccountid,},{fieldname:reaccountid}]}]},
                 */
                if (map.containsKey(metadata)) {
                    // The entity already has groups, so the map for this data id is reused or
                    // created and the record is added to the right list.
                    Map<Long, Object> dataMap = map.get(metadata);
                    /* {data: [null| {entryname:[{DATAENTRYID: list:fieldname: reaccountid,  data entryid: list:fieldname,reaccountid}

                     */
                    Map<String, Object> m = new HashMap<String, Object>(100);
                    if (dataMap.containsKey(dataid)) {
                        m = (Map<String, Object>) dataMap.get(dataid);
                    }
                    // An empty entry name means a header field; for a header multi-select field
                    // the row to restore is given by bakInfo's dataentryid.
                    if (StringUtils.isEmpty(entryname)) {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(100);
                        if (m.containsKey(HEAD))
                            list = (List<Map<String, Object>>) m.get(HEAD);
                        list.add(bakInfo);
                        m.put(HEAD, list);
                        // The maps are put back so that a map m created just above is attached;
                        // putting back an existing one changes nothing.
                        dataMap.put(dataid, m);
                        map.put(metadata, dataMap);
                        continue;
                    }
                    // Entry fields go down ENTRYNAME, then entry name, then dataentryid, creating
                    // each missing level on the way.
                    Map<String, Object> mm = new HashMap<String, Object>(100);
                    if (m.containsKey(ENTRYNAME)) {
                        mm = (Map<String, Object>) m.get(ENTRYNAME);
                    }
                    Map<Long, Object> mmm = new HashMap<Long, Object>(100);
                    if (mm.containsKey(entryname)) {
                        mmm = (Map<Long, Object>) mm.get(entryname);
                    }
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(100);
                    if (mmm.containsKey(dataentryid)) {
                        list = (List<Map<String, Object>>) mmm.get(dataentryid);
                    }
                    list.add(bakInfo);
                    mmm.put(dataentryid, list);
                    mm.put(entryname, mmm);
                    m.put(ENTRYNAME, mm);
                    dataMap.put(dataid, m);
                    map.put(metadata, dataMap);
                    continue;
                }
                // First record of this entity: its nested maps are built from scratch, in header
                // or entry form.
                if (StringUtils.isEmpty(entryname)) {
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(100);
                    list.add(bakInfo);
                    Map<String, Object> m = new HashMap<String, Object>(100);
                    m.put(HEAD, list);
                    Map<Long, Object> mm = new HashMap<Long, Object>(100);
                    mm.put(dataid, m);
                    map.put(metadata, mm);
                    continue;
                }
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(100);
                list.add(bakInfo);
                Map<Long, Object> m = new HashMap<Long, Object>(100);
                m.put(dataentryid, list);
                Map<String, Object> mm = new HashMap<String, Object>(100);
                mm.put(entryname, m);
                Map<String, Object> mmm = new HashMap<String, Object>(100);
                mmm.put(ENTRYNAME, mm);
                Map<Long, Object> mmmm = new HashMap<Long, Object>(100);
                mmmm.put(dataid, mmm);
                map.put(metadata, mmmm);
            }

        }
        // Restores one entity at a time once every record is grouped; each call saves its objects
        // and deletes that entity's records inside disable's transaction.
        for (Map.Entry<String, HashMap<Long, Long>> queryInfo : queryInfos.entrySet()) {
            restoreSingleMetadataId(queryInfo, map, entityNameAndDataIds);
            logger.info(queryInfo.getKey() + "反启用成功");
        }
    }

    /**
     * Loads the objects named by one entity's records, runs excuteAssgrpRecoverService when
     * account records exist for the entity, and writes reaccountid back into header fields, header
     * multi-select rows, entry fields and multi-select rows inside entries. It then updates every
     * loaded object, changed or not, and deletes the records that were used.
     */
    private static void restoreSingleMetadataId(Map.Entry<String, HashMap<Long, Long>> queryInfo,
                                                Map<String, Map<Long, Object>> map, Map<String, Map<String, Set<Long>>> entityNameAndDataIds) {
        String entityName = queryInfo.getKey();
        Collection<Long> ids = queryInfo.getValue().values();
        // One object can hold several changed fields, so the same data id may appear more than
        // once in ids; the load returns each object once, keyed by its primary key.
        Map<Object, DynamicObject> datamap = BusinessDataServiceHelper.loadFromCache(entityName, new QFilter(ID, "in", ids).toArray());
        /*清除辅助核算交易号和更新信息*/
        if (!CollectionUtils.isEmpty(entityNameAndDataIds.get(entityName)))
            BackUpAssgrpUtil.excuteAssgrpRecoverService(entityName, new ArrayList<DynamicObject>(datamap.values()), entityNameAndDataIds.get(entityName));

        List<DynamicObject> dyns = new ArrayList<>(datamap.size());
        for (DynamicObject dyn : datamap.values()) {
            if (map.containsKey(entityName)) {
                Long id = (Long) dyn.getLong(ID);
                Map<Long, Object> dataMap = map.get(entityName);
                if (dataMap.containsKey(id)) {
                    Map<String, Object> singleDataMap = (Map<String, Object>) dataMap.get(id);
                    if (singleDataMap.containsKey(HEAD)) {
                        List<Map<String, Object>> list = (List<Map<String, Object>>) singleDataMap.get(HEAD);
                        for (Map<String, Object> m : list) {
                            // A header record with dataentryid 0 is a single field, set through
                            // _id; any other value names the row of a multi-select field whose
                            // fbasedataid gets the old id.
                            if (((Long) m.get(DATAENTRYID)) == 0) {
                                dyn.set(m.get(FIELDNAME) + _ID, m.get(REACCOUNTID));
                                continue;
                            }
                            // The row key is turned into a Long through its string form, so it
                            // compares equal to the stored dataentryid whatever type getPkValue
                            // returns.
                            DynamicObjectCollection entrys = dyn.getDynamicObjectCollection(m.get(FIELDNAME) + "");
                            for (DynamicObject entry : entrys) {
                                if (Long.valueOf(entry.getPkValue() + "").equals((Long) m.get(DATAENTRYID)))
                                    entry.set(FBASEDATAID_ID, m.get(REACCOUNTID));
                            }
                        }
                    }
                    // Entry records are applied per entry collection; each row is checked both as
                    // the owner of the record and as the holder of a multi-select row named by it.
                    if (singleDataMap.containsKey(ENTRYNAME)) {
                        Map<String, Object> mm = (Map<String, Object>) singleDataMap.get(ENTRYNAME);
                        for (Map.Entry<String, Object> mmEntry : mm.entrySet()) {
                            String entityname = mmEntry.getKey();
                            DynamicObjectCollection entitys = dyn.getDynamicObjectCollection(entityname);
                            Map<Long, List<Map<String, Object>>> mmm = (Map<Long, List<Map<String, Object>>>) mmEntry.getValue();
                            for (DynamicObject entity : entitys) {
                                Long entityId = (Long) entity.getPkValue();
                                // Only entry rows that have a restore record, or whose multi-select
                                // rows have one, are changed. Other rows stay as loaded.
                                if (mmm.containsKey(entityId)) {
                                    List<Map<String, Object>> list = mmm.get(entityId);
                                    for (Map<String, Object> m : list)
                                        entity.set(m.get(FIELDNAME) + _ID, m.get(REACCOUNTID));
                                }
                                // A multi-select field of the entry is recorded by the row of that
                                // field, so dataentryid names the row whose fbasedataid is reset.
                                for (List<Map<String, Object>> list : mmm.values())
                                    for (Map<String, Object> m : list)
                                        if (entity.get(m.get(FIELDNAME) + "") instanceof DynamicObjectCollection)
                                            for (DynamicObject row : entity.getDynamicObjectCollection(m.get(FIELDNAME) + ""))
                                                if (Long.valueOf(row.getPkValue() + "").equals((Long) m.get(DATAENTRYID)))
                                                    row.set(FBASEDATAID_ID, m.get(REACCOUNTID));
                            }
                        }
                    }
                }
            }
            // Every loaded object is queued, so objects without groups are saved as loaded.
            dyns.add(dyn);
        }
        // The records are deleted only after the objects are updated; inside the transaction both
        // take effect or neither does.
        SaveServiceHelper.update(dyns.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(BD_ACCOUNT_UPDATERECORD, new QFilter(ID, "in", queryInfo.getValue().keySet()).toArray());
    }

    /**
     * getQfilters
     *
     * @param orgId
     * @param enableDate
     * @param accountIdRef
     * @param type
     * @return
     */
    private static List<QFilter> getQfilters(long orgId, Date enableDate, AccountTableRef accountIdRef, String type) {
        // The list is passed on as an array, where all the filters must hold together.
        List<QFilter> qFilters = new ArrayList<QFilter>(6);
        qFilters.add(new QFilter(VERSIONDATE, "=", enableDate));
        // "0" is the source that every replace method here writes, so only records carrying that
        // source are restored.
        qFilters.add(new QFilter(RECORDSOURCE, "=", '0'));
        qFilters.add(new QFilter(FIELDTYPE, "=", type));
        // Org 0 matches records of entities that have no org field, for which the replace methods
        // store org 0.
        qFilters.add(new QFilter(ORG, "=", orgId).or(new QFilter(ORG, "=", 0L)));
        // Account records match on the new id they were switched to; for example the mapping {101
        // to 201} selects records whose afaccountid is 201.
        if (ACCT.equals(type))
            qFilters.add(new QFilter(AFACCOUNTID, "in", accountIdRef.getAccountRef().getOldAndNewAccountRef().values()));
        else {
            // Table records must match both sides of the switch, from the old table id to the new
            // one.
            qFilters.add(new QFilter(REACCOUNTID, "=", accountIdRef.getOldAccountTableId()));
            qFilters.add(new QFilter(AFACCOUNTID, "=", accountIdRef.getNewAccountTableId()));
        }
        return qFilters;
    }

    /**
     * 获取启用账簿的实体信息
     *
     * @return
     */
    private static List<AcctVerInfo> getAcctVerInfos() {
        /*例外info*/
        Set<String> excMeta = getAcctExcInfo();
        /*启用info 数据库注册*/
        Map<String, AcctVerInfo> map = getAcctVerInfosFromTable();
        /*启用info 元数据解析*/
        Map<String, Map<String, Object>> metaMap = getAcctVerInfoByMeta();
        // Metadata only adds fields that the registry lacks; a field the registry lists keeps its
        // registry flag, so a multi-select flag true there is not replaced by the false that
        // metadata always gives.
        for (Map.Entry<String, Map<String, Object>> entry : metaMap.entrySet()) {
            String key = entry.getKey();
            // The exclusion applies only to entities found by metadata; an entity that comes only
            // from the registry is kept even if its name is excluded.
            if (excMeta.contains(key))
                continue;
            Map<String, Object> value = entry.getValue();
            if (map.containsKey(key)) {
                AcctVerInfo acctVerInfo = map.get(key);
                /*entityname*/
                if (StringUtils.isEmpty(acctVerInfo.getEntityName()) && value.containsKey(ENTITYNAME))
                    acctVerInfo.setEntityName((String) value.get(ENTITYNAME));
                /*useorgfield*/
                if (StringUtils.isEmpty(acctVerInfo.getUseOrgField()) && value.containsKey(USEORGFIELD))
                    acctVerInfo.setUseOrgField((String) value.get(USEORGFIELD));
                /*acctfieldnames 以元数据为准*/
                if (value.containsKey(ACCTFIELDNAMES)) {
                    Map<String, Boolean> valueMaps = (Map<String, Boolean>) value.get(ACCTFIELDNAMES);
                    for (Map.Entry<String, Boolean> valueMap : valueMaps.entrySet())
                        if (!acctVerInfo.getAcctFieldNames().containsKey(valueMap.getKey()))
                            acctVerInfo.getAcctFieldNames().put(valueMap.getKey(), valueMap.getValue());
                }
                /*accttabfieldnames 以元数据为准*/
                if (value.containsKey(ACCTTABFIELDNAMES)) {
                    Map<String, Boolean> valueMaps = (Map<String, Boolean>) value.get(ACCTTABFIELDNAMES);
                    for (Map.Entry<String, Boolean> valueMap : valueMaps.entrySet())
                        if (!acctVerInfo.getAcctTabFieldNames().containsKey(valueMap.getKey()))
                            acctVerInfo.getAcctTabFieldNames().put(valueMap.getKey(), valueMap.getValue());
                }
                /*acctEntryFieldNames 以元数据为准*/
                if (value.containsKey(ACCTENTRYFIELDNAMES)) {
                    // Entry maps are merged per entry name: fields missing from a known entry are
                    // added, and an entry unknown to the registry is taken whole.
                    Map<String, Map<String, Boolean>> entryMap = (Map<String, Map<String, Boolean>>) value.get(ACCTENTRYFIELDNAMES);
                    Map<String, Map<String, Boolean>> acctVerInfoMap = acctVerInfo.getAcctEntryFieldNames();
                    for (Map.Entry<String, Map<String, Boolean>> valueMap : entryMap.entrySet()) {
                        if (acctVerInfoMap.containsKey(valueMap.getKey())) {
                            Map<String, Boolean> v = acctVerInfoMap.get(valueMap.getKey());
                            for (Map.Entry<String, Boolean> vv : valueMap.getValue().entrySet()) {
                                if (!v.containsKey(vv.getKey())) {
                                    v.put(vv.getKey(), vv.getValue());
                                    acctVerInfoMap.put(valueMap.getKey(), v);
                                }
                            }
                        } else
                            acctVerInfoMap.put(valueMap.getKey(), valueMap.getValue());
                    }
                    acctVerInfo.setAcctEntryFieldNames(acctVerInfoMap);
                }
                continue;
            }
            // An entity found only in metadata uses the metadata maps as they are.
            AcctVerInfo acctVerInfo = new AcctVerInfo();
            if (value.containsKey(ENTITYNAME))
                acctVerInfo.setEntityName((String) value.get(ENTITYNAME));
            if (value.containsKey(USEORGFIELD))
                acctVerInfo.setUseOrgField((String) value.get(USEORGFIELD));
            if (value.containsKey(ACCTFIELDNAMES))
                acctVerInfo.setAcctFieldNames((Map<String, Boolean>) value.get(ACCTFIELDNAMES));
            if (value.containsKey(ACCTTABFIELDNAMES))
                acctVerInfo.setAcctTabFieldNames((Map<String, Boolean>) value.get(ACCTTABFIELDNAMES));
            if (value.containsKey(ACCTENTRYFIELDNAMES))
                acctVerInfo.setAcctEntryFieldNames((Map<String, Map<String, Boolean>>) value.get(ACCTENTRYFIELDNAMES));
            map.put(key, acctVerInfo);
        }
        /*return list*/
        List<AcctVerInfo> list = new ArrayList<AcctVerInfo>(10);
        // The numbers are resolved together so that each AcctVerInfo can be renamed after its
        // master design.
        List<String> numbers = new ArrayList<>(10);
        for (AcctVerInfo acctVerInfo : map.values())
            numbers.add(acctVerInfo.getEntityName());
        Map<String, String> relationShips = getMetaDataRelationShip(numbers);
        for (AcctVerInfo acctVerInfo : map.values()) {
            // A name that has no row in t_meta_entitydesign becomes null here, because the lookup
            // returns null.
            acctVerInfo.setEntityName(relationShips.get(acctVerInfo.getEntityName()));
            list.add(acctVerInfo);
        }
        return list;
    }

    /**
     * 例外信息
     *
     * @return
     */
    private static Set<String> getAcctExcInfo() {
        Set<String> acctExcInfo = new HashSet<String>(10);
        // gl_closeinit is excluded whatever the parameter returns.
        acctExcInfo.add("gl_closeinit");
        String ignoreMeta = BillParamUtil.getStringValue("P9H6JC5EVP1",
                "fi.bd.account.accountref.ignorerefentitys", "gl_closeinit");
        // The parameter value, gl_closeinit by default, is split on commas without trimming, so
        // "a, b" adds "a" and " b".
        Collections.addAll(acctExcInfo, ignoreMeta.split(","));
        return acctExcInfo;
    }

    /**
     * 以注册表为基准的启用信息
     *
     * @return
     */
    private static Map<String, AcctVerInfo> getAcctVerInfosFromTable() {
        String selectFields = "metadata,fieldtype,fieldname,entryname,useorg,ismutibasedata";
        // The null filter reads every registry row; sorting by metadata keeps one entity's rows
        // together, which the loop needs because it starts a new AcctVerInfo each time metadata
        // changes.
        DynamicObjectCollection dyns = QueryServiceHelper.query(BD_ACCT_REGINFO, selectFields, null, "metadata,fieldtype");
        if (dyns == null || dyns.isEmpty())
            return new HashMap<String, AcctVerInfo>();
        Map<String, AcctVerInfo> acctVerInfos = new HashMap<String, AcctVerInfo>(dyns.size());
        // index holds the metadata of the AcctVerInfo being filled, and starts as null so that the
        // first row starts a new one.
        String index = null;
        AcctVerInfo acctVerInfo = null;
        for (DynamicObject dyn : dyns) {
            String metadata = dyn.getString("metadata");
            String fieldtype = dyn.getString("fieldtype");
            String fieldname = dyn.getString("fieldname");
            String entryname = dyn.getString("entryname");
            String useorg = dyn.getString("useorg");
            boolean ismutibasedata = dyn.getBoolean("ismutibasedata");
            // Another row of the same entity only adds its field to the current AcctVerInfo.
            if (metadata.equals(index)) {
                if (acctVerInfo == null)
                    continue;
                // Account fields go to the header map or to the map of their entry, according to
                // entryname; table fields are kept only for the header, and table rows that name
                // an entry are dropped.
                if (ACCT.equals(fieldtype)) {
                    if (StringUtils.isEmpty(entryname))
                        acctVerInfo.getAcctFieldNames().put(fieldname, ismutibasedata);
                    else {
                        Map<String, Map<String, Boolean>> map = acctVerInfo.getAcctEntryFieldNames();
                        if (map.containsKey(entryname)) {
                            map.get(entryname).put(fieldname, ismutibasedata);
                        } else {
                            Map<String, Boolean> set = new HashMap<>(1);
                            set.put(fieldname, ismutibasedata);
                            map.put(entryname, set);
                        }
                    }
                } else {
                    if (StringUtils.isEmpty(entryname))
                        acctVerInfo.getAcctTabFieldNames().put(fieldname, ismutibasedata);
                }
            } else {
                // The finished AcctVerInfo of the previous entity is stored before a new one
                // starts, keyed by its entity name.
                if (acctVerInfo != null)
                    acctVerInfos.put(acctVerInfo.getEntityName(), acctVerInfo);
                acctVerInfo = new AcctVerInfo();
                index = metadata;
                acctVerInfo.setEntityName(metadata);
                // The org field is taken from the first row of each entity; later rows of the same
                // entity do not change it.
                acctVerInfo.setUseOrgField(useorg);
                if (ACCT.equals(fieldtype)) {
                    if (StringUtils.isEmpty(entryname))
                        acctVerInfo.getAcctFieldNames().put(fieldname, ismutibasedata);
                    else {
                        Map<String, Map<String, Boolean>> map = acctVerInfo.getAcctEntryFieldNames();
                        if (map.containsKey(entryname)) {
                            map.get(entryname).put(fieldname, ismutibasedata);
                        } else {
                            Map<String, Boolean> set = new HashMap<>(1);
                            set.put(fieldname, ismutibasedata);
                            map.put(entryname, set);
                        }
                    }
                } else {
                    if (StringUtils.isEmpty(entryname))
                        acctVerInfo.getAcctTabFieldNames().put(fieldname, ismutibasedata);
                }
            }
            // Storing after every row also keeps the last entity; putting the same object again
            // under its name only replaces it with itself.
            if (acctVerInfo != null)
                acctVerInfos.put(acctVerInfo.getEntityName(), acctVerInfo);
        }
        return acctVerInfos;
    }

    /**
     * 以元数据为准的启用信息
     *
     * @return
     */
    private static Map<String, Map<String, Object>> getAcctVerInfoByMeta() {
        /*解析元数据查询会计科目关联的所有单据*/
        Set<String> set = getAllmetanumberRefAccount();
        // One map per entity, holding its name, its org field and its field maps for header, table
        // and entry fields.
        Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>(set.size());
        for (String entityNumber : set) {
            // Counts the multi-version account fields found, header and entry; an entity is kept
            // only if the count is above zero.
            int index = 0;
            Map<String, Object> dataMap = new HashMap<String, Object>(5);
            dataMap.put(ENTITYNAME, entityNumber);
            MainEntityType et;
            // An entity whose metadata cannot be loaded is logged, message first and trace after,
            // then skipped, so the scan goes on with the others.
            try {
                et = MetadataServiceHelper.getDataEntityType(entityNumber);
            } catch (Exception e) {
                logger.error(ResManager.loadKDString("kd.bos.ext.fi.accountref.impl.AcctUpdateUtil#getAcctVerInfoByMeta"
                        + "#######元数据找不到这个:", "AcctUpdateUtil_3", "bos-ext-fi", new Object[0]) + entityNumber);
                logger.error(ResManager.loadKDString("kd.bos.ext.fi.accountref.impl.AcctUpdateUtil#getAcctVerInfoByMeta"
                        + "#######元数据找不到这个:", "AcctUpdateUtil_3", "bos-ext-fi", new Object[0]) + printError(e));
                continue;
            }
            DataEntityPropertyCollection collection = et.getProperties();
            for (IDataEntityProperty property : collection) {
                /*如果是科目字段，并且支持多版本*/
                if (isAcctAndVersion(property)) {
                    index++;
                    String fieldName = property.getName();
                    String alias = property.getAlias();
                    // Each header account field with an org property overwrites USEORGFIELD, so
                    // the last such field in property order decides it.
                    String useOrgField = ((BasedataProp) property).getOrgProp();
                    if (StringUtils.isNotEmpty(useOrgField))
                        dataMap.put(USEORGFIELD, useOrgField);
                    // Fields without a name or an alias are left out of the map but still counted;
                    // the flag false marks them single-valued, because metadata never reports
                    // multi-select here.
                    if (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(alias)) {
                        if (dataMap.containsKey(ACCTFIELDNAMES)) {
                            Map<String, Boolean> acctFieldNames = (Map<String, Boolean>) dataMap.get(ACCTFIELDNAMES);
                            acctFieldNames.put(fieldName, false);
                        } else {
                            Map<String, Boolean> acctFieldNames = new HashMap<String, Boolean>(1);
                            acctFieldNames.put(fieldName, false);
                            dataMap.put(ACCTFIELDNAMES, acctFieldNames);
                        }
                    }
                    // The table field is the one named by the account property, and it is recorded
                    // only among header fields.
                    String acctTabField = ((AccountProp) property).getAcctTableField();
                    if (StringUtils.isNotEmpty(acctTabField)) {
                        if (dataMap.containsKey(ACCTTABFIELDNAMES)) {
                            Map<String, Boolean> acctTabFieldNames = (Map<String, Boolean>) dataMap.get(ACCTTABFIELDNAMES);
                            acctTabFieldNames.put(acctTabField, false);
                        } else {
                            Map<String, Boolean> acctTabFieldNames = new HashMap<String, Boolean>(1);
                            acctTabFieldNames.put(acctTabField, false);
                            dataMap.put(ACCTTABFIELDNAMES, acctTabFieldNames);
                        }
                    }
                    continue;
                }

                if (property instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp) property;
                    // Only the direct properties of an entry are scanned, and each account field
                    // in it is filed under the entry's name.
                    DataEntityPropertyCollection entrycollection = entryProp._collectionItemPropertyType.getProperties();
                    for (IDataEntityProperty entryproperty : entrycollection) {
                        if (isAcctAndVersion(entryproperty)) {
                            index++;
                            String entryEntityName = entryProp.getName();
                            String fieldName = entryproperty.getName();
                            String alias = entryproperty.getAlias();
                            String useOrgField = ((BasedataProp) entryproperty).getOrgProp();
                            // An entry field sets the org field only when no header field has set
                            // it.
                            if (!dataMap.containsKey(USEORGFIELD) && StringUtils.isNotEmpty(useOrgField))
                                dataMap.put(USEORGFIELD, useOrgField);
                            if (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(alias)) {

                                Map<String, Map<String, Boolean>> entryMap = new HashMap<String, Map<String, Boolean>>(10);
                                Map<String, Boolean> valueMap = new HashMap<String, Boolean>(10);
                                if (dataMap.containsKey(ACCTENTRYFIELDNAMES)) {
                                    entryMap = (Map<String, Map<String, Boolean>>) dataMap.get(ACCTENTRYFIELDNAMES);
                                }
                                if (entryMap.containsKey(entryEntityName)) {
                                    valueMap = entryMap.get(entryEntityName);
                                }
                                valueMap.put(fieldName, false);
                                entryMap.put(entryEntityName, valueMap);
                                dataMap.put(ACCTENTRYFIELDNAMES, entryMap);
                            }
                        }
                    }
                }
            }
            // Entities without multi-version account fields are dropped, even though their
            // metadata loaded.
            if (index > 0) {
                map.put(entityNumber, dataMap);
            }
        }
        return map;
    }

    /**
     * 所有单据关联会计科目
     *
     * @return
     */
    private static Set<String> getAllmetanumberRefAccount() {
        //解析元数据查询所有关联的所有单据
        Set<String> set = new HashSet<String>(16);
        // Lists, each once, the entities that reference bd_accountview and whose table name is not
        // a single blank.
        String sql = "select distinct(FOBJECTTYPEID) number from t_meta_objecttyperef where FREFOBJECTTYPEID = 'bd_accountview' and ftablename != ' '";
        try (DataSet dataset = DB.queryDataSet("kd.bos.ext.fi.accountref.util.AcctVersionUtil.getAllmetanumberRefAccount", DBRoute.of("sys.meta"), sql)) {
            while (dataset.hasNext()) {
                set.add(dataset.next().getString("number"));
            }
        }
        return set;
    }

    /**
     * 判断是否为支持多版本的科目字段
     *
     * @param property
     * @return
     */
    private static boolean isAcctAndVersion(IDataEntityProperty property) {
        // True only for account properties flagged as multi-version; any other property, including
        // other base data fields, is false.
        return property instanceof AccountProp && ((AccountProp) property).isMultiVersion();
    }

    /**
     * replace账簿
     *
     * @param orgId
     * @param enableDate
     * @param accountIdRef
     * @param acctVerInfo
     * @return
     */
    @SuppressWarnings("unchecked")
    private static Boolean replaceAccountId(Long orgId, Date enableDate,
                                            AccountTableRef accountIdRef, AcctVerInfo acctVerInfo) {

        /*元数据实体名*/
        String entityNumber = acctVerInfo.getEntityName();

        /* 替换账簿id*/
        Map<String, Boolean> acctTabFieldNames = acctVerInfo.getAcctTabFieldNames();
        // Table ids are replaced first, and only when enable actually moves to a different table.
        if (!acctTabFieldNames.isEmpty() && accountIdRef.getNewAccountTableId() != accountIdRef.getOldAccountTableId())
            replaceAccountTableId(entityNumber, orgId, acctTabFieldNames, accountIdRef, acctVerInfo.getUseOrgField(), ACCTTABLE, enableDate);

        /*替换科目id*/
        Map<String, Boolean> acctFieldNames = acctVerInfo.getAcctFieldNames();
        if (!acctFieldNames.isEmpty())
            replaceAccountId(entityNumber, orgId, acctFieldNames, accountIdRef,
                    acctVerInfo.getUseOrgField(), ACCT, enableDate);

        /*表体字段*/
        Map<String, Map<String, Boolean>> acctEntryFieldNames = acctVerInfo.getAcctEntryFieldNames();
        if (!acctEntryFieldNames.isEmpty())
            replaceAccountEntryId(entityNumber, orgId, acctEntryFieldNames, accountIdRef,
                    acctVerInfo.getUseOrgField(), enableDate);
        // Always true; a failure surfaces as an exception from the calls above.
        return true;
    }

    /**
     * 替换科目
     *
     * @param entityNumber
     * @param orgId
     * @param acctFieldNames
     * @param accountIdRef
     * @param useOrgField
     * @param acct
     */
    private static void replaceAccountId(String entityNumber, Long orgId, Map<String, Boolean> acctFieldNames,
                                         AccountTableRef accountIdRef, String useOrgField, String acct, Date enableDate) {
        // Field name to the ids of the objects whose single account field changed, passed to
        // excuteAssgrpReplaceService.
        Map<String, Set<Long>> fieldAndDataids = new HashMap<>(100);
        /*原科目id set*/
        Set<Long> oldAcctIds = accountIdRef.getAccountRef().getOldAndNewAccountRef().keySet();
        Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
        List<QFilter> filters = new ArrayList<QFilter>(2);
        // With an org field only this org's objects load; the entities in
        // getOrgOfLongIntegerEntitys keep the org as a plain number, so the field itself is
        // compared, and for the others the filter compares its .id.
        if (StringUtils.isNotEmpty(useOrgField)) {
            if (getOrgOfLongIntegerEntitys().contains(entityNumber)) {
                filters.add(new QFilter(useOrgField, "=", orgId));
            } else {
                filters.add(new QFilter(useOrgField + POINTID, "=", orgId));
            }
        } else {
            // Without an org field objects of every org are loaded, and the records get org 0,
            // which matches the org 0 branch of getQfilters.
            orgId = 0L;
        }
        /*拼加载条件*/
        QFilter qFilter = null;
        /*获取需要替换的字段信息*/
        for (Map.Entry<String, Boolean> acctFieldName : acctFieldNames.entrySet()) {
            // Builds one OR over every field against the old ids: a single field tests .id and a
            // multi-select field tests .fbasedataid, for example {account:false, accts:true} gives
            // account.id in old OR accts.fbasedataid in old.
            if (!acctFieldName.getValue()) {
                if (qFilter == null)
                    qFilter = new QFilter(acctFieldName.getKey() + POINTID, "in", oldAcctIds);
                else
                    qFilter.or(new QFilter(acctFieldName.getKey() + POINTID, "in", oldAcctIds));
            } else {
                if (qFilter == null)
                    qFilter = new QFilter(acctFieldName.getKey() + FBASEDATAID, "in", oldAcctIds);
                else
                    qFilter.or(new QFilter(acctFieldName.getKey() + FBASEDATAID, "in", oldAcctIds));
            }
        }
        // qFilter is not null here, because the caller only comes in with a non-empty field map.
        filters.add(qFilter);
        /*加载数据*/
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityNumber, filters.toArray(new QFilter[0]));
        // No object uses an old id, so nothing is saved and no record is written.
        if (map == null || map.size() < 1)
            return;
        List<DynamicObject> dyns = new ArrayList<>(map.size());
        List<DynamicObject> updateRecords = new ArrayList<>(map.size());
        for (DynamicObject dyn : map.values()) {
            for (Map.Entry<String, Boolean> acctFieldName : acctFieldNames.entrySet()) {
                //多选基础资料字段
                if (acctFieldName.getValue()) {
                    DynamicObjectCollection entrys = dyn.getDynamicObjectCollection(acctFieldName.getKey());
                    for (DynamicObject entry : entrys) {
                        Long newAcctId = oldAndNewAccountRef.get(entry.getLong(FBASEDATAID_ID));
                        // A row changes only if its id has a non-zero new id; with {101 to 201,
                        // 102 to 0} a row with 101 becomes 201 and a row with 102 stays.
                        if (oldAcctIds.contains(entry.getLong(FBASEDATAID_ID)) && newAcctId != null && newAcctId != 0L) {
                            Long oldId = entry.getLong(FBASEDATAID_ID);
                            entry.set(FBASEDATAID_ID, oldAndNewAccountRef.get(oldId));
                            // The record carries the row key and a null entry name, so restoreId
                            // files it under HEAD and finds the row again by that key.
                            DynamicObject updateRecord = buildUpdateRecord(entityNumber, dyn.getLong("id"),
                                    Long.valueOf(entry.getPkValue() + ""), orgId,
                                    acctFieldName.getKey(), oldId, oldAndNewAccountRef.get(oldId), null,
                                    acct, enableDate, "0");
                            updateRecords.add(updateRecord);
                        }
                    }
                } else {
                    Long newAcctId = oldAndNewAccountRef.get(dyn.getLong(acctFieldName.getKey() + POINTID));
                    // The same rule holds for single fields: the old id must map to a new id other
                    // than zero.
                    if (oldAcctIds.contains(dyn.getLong(acctFieldName.getKey() + POINTID)) && newAcctId != null && newAcctId != 0L) {
                        String fieldName = acctFieldName.getKey();
                        DynamicObject updateRecord = buildUpdateRecord(entityNumber, dyn.getLong("id"),
                                0L, orgId,
                                acctFieldName.getKey(), dyn.getLong(acctFieldName.getKey() + POINTID),
                                oldAndNewAccountRef.get(dyn.getLong(acctFieldName.getKey() + POINTID)),
                                null, acct, enableDate, "0");
                        // The field is switched by setting its _id property to the mapped new id,
                        // after the update record (entry id 0) has taken the old id from it.
                        dyn.set(acctFieldName.getKey() + _ID, oldAndNewAccountRef.get(dyn.getLong(acctFieldName.getKey() + POINTID)));
                        updateRecords.add(updateRecord);
                        // Only single fields are collected for excuteAssgrpReplaceService;
                        // multi-select rows get records but are not listed here.
                        if (fieldAndDataids.containsKey(fieldName)) {
                            fieldAndDataids.get(fieldName).add(dyn.getLong(ID));
                        } else {
                            Set<Long> idSet = new HashSet<Long>(100);
                            idSet.add(dyn.getLong(ID));
                            fieldAndDataids.put(fieldName, idSet);
                        }
                    }
                }
            }
            // Every loaded object is queued for update, whether or not any of its fields changed.
            dyns.add(dyn);
        }
        /*科目后端service参照辅助核算组处理*/
        BackUpAssgrpUtil.excuteAssgrpReplaceService(entityNumber, dyns, fieldAndDataids);
        // excuteAssgrpReplaceService receives the changed objects before they are updated; the
        // update records are inserted after the objects.
        SaveServiceHelper.update(dyns.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
    }

    /**
     * 对表体中的科目字段替换
     */
    private static void replaceAccountEntryId(String entityNumber, Long orgId, Map<String, Map<String, Boolean>> acctEntryFieldNames,
                                              AccountTableRef accountTableRef, String useOrgField, Date enableDate) {
        long newAccountTable = accountTableRef.getNewAccountTableId();
        long oldAccountTable = accountTableRef.getOldAccountTableId();
        // True when the table changes as well, which together with the entity number decides
        // whether the preset cash flow handling applies.
        boolean isAccTableVersion = newAccountTable != oldAccountTable;
        AccountRef accountRef = accountTableRef.getAccountRef();
        Map<Long, Set<PresetCashFlowItemRelation>> relMap = new HashMap<>(8);
        Map<Long, Long> oldAndNewAccountRef = accountRef.getOldAndNewAccountRef();
        Map<Long, String> accountLongNumberRef = accountRef.getAccountLongNumberRef();

        // 预置现金流量项目分录需要特殊处理
        if (AccountTableRefUtils.isGl_presetcashflowitem(entityNumber, isAccTableVersion)) {
            // The existing cash flow relations are fetched only for the preset cash flow entity,
            // for this org and the new table; relMap stays empty otherwise.
            Set<Long> orgIds = new HashSet<>(8);
            orgIds.add(orgId);
            relMap = AccountCashFlowService.batchGetAccountCashItemRel(orgIds, accountTableRef.getNewAccountTableId());
        }
        Map<String, Set<Long>> fieldAndDataids = new HashMap<>(100);
        /*原科目id set*/
        Set<Long> oldAcctIds = oldAndNewAccountRef.keySet();
        // The same org rule as for header fields: a plain number for the listed entities, .id for
        // the others, and org 0 when there is no org field.
        List<QFilter> filters = new ArrayList<>(2);
        if (StringUtils.isNotEmpty(useOrgField)) {
            if (getOrgOfLongIntegerEntitys().contains(entityNumber)) {
                filters.add(new QFilter(useOrgField, "=", orgId));
            } else {
                filters.add(new QFilter(useOrgField + POINTID, "=", orgId));
            }
        } else {
            orgId = 0L;
        }
        /*拼加载条件*/
        QFilter qFilter = null;
        // One OR over every entry field, written as entry.field.id or entry.field.fbasedataid
        // against the old ids.
        for (Map.Entry<String, Map<String, Boolean>> acctEntryFieldName : acctEntryFieldNames.entrySet()) {
            String entityname = acctEntryFieldName.getKey();
            Map<String, Boolean> map = acctEntryFieldName.getValue();
            for (Map.Entry<String, Boolean> v : map.entrySet()) {
                if (v.getValue()) {
                    if (qFilter == null)
                        qFilter = new QFilter(entityname + "." + v.getKey() + FBASEDATAID, "in", oldAcctIds);
                    else
                        qFilter.or(new QFilter(entityname + "." + v.getKey() + FBASEDATAID, "in", oldAcctIds));
                } else {
                    if (qFilter == null)
                        qFilter = new QFilter(entityname + "." + v.getKey() + POINTID, "in", oldAcctIds);
                    else
                        qFilter.or(new QFilter(entityname + "." + v.getKey() + POINTID, "in", oldAcctIds));
                }
            }
        }
        filters.add(qFilter);
        /*加载数据*/
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityNumber, filters.toArray(new QFilter[0]));
        if (map == null || map.size() < 1)
            return;
        List<DynamicObject> updateRecords = new ArrayList<>(map.size());
        List<DynamicObject> dyns = new ArrayList<>(map.size());
        for (DynamicObject dyn : map.values()) {
            // Account mappings of type "2" are skipped entirely and are not saved.
            if (isBudgeTypeMapping(entityNumber, dyn)) {
                continue;
            }
            for (Map.Entry<String, Map<String, Boolean>> acctEntryFieldName : acctEntryFieldNames.entrySet()) {
                String entityname = acctEntryFieldName.getKey();
                Map<String, Boolean> v = acctEntryFieldName.getValue();
                DynamicObjectCollection entrys = dyn.getDynamicObjectCollection(entityname);
                // Collects the rows made for the preset cash flow case; it shares the entry's type
                // so it can become the entry of a copy.
                DynamicObjectCollection newEntrys = new DynamicObjectCollection(entrys.getDynamicObjectType(), null);
                for (DynamicObject entry : entrys) {
                    for (Map.Entry<String, Boolean> vv : v.entrySet()) {
                        if (!vv.getValue()) {
                            Long oldAcctId = entry.getLong(vv.getKey() + POINTID);
                            String fieldName = vv.getKey();
                            Long newAccountId = oldAndNewAccountRef.get(oldAcctId);
                            // Rows whose old id has no mapping, or maps to 0, are left alone; with
                            // debug tracing on, the mapping is logged to show the reason.
                            if (newAccountId == null || newAccountId == 0L) {
                                if (DebugTrace.enable()) {
                                    logger.info("curr entityNumber : {}  $$$$ oldAndNewAccountRef: {}  ## oldAcctId ： {}  ## newAccountId ： {}",
                                            entityNumber, DebugTraceHelper.toString(oldAndNewAccountRef), oldAcctId, newAccountId);
                                }
                                continue;
                            }
                            String accLongNumber = accountLongNumberRef.get(newAccountId);
                            if (oldAcctIds.contains(oldAcctId)) {
                                //特殊处理预置现金流量的分录
                                if (AccountTableRefUtils.isGl_presetcashflowitem(entityNumber, isAccTableVersion)) {
                                    // Preset cash flow rows are not changed in place:
                                    // dealPresetCashFlowEntry may return a row for newEntrys, and
                                    // no update record is written for them.
                                    Optional<DynamicObject> res = AccountTableRefUtils.dealPresetCashFlowEntry(
                                            relMap.get(orgId), entry, accLongNumber, newAccountId
                                    );
                                    if (res.isPresent()) {
                                        newEntrys.add(res.get());
                                    }
                                    continue;
                                }
                                entry.set(vv.getKey() + "_id", newAccountId);
                                // The record carries the entry name and the entry row key, so
                                // restoreId nests it under ENTRYNAME and sets the field on that
                                // row.
                                DynamicObject updateRecord = buildUpdateRecord(entityNumber, dyn.getLong("id"),
                                        Long.valueOf(entry.getPkValue() + ""), orgId,
                                        vv.getKey(), oldAcctId,
                                        oldAndNewAccountRef.get(oldAcctId), entityname,
                                        ACCT, enableDate, "0");
                                updateRecords.add(updateRecord);
                                // Here the ids collected are entry row keys, not the data ids
                                // collected for header fields.
                                if (fieldAndDataids.containsKey(fieldName)) {
                                    fieldAndDataids.get(fieldName).add(Long.valueOf(entry.getPkValue() + ""));
                                } else {
                                    Set<Long> idSet = new HashSet<Long>(100);
                                    idSet.add(Long.valueOf(entry.getPkValue() + ""));
                                    fieldAndDataids.put(fieldName, idSet);
                                }
                            }

                        } else {
                            // A multi-select field in the entry: each of its rows is swapped and
                            // recorded by its own key, with the entry name.
                            for (DynamicObject row : entry.getDynamicObjectCollection(vv.getKey())) {
                                // Each multi-select row inside an entry is recorded under its own
                                // key, not the entry row's, and is not passed on to
                                // excuteAssgrpReplaceService.
                                Long oldAcctId = row.getLong(FBASEDATAID_ID);
                                Long newAccountId = oldAndNewAccountRef.get(oldAcctId);
                                if (newAccountId != null && newAccountId != 0L) {
                                    row.set(FBASEDATAID_ID, newAccountId);
                                    updateRecords.add(buildUpdateRecord(entityNumber, dyn.getLong("id"),
                                            Long.valueOf(row.getPkValue() + ""), orgId, vv.getKey(), oldAcctId,
                                            newAccountId, entityname, ACCT, enableDate, "0"));
                                }
                            }
                        }
                    }

                }

                // 此处只是为了用于预置现金流量项目单据生成其跟配置版本不一致的其它记录时使用
                if (!newEntrys.isEmpty() && newAccountTable != dyn.getLong("accounttable.id")) {
                    // newEntrys is filled only in the preset cash flow case, so other entities
                    // never read accounttable.id; the copy for the new table gets only this
                    // entry's new rows.
                    DynamicObject newDyn = AccountCashFlowService.newPresetCashItem(dyn, newAccountTable);
                    newDyn.set(entityname, newEntrys);
                    dyns.add(newDyn);
                }
            }
            // Preset cash flow objects themselves are not saved; only their copies are, so the
            // loaded object stays as it was.
            if (!AccountTableRefUtils.isGl_presetcashflowitem(entityNumber, isAccTableVersion)) {
                dyns.add(dyn);
            }
        }
        // The objects are saved first, which also stores any new preset copies, then passed to
        // excuteAssgrpReplaceService, then updated again before the records are inserted.
        SaveServiceHelper.save(dyns.toArray(new DynamicObject[0]));
        /*科目后端service参照辅助核组*/
        BackUpAssgrpUtil.excuteAssgrpReplaceService(entityNumber, dyns, fieldAndDataids);
        SaveServiceHelper.update(dyns.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
    }

    private static boolean isBudgeTypeMapping(String entityNumber, DynamicObject dyn) {
        // True only for bd_accountmapping objects whose mappingtype is "2"; the entity check comes
        // first, so no other entity reads mappingtype.
        return entityNumber.equals("bd_accountmapping") && dyn.getString("mappingtype").equals("2");
    }

    /**
     * 会计主体启用时替换账簿id
     *
     * @param entityNumber
     * @param orgId
     * @param acctTabFieldNames
     * @param accountTableRef
     * @param useOrgField
     * @param type
     */
    private static void replaceAccountTableId(String entityNumber, Long orgId, Map<String, Boolean> acctTabFieldNames,
                                              AccountTableRef accountTableRef, String useOrgField, String type, Date enableDate) {
        long oldAccountTableId = accountTableRef.getOldAccountTableId();
        long newAccountTableId = accountTableRef.getNewAccountTableId();
        List<QFilter> filters = new ArrayList<QFilter>(2);
        boolean isAccTableVersion = oldAccountTableId != newAccountTableId;

        // 预置现金流量项目分录需要特殊处理
        if (AccountTableRefUtils.isGl_presetcashflowitem(entityNumber, isAccTableVersion)) {
            return;
        }

        if (StringUtils.isNotEmpty(useOrgField)) {
            if (getOrgOfLongIntegerEntitys().contains(entityNumber)) {
                filters.add(new QFilter(useOrgField, "=", orgId));
            } else {
                filters.add(new QFilter(useOrgField + POINTID, "=", orgId));
            }
        } else {
            orgId = 0L;
        }
        /*拼加载条件*/
        QFilter qFilter = null;
        // One OR over every table field, each compared with the single old table id, through .id
        // or .fbasedataid as the flag says.
        for (Map.Entry<String, Boolean> acctTabFieldName : acctTabFieldNames.entrySet()) {
            if (!acctTabFieldName.getValue()) {
                if (qFilter == null)
                    qFilter = new QFilter(acctTabFieldName.getKey() + POINTID, "=", oldAccountTableId);
                else
                    qFilter.or(new QFilter(acctTabFieldName.getKey() + POINTID, "=", oldAccountTableId));
            } else {
                if (qFilter == null)
                    qFilter = new QFilter(acctTabFieldName.getKey() + FBASEDATAID, "=", oldAccountTableId);
                else
                    qFilter.or(new QFilter(acctTabFieldName.getKey() + FBASEDATAID, "=", oldAccountTableId));
            }
        }
        filters.add(qFilter);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityNumber, filters.toArray(new QFilter[0]));
        if (map == null || map.size() < 1)
            return;

        List<DynamicObject> dyns = new ArrayList<>(map.size());
        List<DynamicObject> updateRecords = new ArrayList<>(map.size());
        for (DynamicObject dyn : map.values()) {
            if (isBudgeTypeMapping(entityNumber, dyn)) {
                continue;
            }
            for (Map.Entry<String, Boolean> acctTabFieldName : acctTabFieldNames.entrySet()) {
                /*多选基础资料字段*/
                if (acctTabFieldName.getValue()) {
                    DynamicObjectCollection entrys = dyn.getDynamicObjectCollection(acctTabFieldName.getKey());
                    for (DynamicObject entry : entrys) {
                        // In a multi-select table field only rows equal to the old table id are
                        // switched, and each gets its own record.
                        if (oldAccountTableId == entry.getLong(FBASEDATAID_ID)) {
                            entry.set(FBASEDATAID_ID, newAccountTableId);
                            DynamicObject updateRecord = buildUpdateRecord(entityNumber, dyn.getLong("id"),
                                    Long.valueOf(entry.getPkValue() + ""), orgId,
                                    acctTabFieldName.getKey(), oldAccountTableId, newAccountTableId, null,
                                    type, enableDate, "0");
                            updateRecords.add(updateRecord);
                        }
                    }
                } else {
                    // A single table field is switched only when it holds the old table id; its
                    // record uses entry id 0 to mark the header.
                    if (oldAccountTableId == dyn.getLong(acctTabFieldName.getKey() + POINTID)) {
                        dyn.set(acctTabFieldName.getKey() + _ID, newAccountTableId);
                        DynamicObject updateRecord = buildUpdateRecord(entityNumber, dyn.getLong("id"),
                                0L, orgId,
                                acctTabFieldName.getKey(), oldAccountTableId, newAccountTableId, null,
                                type, enableDate, "0");
                        updateRecords.add(updateRecord);
                    }
                }
            }
            // Every loaded object except skipped mappings is queued, changed or not.
            dyns.add(dyn);
        }
        SaveServiceHelper.update(dyns.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
    }

    /**
     * build改动记录数据
     *
     * @param entityNumber
     * @param dataid
     * @param entrydataid
     * @param orgId
     * @param filedName
     * @param oldAcctId
     * @param newAcctId
     * @param entryName
     * @param fieldtype
     * @param enableDate
     * @param source
     * @return
     */
    protected static DynamicObject buildUpdateRecord(String entityNumber, Long dataid,
                                                     Long entrydataid, long orgId, String filedName,
                                                     Long oldAcctId, Long newAcctId, String entryName,
                                                     String fieldtype, Date enableDate, String source) {
        // dataentryid 0 with a null entry name marks a header single field, a non-zero id with a
        // null name a row of a header multi-select field, and a non-null name an entry field.
        DynamicObject updateRecord = BusinessDataServiceHelper.newDynamicObject(BD_ACCOUNT_UPDATERECORD);
        updateRecord.set(METADATA, entityNumber);
        updateRecord.set(FIELDTYPE, fieldtype);
        updateRecord.set(DATAID, dataid);
        updateRecord.set(DATAENTRYID, entrydataid);
        updateRecord.set(ORG, orgId);
        updateRecord.set(ENTRYNAME, entryName);
        updateRecord.set(FIELDNAME, filedName);
        updateRecord.set(REACCOUNTID, oldAcctId);
        updateRecord.set(AFACCOUNTID, newAcctId);
        // The creator is the user of the current request, and the create date is the time of the
        // call, apart from versiondate, which carries the enable date used for matching.
        updateRecord.set(CREATER, Long.valueOf(RequestContext.get().getUserId()));
        updateRecord.set(CREATEDATE, new Date());
        updateRecord.set(VERSIONDATE, enableDate);
        updateRecord.set(RECORDSOURCE, source);
        return updateRecord;
    }

    /**
     * 获取元数据id，number之间的关系
     *
     * @param numbers
     * @return
     */
    private static Map<String, String> getMetaDataRelationShip(List<String> numbers) {
        Map<String, String> map = new HashMap<String, String>(numbers.size());
        StringBuilder sb = new StringBuilder();
        sb.append("select fid,fnumber,fmasterid from t_meta_entitydesign where fnumber in ");
        // Builds a quoted list in brackets: the first item opens it and the last closes it, so
        // ["x"] gives ('x') and ["x","y","z"] gives ('x','y','z').
        for (int i = 0; i < numbers.size(); i++) {
            if (i == 0) {
                sb.append('(').append("\'").append(escapeSql(numbers.get(i))).append(numbers.size() == 1 ? "\')" : "\',");
            } else if (i == numbers.size() - 1) {
                sb.append("\'").append(escapeSql(numbers.get(i))).append("\')");
            } else {
                sb.append("\'").append(escapeSql(numbers.get(i))).append("\',");
            }
        }
        String sql = sb.toString();
        Map<String, String> idAndNumber = new HashMap<>(numbers.size());
        Map<String, String> idAndMasterId = new HashMap<>(numbers.size());

        // Reads every design with a listed number, keyed by its fid, keeping both its number and
        // its master id.
        try (DataSet dataset = DB.queryDataSet("kd.bos.ext.fi.accountref.util.AcctVersionUtil.getMetaDataRelationShip", DBRoute.of("sys.meta"), sql)) {
            for (Row row : dataset) {
                idAndNumber.put(row.getString("fid"), row.getString("fnumber"));
                idAndMasterId.put(row.getString("fid"), row.getString("fmasterid"));
            }
        }
        // A number maps to itself when its design has no master id, otherwise to the master's
        // number: fid A, number n1, no master gives n1 to n1, and fid B, number n2, master A gives
        // n2 to n1; a master outside the list gives null.
        for (Map.Entry<String, String> entry : idAndNumber.entrySet()) {
            String value = "";
            if (StringUtils.isEmpty(idAndMasterId.get(entry.getKey()))) {
                value = entry.getValue();
            } else {
                value = idAndNumber.get(idAndMasterId.get(entry.getKey()));
            }
            map.put(entry.getValue(), value);
        }
        return map;

    }

    /**
     * 转义SQL字符串常量中的单引号
     *
     * @param value
     * @return
     */
    private static String escapeSql(String value) {
        // Doubling each single quote keeps the value inside its SQL literal, so o'x is written as
        // 'o''x'; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 打印异常信息
     *
     * @param t
     * @return
     */
    protected static String printError(Throwable t) {
        // A null throwable gives null; otherwise the causes are printed first, deepest at the top,
        // then each wrapping exception, ending with t.
        if (null == t) {
            return null;
        }
        StringBuilder upper = new StringBuilder();
        // The recursion prints each cause before its wrapper; because printStackTrace also lists
        // causes, their frames appear again in the caused-by parts.
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(printError(t.getCause())).append("\n");
        }
        StringWriter sW = new StringWriter();
        // The writer is closed by the try block, and any error while printing is swallowed, so the
        // method still returns what it has.
        try (PrintWriter writer = new PrintWriter(sW)) {
            t.printStackTrace(writer);
            writer.flush();
        } catch (Exception e) {
            // ignore quietly
        }
        return upper.append(sW.toString()).toString();
    }

    /**
     * 清除基础资料缓存
     * @param entityName
     */
    protected static void clearBaseDataCache(String entityName) {
        // Clears the base data filter cache under this entity's prefix and its use-range cache, so
        // later reads do not return entries cached before the ids changed.
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityName);
        BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityName);
    }

    /**
     * 是org为长整型的单据
     *
     * @return
     */
    private static List<String> getOrgOfLongIntegerEntitys(){
        // Entities whose org field is a plain number rather than a reference; a new list is built
        // on each call.
        return Arrays.asList(new String[]{"gl_incomeexpression", "gl_financial_indicators"});
    }

}
