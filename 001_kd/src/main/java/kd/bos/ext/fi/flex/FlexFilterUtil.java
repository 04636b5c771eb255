/*
 * Builds query filters that limit which values a flexible accounting dimension may take, from
 * filter conditions stored as JSON in gl_assgrpfilter rows for an org, account table, account and
 * assist type. getAssgrpFilter checks its arguments and loads the best-matching stored condition.
 * It replaces current-user-department compare types with explicit org value lists, then turns the
 * condition into a QFilter. When the filtered entity is bos_org, conditions on parent fields
 * become id-in lists of subordinate orgs. checkAssgrpFilter tests one value against that filter,
 * while the bank-account path runs a plugin class named in gl_flexplugin to filter an F7 selection
 * list.
 */
package kd.bos.ext.fi.flex;

import com.google.common.collect.ImmutableSet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.fi.gl.flexplugin.AbstractCustomFlexFilter;
import kd.bos.ext.fi.gl.flexplugin.FilterArgs;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.QFBuilder;

/**
 * 核算维度过滤工具类
 *
 */
public class FlexFilterUtil {

    // 银行账户类基础资料实体
    private static final Set<String> BANK_ACCOUNT_ENTITY = ImmutableSet.of("bd_accountbanks", "am_accountbank",
            "cas_accountcash", "ifm_inneracct");

    /**
     * Every member is static, so the class is never instantiated.
     */
    private FlexFilterUtil() {
    }

    /**
     * Keys are org flag field names as they appear in filter rows; values are org view type codes.
     * Only getOrgViewType reads it, and it falls back to "15" when no row uses one of these keys.
     */
    private static final Map<String, String> ORG_VIEW_MAP = new HashMap<>();

    /**
     * Written to only when a bank filter plugin throws.
     */
    private static final Log log = LogFactory.getLog("FlexFilterUtil");

    private static final String BOS_ORG = "bos_org";
    private static final String GL_ASSGRPFILTER = "gl_assgrpfilter";
    private static final String ID = "id";
    private static final String ORG = "org";
    private static final String ACCOUNTTABLE = "accounttable";
    private static final String ENABLE = "enable";
    private static final String ENTRYENTITY_ASSGRP = "entryentity.assgrp";
    private static final String ENTRYENTITY_ACCOUNT = "entryentity.account";
    private static final String ENTRYENTITY_FILTERCONDITION_TAG = "entryentity.filtercondition_tag";
    /**
     * Used by parseToFilterValue to turn Boolean org field values into filter strings.
     */
    private static final String TRUE_STR = "1";
    private static final String FALSE_STR = "0";
    private static final String COMMA = ",";
    private static final String POINT = ".";
    /**
     * Escaped for String.split, since a bare "." is a regex that matches every character.
     */
    private static final String POINT_REGEX = "\\.";
    private static final String PARENT = "parent";
    private static final String AND = "and";
    private static final String OR = "or";

    // 动态表单中 组织字段标识与组织视图映射
    static {
        // Filled once at class load; the shown code only reads the map afterwards.
        ORG_VIEW_MAP.put("fisadministrative", "01");
        ORG_VIEW_MAP.put("fispurchase", "02");
        ORG_VIEW_MAP.put("fissale", "03");
        ORG_VIEW_MAP.put("fisproduce", "04");
        ORG_VIEW_MAP.put("fisinventory", "05");
        ORG_VIEW_MAP.put("fisqc", "06");
        ORG_VIEW_MAP.put("fisbankroll", "08");
        ORG_VIEW_MAP.put("fisasset", "09");
        ORG_VIEW_MAP.put("fisaccounting", "10");
        ORG_VIEW_MAP.put("fishr", "11");
        ORG_VIEW_MAP.put("fisscc", "12");
        ORG_VIEW_MAP.put("fisbudget", "13");
    }

