/*
 * Loads an auxiliary-dimension mapping definition by id into an AsstDimMapType and keeps it in a
 * local cache. loadAsstdimmaptype first reads the linked flex property's type id, value type and
 * value source. It then reads the field map entries and uses their field keys to build a dynamic
 * select over the mapping entry table. preQueryData groups the referenced ids by entity so that
 * batchQueryData queries each entity once, and the results replace raw ids with master ids where
 * the entity has one. getBasedataCount and loadAllBaseDataTree are reached from batchQueryData and
 * can also be called on their own.
 */
package kd.fi.bd.asstdimaptype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache4H;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.TreeNodeInfo;
import kd.fi.bd.vo.AccountMapTypeFieldMapEntry;
import kd.fi.bd.vo.AsstDimMapType;
import kd.fi.bd.vo.AsstDimMapTypeEntry;
import kd.fi.bd.vo.AsstactType;

/**
 *
 * 加载财务模型科目辅助核算值维度映射
 */
public class AsstDimMapLoader {

    /**
     * Returns the cached object when one exists under a key built from the prefix, this method
     * name and the id. Otherwise it builds the object from several queries and caches it only
     * after every part is filled in.
     */
    public static AsstDimMapType loadAsstdimmaptype(Long assDimMapID) {
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, "loadAsstdimmaptype",
            assDimMapID);
        AsstDimMapType asstDimMapType = DapLocalCache4H.get(cacheKey, AsstDimMapType.class);
        if (asstDimMapType != null) {
            return asstDimMapType;
        }
        // If no mapping row matches, assTypeID becomes 0, and the flex property lookups below then
        // search for entry id 0.
        SqlBuilder sb = new SqlBuilder();
        long assTypeID = DB.query(DBRoute.of("ai"),
            sb.append("select a.fasstacttypeid as asstypeid from t_ai_asstdimmaptype as a where a.fid = ?",
                new Object[] {assDimMapID}),
            r -> {
                if (r.next()) {
                    return r.getLong("asstypeid");
                }
                return 0L;
            });
        sb = new SqlBuilder();
        // valueType and valueSource stay null when no flex property row exists.
        String valueType = DB.query(DBRoute.basedata,
            sb.append("select b.fvaluetype as valuetype from t_bas_flex_property b where b.fentryid = ?",
                new Object[] {assTypeID}),
            r -> {
                if (r.next()) {
                    return r.getString("valuetype");
                }
                return null;
            });

        sb = new SqlBuilder();
        String valueSource = DB.query(DBRoute.basedata,
            sb.append("select b.fvaluesource as valuesource from t_bas_flex_property b where b.fentryid = ?",
                new Object[] {assTypeID}),
            r -> {
                if (r.next()) {
                    return r.getString("valuesource");
                }
                return null;
            });

