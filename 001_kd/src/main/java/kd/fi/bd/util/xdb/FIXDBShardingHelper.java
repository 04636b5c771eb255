/*
 * Reads the XDB sharding setup for a table, maps its sharding fields to entity property names, and
 * pulls those fields' values out of a data object or a QFilterBuilder. The values then become hint
 * conditions or concrete slice table names. The main path runs from parseShardingValue, which
 * gathers one value set per field, to buildSingleSliceHintConditions, which turns each set into an
 * in_range HintCondition. doSharingTableOperation then runs a caller's function inside a
 * ShardingHintContext built from those conditions. The GL helpers instead resolve one org/period
 * slice of gl_voucher and rewrite voucher SQL to it. No state is shared between calls.
 */
package kd.fi.bd.util.xdb;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.mservice.ShardingMetadataService;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.iterators.impl.IntArraySequenceIterator;
import kd.fi.bd.util.iterators.impl.IntArraySequenceIteratorBuilder;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;

/**
 * 封装XDB的分表元数据访问
 */
public class FIXDBShardingHelper {
    public static final int Default_GL_Slice_Org_Mod = 6;

    public static boolean isTableEnabledSharding(String tableName) {
        return DB.isSharded(tableName);
    }

    /**
     * Returns null for a table that is not sharded, so callers must check for null or test
     * isTableEnabledSharding first, as the IDataEntityType overload of parseShardingValue does.
     */
    public static String[] getShardingFields(String tableName) {
        if (isTableEnabledSharding(tableName)) {
            return XDBConfig.getShardingConfigProvider().getConfig(tableName).getShardingFields();
        }

        return null;
    }

    /**
     * 解析实体定义中的属性字段名称
     *
     * @param entityProperties 指定实体的字段字段列表集合
     * @param filterFields     需要从实体定义中筛选出的字段
     * @return 返回字段别名至实体属性名称的映射
     */
    public static Map<String, String> parsePropFields(DataEntityPropertyCollection entityProperties,
            Set<String> filterFields) {
        // Keys are lowercased aliases and values are lowercased property names. Only the property
        // side is lowercased, so filterFields must already hold lowercase names to match. A null
        // filterFields keeps every property that has both an alias and a display name. If two
        // properties share an alias, the later one wins.
        if (entityProperties == null || entityProperties.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> resultMap =
                new HashMap<>(filterFields != null ? filterFields.size() : entityProperties.size());
        for (IDataEntityProperty property : entityProperties) {
            // Properties without an alias have no column to map, and those without a display name
            // are skipped too, so neither can appear in the result.
            if (property.getAlias() == null)
                continue;

            if (property.getDisplayName() == null) {
                continue;
            }

            if (filterFields != null) {
                if (!(filterFields.contains(property.getName().toLowerCase())
                        || filterFields.contains(property.getAlias().toLowerCase()))) {
                    continue;
                }
            }

            resultMap.put(property.getAlias().toLowerCase(), property.getName().toLowerCase());
        }

        return resultMap;
    }

    /**
     * 解析实体定义中的属性字段名称
     *
     * @param entityType   指定实体定义
     * @param filterFields 需要从实体定义中筛选出的字段
     * @return 返回字段别名至实体属性名称的映射
     */
    public static Map<String, String> parsePropFields(MainEntityType entityType, Set<String> filterFields) {
        if (entityType == null) {
            return Collections.emptyMap();
        }

        return parsePropFields(entityType.getProperties(), filterFields);
    }

    /**
     * 获取分表字段数据查找映射，从分表定义获取分表字段属性名称列表，从数据实体属性定义中查找出字段名称至实体属性名称的映射
     *
     * @param entityProperties 指定实体的字段字段列表集合
     */
    public static Map<String, String> getShardingFieldLookupMap(DataEntityPropertyCollection entityProperties) {
        // The parent entity's lowercased alias is used as the table name. The configured sharding
        // field names go into the filter set unchanged, so they only match if they are lowercase.
        String[] shardingFields = getShardingFields(entityProperties.getParent().getAlias().toLowerCase());
        if (shardingFields == null) {
            return Collections.emptyMap();
        }

        Set<String> filterFields = new HashSet<>(shardingFields.length);
        filterFields.addAll(Arrays.asList(shardingFields));
        return parsePropFields(entityProperties, filterFields);
    }

    /**
     * 获取指定分表实体的分表字段定义
     *
     * @param entityType 指定数据实体
     * @return 返回分表字段别名至实体属性名称的映射
     */
    public static Map<String, String> getShardingFieldLookupMap(MainEntityType entityType) {
        return getShardingFieldLookupMap(entityType.getProperties());
    }

    /**
     * 从数据包单据头中构建分表查询参数映射集合
     *
     * @param srcValueObject 输入的单据头对象
     * @return 返回构建的分表查询参数表
     */
    public static Map<String, Object> getShardingParamMap(DynamicObject srcValueObject) {
        // Each sharding property's value is read straight from the object. A collection gives a
        // "name$in" entry, a non-null scalar gives "name$=", and null is skipped. For example, an
        // org value of 100 yields "org$=" → 100.
        Map<String, Object> resultMap = new HashMap<>(2);
        IDataEntityType entityType = srcValueObject.getDataEntityType();
        if (entityType != null) {
            DataEntityPropertyCollection entityProperties = entityType.getProperties();

            Map<String, String> shardingFields = getShardingFieldLookupMap(entityProperties);
            for (String field : shardingFields.values()) {
                Object fieldValueBuf = entityProperties.get(field).getValueFast(srcValueObject);
                if (fieldValueBuf instanceof Collection) {
                    /* 分表字段值为集合对象时，生成 in 查询参数 */
                    resultMap.put(field + "$in", fieldValueBuf);
                    continue;
                }

                if (fieldValueBuf != null) {
                    resultMap.put(field + "$=", fieldValueBuf);
                }
            }
        }

        return resultMap;
    }

    public static String getGLOrgPeriodShardingTableName(long orgId, long periodId) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("org$=", orgId);
        params.put("period$=", periodId);

        // The metadata service resolves the gl_voucher slice from the org and period equality
        // parameters.
        List<String> tableNames = ShardingMetadataService.getInstance().getShardingTableName("gl_voucher", params);
        // Only the first resolved table is returned; a null or empty list yields null.
        return tableNames == null || tableNames.isEmpty() ? null : tableNames.get(0);
    }

