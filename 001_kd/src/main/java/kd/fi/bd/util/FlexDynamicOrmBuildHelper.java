/*
 * Builds a FlexDynamicOrmVO that describes how flex dimension tables are joined onto an entity for
 * querying. Every entry point first reduces its input to a collection of AssistFilterEntry. The
 * buildWithAccountSet overloads then pick the join type from account settings, while the build
 * overloads take it from the caller. The final call goes to an IFlexDynamicOrmBuildService
 * resolved once at class load: gl_voucher is routed to the entry-entity variant with the fassgrpid
 * column, and every other entity goes to the entity variant.
 */
package kd.fi.bd.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.IFlexDynamicOrmBuildService;

/**
 * 动态ORM构建工具类
 */
public class FlexDynamicOrmBuildHelper {
    private static final Log LOG = LogFactory.getLog(FlexDynamicOrmBuildHelper.class);

    /**
     * Both services are looked up once when the class loads and are shared by all calls.
     */
    private static IFlexDynamicOrmBuildService flexDynamicOrmBuildService = BDGLServiceFactory.getService(IFlexDynamicOrmBuildService.class);
    private static IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);

    /**
     * 构建动态ORM关联表，会采用账簿中配置的必录核算维度配置，决定ORM使用INNER JOIN还是LEFT JOIN
     * @param entity                    实体ID
     * @param assistEntries             核算维度查询过滤条件
     * @param accountIdSet              账簿ID集合
     * @param isUseFlexPropAsAlias      是否使用核算维度编码作为结果集别名
     * @return
     */
    public static FlexDynamicOrmVO buildWithAccountSet(String entity, Collection<AssistFilterEntry> assistEntries, Set<Long> accountIdSet,
                                                       boolean isUseFlexPropAsAlias) {
        // Only the dimension codes matter for the required-field check, so duplicates collapse
        // into one set.
        Set<String> flexFields = assistEntries.stream().map(AssistFilterEntry::getProperty).collect(Collectors.toSet());
        OrmJoinType ormJoinType = OrmJoinType.AUTO;
        // A bill parameter switch, read with true as its fallback argument, enables the
        // account-based choice. When it is off, or no account ids are given, the join type stays
        // AUTO.
        boolean accountFlexOrmEnable = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.account.flex.orm.enable", true);
        if (accountFlexOrmEnable && !CollectionUtils.isEmpty(accountIdSet)) {
            boolean existsUnRequiredAccount = accountService.existsUnRequiredAccount(flexFields, accountIdSet);
            // FORCE_INNER is chosen only when no account in the set has any of these dimensions as
            // non-required. A single non-required account keeps AUTO, because an inner join would
            // drop rows that lack the dimension.
            if (!existsUnRequiredAccount) {
                ormJoinType = OrmJoinType.FORCE_INNER;
                LOG.info("all flexfields in account are required." +
                        "accountIdSet:{},flexFields:{}", accountIdSet, flexFields);
            }
        }
        // gl_voucher goes to the entry-entity builder with fassgrpid as the assist column. Any
        // other entity id uses the entity-level builder.
        if (Objects.equals(entity, "gl_voucher")) {
            return flexDynamicOrmBuildService.buildDynamicORMAssistOnEntryEntity(entity, assistEntries, ormJoinType, isUseFlexPropAsAlias, "fassgrpid");
        } else {
            return flexDynamicOrmBuildService.buildDynamicORMAssistOnEntity(entity, assistEntries, ormJoinType, isUseFlexPropAsAlias);
        }
    }

    /**
     * 构建动态ORM关联表，会采用账簿中配置的必录核算维度配置，决定ORM使用INNER JOIN还是LEFT JOIN
     * @param entity                    实体ID
     * @param reportQueryParam          查询参数
     * @param accountIdSet              账簿ID集合
     * @param isUseFlexPropAsAlias      是否使用核算维度编码作为结果集别名
     * @return
     */
    public static FlexDynamicOrmVO buildWithAccountSet(String entity, ReportQueryParam reportQueryParam, Set<Long> accountIdSet,
                                                       boolean isUseFlexPropAsAlias) {
        // The report's flex filter items become entries, cached per thread inside FlexUtils, and
        // then follow the same account-based path.
        List<AssistFilterEntry> assistEntries = FlexUtils.buildAssistFilterInfo(reportQueryParam);
        return buildWithAccountSet(entity, assistEntries, accountIdSet, isUseFlexPropAsAlias);
    }

    /**
     * 构建动态ORM关联表，会采用账簿中配置的必录核算维度配置，决定ORM使用INNER JOIN还是LEFT JOIN
     * @param entity                    实体ID
     * @param flexValueMap              核算维度查询内容，格式：<核算维度编码,<过滤值集合>>
     * @param accountIdSet              账簿ID集合
     * @param isUseFlexPropAsAlias      是否使用核算维度编码作为结果集别名
     * @return
     */
    public static FlexDynamicOrmVO buildWithAccountSet(String entity, Map<String, Set<Object>> flexValueMap, Set<Long> accountIdSet,
                                                       boolean isUseFlexPropAsAlias) {
        // Each map key becomes one entry with its value set. An empty map yields an empty list, so
        // no account lookup work is done for dimensions.
        List<AssistFilterEntry> assistEntries = FlexUtils.loadAssistFilterInfo(flexValueMap);
        return buildWithAccountSet(entity, assistEntries, accountIdSet, isUseFlexPropAsAlias);
    }

    /**
     * 构建动态ORM关联表，按照参数指定决定ORM使用INNER JOIN还是LEFT JOIN
     * @param entity                    实体ID
     * @param assistEntries             核算维度查询过滤条件
     * @param ormJoinType               查询ORM的JOIN方式
     * @param isUseFlexPropAsAlias      是否使用核算维度编码作为结果集别名
     * @return
     */
    public static FlexDynamicOrmVO build(String entity, Collection<AssistFilterEntry> assistEntries, OrmJoinType ormJoinType, boolean isUseFlexPropAsAlias) {
        // The routing matches buildWithAccountSet, but the join type is used exactly as passed,
        // with no account check.
        if (Objects.equals(entity, "gl_voucher")) {
            return flexDynamicOrmBuildService.buildDynamicORMAssistOnEntryEntity(entity, assistEntries, ormJoinType, isUseFlexPropAsAlias, "fassgrpid");
        } else {
            return flexDynamicOrmBuildService.buildDynamicORMAssistOnEntity(entity, assistEntries, ormJoinType, isUseFlexPropAsAlias);
        }
    }

    /**
     * 构建动态ORM关联表，按照参数指定决定ORM使用INNER JOIN还是LEFT JOIN
     * @param entity                    实体ID
     * @param reportQueryParam          查询参数
     * @param ormJoinType               查询ORM的JOIN方式
     * @param isUseFlexPropAsAlias      是否使用核算维度编码作为结果集别名
     * @return
     */
    public static FlexDynamicOrmVO build(String entity, ReportQueryParam reportQueryParam, OrmJoinType ormJoinType, boolean isUseFlexPropAsAlias) {
        List<AssistFilterEntry> assistEntries = FlexUtils.buildAssistFilterInfo(reportQueryParam);
        return build(entity, assistEntries, ormJoinType, isUseFlexPropAsAlias);
    }

    /**
     * 构建动态ORM关联表，按照参数指定决定ORM使用INNER JOIN还是LEFT JOIN
     * @param entity                    实体ID
     * @param flexValueMap              核算维度查询内容，格式：<核算维度编码,<过滤值集合>>
     * @param ormJoinType               查询ORM的JOIN方式
     * @param isUseFlexPropAsAlias      是否使用核算维度编码作为结果集别名
     * @return
     */
    public static FlexDynamicOrmVO build(String entity, Map<String, Set<Object>> flexValueMap, OrmJoinType ormJoinType, boolean isUseFlexPropAsAlias) {
        List<AssistFilterEntry> assistEntries = FlexUtils.loadAssistFilterInfo(flexValueMap);
        return build(entity, assistEntries, ormJoinType, isUseFlexPropAsAlias);
    }
}
