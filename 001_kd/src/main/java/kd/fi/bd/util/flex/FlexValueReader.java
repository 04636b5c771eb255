/*
 * Resolves accounting-dimension input values, matched by number or name, into the ids or master
 * ids of the base data or assistant data behind the dimension. batchGetFlexValue picks the query
 * entity and permission filters from the flex property and asks the MatchMode for the property to
 * match on. queryValue then loads a value-to-key multimap in one query. When throwException is
 * set, checkFlexValueUniqueness rejects values with no match or several matches before results are
 * mapped back in input order.
 */
package kd.fi.bd.util.flex;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.FibdApp;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.MasterBaseDataUtils;
import kd.fi.bd.util.OrgFilterUtils;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 核算维度取值工具类，需要注意仅针对具有基础资料或辅助资料取值范围的核算维度有效。
 *
 */
public class FlexValueReader
{
    /**
     * Field on bos_assistantdata_detail that is compared with the assistant type id, so only
     * entries of the dimension's own assistant type match.
     */
    private static final String ASSISTANT_GROUP = "group";
    /**
     * Org id passed to the base data and assistant data filter helpers, which decide which records
     * can be matched.
     */
    private final long mainOrgId;
    private final MatchMode matchMode;
    private final boolean throwException;
    /**
     * When true, queryValue returns the id column even if the entity has a master id field.
     */
    private final boolean forceReturnId;
    
    /**
     *
     * @param mainOrgId Long ,取值范围的控制组织是根据主套账簿对应的核算组织进行控制，通过主套账簿找到核算组织。
     * @param matchMode MatchMode , @see MatchMode
     */
    public FlexValueReader(final long mainOrgId, final MatchMode matchMode) {
        this(mainOrgId, matchMode, true);
    }
    
    /**
     *
     * @param mainOrgId Long ,取值范围的控制组织是根据主套账簿对应的核算组织进行控制，通过主套账簿找到核算组织。
     * @param throwException Boolean ,指是否直接抛出异常，默认为true
     *       此参数主要是控制批量处理时的行为，加入此开关，以便批量处理时能够统计到所有的无权限数据
     * @param matchMode MatchMode , @see MatchMode
     */
    public FlexValueReader(final long mainOrgId, final MatchMode matchMode, final boolean throwException) {
        this(mainOrgId, matchMode, throwException, false);
    }
    
    
    /**
     *
     * @param mainOrgId Long ,取值范围的控制组织是根据主套账簿对应的核算组织进行控制，通过主套账簿找到核算组织。
     * @param matchMode MatchMode , @see MatchMode
     * @param throwException Boolean ,指是否直接抛出异常，默认为true
     *   此参数主要是控制批量处理时的行为，加入此开关，以便批量处理时能够统计到所有的无权限数据
     * @param forceReturnId Boolean 强制返回id 默认为false 即如果存在主数据则返回主数据字段值
     * */
    public FlexValueReader(final long mainOrgId, final MatchMode matchMode, final boolean throwException, final boolean forceReturnId) {
        this.mainOrgId = mainOrgId;
        this.matchMode = matchMode;
        this.throwException = throwException;
        this.forceReturnId = forceReturnId;
    }
    
    /**
     * 批量取值范围内的核算维度值, 参数的顺序和返回的顺序保持一致
     *
     * @param flexField String 字段标识
     * @param values String[] 核算维度值
     * @return List<Object>
     * */
    public List<Object> batchGetFlexValue(final String flexField, final String... values) {
        
        final QFilterBuilder qFilterBuilder = new QFilterBuilder();
        final FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
        
        String queryEntity;
        // Only base data and assistant data dimensions can be resolved; the value type decides the
        // entity queried and the filters applied.
        switch (AssistValueType.getTypeEnum(flexProperty.getValueType())) {
            case baseData:
                queryEntity = flexProperty.getValueSource();
                final QFilter baseDatapermissionFilter = getBaseDataFilter(queryEntity);
                qFilterBuilder.add(baseDatapermissionFilter);
                
                if ("bos_adminorg".equals(queryEntity)) {
                    qFilterBuilder.add(OrgFilterUtils.getOrgFilterByEntityId(queryEntity, false));
                } else if ("bos_org".equals(queryEntity)) {
                    // An org function of 0 is treated as "10"; any other value is passed on as its
                    // decimal string, e.g. 15 becomes "15".
                    final String orgFunc = flexProperty.getOrgFunc() == 0 ? "10" : String.valueOf(flexProperty.getOrgFunc());
                    qFilterBuilder.add(OrgFilterUtils.getOrgFilterByViewType(orgFunc, false));
                }
                
                break;
            case assistData:
                queryEntity = "bos_assistantdata_detail";
                final long assistantTypeId = Long.parseLong(flexProperty.getAssistantType());
                final QFilter assistantPermissionFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, mainOrgId);
                qFilterBuilder.add(assistantPermissionFilter).addEqual(ASSISTANT_GROUP, assistantTypeId);
                break;
            // Other value types yield a single-element list holding an empty string, whatever
            // values were passed.
            default: return Collections.singletonList("");
        }
        
