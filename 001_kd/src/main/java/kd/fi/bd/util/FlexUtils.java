/*
 * Helpers for the gl module's flex (assist) dimensions. Dimension codes are resolved to ids
 * through a per-thread cached map built from bd_asstacttype, and then to FlexProperty metadata;
 * most other methods start from that lookup. Report filters or code-to-value maps are turned into
 * AssistFilterEntry lists. Dimension values can be converted to master ids, packed into
 * FlexEntireData and saved to T_GL_ASSIST on the gl route, which returns an assist id. Two
 * builders clone the gl_balance or gl_voucher metadata, attach one assist join property per
 * dimension, and return that entity with its QFilters and select fields.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.ThreadCacheKey;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.exception.BOSException;

import org.apache.commons.lang3.tuple.Triple;

public class FlexUtils {

    private static final String ASSIST_DB = "gl_assist_bd";

    private static final String ASSIST_TXT = "gl_assist_txt";

    private static final String ASSIST_TYPE = "bd_asstacttype";

    private static final String VASSGRP_ALIAS_PREFIX = "vassgrp_";

    /**
     * Voucher assist joins are added under the entries entity, so a dimension X is addressed as
     * entries.vassgrp_X in filters and select fields.
     */
    private static final String VOUCHER_ASSIST_ORM_PREFIX = "entries." + VASSGRP_ALIAS_PREFIX;

    /**
     * 辅助核算表名
     */
    public static final String T_GL_ASSIST = "T_GL_ASSIST";

    /**
     * 'gl'
     */
    public static final String GL = "gl";

    private static Log logger = LogFactory.getLog(FlexUtils.class);

    private FlexUtils(){}

    /**
     * 获得所有的核算维度ID（包含有效和无效）Map
     * @return Map<核算维度编码, 核算维度id>
     */
    public static Map<String, Long> getAllFlexFieldIdMap() {
        // Cached per thread under a fixed key, so bd_asstacttype is read from the cache once per
        // thread-cache lifetime. The null filter loads every record.
        return ThreadCache.get(FlexUtils.class.getName() + "#getAllFlexFieldIdMap", () -> {
            Map<Object, DynamicObject> allFlexCacheMap = BusinessDataServiceHelper.loadFromCache(ASSIST_TYPE, "id,flexfield", null);
            // If two records share a flexfield code, the later one's id wins.
            return allFlexCacheMap.values().stream().collect(Collectors.toMap(x -> x.getString("flexfield"),
                    x -> x.getLong("id"), (oldVal, newVal) -> newVal));
        });
    }

    /**
     * 根据报表查询参数构建核算维度查询内容
     * @param reportQueryParam      报表查询参数
     * @return
     */
    public static List<AssistFilterEntry> buildAssistFilterInfo(ReportQueryParam reportQueryParam) {
        List<FilterItemInfo> filterItemInfos = reportQueryParam.getFilter().getFlexFilterItems();
        // A LinkedHashMap keeps the filter-item order. A repeated property name keeps its last
        // value, and each item's value is cast to a Set.
        Map<String, Set<Object>> flexFilterMap = filterItemInfos.stream().collect(
                Collectors.toMap(FilterItemInfo::getPropName, (x)-> (Set<Object>) x.getValue(), (oldValue, newValue) -> newValue, LinkedHashMap::new));

        // The cache key is built from reportQueryParam's string form, so calls that render the
        // same string within a thread reuse the first result.
        return ThreadCache.get(String.format("kd.fi.bd.util.FlexUtils.buildAssistFilterInfo-%s", reportQueryParam),
                () -> loadAssistFilterInfo(flexFilterMap), true);
    }

    /**
     * 构建核算维度查询内容
     * @param flexFilterMap         核算维度查询内容，格式：<核算维度编码,<过滤值集合>>
     * @return
     */
    public static List<AssistFilterEntry> loadAssistFilterInfo(Map<String, Set<Object>> flexFilterMap) {
        Set<String> props = flexFilterMap.keySet();
        // Returns early so that no metadata lookup runs for an empty map.
        if (props.isEmpty()) {
            return Collections.emptyList();
        }
        // A code that cannot be resolved still produces an entry, but with a null FlexProperty.
        Map<String, FlexProperty> propInfos = batchGetFlexProperty(props.toArray(new String[0]));
        return props.stream().map(k -> new AssistFilterEntry(k, flexFilterMap.get(k), propInfos.get(k))).
                collect(Collectors.toList());
    }

    /**
     *
     * 获取报表过滤条件中的核算维度条件构建 AssistFilterEntry
     *
     * @param reportFilter
     * @return
     */
    public static Collection<AssistFilterEntry> buildAssistFilterInfo(FilterInfo reportFilter, Object obj) {
        // 核算维度类型 => 核算维度值
        Map<String, Set<Object>> propValues = new HashMap<>(8);
        // Collected from the filter items before any values are read, so every flex filter item
        // yields an entry even if no value is found for it.
        List<String> props = reportFilter.getFlexFilterItems().stream()
                .map(FilterItemInfo::getPropName)
                .collect(Collectors.toList());
        // In export mode the values come from the filter items themselves. Otherwise they are read
        // from obj, which must then be a DynamicObject.
        if (isExport(reportFilter)) {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                HashSet valSet = (HashSet) itemInfo.getValue();
                // An empty selection still registers the key. The resulting empty value set makes
                // the ORM builders use a LEFT join instead of an "in" filter.
                if (valSet.isEmpty()) {
                    propValues.computeIfAbsent(assType, v -> new HashSet<>());
                } else {
                    propValues.computeIfAbsent(assType, v -> new HashSet<>(1))
                            .addAll(valSet);
                }
            }
        } else {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                // Only dimensions that exist on obj and hold a non-null base data object
                // contribute their id. The rest fall back to an empty set further down.
                if (((DynamicObject)obj).containsProperty(assType)) {
                    DynamicObject valueDyn = ((DynamicObject)obj).getDynamicObject(assType);
                    if (valueDyn != null) {
                        propValues.computeIfAbsent(assType, v -> new HashSet<>(1))
                                  .add(valueDyn.get("id"));
                    }
                }
            }
        }
        // This is checked after the loop, so the collected values are discarded when there are no
        // flex items.
        if (props.isEmpty()) {
            return Collections.EMPTY_SET;
        }
        Map<String, FlexProperty> propInfos = batchGetFlexProperty(props.toArray(new String[0]));
        // Missing values are replaced by an empty HashSet, so no entry carries a null filter set.
        return props.stream().map(k -> new AssistFilterEntry(k, propValues.get(k) == null ? new HashSet(0) : propValues.get(k), propInfos.get(k))).
                collect(Collectors.toList());
    }

    /**
     * 过滤条件中是否包含导出信息
     *
     * @param filterInfo
     * @return
     */
    private static boolean isExport(FilterInfo filterInfo) {
        if(filterInfo.getFilterItems("exportexcel")!=null) {
            List<FilterItemInfo> listExps = filterInfo.getFilterItems("exportexcel");
            // Export mode requires exactly one exportexcel item whose value is "all" or "single".
            if (listExps.size() == 1) {
                FilterItemInfo eInfo = listExps.get(listExps.size() - 1);
                if ("all".equals(eInfo.getValue()) || "single".equals(eInfo.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 批量获取核算维度属性
     * @param flexFields        核算维度编码
     * @return  <核算维度编码, 核算维度属性>
     */
    public static Map<String, FlexProperty> batchGetFlexProperty(String... flexFields) {
        if (flexFields == null || flexFields.length == 0) {
            return Collections.emptyMap();
        }
        Map<String, Long> flexFieldIdMap = getAllFlexFieldIdMap();
        if (flexFieldIdMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // Unknown codes and ids that are not positive are dropped. For example, codes {a, b} where
        // only a is known give a one-element list, and the returned map has no key b.
        List<Long> flexIdList = Arrays.stream(flexFields).map(flexFieldIdMap::get)
                .filter(x -> x != null && x > 0).collect(Collectors.toList());
        if (flexIdList.isEmpty()) {
            return Collections.emptyMap();
        }
        List<FlexProperty> flexPropertyList = FlexEntityMetaUtils.getFlexProperty(flexIdList);
        // The map is keyed by each FlexProperty's own flex field; a duplicate keeps the later
        // property.
        return flexPropertyList.stream().collect(Collectors.toMap(FlexProperty::getFlexField, x -> x, (oldVal, newVal) -> newVal));
    }

    /**
     * 获取指定的核算维度属性
     * @param flexField 核算维度编码
     * @return
     */
    public static FlexProperty getFlexProperty(String flexField) {
        // Returns null when the code cannot be resolved.
        return batchGetFlexProperty(flexField).get(flexField);
    }

    /**
     * 转换指定核算维度的值，如果是基础资料则重新获取对应的主版ID
     * @param flexField 核算维度编码
     * @param value     核算维度值
     * @return
     */
    public static Object reloadBaseDataValue(String flexField, Object value) {
        if (flexField == null || value == null) {
            return value;
        }
        return reloadBaseDataValue(getFlexProperty(flexField), value);
    }

    /**
     * 转换指定核算维度的值，如果是基础资料则重新获取对应的主版ID
     * @param flexProperty      核算维度属性
     * @param value             核算维度值
     * @return
     */
    public static Object reloadBaseDataValue(FlexProperty flexProperty, Object value) {
        if (flexProperty == null || value == null) {
            return value;
        }
        // Values of value type "3" are returned unchanged. All others are mapped to a master id
        // through the property's value source.
        if ("3".equalsIgnoreCase(flexProperty.getValueType())) {
            return value;
        }
        // Cached per thread by value source and value, so repeated conversions of the same value
        // do not call reloadMasterId again.
        return ThreadCache.get(ThreadCacheKey.getReloadFlexMasterIdKey(flexProperty.getValueSource(), value),
                () -> MasterBaseDataUtils.reloadMasterId(flexProperty.getValueSource(), value));
    }

    /**
     * 保存核算维度
     *
     * @param flexFieldToValue   Map，核算维度编号 => 核算维度值
     * @param isReLoadMasterId 如果核算维度为基础资料时，是否传入主数据id，true:是，false:否
     * @return 辅助核算ID
     */
    public static long saveFlexData(Map<String, Object> flexFieldToValue, boolean isReLoadMasterId) {
        Objects.requireNonNull(flexFieldToValue);
        // An empty map returns 0 without saving. A null map throws NullPointerException because of
        // the check above.
        if (flexFieldToValue.isEmpty()) {
            return 0L;
        }
        return saveSingleFlexData(buildFlexEntireData(flexFieldToValue, isReLoadMasterId));
    }

    public static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldToValue, boolean isReLoadMasterId) {
        Map<String, FlexProperty> flexPropertyMap = FlexUtils.batchGetFlexProperty(flexFieldToValue.keySet().toArray(new String[0]));
        Map<FlexProperty, Object> flexPropValueMap = new HashMap<>();
        // Codes that have no FlexProperty are silently left out of the saved data.
        flexFieldToValue.entrySet().stream().filter(x -> flexPropertyMap.containsKey(x.getKey())).forEach(x -> flexPropValueMap.put(flexPropertyMap.get(x.getKey()), x.getValue()));
        return buildFlexEntireDataByProperty(flexPropValueMap, isReLoadMasterId);
    }

    public static FlexEntireData buildFlexEntireDataByProperty(Map<FlexProperty, Object> flexPropValueMap, boolean isReLoadMasterId) {
        // 构建参数数据
        List<FlexEntireData.FlexData> flexDataList = new ArrayList<>(flexPropValueMap.size());
        FlexEntireData flexEntireData = new FlexEntireData();
        flexPropValueMap.forEach((flexProperty, value) -> {
            // Null values are skipped, so those dimensions are absent from the flex data list.
            if (null == value) {
                return;
            }
            boolean isTxtType = "3".equals(flexProperty.getValueType());
            // When reloading, a master id of 0 or less drops that dimension entirely instead of
            // saving the raw value.
            if (!isTxtType && isReLoadMasterId) {
                long masterId = MasterBaseDataUtils.reloadMasterId(flexProperty.getValueSource(), value);
                if (masterId > 0) {
                    flexDataList.add(createSinlgeFlexData(flexEntireData, flexProperty, masterId));
                }
            } else {
                flexDataList.add(createSinlgeFlexData(flexEntireData, flexProperty, value));
            }
        });
        flexEntireData.setFlexDatas(flexDataList);
        return flexEntireData;
    }

    private static FlexEntireData.FlexData createSinlgeFlexData(FlexEntireData flexEntireData, FlexProperty flexProperty, Object value) {
        FlexEntireData.FlexData flexData = flexEntireData.new FlexData(flexProperty, value);
        // Value type "3" is stored as STRING and every other type as LONG, matching the split used
        // for the master-id reload.
        FlexEntireData.FlexFieldDataType flexFieldDataType = "3".equals(flexProperty.getValueType()) ? FlexEntireData.FlexFieldDataType.STRING : FlexEntireData.FlexFieldDataType.LONG;
        flexData.setDbType(flexFieldDataType);
        return flexData;
    }

    private static Long saveSingleFlexData(FlexEntireData flexEntireData) {
        // 按 gl 路由保存到 T_GL_ASSIST
        return FlexService.saveFlexData(getMainEntityType(), flexEntireData);
    }

    /**
     * Built lazily on first save and reused: an entity with alias T_GL_ASSIST and the gl route
     * key, which serves as the save target.
     */
    private static MainEntityType MAIN_ENTITY_TYPE = null;

    private static MainEntityType getMainEntityType() {
        if (null == MAIN_ENTITY_TYPE) {
            MAIN_ENTITY_TYPE = new MainEntityType();
            MAIN_ENTITY_TYPE.setAlias(T_GL_ASSIST);
            MAIN_ENTITY_TYPE.setDBRouteKey(GL);
        }
        return MAIN_ENTITY_TYPE;
    }

    /**
     * 构建余额表的动态ORM结构
     * @param flexFilter (核算维度编码,(核算维度过滤值集合))
     * @return 动态实体、OQL查询条件、查询字段集合
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(Map<String, Set<Object>> flexFilter) {
        try {
            Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(flexFilter.keySet().toArray(new String[0]));
            // Cloned so that the added join properties do not change the cached gl_balance
            // metadata.
            MainEntityType balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_balance").clone();
            List<QFilter> qFilters = new ArrayList<>(propInfos.size());
            List<String> selectFields = new ArrayList<>(propInfos.size());
            for (Map.Entry<String, FlexProperty> entry: propInfos.entrySet()) {
                FlexProperty flexProperty = entry.getValue();
                // A dimension with an empty value source joins the text assist type; any other
                // joins the base data assist type. Each is cloned per dimension.
                DynamicObjectType type = StringUtils.isEmpty(flexProperty.getValueSource()) ? (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_TXT).clone() :
                        (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_DB).clone();
                BasedataProp prop = new BasedataProp();
                prop.setAlias("fassgrpid");
                prop.setName("assgrp_"+entry.getKey());
                prop.setComplexType(type);
                ((LongProp)type.getProperties().get("id")).setAlias("fid");
                balEntity.addProperty(prop);

                String flexField = "assgrp_" + entry.getKey();
                // A non-empty filter adds an asstype equality check and an assval "in" check. An
                // empty filter adds a LEFT join hint on .hg under the asstype condition, so no
                // value restriction applies.
                if (!flexFilter.get(entry.getKey()).isEmpty()) {
                    qFilters.add(new QFilter(flexField + ".asstype", "=", entry.getKey()));
                    qFilters.add(new QFilter(flexField + ".assval", "in", flexFilter.get(entry.getKey())));
                }else {
                    qFilters.add(QFilter.join(flexField, flexField + ".hg", new QFilter(flexField + ".asstype", "=", entry.getKey()), ORMHint.JoinHint.LEFT, false));
                }
                // For example, key "dept" yields the select field "assgrp_dept.assval dept".
                selectFields.add(String.format("%s.assval %s", flexField, entry.getKey()));
            }
            return Triple.of(balEntity, qFilters, selectFields);
        } catch (CloneNotSupportedException e) {
            // A clone failure is logged and rethrown as a KDException with systemError.
            logger.error(e.getMessage(), e);
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 构建凭证分录的动态ORM结构
     * @param assistFilterItems 核算维度查询信息
     * @param assistAlia        辅助核算字段别名
     * @return
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnVoucher(Collection<AssistFilterEntry> assistFilterItems, String assistAlia, boolean isUseFlexPropAsAlias) {
        try {
            MainEntityType voucherEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_voucher").clone();
            // Join properties go on the entries entity of the cloned voucher type, which matches
            // the entries. prefix used in the paths.
            EntityType entriesType = (EntityType)voucherEntity.getAllEntities().get("entries");
            List<QFilter> qFilters = new ArrayList<>(assistFilterItems.size());
            List<String> selectFields = new ArrayList<>(assistFilterItems.size());
            int index = 0;
            for (AssistFilterEntry entry: assistFilterItems) {
                // Manual assist entries join the text assist type; all others join the base data
                // type.
                DynamicObjectType type = entry.isManualAssist() ? (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_TXT).clone() :
                        (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_DB).clone();
                BasedataProp prop = new BasedataProp();
                prop.setAlias(assistAlia);
                prop.setName(VASSGRP_ALIAS_PREFIX + entry.getProperty());
                prop.setComplexType(type);
                ((LongProp)type.getProperties().get("id")).setAlias("fid");
                entriesType.addProperty(prop);

                String flexField = VOUCHER_ASSIST_ORM_PREFIX + entry.getProperty();
                if (!entry.getFilterVals().isEmpty()) {
                    qFilters.add(new QFilter(flexField + ".asstype", "=", entry.getProperty()));
                    qFilters.add(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
                } else {
                    qFilters.add(QFilter.join(flexField, flexField + ".hg", new QFilter(flexField + ".asstype", "=", entry.getProperty()), ORMHint.JoinHint.LEFT, false));
                }
                if (isUseFlexPropAsAlias) {
                    selectFields.add(String.format("%s.assval %s", flexField, entry.getProperty()));
                } else {
                    // Without dimension aliases, columns are named by position: assval, assval1,
                    // assval2 in iteration order.
                    selectFields.add(String.format("%s.assval assval%s", flexField, index == 0 ? "" : index));
                }
                index++;
            }
            return Triple.of(voucherEntity, qFilters, selectFields);
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }
}