    /**
     * A false result makes getAssgrpFilter return null, meaning no restriction. Org and assist
     * type must be non-zero, and at least one of account table or account must be non-zero. For
     * example, (5, 0, 7, 3) passes and (5, 0, 0, 3) fails.
     */
    private static boolean checkArgument(long orgId, long accountTableId, long accountId,
                                         long assistTypeId) {
        if (orgId == 0L) {
            return false;
        }
        if (accountTableId == 0L && accountId == 0L) {
            return false;
        }
        return assistTypeId != 0L;
    }

    /**
     * The returned conditions go to the query as one array. The account condition always admits
     * account 0, so the default row comes back with any account-specific rows and
     * getFlexBdValueCondition can fall back to it.
     */
    private static QFilter[] buildFilters(long orgId, long accountTableId, List<Long> accIdList,
                                          long assistTypeId) {
        QFilter orgFilter = new QFilter(ORG, "=", orgId);

        QFilter enableFilter = new QFilter(ENABLE, "=", true);

        QFilter assistTypeFilter = new QFilter(ENTRYENTITY_ASSGRP, "=", assistTypeId);

        QFilter accountFilter;
        // An empty list comes from account 0, a non-positive id, or an unknown account; then only
        // default rows match.
        if (accIdList.isEmpty()) {
            // 这里意味着科目不存在
            accountFilter = new QFilter(ENTRYENTITY_ACCOUNT, "=", 0L);
        } else {
            // 因为科目编号可能存在重复的id，所以需要用in
            // in的时候为了解决，科目可以取所有的科目版本 还需要将0这个ID加入
            List<Long> accIdListTemp = new ArrayList<>(accIdList.size() + 1);
            // Copied into a new list so the 0 added next does not change the caller's list.
            accIdListTemp.addAll(accIdList);
            accIdListTemp.add(0L);
            accountFilter = new QFilter(ENTRYENTITY_ACCOUNT, "in", accIdListTemp);
        }
        // With account table 0 the table is not constrained, so rows for any account table of the
        // org match.
        if (accountTableId > 0) {
            QFilter accountTableFilter = new QFilter(ACCOUNTTABLE, "=", accountTableId);
            return new QFilter[]{orgFilter, accountTableFilter, enableFilter, assistTypeFilter,
                    accountFilter};
        }
        return new QFilter[]{orgFilter, enableFilter, assistTypeFilter, accountFilter};
    }