        // matchMode chooses the entity's number or name property; its name is both the IN filter
        // column and the key column of the multimap.
        final DynamicProperty filterProp = matchMode.parser.getProperty(queryEntity);
        qFilterBuilder.addIn(filterProp.getName(), values);
        
        // All filters go into a single query, so the values are looked up together rather than one
        // call per value.
        final Multimap<Object, Object> valuesMap = queryValue(queryEntity, qFilterBuilder.toArray(), filterProp.getName());
        
        if (throwException) this.checkFlexValueUniqueness(flexProperty.getGLName(), values, valuesMap, filterProp.getDisplayName().getLocaleValue());
        
        return Arrays.stream(values).map(value -> {
            // String.valueOf turns null into "null", so only an empty string is caught by the
            // emptiness test; a null value falls through to containsKey and yields null when
            // absent.
            if (StringUtils.isEmpty(String.valueOf(value)) || (!valuesMap.containsKey(value))) return null;
            // With several matches, which can only reach here when throwException is false, the
            // first element of the HashMultimap's set is taken, and that set has no defined order.
            return valuesMap.get(value).iterator().next();
        }).collect(Collectors.toList());
    }
    
    /**
     * An unmatched value fails unless it is an empty string, and more than one distinct key fails.
     * Because the multimap holds a set per key, rows sharing one returned key count as a single
     * match.
     */
    private void checkFlexValueUniqueness(final String flexName, final Object[] values, final Multimap<Object, Object> valuesMap, final String filterPropName) {
        for (final Object value : values) {
            switch (valuesMap.get(value).size()) {
                case 0:
                    if (StringUtils.isNotEmpty(String.valueOf(value)))
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s：根据%2$s=%3$s找不到对应的维度值。", "FlexValueReader_0", FibdApp.instance.commonModule()), flexName, filterPropName, value));
                    break;
                case 1:
                    break;
                default: throw new KDBizException(String.format(ResManager.loadKDString("%1$s：根据%2$s=%3$s找到多个维度值。", "FlexValueReader_1", FibdApp.instance.commonModule()), flexName, filterPropName, value));
            }
        }
    }
    
    protected QFilter getBaseDataFilter(final String entityId) {
        // A null filter from the helper is replaced by the always-true 1=1 filter, so the builder
        // always receives a filter.
        return Optional.ofNullable(BaseDataServiceHelper.getBaseDataFilter(entityId, mainOrgId)).orElseGet(() -> QFilter.of("1=1"));
    }
    
    /**
     * Loads pairs of match value and returned key; e.g. rows (A01, 11) and (A01, 12) give key A01
     * two values, which checkFlexValueUniqueness then reports.
     */
    Multimap<Object, Object> queryValue(final String queryEntity, final QFilter[] qFilters, final String filterProp) {
        final Multimap<Object, Object> multimap = HashMultimap.create();
        final String masterIdField = MasterBaseDataUtils.getMasterIdField(queryEntity);
        // The master id field is read unless forceReturnId is set or the entity has none, in which
        // case id is read.
        final String pkField = (forceReturnId || StringUtils.isEmpty(masterIdField)) ? "id" : masterIdField;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FlexValueReader#queryValue", queryEntity, String.join(",", filterProp, pkField), qFilters, null)) {
            dataSet.forEachRemaining(row -> multimap.put(row.get(filterProp), row.get(pkField)));
        }
        return multimap;
    }
    
    interface Parser
    {
        DynamicProperty getProperty(final String entityId);
    }
    
    public enum MatchMode
    {
        NUMBER(entityId -> {
            // The cast requires the entity to be a basedata type; any other type raises
            // ClassCastException.
            final BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityId);
            return dataEntityType.getProperty(dataEntityType.getNumberProperty());
        }),
        NAME(entityId -> {
            final BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityId);
            return dataEntityType.getProperty(dataEntityType.getNameProperty());
        });
        
        private final Parser parser;
        
        MatchMode(final Parser parser) {
            this.parser = parser;
        }
    }
}