        AsstDimMapType assMap = new AsstDimMapType();
        assMap.setId(assDimMapID);
        sb = new SqlBuilder();
        // Each row becomes one field map entry. The order of this list decides the column order of
        // the entry query and the order in which mapped fields are filled.
        List<AccountMapTypeFieldMapEntry> fieldMapList =
            DB.query(DBRoute.of("ai"),
                sb.append(
                    "select a.FEntryID as entryid,a.fentityid as entityid,a.ffieldkey as fieldkey,a.fdatatype as datatype from t_ai_asstfieldmapentry as a where a.fid = ?",
                    new Object[] {assDimMapID}),
                r -> {
                    List<AccountMapTypeFieldMapEntry> list = new ArrayList<>(2);
                    while (r.next()) {

                        AccountMapTypeFieldMapEntry fieldEntry = new AccountMapTypeFieldMapEntry();

                        fieldEntry.setEntityid(r.getString("entityid"));
                        fieldEntry.setFieldkey(r.getString("fieldkey"));
                        fieldEntry.setDataType(r.getString("datatype"));
                        list.add(fieldEntry);
                    }
                    return list;
                });
        assMap.fieldMapEntrys.addAll(fieldMapList);
        sb = new SqlBuilder();
        StringBuilder bf = new StringBuilder();
        bf.append("select ");
        // Each field key k adds a column "a.f" + k aliased as k; for example, key "org" gives
        // "a.forg as org".
        for (AccountMapTypeFieldMapEntry fieldMap : assMap.fieldMapEntrys) {
            bf.append("a.f").append(fieldMap.getFieldkey()).append(" as ").append(fieldMap.getFieldkey()).append(",");
        }
        bf.append("a.fasstfield as asstfield,");
        bf.append("a.fasstfield_asst as asstfield_asst,");
        bf.append("a.fasstfield_text as asstfield_text");
        bf.append(" from t_ai_asstdimmapentry as a where a.fid=?");
        List<Map<String, Object>> entryList = DB.query(DBRoute.of("ai"),
            sb.append(bf.toString(), new Object[] {assDimMapID}), r -> {
                List<Map<String, Object>> list = new ArrayList<>(8);
                while (r.next()) {
                    Map<String, Object> m = new HashMap<>(8);
                    for (AccountMapTypeFieldMapEntry fieldMap : assMap.fieldMapEntrys) {
                        // Mapped values are read with getLong, so the ids in each entry map are
                        // Long, matching the Long keys produced by batchQueryData.
                        m.put(fieldMap.getFieldkey(), r.getLong(fieldMap.getFieldkey()));
                    }
                    m.put("asstfield", r.getLong("asstfield"));
                    m.put("asstfield_asst", r.getLong("asstfield_asst"));
                    m.put("asstfield_text", r.getString("asstfield_text"));
                    list.add(m);
                }
                return list;
            });

        // When the value source is blank, no master-id lookup is done. Otherwise the value source
        // is used as an entity key, and every asstfield id is looked up in that entity.
        Map<Object, Object> masteridMap = StringUtils.isBlank(valueSource) ? new HashMap<>()
            : batchQueryMasterIds(valueSource,
            entryList.stream().map(m -> m.get("asstfield")).collect(Collectors.toList()));

        Map<String, Map<Long, Map<String, Object>>> preQueryData =
            preQueryData(entryList, assMap.fieldMapEntrys);// 先预查询数据

        for (Map<String, Object> entry : entryList) {
            AsstDimMapTypeEntry entryObj = new AsstDimMapTypeEntry();
            List<AccountMapTypeFieldMapEntry> fieldMaps = assMap.fieldMapEntrys;
            for (AccountMapTypeFieldMapEntry fieldMap : fieldMaps) {

                Object dataId = entry.get(fieldMap.getFieldkey());

                // Data type "0" means the field refers to its own entity; any other value is
                // looked up in bos_assistantdata_detail. This choice must match the one in
                // preQueryData, or the lookup below finds no group.
                String billtype =
                    "0".equals(fieldMap.getDataType()) ? fieldMap.getEntityid() : "bos_assistantdata_detail";

                // mapIdData keeps the raw id, while mapData takes the master id when the queried
                // row has one. For example, id 1001 with masterid 1000 stores 1001 and 1000
                // respectively.
                entryObj.getMapIdData().put(fieldMap.getFieldkey(), dataId);

                Map<String, Object> map = preQueryData.get(billtype).get(dataId);
                if (null != map && map.containsKey("masterid")) {
                    dataId = map.get("masterid");
                }

                entryObj.getMapData().put(fieldMap.getFieldkey(), dataId);
            }

            // Asstid and asstdataid are set only for non-null values, so those setters are skipped
            // for a missing column value.
            if (entry.get("asstfield") != null) {
                entryObj.setAsstid(entry.get("asstfield"));
            }
            // The asset master id is set only when the master-id query returned a row for this
            // entry's asstfield id.
            if (!masteridMap.isEmpty() && masteridMap.containsKey(entry.get("asstfield"))) {
                entryObj.setAsstMasterId(masteridMap.get(entry.get("asstfield")));
            }
            if (entry.get("asstfield_asst") != null) {
                entryObj.setAsstdataid(entry.get("asstfield_asst"));
            }
            entryObj.setText((String)entry.get("asstfield_text"));
            assMap.entrys.add(entryObj);
        }