    /**
     * Returns the ids of every bd_accountview row that shares both masterid and number with the
     * given account, which normally includes the account itself. Matching on number as well keeps
     * renamed or renumbered accounts with the same master out of the result.
     */
    private static List<Long> getSameMasterIdAndNumberAccountIdList(long accountId) {
        if (accountId <= 0L) {
            return Collections.emptyList();
        }
        DynamicObject accDyn =
                BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview",
                        String.join(COMMA, "masterid", "number"));
        if (accDyn == null) {
            return Collections.emptyList();
        }
        // 以下处理是为了避免将所有重名的科目都搜出来，目前以编码为准
        QFilter masterIdFilter =
                new QFilter("masterid", "=", accDyn.getLong("masterid"));
        QFilter numFilter = new QFilter("number", "=", accDyn.getString("number"));
        List<Object> accPkList = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                new QFilter[]{masterIdFilter, numFilter}, null, -1);
        // Primary keys come back as Objects and are parsed through toString into Longs.
        return accPkList.stream().map(x -> Long.valueOf(x.toString()))
                .collect(Collectors.toList());
    }

    /**
     * Collects account id to filter JSON for all matching rows. It picks the account's own JSON,
     * then the first non-blank JSON among same-number versions in accIdList order, then the
     * account-0 default. It deserializes the winner, or returns null when none is non-blank.
     */
    private static FlexBDValueCondition getFlexBdValueCondition(long orgId, long accountTableId,
                                                                long accountId, long assistTypeId) {
        Map<Long, String> accountFilterMap = new HashMap<>(8);
        List<Long> accIdList = getSameMasterIdAndNumberAccountIdList(accountId);

        QFilter[] filters = buildFilters(orgId, accountTableId, accIdList, assistTypeId);

        try (DataSet ds =
                     QueryServiceHelper.queryDataSet(FlexFilterUtil.class.getName(), GL_ASSGRPFILTER,
                             String.join(COMMA, ENTRYENTITY_ACCOUNT, ENTRYENTITY_FILTERCONDITION_TAG),
                             filters, null)) {

            // When several rows share an account id, the last one read overwrites the earlier ones
            // in the map.
            for (Row row : ds) {
                accountFilterMap.put(row.getLong(ENTRYENTITY_ACCOUNT),
                        row.getString(ENTRYENTITY_FILTERCONDITION_TAG));
            }
        }
        // 优先取当前科目的过滤条件，其次取同编码其他版本科目的，最后取默认（科目为0）的
        String filterJson = accountFilterMap.get(0L);
        // The label lets the loop leave the whole if-block. Trace: accountId 7, accIdList [7, 9],
        // map {0:"A", 9:"B"}. Account 7 is blank, the loop skips 7 and finds 9, so "B" wins. If 9
        // were also blank, the default "A" would stay.
        find:
        if (accountId > 0L) {
            String accountFilter = accountFilterMap.get(accountId);
            if (StringUtils.isBlank(accountFilter)) {
                for (long accId : accIdList) {
                    String accFilter = accountFilterMap.get(accId);
                    if (StringUtils.isNotBlank(accFilter)) {
                        filterJson = accFilter;
                        break find;
                    }
                }
            } else {
                filterJson = accountFilter;
            }
        }
        // A blank or missing JSON gives null, which callers treat as no restriction.
        if (StringUtils.isNotBlank(filterJson)) {
            return SerializationUtils.fromJsonString(filterJson, FlexBDValueCondition.class);
        }
        return null;
    }

    /**
     * Rows of the deserialized condition are changed in place, and the same condition object is
     * returned.
     */
    private static FilterCondition getFilterCondition(FlexBDValueCondition flexBDValueCondition,
                                                      long orgId, MainEntityType mainEntityType) {
        // 替换初始条件中的当前用户所在部门等条件
        FilterCondition filterCondition = flexBDValueCondition.getFilterCondition();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow simpleFilterRow : filterRows) {
            handleFilterRow(simpleFilterRow, orgId, mainEntityType);
        }
        return filterCondition;
    }

    /**
     * Current-user-department compare types become an org-in list of values read from bos_org. The
     * single-department case uses only orgId. The multi-department case uses orgId's subordinates
     * in the view type returned by getOrgFieldFuncType. Other compare types are left untouched.
     * Here orgId stands in for the current user's department.
     */
    private static void handleFilterRow(SimpleFilterRow simpleFilterRow, long orgId,
                                        MainEntityType mainEntityType) {
        String compareType = simpleFilterRow.getCompareType();
        if (CompareTypeEnum.CURRENTUSERDEPT.getId().equals(compareType)) {
            simpleFilterRow.setCompareType(CompareTypeEnum.ORGIN.getId());
            String fieldOnCurEntity = simpleFilterRow.getFieldName();
            // Drops the first path segment, so "dept.number" reads "number" from bos_org. A name
            // without a dot gives indexOf -1 and is kept whole.
            String fieldOnOrgEntity =
                    fieldOnCurEntity.substring(fieldOnCurEntity.indexOf(POINT) + 1);
            simpleFilterRow.setValue(
                    getOrgFilterValues(Collections.singletonList(orgId), fieldOnOrgEntity));
        } else if (CompareTypeEnum.CURRENTUSERDEPTS.getId().equals(compareType)) {
            simpleFilterRow.setCompareType(CompareTypeEnum.ORGIN.getId());
            String fieldOnCurEntity = simpleFilterRow.getFieldName();
            String fieldOnOrgEntity =
                    fieldOnCurEntity.substring(fieldOnCurEntity.indexOf(POINT) + 1);
            // 获取查找组织时所使用的函数类型
            String orgViewType = FlexFilterUtil.getOrgFieldFuncType(fieldOnCurEntity, mainEntityType);
            // The view type string is parsed as a Long here, so the value from getOrgFieldFuncType
            // must be numeric.
            List<Long> orgIdList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(orgViewType),
                    Collections.singletonList(orgId), Boolean.TRUE);
            List<FilterValue> values = getOrgFilterValues(orgIdList, fieldOnOrgEntity);
            simpleFilterRow.setValue(values);
        }
    }

    /**
     * 获取组织字段查找组织时使用的函数
     *
     * @param fieldOnCurEntity 字段在当前实体上的名称
     * @return 组织查找函数类型
     */
    private static String getOrgFieldFuncType(String fieldOnCurEntity,
                                              MainEntityType mainEntityType) {
        // Looks up the field one level above the last segment. "dept.number" checks "dept", and a
        // single segment such as "dept" checks itself. The result is that field's org function
        // when it is an OrgProp with a non-null function, and "15" otherwise.
        Map<String, IDataEntityProperty> map = mainEntityType.getAllFields();
        String[] fieldArray = fieldOnCurEntity.split(POINT_REGEX);
        // split drops trailing empty strings, so a name made only of dots yields an empty array.
        if (ArrayUtils.isEmpty(fieldArray)) {
            return "15";
        }
        int index = fieldArray.length <= 1 ? 0 : fieldArray.length - 2;
        Object prop = map.get(fieldArray[index]);
        if (prop instanceof OrgProp) {
            OrgProp orgProp = (OrgProp) prop;
            return orgProp.getOrgFunc() == null ? "15" : orgProp.getOrgFunc();
        } else {
            return "15";
        }
    }

    /**
     * One bos_org query reads the single field for every id in the list and makes one FilterValue
     * per returned row. Ids with no org row add nothing, and order follows the DataSet.
     */
    private static List<FilterValue> getOrgFilterValues(List<Long> orgIdList,
                                                        String fieldOnOrgEntity) {
        List<FilterValue> filterValues = new ArrayList<>(orgIdList.size());
        QFilter idFilter = new QFilter(ID, "in", orgIdList);
        try (DataSet ds = QueryServiceHelper.queryDataSet(FlexFilterUtil.class.getName(), BOS_ORG,
                fieldOnOrgEntity, idFilter.toArray(), null)) {
            for (Row row : ds) {
                filterValues.add(parseToFilterValue(row.get(fieldOnOrgEntity)));
            }
        }
        return filterValues;
    }

    /**
     * Booleans map to "1" or "0"; everything else goes through String.valueOf, so a null field
     * value becomes the text "null".
     */
    private static FilterValue parseToFilterValue(Object value) {
        FilterValue filterValue = new FilterValue();
        if (value instanceof Boolean) {
            boolean booleanValue = (Boolean) value;
            value = booleanValue ? TRUE_STR : FALSE_STR;
        }
        filterValue.setValue(String.valueOf(value));
        return filterValue;
    }

    /**
     * 抽取核算维度过滤条件
     *
     * @param orgId          会计主体
     * @param accountTableId 科目表
     * @param accountId      科目
     * @param assistTypeId   辅助资料类型
     * @param mainEntityType 过滤实体
     * @return 过滤条件
     */
    public static QFilter getAssgrpFilter(long orgId, long accountTableId, long accountId,
                                          long assistTypeId, MainEntityType mainEntityType) {
        // The steps run in order: argument check, stored condition lookup, placeholder
        // replacement, filter build. A null at any step ends the call with null.
        if (!checkArgument(orgId, accountTableId, accountId, assistTypeId)) {
            return null;
        }
        FlexBDValueCondition flexBDValueCondition =
                getFlexBdValueCondition(orgId, accountTableId, accountId, assistTypeId);
        if (flexBDValueCondition == null) {
            return null;
        }
        FilterCondition filterCondition =
                getFilterCondition(flexBDValueCondition, orgId, mainEntityType);
        return buildFilter(filterCondition, mainEntityType);
    }

    /**
     * The org view type is looked up before the builder runs. The parent rewrite only happens for
     * bos_org and only when the builder produced a filter.
     */
    private static QFilter buildFilter(FilterCondition filterCondition,
                                       MainEntityType mainEntityType) {
        // 只有过滤实体是组织时，由于组织上父子关系的特殊性，所以依赖orgViewType
        String orgViewType = null;
        if (BOS_ORG.equals(mainEntityType.getName())) {
            orgViewType = getOrgViewType(filterCondition);
        }
        FilterBuilder builder = new FilterBuilder(mainEntityType, filterCondition);
        builder.buildFilter();
        QFilter filter = builder.getQFilter();
        // getOrgViewType never returns blank, so in practice this branch depends on the entity
        // being bos_org and the filter being non-null.
        if (StringUtils.isNotBlank(orgViewType) && filter != null) {
            return getOrgParentFilter(orgViewType, filter);
        }
        return filter;
    }

    /**
     * Rewrites the top condition with getTopFilter and rebuilds each nested condition recursively
     * through getOp2Filters. It then passes the rebuilt nests, in their order, with their and/or
     * flags, to handleOp2Filter along with the new top filter.
     */
    private static QFilter getOrgParentFilter(String orgViewType, QFilter filter) {
        // 处理顶层条件
        QFilter topFilter = getTopFilter(orgViewType, filter);
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        int size = nests.size();
        if (size > 0) {
            // 处理其他嵌套条件
            List<Tuple2<String, QFilter>> op2Filters = getOp2Filters(orgViewType, nests);
            handleOp2Filter(topFilter, op2Filters);
        }
        return topFilter;
    }

    /**
     * Recursion depth follows the nesting depth of the filter. Each nest's own nests are rebuilt
     * and attached before the nest is added to the result.
     */
    private static List<Tuple2<String, QFilter>> getOp2Filters(String orgViewType,
                                                               List<QFilter.QFilterNest> nests) {
        List<Tuple2<String, QFilter>> op2Filters = new ArrayList<>(nests.size());
        for (QFilter.QFilterNest tempNest : nests) {
            // The nest's and/or flag is kept as a string so handleOp2Filter can reapply it.
            String op = tempNest.isAnd() ? AND : OR;
            // 下一级
            QFilter tempFilter = tempNest.getFilter();
            QFilter topFilter = getTopFilter(orgViewType, tempFilter);
            List<QFilter.QFilterNest> tempNests = tempFilter.getNests(false);
            if (!tempNests.isEmpty()) {
                List<Tuple2<String, QFilter>> tempOp2Filters = getOp2Filters(orgViewType, tempNests);
                handleOp2Filter(topFilter, tempOp2Filters);
            }
            op2Filters.add(new Tuple2<>(op, topFilter));
        }
        return op2Filters;
    }

    /**
     * Copies only the filter's own condition and no nests; callers handle the nests. For
     * "parent.number = X" it finds orgs with number X and expands them to all subordinates in the
     * view type, returning id in that list. A property that starts with "parent" but has no dot
     * keeps its full name.
     */
    private static QFilter getTopFilter(String orgViewType, QFilter filter) {
        String property = filter.getProperty();
        if (property.startsWith(PARENT)) {
            String parentProp = property.substring(property.indexOf(POINT) + 1);
            QFilter parentFilter = new QFilter(parentProp, filter.getCP(), filter.getValue());
            List<Object> parentOrgs =
                    QueryServiceHelper.queryPrimaryKeys(BOS_ORG, parentFilter.toArray(), null, -1);
            List<Long> parentOrgIds = parentOrgs.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
            List<Long> allSubordinateOrgs =
                    OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, parentOrgIds, true);
            return new QFilter(ID, "in", allSubordinateOrgs);
        } else {
            return new QFilter(property, filter.getCP(), filter.getValue());
        }
    }

    /**
     * Ops other than "and" or "or" are skipped, though getOp2Filters only produces those two.
     */
    private static void handleOp2Filter(QFilter topFilter, List<Tuple2<String, QFilter>> op2Filters) {
        for (Tuple2<String, QFilter> op2filter : op2Filters) {
            String op = op2filter.t1;
            QFilter filter = op2filter.t2;
            if (AND.equals(op)) {
                topFilter = topFilter.and(filter);
            } else if (OR.equals(op)) {
                topFilter = topFilter.or(filter);
            }
        }
    }

    /**
     * 过滤实体为组织时，按过滤行顺序取第一个匹配的组织视图类型，未匹配时返回默认类型。
     *
     * @param filterCondition 条件
     * @return 组织视图类型
     */
    private static String getOrgViewType(FilterCondition filterCondition) {
        // Field names must equal a map key exactly, so a path such as "x.fisbankroll" does not
        // count as a match.
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            String key = filterRow.getFieldName();
            String orgViewType = ORG_VIEW_MAP.get(key);
            if (StringUtils.isNotBlank(orgViewType)) {
                return orgViewType;
            }
        }
        return "15";
    }

    /**
     * Returns true, meaning the value is allowed, in three cases: the flex field is unknown, its
     * value type is "3", or no stored filter applies. Otherwise the stored filter is ANDed with
     * valField = val and checked for an existing row in the value source entity. The flex property
     * id is used as the assist type id.
     */
    public static boolean checkAssgrpFilter(long orgId, long accountTableId, long accountId,
                                            String flexField, Object val, String valField) {
        FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexField);
        if (null == flexProperty) {
            return true;
        }
        // 值类型为3时不做过滤
        if ("3".equals(flexProperty.getValueType())) {
            return true;
        }
        String valueEntity = flexProperty.getValueSource();
        QFilter filter =
                getAssgrpFilter(orgId, accountTableId, accountId, flexProperty.getId(), EntityMetadataCache.getDataEntityType(valueEntity));
        if (filter == null) {
            return true;
        }
        filter = filter.and(new QFilter(valField, "=", val));
        // The check passes only if at least one row of the value entity meets both the stored
        // filter and the value condition.
        return QueryServiceHelper.exists(valueEntity, filter.toArray());
    }

    /**
     * Picks the source type from the view class: report views, bill views, and everything else as
     * dynamic forms. It then changes the F7 list's own filter list in place with whatever the
     * plugin returns.
     */
    public static void getAccountbankFilter(String basedataId, BeforeF7SelectEvent e, long orgId,
                                            long bookTypeId, List<Long> curIds) {
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
        BasedataEdit edit = (BasedataEdit) e.getSource();
        IFormView view = edit.getView();

        SourceType type;
        if (view instanceof ReportView) {
            type = SourceType.report;
        } else if (view instanceof BillView) {
            type = SourceType.bill;
        } else {
            type = SourceType.dynamicform;
        }
        FilterInfo info = getBankQFilter(orgId, bookTypeId, basedataId, type, curIds, qFilters);

        if (info != null) {
            // Core filtering is cleared only when the plugin gives a filter, so the F7 list relies
            // on the filter added below; without one the core filter stays.
            list.setCustomParam("isclearcorefilter", "true");
            // 判断是否忽略系统过滤
            if (info.isIgnoreSysFilter()) {
                // Clearing comes before the add, so the plugin filter is kept even when system
                // filters are dropped.
                qFilters.clear();
            }
            qFilters.add(info.getFilter());
        }
    }

    /**
     * Returns null when no plugin is registered for the entity. It also returns null, after
     * logging, on any exception, including a class that cannot be loaded or instantiated without
     * arguments, or that does not extend AbstractCustomFlexFilter. The plugin receives the org,
     * the current filters, the source type, optional current ids, and the expanded set of bank
     * orgs.
     */
    public static FilterInfo getBankQFilter(long orgId, long bookTypeId, String basedataId,
                                            SourceType sourceType, List<Long> curIds,
                                            List<QFilter> filters) {
        QFilter entity = new QFilter("entity", "=", basedataId);
        DynamicObject obj = QueryServiceHelper.queryOne("gl_flexplugin", "plugin", entity.toArray());
        if (obj == null) {
            return null;
        } else {
            try {
                AbstractCustomFlexFilter plugin =
                        (AbstractCustomFlexFilter) Class.forName(obj.getString("plugin")).newInstance();
                Set<Long> bankOrgIds = getBankOrg(orgId, bookTypeId);
                FilterArgs args = new FilterArgs();
                args.setOrgId(orgId);

                args.setClearcorefilter(true);
                args.setqFilters(filters);
                args.setSourceType(sourceType);

                // getBankOrg returns a new HashSet, so adding the org itself here does not affect
                // any shared set.
                bankOrgIds.add(orgId);
                // A separate set is filled because the loop below iterates bankOrgIds. Adding to
                // that same set while iterating would throw ConcurrentModificationException.
                Set<Long> finalBankOrgSet = new HashSet<>(16);
                finalBankOrgSet.addAll(bankOrgIds);

                for (Long org : bankOrgIds) {

                    List<Long> unitOrgs =
                            OrgUnitServiceHelper.getAllToOrg("10", "08", org);
                    finalBankOrgSet.addAll(unitOrgs);
                }

                args.setBankOrgIds(finalBankOrgSet);

                // Current ids are only passed on when the caller supplied them.
                if (curIds != null) {
                    args.setCurIds(curIds);
                }
                return plugin.getCustomFilter(args);
            } catch (Exception ex) {
                log.error("getCustomFilter error." + printError(ex));
                return null;
            }
        }
    }


    /**
     * Builds text with the cause chain first, deepest cause first, each followed by a newline,
     * then this throwable's own stack trace. For ex caused by c, the result is trace(c) + "\n" +
     * trace(ex). A null throwable gives null.
     */
    private static String printError(Throwable t) {
        if (null == t) {
            return null;
        } else {
            StringBuilder upper = new StringBuilder();
            if (null != t.getCause() && null != t.getCause().getStackTrace()) {
                upper.append(printError(t.getCause())).append("\n");
            }

            StringWriter sW = new StringWriter();

            try (PrintWriter writer = new PrintWriter(sW)) {
                t.printStackTrace(writer);
                writer.flush();
            } catch (Exception ignored) {
            }

            // Concatenating with "" turns the StringBuilder into a String.
            return upper.append(sW.toString()) + "";
        }
    }

    /**
     * Finds the account book for the org and book type, then that book's accounting system, using
     * id 0 when no book is found. It collects the business org of every entry whose accounting org
     * equals orgId. The set is new and mutable because getBankQFilter adds to it.
     */
    private static Set<Long> getBankOrg(Long orgId, long bookTypeId) {
        // 获取账簿
        DynamicObject accountBookDyn = getAccountBookDyn(orgId, bookTypeId);
        Long accountingSysId =
                accountBookDyn == null ? 0L : accountBookDyn.getLong("accountingsys.id");
        // 加载核算体系的业务组织分录
        DynamicObject accountingsys = BusinessDataServiceHelper.loadSingleFromCache(accountingSysId,
                "bd_accountingsys", "bizorgentry.bizacctorg,bizorgentry.bizorg");
        DynamicObjectCollection bizOrgEntry = accountingsys.getDynamicObjectCollection("bizorgentry");
        Set<Long> orgIdSet = new HashSet<>();
        for (DynamicObject bizOrgRow : bizOrgEntry) {
            // The null check guards the boxed orgId before equals.
            if (orgId != null && orgId.equals(bizOrgRow.getLong("bizacctorg.id"))) {
                orgIdSet.add(bizOrgRow.getLong("bizorg.id"));
            }
        }
        return orgIdSet;
    }

    // 获取账簿数据
    private static DynamicObject getAccountBookDyn(long orgId, long bookTypeId) {
        // The account book is matched on both org and book type.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("bookstype", "=", bookTypeId);
        return BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",
                qfBuilder.toArray());
    }

    /**
     * Null or blank entities are never bank accounts, and the lowercase comparison makes the check
     * case-insensitive.
     */
    public static boolean isBankAccount(String entity) {
        return StringUtils.isNotBlank(entity) && BANK_ACCOUNT_ENTITY.contains(entity.toLowerCase());
    }
}