    /**
     * 根据源分表名称获取对应的查询参数分组，每一个分组对应一张分表
     *
     * @param targetEntityName    目标表值
     * @param shardingQueryParams 输入的参数查询映射集合
     * @return 返回分组后的参数列表，Map<TableName, Map<ParamName,  Set<ParamValue>>>
     */
    public static Map<String, Map<String, Set<Object>>> calcShardingQueryParamGroups(String targetEntityName,
            Map<String, Set<Object>> shardingQueryParams) {
        // A LinkedHashMap keeps the groups in the order their slice tables are first resolved.
        Map<String, Map<String, Set<Object>>> resultMap = new LinkedHashMap<>();

        IntArraySequenceIteratorBuilder iteratorBuilder = new IntArraySequenceIteratorBuilder();
        final int shardingFieldCnt = shardingQueryParams.size();
        String[] fieldNames = new String[shardingFieldCnt];
        int fieldIndex = 0;
        // fieldNames[i] and the i-th array handed to the builder stay aligned. Each tuple from the
        // iterator is read by the same index, so position i always belongs to field fieldNames[i].
        for (Map.Entry<String, Set<Object>> en : shardingQueryParams.entrySet()) {
            fieldNames[fieldIndex++] = en.getKey();
            iteratorBuilder.addArrayValue(en.getValue().toArray(new Object[0]));
        }

        IntArraySequenceIterator grpIterator = iteratorBuilder.build();
        /* 按分表字段数设置初始容量 */
        Map<String, Object> params = new HashMap<>(shardingFieldCnt);
        while (grpIterator.hasNext()) {
            params.clear();
            Object[] currentGrpValues = grpIterator.next();
            for (int i = 0; i < shardingFieldCnt; i++) {
                params.put(fieldNames[i] + "$=", currentGrpValues[i]);
            }

            List<String> shardingTableName;
            // Tuples that resolve to no table are dropped. When several tables come back, only the
            // first is used as the group key.
            if ((shardingTableName =
                    ShardingMetadataService.getInstance().getShardingTableName(targetEntityName, params)) == null
                    || shardingTableName.isEmpty()) {
                continue;
            }

            Map<String, Set<Object>> shardingGrpBuf = resultMap.computeIfAbsent(shardingTableName.get(0), v -> {
                Map<String, Set<Object>> result = new HashMap<>(shardingFieldCnt);
                for (int i = 0; i < shardingFieldCnt; i++) {
                    /* 每个字段取值集合初始容量为8 */
                    result.put(fieldNames[i], new HashSet<>(8));
                }

                return result;
            });

            // Each group gathers the distinct values of every field from the tuples routed to it.
            // For example, if the tuples (org 1, period 10) and (org 2, period 10) both resolve to
            // t_gl_voucher$1, that group holds org {1,2} and period {10}.
            for (int i = 0; i < shardingFieldCnt; i++) {
                shardingGrpBuf.get(fieldNames[i]).add(currentGrpValues[i]);
            }
        }
        return resultMap;
    }