        AsstactType asstActType = new AsstactType();
        asstActType.setValueType(valueType);
        asstActType.setValuesourceID(valueSource);
        sb = new SqlBuilder();
        // Assistant type id is null when no flex property row exists for assTypeID.
        asstActType.setAssistanttypeID(
            DB.query(DBRoute.basedata,
                sb.append("select b.fassistanttype as assistanttype from t_bas_flex_property b where b.fentryid = ?",
                    new Object[] {assTypeID}),
                r -> {
                    if (r.next()) {
                        return r.getLong("assistanttype");
                    }
                    return null;
                }));
        assMap.setAsstactType(asstActType);

        DapLocalCache4H.put(cacheKey, assMap);
        return assMap;
    }

    /**
     * 预先查询数据
     * 
     * @param entryentity 映射分录数据
     * @param fieldMaps 字段映射
     * @return 按业务实体分组的数据{业务实体：{ID：{name,value}}}
     */
    private static Map<String, Map<Long, Map<String, Object>>>
        preQueryData(List<Map<String, Object>> entryentity, List<AccountMapTypeFieldMapEntry> fieldMaps) {
        // Any empty or null input yields an empty map, so nothing is queried.
        if (entryentity == null || entryentity.isEmpty() || fieldMaps == null || fieldMaps.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, Map<Long, Map<String, Object>>> result = new HashMap<>(fieldMaps.size());
        // 先获取所有数据
        Map<String, Set<Long>> groupType = new HashMap<>(fieldMaps.size());
        // Fields that share the same entity merge their ids into one set, so each entity is
        // queried once. The "show" text is removed from the field key before reading, so "orgshow"
        // reads column "org". A null id is added as 0, and a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        for (AccountMapTypeFieldMapEntry fieldMap : fieldMaps) {
            Set<Long> gt = new HashSet<>(entryentity.size());
            // 取出数据
            String billtype =
                    "0".equals(fieldMap.getDataType()) ? fieldMap.getEntityid() : "bos_assistantdata_detail";
            for (Map<String, Object> entry : entryentity) {
                Object dataId = entry.get(fieldMap.getFieldkey().replace("show", ""));
                Long cc = dataId != null ? Long.parseLong(dataId.toString()) : 0L;
                gt.add(cc);
            }
            if (groupType.get(billtype) != null) {
                groupType.get(billtype).addAll(gt);
            } else {
                groupType.put(billtype, gt);
            }
        }
        // Only the names among these that the entity actually defines are selected in
        // batchQueryData.
        Set<String> params = new HashSet<>();
        params.add("masterid");
        params.add("level");
        params.add("isleaf");
        // 遍历所有数据进行一次查询
        for (Map.Entry<String, Set<Long>> gType : groupType.entrySet()) {
            // The same params set is passed for every entity, so the "id" that batchQueryData adds
            // stays in it for later groups.
            Map<Long, Map<String, Object>> batchQueryData = batchQueryData(gType.getKey(), gType.getValue(), params);
            result.put(gType.getKey(), batchQueryData);
        }
        return result;
    }

    /**
     * 批量查询指定业务实体的数据
     * 
     * @param billType 业务实体
     * @param dataIds 数据主键ID
     * @param params 查询字段
     * @return 返回指定业务实体的数据{ID：{name,value}}
     */
    private static Map<Long, Map<String, Object>> batchQueryData(final String billType, final Set<Long> dataIds,
                                                                 Set<String> params) {
        // Returns an empty map for a blank entity key or empty id or field sets, skipping metadata
        // and data queries.
        if (StringUtils.isBlank(billType) || dataIds == null || dataIds.isEmpty() || params == null
            || params.isEmpty()) {
            return new HashMap<>(1);
        }
        // id is needed as the key of the result map, so it is added to the caller's set.
        params.add("id");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<String> paramsCopy = new LinkedList<>();
        StringBuilder selectFields = new StringBuilder();
        int newSize = 0;
        // Requested names that are not properties of the entity are dropped. paramsCopy keeps the
        // kept names in HashSet iteration order, and selectFields builds a comma list such as
        // "id,masterid,".
        for (String param : params) {
            if (null != properties.get(param)) {
                paramsCopy.add(param);
                newSize++;
                selectFields.append(param).append(",");
            }
        }

        // Removes the trailing comma from the select list.
        selectFields.deleteCharAt(selectFields.lastIndexOf(","));

        // Runs the row count and, for tree-shaped entities with at most 100000 rows, a full scan
        // of the entity.
        loadAllBaseDataTree(billType);

        Map<Long, Map<String, Object>> result = new HashMap<>(dataIds.size());

        // Only rows whose id is in dataIds are read. Each row maps to a map holding the kept
        // property values, keyed by its Long id.
        try (DataSet queryDataSet =
            QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.dao.BaseDataLoader", billType, selectFields.toString(),
                new QFilter("id", "in", dataIds).toArray(), null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> rr = new HashMap<>(newSize);
                Row row = iterator.next();
                for (String p : paramsCopy) {
                    Object data = null;
                    data = row.get(p);
                    rr.put(p, data);
                }
                Long id = row.getLong("id");
                result.put(id, rr);
            }
        }
        return result;
    }

    /**
     * Returns an empty map when the entity has no masterid property. Otherwise it maps each found
     * id to its masterid, with keys typed as row.get returns them.
     */
    private static Map<Object, Object> batchQueryMasterIds(String billType, List<Object> list) {
        Map<Object, Object> masterIdMap = new HashMap<>();

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        if (dataEntityType.getProperties().get("masterid") != null) {
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.bd.asstdimaptype.AsstDimMapLoader.masterid", billType,
                "id,masterid", new QFilter("id", "in", list).toArray(), null)) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    masterIdMap.put(row.get("id"), row.get("masterid"));
                }
            }
        }
        return masterIdMap;

    }

    /**
     * 获取基础条目数据条数
     *
     * @param entityKey
     *          业务实体
     * @return 基础条目数据条数
     */
    public static long getBasedataCount(String entityKey) {
        // Counts every row of the entity's table, using the entity's DB route and alias as the
        // table name; 0 is returned when no row comes back.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        long c = DB.query(DBRoute.of(type.getDBRouteKey()), "select count(1) as c from " + type.getAlias() + " where 1=1", r -> {
            if (r.next()) {
                return r.getLong("c");
            }
            return 0L;
        });
        return c;
    }

    /**
     * 加载基础资料业务实体数据项树型结构
     *
     * @param entityKey
     *            模型业务实体
     * @return 数据ID与树节点信息的映射，无法加载或无数据时返回null
     */
    public static Map<Long, TreeNodeInfo> loadAllBaseDataTree(String entityKey) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        // Only entities with isleaf, parent and masterid properties are treated as trees; any
        // other entity gets null.
        if (properties.get("isleaf") == null || properties.get("parent") == null || properties.get("masterid") == null) {
            return null;
        }

        long count = getBasedataCount(entityKey);
        // A count of exactly 100000 still loads, while 100001 returns null before any rows are
        // read.
        if (count > 100000) {// 10W条数据以上不加载
            return null;
        }
        Map<Long, TreeNodeInfo> allData = new HashMap<>(128);
        // The filter "1" = 1 matches every row, so the whole entity is read into memory.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.dao.BaseDataLoader", entityKey,
            "id,masterid,isleaf,parent", new QFilter("1", "=", 1).toArray(), null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                TreeNodeInfo node = new TreeNodeInfo();
                node.setLeaf(row.getBoolean("isleaf"));
                node.setMasterid(row.getLong("masterid"));
                node.setParentid(row.getLong("parent"));
                allData.put(row.getLong("id"), node);
            }
        }
        // An entity with no rows returns null rather than an empty map.
        if (allData.size() == 0) {
            return null;
        }
        return allData;
    }

}