    /**
     * 解析分表名称，获取分表的序号
     *
     * @param shardingTableName 输入的分表表名
     * @return 返回该分表的序号
     */
    public static int parseSliceIndex(String shardingTableName) {
        // Scans backwards to the last '$'. "t_gl_voucher$3" gives 3. The result is -1 when there
        // is no '$', the '$' is at index 0 or 1, the suffix is blank, or the suffix is not an
        // integer.
        int startIndex = shardingTableName.length() - 1;
        /* 查找分表名称中的后缀 */
        while (startIndex >= 0 && shardingTableName.charAt(startIndex) != '$') {
            startIndex--;
        }

        if (startIndex > 1) {
            String index = shardingTableName.substring(startIndex + 1);
            if (index == null || "".equals(index.trim())) {
                return -1;
            }

            try {
                return Integer.parseInt(index);
            } catch (Exception ignore) {
            }
        }

        return -1;
    }

    public static void main(String[] args) {
    }

    /**
     * A null SQL is returned unchanged. Returning null also signals that the voucher table is
     * sharded but no slice resolved, which callers must tell apart from an unchanged SQL string.
     */
    public static String updateGLQuerySQL(long orgId, long periodId, String srcSql) {
        if (srcSql == null) {
            return srcSql;
        }

        String sqlCheckBuf = srcSql.toLowerCase();
        if (sqlCheckBuf.contains("gl_voucher") && isTableEnabledSharding("t_gl_voucher")) {
            String shardingTableName = getGLOrgPeriodShardingTableName(orgId, periodId);
            if (shardingTableName == null || "".equals(shardingTableName)) {
                return null;
            }

            /* 分表名称强制以小写的形式替换 */
            shardingTableName = shardingTableName.toLowerCase();
            // The entry table must be replaced first. The negative lookahead on the next line then
            // leaves both the original entry names and the newly inserted t_gl_voucherentry$2
            // alone. quoteReplacement is needed because the '$' in slice names would otherwise be
            // read as a group reference by replaceAll.
            srcSql =
                    IDataValueUtil.replaceIgnoreCase(srcSql, "t_gl_voucherentry", shardingTableName.replace("t_gl_voucher", "t_gl_voucherentry"));
            srcSql = srcSql.replaceAll("(?i)t_gl_voucher(?!entry)", Matcher.quoteReplacement(shardingTableName));
            return srcSql;
        }

        return srcSql;
    }

    /**
     * @param shardingFieldNameMap 分表字段集合
     * @param filterBuilder 输入的QFilterBuilder对象
     * @return 返回解开后的参数
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Set<Object>> parseShardingValue(Map<String, String> shardingFieldNameMap,
            QFilterBuilder filterBuilder) {
        if (shardingFieldNameMap == null || shardingFieldNameMap.isEmpty() || filterBuilder == null
                || filterBuilder.isEmpty()) {
            return Collections.emptyMap();
        }

        // Aliases and property names both map to the same index, so a filter on either one lands
        // in the same value set. This relies on keySet and values of the same map iterating in
        // matching order. An alias that equals its property name just maps to its index twice.
        final int shardingFieldCnt = shardingFieldNameMap.size();
        Map<String, Integer> fieldIndexMap = new HashMap<>(shardingFieldCnt);
        int valueCacheIndex = 0;
        for (String n : shardingFieldNameMap.keySet()) {
            fieldIndexMap.put(n, valueCacheIndex++);
        }
        valueCacheIndex = 0;
        for (String n : shardingFieldNameMap.values()) {
            fieldIndexMap.put(n, valueCacheIndex++);
        }
        Set<Object>[] shardingFieldValueArray = new Set[shardingFieldCnt];
        for (int i = 0; i < shardingFieldCnt; i++) {
            shardingFieldValueArray[i] = new HashSet<>(8);
        }

        /* 字段别名与属性名称均可匹配，并同时匹配其 ".id" 形式 */
        Set<String> keys = fieldIndexMap.keySet();

        // The names passed to collectFilterInfos include every alias and property name, both bare
        // and with a ".id" suffix.
        Set<String> keyIds = keys.stream().map(x -> x + ".id").collect(Collectors.toSet());
        keyIds.addAll(keys);
        /* 收集过滤条件中分表字段的取值 */
        filterBuilder.collectFilterInfos((filter, index) -> {
            if (filter.getValue() == null) {
                return;
            }

            String property = filter.getProperty();
            // The ".id" suffix is stripped so that, for example, "org.id in (1,2)" is indexed
            // under "org". Filters with null values are ignored, and collection values are
            // flattened into the set.
            if (filter.getProperty().endsWith(".id")) {
                property = property.replace(".id", "");
            }

            Integer f_index = fieldIndexMap.get(property);
            if (f_index != null) {
                if (filter.getValue() instanceof Collection) {
                    shardingFieldValueArray[f_index].addAll((Collection<?>)filter.getValue());
                } else {
                    shardingFieldValueArray[f_index].add(filter.getValue());
                }
            }
        }, keyIds.toArray(new String[0]));

        // The result is keyed by alias, in key order, and holds only fields that received at least
        // one value. For example, with {"forgid"→"org"} and the filter org.id in (1,2), the result
        // is {"forgid": {1,2}}.
        String[] shardingFieldNames = shardingFieldNameMap.keySet().toArray(new String[0]);
        Map<String, Set<Object>> resultMap = new LinkedHashMap<>(shardingFieldCnt);
        for (int i = 0; i < shardingFieldCnt; i++) {
            if (!shardingFieldValueArray[i].isEmpty()) {
                resultMap.put(shardingFieldNames[i], shardingFieldValueArray[i]);
            }
        }
        return resultMap;
    }

    public static Map<String, Set<Object>> parseShardingValue(IDataEntityType entityType, QFilterBuilder filterBuilder) {
        if (entityType == null) {
            return Collections.emptyMap();
        }

        String tableName = entityType.getAlias();
        // Checking sharding first ensures getShardingFields below returns non-null, so
        // Arrays.asList does not receive null.
        if (!isTableEnabledSharding(tableName)) {
            return Collections.emptyMap();
        }

        if (filterBuilder == null || filterBuilder.isEmpty()) {
            return Collections.emptyMap();
        }

        return parseShardingValue(
                FIXDBShardingHelper.parsePropFields(entityType.getProperties(), new HashSet<>(Arrays.asList(getShardingFields(tableName)))), filterBuilder);
    }

    public static Map<String, List<HintCondition>> buildShardingHintConditions(
            Map<String, Map<String, Set<Object>>> shardingFieldValueMap) {
        // Each slice table gets its own list of hint conditions, and the input's iteration order
        // is kept.
        if (shardingFieldValueMap == null || shardingFieldValueMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<HintCondition>> resultMap = new LinkedHashMap<>();
        shardingFieldValueMap
                .forEach((k, v) -> resultMap.put(k, buildSingleSliceHintConditions(v)));

        return resultMap;
    }

    /**
     * 构建分表Hint条件集合列表
     *
     * @param shardingFieldValueMap 输入的分表字段
     * @return 返回HintContext对应的Hint数组
     */
    public static List<HintCondition> buildSingleSliceHintConditions(Map<String, Set<Object>> shardingFieldValueMap) {
        if (shardingFieldValueMap == null || shardingFieldValueMap.isEmpty()) {
            return Collections.emptyList();
        }

        List<HintCondition> shardingHintConditions = new LinkedList<>();
        for (Map.Entry<String, Set<Object>> en : shardingFieldValueMap.entrySet()) {
            // Fields with a null key or no values are skipped, so an empty list means there is
            // nothing to hint on.
            if (en == null || en.getKey() == null || en.getValue().isEmpty()) {
                continue;
            }

            // The whole value set becomes one in_range condition per field.
            shardingHintConditions.add(new HintCondition(en.getKey(), FilterType.in_range, en.getValue()));
        }

        return shardingHintConditions;
    }

    public static <T> T doSharingTableOperation(String entityName, QFilterBuilder filterBuilder,
            BiFunction<ShardingHintContext, List<HintCondition>, T> processFunc) {
        // When XDB auto-optimisation is off, the function runs with a null context and null
        // conditions, so processFunc must accept nulls. A null entityName returns null without
        // calling the function at all.
        if (!OptimizeControlPanel.isXDBAutoOptimizeEnabled()) {
            return processFunc.apply(null, null);
        }

        if (entityName == null) {
            return null;
        }

        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // An empty builder is packed with a null filter before its sharding values are parsed.
        if (filterBuilder != null && filterBuilder.isEmpty()) {
            filterBuilder.pack((QFilter)null);
        }

        Map<String, Set<Object>> shardingFieldValueMap = parseShardingValue(entityType, filterBuilder);
        List<HintCondition> hintConditions = buildSingleSliceHintConditions(shardingFieldValueMap);
        // If the filters pin no sharding values, the function runs without a hint, just as it does
        // when optimisation is off.
        if (hintConditions.isEmpty()) {
            return processFunc.apply(null, null);
        } else {
            /* 在分表Hint上下文中执行操作，结束后关闭上下文 */
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet(entityType.getAlias(),
                    hintConditions.toArray(new HintCondition[0]))) {
                return processFunc.apply(ctx, hintConditions);
            }
        }
    }

    public static <T> T doSharingTableOperation(QueryBuilder queryBuilder,
            BiFunction<ShardingHintContext, List<HintCondition>, T> processFunc) {
        // The query's entity name and filters are reused, so the hint follows the same sharding
        // values the query filters on.
        return doSharingTableOperation(queryBuilder.getEntityName(),
                QFilterBuilder.create(queryBuilder.getFilters()), processFunc);
    }
}
