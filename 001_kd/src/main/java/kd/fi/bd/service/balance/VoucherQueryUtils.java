/*
 * Rewrites query filters for the gl_voucher entity into cheaper equivalent filters, and offers
 * query wrappers that apply the rewrite before running ORM queries. enhanceFilters drives the
 * work: it drops null filters, splits AND-only nested filters and removes duplicates. It then runs
 * the steps in a fixed order (sub-property, account, period, voucher number, flex assist group,
 * unsubmitted voucher, optional merge), then an Elasticsearch description lookup when that index
 * is on, and then copies org and period conditions onto entry fields. Most steps look up matching
 * ids on a related entity and replace the original conditions with an "in" filter on those ids;
 * they keep the original when the id count passes the huge-in threshold. The steps share only the
 * mutable filter list, which each step edits in place or refills from a QFilterBuilder. Separate
 * helpers split order-by strings and read org and period ids for accounts from the temp voucher
 * index and balance tables.
 */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.business.service.es.shard.ESShardingHintContext;
import kd.fi.bd.consts.VoucherStatus;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.tasks.GLVoucherTextESIndexQueryTask;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;
import kd.fi.bd.service.voucher.TempVoucherIndexAdapter;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PermissonType;
import kd.fi.bd.util.filter.FilterValueMergeContainer;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证查询优化辅助类
 */
public class VoucherQueryUtils {

	/**
	 * The class holds only static members, and the private constructor blocks instances.
	 */
	private VoucherQueryUtils() {
		// ignore
	}

	private static final Log LOGGER = ExtLogFactory.getLog(VoucherQueryUtils.class);

	private static final String POINT = ".";
	private static final String REGEX = "_";
	/**
	 * String.split takes a regular expression, so the dot is escaped here; a bare "." would match
	 * every character.
	 */
	private static final String REGEX_POINT = "\\.";
	/**
	 * Assist value entities read by queryFlexDataSet: rows whose assval is among the requested
	 * values give their hg column as a flex group id.
	 */
	private static final String GL_ASSIST_TXT = "gl_assist_txt";
	private static final String GL_ASSIST_BD = "gl_assist_bd";
	private static final String ASSVAL = "assval";
	private static final String HG = "hg";
	private static final String ENTRIES_PREFIX = "entries.";
	private static final String Prop_Voucher_Description = "entries.edescription";
	/**
	 * A filter counts as single when it is non-null and is not a join, exists, expression,
	 * parsed-exists, meta-join-property or join-SQL filter. The matching helpers below only ever
	 * select single filters, so those other kinds always pass through the rewrite steps untouched.
	 */
	private static final Predicate<QFilter> IS_SINGLE_Q_FILTER =
			x-> null != x && !x.isJoinFilter() && !x.isExistsFilter() && !x.isExpressValue() && !x.isParseExistsValue() && !x.isOnMetaJoinPropertyFilter() && !x.isJoinSQLFilter();

	/**
	 * 增强排序字段，目前直接返回原排序字段
	 * @param orderBy 用户输入排序
	 * @param existsEntrySelect 查询是否有选择分录字段
	 * @return 最终处理好的排序字段
	 */
	@Deprecated
	public static String enhanceOrderBy(String orderBy,boolean existsEntrySelect) {
		// orderBy comes back unchanged and existsEntrySelect is not read.
		return orderBy;
	}
	
	/**
	 * 增强过滤条件，针对一些特定的字段、条件进行优化
	 * 如果过滤条件没有进行修改，可以返回原 filters 对象
	 * @param originalFilters 原凭证查询条件
	 * @param selectEntry 是否包含分录查询
	 * @return 优化后的查询条件
	 */
	public static QFilter[] enhanceFilters(QFilter[] originalFilters,boolean selectEntry) {
		// The cached gl_voucher metadata is used later to check which main properties are basedata
		// references.
		return enhanceFilters(originalFilters, selectEntry, EntityMetadataCache.getDataEntityType("gl_voucher"));
	}

	/**
	 * 增强过滤条件，针对一些特定的字段、条件进行优化
	 * 如果过滤条件没有进行修改，可以返回原 filters 对象
	 * @param originalFilters 原凭证查询条件
	 * @param selectEntry 是否包含分录查询
	 * @param voucherEntityType 凭证实体类型
	 * @return 优化后的查询条件
	 */
	public static QFilter[] enhanceFilters(QFilter[] originalFilters,boolean selectEntry, MainEntityType voucherEntityType) {
		// 异常出现后记录日志，返回原过滤数组即可
		if(originalFilters == null || originalFilters.length == 0) {
			// Null or empty input is returned as the same reference, so a caller that passes null
			// gets null back.
			return originalFilters;
		}

		// formatFilterAsString returns a placeholder unless debug trace is enabled, so the full
		// filter text is built only while tracing.
		LOGGER.info("voucher_filter_enhance original filters is : " + formatFilterAsString(Arrays.stream(originalFilters)));

		// Any exception from the steps below is logged and the original array is returned, so a
		// failed rewrite falls back to the unmodified query instead of failing it.
		try {
			List<QFilter> filterList = Arrays.stream(originalFilters)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			// Splitting AND-only nests into separate top-level filters lets later steps match each
			// condition on its own, because they only inspect single filters. Duplicates by text
			// are dropped.
			filterList = VoucherQueryUtils.distinctToFilterList(filterList.toArray(new QFilter[0]));
			// Each step sees the previous step's output. For example, an "org.number" condition
			// becomes "org in (ids)" here, and the account step then reads that as its org ids;
			// moving the steps around changes which rewrites can fire.
			enhanceSubPropToMainPropIdFilter(filterList, voucherEntityType);
			enhanceAcountFilter(filterList);
			enhancePeriodFilter(filterList);
			enhanceVchNumFilterToVchIdFilter(filterList);
			enhanceFlexFilter(filterList);

			// 未提交凭证的过滤条件尝试通过临时凭证索引转为id过滤
			doTempVoucherIndexOptimize(filterList);

			// Duplicate merging by QFilterBuilder runs only when the optimize control panel switch
			// is on.
			if(OptimizeControlPanel.isFilterAutoOptimizeEnabled()) {
				LOGGER.info("start mergeDuplicateFilters original filters is : {}", filterList);
				filterList = QFilterBuilder.mergeDuplicateFilters(filterList);
				LOGGER.info("Completed mergeDuplicateFilters merged filters is : {}", filterList);
			}

			/*
			 * 摘要ES索引查询增强, 已启用索引时才使用ES索引查询
			 *  -- 索引:       bd_regtextinfo
			 *  -- 查询字段:   vdescription、entries.edescription
			 *  -- 分片条件:   组织 + 期间
			 */
			boolean isESIndexEnabled = ESServiceHelper.isESIndexingEnable("bd_regtextinfo");
			// When the index is enabled, the list is replaced by the builder's filters. That
			// result may carry an extra id condition, or only a void filter when the index finds
			// nothing.
			if( isESIndexEnabled ){
				LOGGER.info("start doFullTextSearchOptimize original filters is : (Enabled={}), {}", isESIndexEnabled, QFilterBuilder.dumpQFilters(filterList));
				filterList = doFullTextSearchOptimize(filterList, selectEntry).getFilters();
			}

			LOGGER.info("voucher_filter_enhance vch no trans filters is : " + formatFilterAsString(filterList.stream()));

			// 如果有分录过滤条件，将组织、期间过滤条件冗余到分录上
			if(isEntryRedundantFilterEnable() && existsEntriesFilter(filterList.toArray(new QFilter[0]))) {
				// Runs only when the entry redundant switch is on and some filter, either
				// top-level or nested, refers to an entry field.
				enhanceOrgPeriodFilterToEntry(filterList);

				LOGGER.info("voucher_filter_enhance add eorg eperioid filters is : " + formatFilterAsString(filterList.stream()));
			}

			// A new array is returned even when no step changed anything.
			return filterList.toArray(new QFilter[0]);
		} catch (Exception e) {
			LOGGER.error("voucher_filter_enhance failed on:" + e.getMessage(), e);

			return originalFilters;
		}
	}

	/**
	 * 检查是否存在分录过滤条件
	 * @param filters 过滤条件
	 * @return 是-存在分录过滤条件； 否则-不存在分录过滤条件
	 */
	private static boolean existsEntriesFilter(QFilter[] filters) {
		// A null or empty array has no entry filter.
		if(ArrayUtils.isEmpty(filters)) {
			return false;
		}

		// Each filter is checked on its own condition and on every nested condition.
		return Arrays.stream(filters)
				.filter(Objects::nonNull)
				.anyMatch(x -> isEntriesFilter(x) || x.getNests(true).stream().filter(Objects::nonNull).anyMatch(y -> isEntriesFilter(y.getFilter())));
	}

	/**
	 * 检查 filter 是否包含分录过滤条件，这里做一些兼容
	 * @param filter 检查的过滤条件
	 * @return true if contains
	 */
	protected static boolean isEntriesFilter(QFilter filter) {
		// Three forms count as entry filters: a property starting with "entries."; a property that
		// is the literal "1" whose value text mentions an "entries." field; or a join entity path
		// that contains gl_voucher.entries, compared in lower case.
		return filter != null &&
				(filter.getProperty().startsWith(ENTRIES_PREFIX) ||
						("1".equals(filter.getProperty()) && filter.getValue() != null && filter.getValue().toString().contains(ENTRIES_PREFIX)
						|| StringUtils.isNotEmpty(filter.getJoinEntityPath()) && filter.getJoinEntityPath().toLowerCase().contains("gl_voucher.entries")));
	}

	/**
	 * 临时凭证融合历史凭证查询
	 * @param filters 过滤条件，直接在原列表上修改
	 */
	private static void doTempVoucherIndexOptimize(List<QFilter> filters) {
		// Feature switch read from bill parameters, default true; when it is off, filters on
		// unsubmitted vouchers stay as they are.
		boolean enable = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.gl.voucher.query.withTempVoucherIndex.enable", true);
		LOGGER.info("fi.gl.voucher.query.withTempVoucherIndex.enable:" + enable);
		if (!enable) {
			return;
		}

		// Only billstatus filters are handed to the callback. A filter that VoucherStatus
		// identifies as selecting unsubmitted vouchers is ANDed with "id in" the ids from the temp
		// voucher index when the adapter returns them within the threshold; otherwise it is kept.
		// The adapter gets the whole list so it can use the other conditions.
		QFilterBuilder qFilterBuilder = QFilterBuilder.modifyFilters(filters, false, filter -> {
            if (!VoucherStatus.isFilterNotSubmittedVoucher(filter)) {
                return filter;
            }
            Optional<Set<Long>> tempIds = TempVoucherIndexAdapter.tryGetTempIdsByVoucherQueryFilter(filters, getInThreshold());
			return tempIds.map(ids -> new QFilter("id", "in", ids).and(filter))
					.orElse(filter);
        }, new String[]{"billstatus"});
		// The list is refilled in place so that the caller's filterList reference sees the result.
		filters.clear();
		filters.addAll(qFilterBuilder.getFilters());
	}

	private static int getInThreshold() {
		// The platform huge-in threshold is used when it is positive, otherwise 1000. Callers
		// query threshold+1 rows, so that more than threshold rows means "too many" without
		// reading everything: with 1000, a query returning 1001 rows abandons the rewrite.
		return HugeInConfig.inThreshold() > 0 ? HugeInConfig.inThreshold() : 1000;
	}

	// 摘要ES索引查询增强
	private static QFilterBuilder doFullTextSearchOptimize(List<QFilter> srcFilterList, final boolean selectEntry) throws Exception{
		// Org and period ids collected from filter values become the in_range sharding hints for
		// the index query.
		final Set<Object> orgIdList = new HashSet<>(8);
		final Set<Object> perioIdList = new HashSet<>(8);
		final AtomicBoolean hasEDescription = new AtomicBoolean(false);
		final AtomicBoolean hasVDescription = new AtomicBoolean(false);
		// Collects the vdescription and entries.edescription filters that are seen; its contents
		// are logged below.
		final FilterValueMergeContainer mergeContainer = new FilterValueMergeContainer(2);

		// 收集组织、期间过滤值以及摘要过滤条件
		QFilterBuilder optimizeResult = QFilterBuilder.modifyFilters(srcFilterList, false, filter -> {
			switch (filter.getProperty().toLowerCase()){
				case "org": case "orgid":  case "org.id":
					QFilterBuilder.parseContainerValues(filter.getValue(), orgIdList::add);
					break;
				case "period": case "periodid": case "period.id":
					QFilterBuilder.parseContainerValues(filter.getValue(), perioIdList::add);
					break;
				case "vdescription":{ // V描述
					hasVDescription.set(true);
					mergeContainer.addFilter(filter);
					break;
				}
				case "entries.edescription": {// E描述
					hasEDescription.set(true);
					mergeContainer.addFilter(filter);
					break;
				}
				default:
					break;
			}
			return filter;
		}, Prop_Voucher_Description,"vdescription","org", "orgid","period","periodid");

		LOGGER.info("doFullTextSearchOptimize hasEDescription={}, hasVDescription = {}, mergeContainer={}", hasEDescription, hasVDescription, mergeContainer);

		// The index query runs when an entry description filter exists, or when a head description
		// filter exists together with both org and period values. For example, a vdescription
		// filter with only an org filter skips the query and returns the builder as collected.
		if( hasEDescription.get() || ( hasVDescription.get() && CollectionUtils.isNotEmpty(orgIdList) && CollectionUtils.isNotEmpty(perioIdList))){

			// Duplicates are merged before the filters are handed to the index task.
			srcFilterList = QFilterBuilder.mergeDuplicateFilters(srcFilterList);

			ESTextMatchModeEnum textMatchModeEnum = ESTextMatchModeEnum.Wildcard;
			// try-with-resources limits the sharding hint context to the index query task.
			try(
					ESShardingHintContext ignored = ESShardingHintContext.create("bd_regtextinfo",
							new HintCondition("org", FilterType.in_range, orgIdList),
							new HintCondition("period", FilterType.in_range, perioIdList))
			){
				int pageSize = ExIndexConstant.getESQueryPageSize("bd_regtextinfo");
				int maxCount = ExIndexConstant.getESQueryMaxCount("bd_regtextinfo");

				// The page count is maxCount / pageSize with integer division: 10000 and 1000 give
				// 10 pages, and 2500 and 1000 give 2.
				GLVoucherTextESIndexQueryTask queryTask = new GLVoucherTextESIndexQueryTask(
						null,
						"bd_regtextinfo",
						srcFilterList, pageSize, (maxCount / pageSize),
						textMatchModeEnum);
			ESVouDescIndexQueryResult exIndexResult = queryTask.call();
			if(exIndexResult != null){
				// Within_Limit with matches adds the id filter built from the index result.
				// No_Record clears every filter and adds a void filter, so the final query returns
				// no rows. Any other status leaves the filters as they are.
				switch( exIndexResult.getRecordCheckStatus() ){
					case Within_Limit:
						if( exIndexResult.getActualMatchCnt() > 0 ) {
							optimizeResult.add(exIndexResult.buildQFilter(hasEDescription.get(), hasVDescription.get())).toArray(); // 正常结果
						}
						break;
					case No_Record: // 无数据
						optimizeResult.clear().add(QFilterBuilder.getVoidFilter()).toArray(); // 返回无数据
						break;
					default:
						break;
				}
			}
			LOGGER.info("After GLVoucherTextESIndexQueryTask: IExIndexQueryResult={}", exIndexResult);
		}
		}

		LOGGER.info("Final doFullTextSearchOptimize Result: IExIndexQueryResult={}", optimizeResult);

		return optimizeResult;
	}

	/**
	 * 拆分QFilter数组为 List<QFilter>, 并按字符串形式去重
	 *  <pre>
	 *      1. 非单个QFilter不拆分, 直接按字符串去重;
	 *      2. 嵌套条件全为and的单个QFilter, 拆分为各自独立的QFilter后去重;
	 *  </pre>
	 * @param filters 需要过滤的过滤条件们
	 * @return 不重复的过滤条件们
	 */
	public static List<QFilter> distinctToFilterList(QFilter[] filters) {
		// The map is keyed by toString in insertion order. A repeated text keeps its first
		// position and holds the later instance. enhanceFilters removes null elements before
		// calling this.
		Map<String, QFilter> filterMap = new LinkedHashMap<>(filters.length);

		for(QFilter filter : filters) {
			// [条件1]匹配单行类型的QFilter
			// [条件2]嵌套条件也都是单行类型
			// [条件3]存在嵌套条件且全为and
			if(! IS_SINGLE_Q_FILTER.test(filter) ||
					filter.getNests(false).stream().anyMatch(nest -> !IS_SINGLE_Q_FILTER.test(nest.getFilter()))
					|| CollectionUtils.isEmpty(filter.getNests(true)) || filter.getNests(true).stream().anyMatch(x -> !x.isAnd())){
				// Kept whole: non-single filters, filters with a non-single nest, filters with no
				// nests, and filters with any OR nest.
				filterMap.put(filter.toString(), filter);
				continue;
			}

			// [第一个FILTER]
			QFilter firstFilter = filter.__copy(false);
			filterMap.put(firstFilter.toString(),firstFilter);
			// [处理嵌套过滤条件]
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			for(QFilter.QFilterNest nest : nests){
				QFilter nestFilter = nest.getFilter().__copy(false);
				filterMap.put(nestFilter.toString(), nestFilter);
			}
		}

		// A mutable list is returned because the later steps remove and add filters on it.
		return new LinkedList<>(filterMap.values());
	}


	private static void enhanceSubPropToMainPropIdFilter(List<QFilter> filterList,MainEntityType voucherEntityType) {
		// The lazy group stops at the first dot after an optional "entries." prefix.
		// "entries.currency.number" gives fullMainProp "entries.currency", mainProp "currency" and
		// subProp ".number". "org.number" gives mainProp "org". A property without a dot does not
		// match.
		QFilterBuilder.RegexFilterNameMatcher mainPropMatcher =
				new QFilterBuilder.RegexFilterNameMatcher("(?<fullMainProp>(entries\\.)?(?<mainProp>.*?))(?<subProp>\\..*)");

		QFilterBuilder filterBuilder = QFilterBuilder.modifyFilters(filterList, false, srcFilter -> {
			// The groups are read from the match result cached on the matcher that is passed to
			// modifyFilters below.
			String mainProp = mainPropMatcher.getMatchCacheResult().group("mainProp");
			String fullMainProp = mainPropMatcher.getMatchCacheResult().group("fullMainProp");
			String subProp = mainPropMatcher.getMatchCacheResult().group("subProp");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(subProp) && subProp.startsWith(".")) {
				subProp = subProp.substring(1);
			}
			LOGGER.info("filter transform debug: mainProp={},fullMainProp={},subProp={}", mainProp, fullMainProp, subProp);
			IDataEntityProperty propertyBuf;
			// Only basedata reference properties qualify; the voucher type is searched by mainProp
			// without the entries prefix.
			if ((propertyBuf = voucherEntityType.findProperty(mainProp)) != null && propertyBuf instanceof BasedataProp) {
				// The filter and all its nests must be on sub-fields of this same main property
				// other than id. "org.number = A OR org.name = B" qualifies; "org.id = 1" does
				// not.
				List<QFilter> filters = getFilterMatchAndNestsAllMatchFilterList(Collections.singletonList(srcFilter), x -> x.getProperty().startsWith(fullMainProp + ".") && !x.getProperty().equalsIgnoreCase(fullMainProp + "." + "id"));
				if (filters.isEmpty()) {
					return srcFilter;
				}
				String mainPropEntity = ((BasedataProp) propertyBuf).getBaseEntityId();
				// Assist group entities (base id starting with "assgrp_") and bd_accountview are
				// left to the flex and account steps.
				if (mainPropEntity.startsWith("assgrp_") || mainPropEntity.equalsIgnoreCase("bd_accountview")) {
					return srcFilter;
				} else {
					return transSubPropFilterToMainPropFilter(srcFilter, mainPropEntity, fullMainProp, subProp);
				}
			}
			return srcFilter;
		}, mainPropMatcher);

		// The caller's list is refilled in place.
		filterList.clear();
		filterList.addAll(filterBuilder.getFilters());
	}

	private static void enhanceAcountFilter(List<QFilter> filterList) {
		// Targets filters on entries.account sub-fields other than id, with every nest on the same
		// kind of field.
		List<QFilter> accountFilters = getFilterMatchAndNestsAllMatchFilterList(filterList,
				x -> x.getProperty().startsWith("entries.account.") && !x.getProperty().equalsIgnoreCase("entries.account.id"));
		if (accountFilters.isEmpty()) {
			return;
		}
		// 没有组织过滤条件时不进行科目过滤优化
		Set<Long> filterOrgIds = getFilterOrgIds(filterList);
		if (CollectionUtils.isEmpty(filterOrgIds)) {
			return;
		}

		List<QFilter> filters = transFilterList(accountFilters, x -> {
			QFilter filter = x.__copy(false);
			filter.__setProperty(getSubProperty(x.getProperty()));
			return filter;
		});
		int inThreshold = getInThreshold();
		// Account ids matching the sub-field filters are fetched across history, from the epoch
		// date up to AccountRefUtils.getEndDate(), capped at threshold+1.
		Set<Long> accountIds = BDGLServiceFactory.getService(IAccountQueryService.class).queryHistoryAccountIds(filterOrgIds,
				0L, new Date(0L), AccountRefUtils.getEndDate(), filters, (inThreshold + 1));
		// More ids than the threshold keeps the original account filters.
		if (accountIds.size() > inThreshold) {
			return;
		}
		// All matched account filters are replaced by a single "entries.account in" condition.
		filterList.removeAll(accountFilters);
		filterList.add(new QFilter("entries.account", "in", accountIds));
	}
	
	private static QFilter transSubPropFilterToMainPropFilter(QFilter srcFilter,String filterEntity
			,String mainProp,String subProp) {
		LOGGER.info("voucher_filter_enhance origianl sub prop filters is : " + srcFilter);
		
		// Each condition, nests included, is moved from the voucher path to the referenced entity:
		// "org.number" becomes "number" and "entries.currency.name" becomes "name", with the
		// AND/OR structure kept.
		List<QFilter> mainPropEntityFilterList = transFilterList(Collections.singletonList(srcFilter), x -> {
			QFilter filter = x.__copy(false);
			filter.__setProperty(VoucherQueryUtils.getSubProperty(x.getProperty()));
			return filter;
		});
		LOGGER.info("voucher_filter_enhance trans main prop entity filters is : " + mainPropEntityFilterList);

		// When the id list stays within the limit, the filter becomes "mainProp in ids"; otherwise
		// the source filter is returned as it is.
		return tryGetMainPropIdsIfLimited(mainPropEntityFilterList, filterEntity, mainProp)
				.map(x -> new QFilter(mainProp, "in", x)).orElse(srcFilter);
	}

	/**
	 * "entries.account.number" becomes "account.number" and then "number". "period" and "period."
	 * both give "id".
	 */
	private static String getSubProperty(String origianlProperty) {
		if(origianlProperty.startsWith("entries.")) {
			origianlProperty = origianlProperty.replace("entries.", "");
		}

		int pointIndex = origianlProperty.indexOf(POINT);
		if(pointIndex >= 0) {
			String subProperty = origianlProperty.substring(pointIndex + 1);

			return org.apache.commons.lang3.StringUtils.isNotBlank(subProperty) ? subProperty : "id";
		}

		return "id";
	}

	private static Optional<List<Object>> tryGetMainPropIdsIfLimited(List<QFilter> entityFilters, String filterEntity
			, String mainProp){
		// For org, the lookup is also limited to orgs that the user may view on gl_voucher.
		QFilter customFilter = getCustomFilterOnMainPropEntity(mainProp);
		if(customFilter != null) {
			entityFilters.add(customFilter);
		}
		// For org and the two comassist entry fields, every key is fetched with no cap, so these
		// always become an id filter. mainProp here is the full path, including "entries." where
		// present.
		if("org".equalsIgnoreCase(mainProp) || "entries.comassist1".equalsIgnoreCase(mainProp)
				|| "entries.comassist2".equalsIgnoreCase(mainProp)){
			List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys(filterEntity, entityFilters.toArray(new QFilter[0]), null, -1);
			return Optional.of(pkValues);
		}
		int inThreshold = getInThreshold();
		List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys(filterEntity, entityFilters.toArray(new QFilter[0]), null, (inThreshold + 1));
		if(pkValues.size() > inThreshold){
			return Optional.empty();
		}
		return Optional.of(pkValues);
	}

	private static QFilter getCustomFilterOnMainPropEntity(String mainProp){
		// The comparison is case-sensitive, so only the exact "org" gets the permission filter.
		if("org".equals(mainProp)){
			return new QFilter("id", "in", BDUtil.getAcctOrgPkList("gl_voucher", PermissonType.VIEW));
		}

		return null;
	}

	/**
	 * 会计期间查询条件转为期间id过滤
	 * <b style="color:red;">如果没有期间过滤条件,或只有一个期间过滤且为in或等于,则不进行优化; 否则把期间过滤转为期间id过滤</b>
	 */
	private static void enhancePeriodFilter(List<QFilter> filterList){
		// Picks single, same-field filters whose head or any nest property starts with "period",
		// such as "period" or "period.number".
		List<QFilter> vchPeriodFilterList = getFilterMatchOrNestsAnyMatchFilterList(filterList,
				x -> x.getProperty().startsWith("period"));
		if (vchPeriodFilterList.isEmpty()) {
			return;
		}
		// A lone "=" or "in" period filter is already an id filter and is left alone;
		// "period.number >= X", or two period filters, gets converted.
		if (vchPeriodFilterList.size() == 1 && ("in".equalsIgnoreCase(vchPeriodFilterList.get(0).getCP())
				|| "=".equalsIgnoreCase(vchPeriodFilterList.get(0).getCP()))) {
			return;
		}
		List<QFilter> periodFilterList = transFilterList(vchPeriodFilterList, x -> {
			QFilter filter = x.__copy(false);
			filter.__setProperty(getSubProperty(x.getProperty()));
			return filter;
		});
		// Every matching bd_period key is fetched, with no threshold.
		List<Object> periodIdList = QueryServiceHelper.queryPrimaryKeys("bd_period", periodFilterList.toArray(new QFilter[0]), null, -1);
		filterList.removeAll(vchPeriodFilterList);
		// All matched period filters are replaced by one "period in" condition.
		filterList.add(new QFilter("period", "in", periodIdList));
	}

	private static void enhanceVchNumFilterToVchIdFilter(List<QFilter> filterList) {
		// Only billno with "=" or "in" is rewritten; "like" and other operators stay as they are.
		Predicate<QFilter> vchNoFilter = x -> x.getProperty().equalsIgnoreCase("billno") && ("=".equalsIgnoreCase(x.getCP()) || "in".equalsIgnoreCase(x.getCP()));
		List<QFilter> vchNumFilterList = getFilterMatchOrNestsAnyMatchFilterList(filterList, vchNoFilter);
		LOGGER.info("voucher_filter_enhance vch num filter is : " + vchNumFilterList);
		if(CollectionUtils.isEmpty(vchNumFilterList)) {
			return;
		}
		int limit = getInThreshold();
		// The remaining filters, with the number filters removed, serve as sharding context for
		// locating voucher tables. The query itself filters only by billno.
		List<QFilter> filters = new ArrayList<>(filterList);
		// 分片条件中不包含凭证号过滤
		filters.removeAll(vchNumFilterList);
		// The query reads limit+1 rows so that an oversize result can be detected.
		try(
				DataSet vouchers = FIXDBShardingHelper.doSharingTableOperation("gl_voucher",
						new QFilterBuilder(filters), (ctx, hints) -> QueryServiceHelper
								.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", "id", vchNumFilterList.toArray(new QFilter[0]),
										"billno", (limit + 1)))
		) {
			List<Object> voucherIds = new ArrayList<>(10);
			// Without a dataset the number filters stay as they are.
			if(vouchers == null) {
				return;
			}
			vouchers.forEach(x -> voucherIds.add(x.get(0)));
			// More ids than the threshold keeps the billno filters.
			if(voucherIds.size() > limit) {
				return;
			}
			filterList.removeAll(vchNumFilterList);
			QFilter idFilter = new QFilter("id", "in", voucherIds);
			LOGGER.info("voucher_filter_enhance vch num to id filter is : " + idFilter);

			filterList.add(idFilter);
		}
	}
	
	private static int getEnhanceFlexFilterGroupIdLimitSize() {
		// Default 1000; zero or a negative value turns off the assist group id rewrite in
		// enhanceFlexFilter.
		int limitSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.gl.voucher.query.filters.limitsize", 1000);
		LOGGER.info("voucher_filter_enhance flex limt size:" + limitSize);
		return limitSize;
	}
	
	private static int getEnhanceFlexFilterAddAccountIdLimitSize() {
		// Default 5: an account filter is added only when at most this many accounts carry the
		// assist items.
		int limitSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.gl.voucher.query.filters.account.limitsize", 5);
		LOGGER.info("voucher_filter_enhance flex add acount limt size:" + limitSize);
		return limitSize;
	}

	private static void enhanceFlexFilter(List<QFilter> filterList) {
		// Targets plain "=" or "in" filters with no nests on "entries.assgrp_" properties;
		// buildFlexFilter then keeps only paths it can parse.
		List<QFilter> flexFilterList = getFilterMatchAndNestsAllMatchFilterList(filterList,
				x -> x.getNests(false).isEmpty() && x.getProperty().startsWith("entries.assgrp_")
				&& ("in".equalsIgnoreCase(x.getCP()) || "=".equalsIgnoreCase(x.getCP())));
		
		List<FlexFilter> flexFilters = transFlexFilterList(flexFilterList);
		if (flexFilters.isEmpty()) {
			return;
		}
		int limitSize = getEnhanceFlexFilterGroupIdLimitSize();
		// A limit of zero or less skips the group id rewrite, but the account narrowing below can
		// still run.
		if (limitSize > 0) {
			List<Object> flexGroupIds = buildFlexGroupIdList(flexFilters, limitSize);
			// buildFlexGroupIdList reads limit+1 ids, so a size above limit means too many and the
			// assist filters are kept.
			if (flexGroupIds.size() <= limitSize) {
				filterList.removeAll(flexFilterList);
				filterList.add(new QFilter("entries.assgrp", "in", flexGroupIds));
			}
		}
		
		// When any account filter remains, the assist-based account narrowing is not added.
		boolean existsAcctFilter = filterList.stream()
				.anyMatch(x -> x.getProperty().startsWith("entries.account"));
		if (existsAcctFilter) {
			return;
		}
		
		// The distinct flex field names are resolved to flex properties, and their ids are the
		// assist item ids.
		Map<String, FlexProperty> flexPropertyMap = FlexUtils.batchGetFlexProperty(flexFilters.stream().map(FlexFilter::getFlexField).distinct().toArray(String[]::new));
		Set<Long> flexPropIdSet = flexPropertyMap.values().stream().map(FlexProperty::getId).collect(Collectors.toSet());
		if (flexPropIdSet.isEmpty()) {
			return;
		}
		QFilter assistFilter = new QFilter("checkitementry.asstactitem", "in", flexPropIdSet);
		// Finds accounts whose check item entries use one of these assist items; a short list is
		// added as an extra "entries.account in" condition.
		List<Object> accIdList = QueryServiceHelper.queryPrimaryKeys("bd_accountview", assistFilter.toArray(), null, -1);

		int accountLimit = getEnhanceFlexFilterAddAccountIdLimitSize();
		if (accIdList.size() <= accountLimit) {
			filterList.add(new QFilter("entries.account", "in", accIdList));
		}
	}

	/**
	 * Head properties that enhanceOrgPeriodFilterToEntry copies to "entries.e" + name, that is
	 * entries.eorg and entries.eperiod.
	 */
	private static final String[] ADD_TO_ENTRY_PROPS = new String[]{"org", "period"};
	private static final String E_PREFIX = "e";
	private static final String ID_SUFFIX = ".id";
	/**
	 * Length above which formatFilterAsString truncates each filter's text.
	 */
	private static final int FILTER_LEN_LIMIT = 500;

	private static void enhanceOrgPeriodFilterToEntry(List<QFilter> filterList) {
		// For each property, nothing is added if any filter already refers to an
		// entries.e-prefixed field of that name (a prefix match, so entries.eorg.id counts).
		// Otherwise "org in (1,2)" gains a twin "entries.eorg in (1,2)" with the same operator and
		// value, and nests are transformed the same way.
		for(String addToEntryProp : ADD_TO_ENTRY_PROPS) {
			List<QFilter> originalEntryPropFilterList = filterList.stream().filter(Objects::nonNull)
					.filter(x -> isFilterMatchOrNestsAnyMatch(x, y -> y.getProperty().startsWith(ENTRIES_PREFIX + E_PREFIX + addToEntryProp)))
					.collect(Collectors.toList());

			if(originalEntryPropFilterList.isEmpty()) {
				List<QFilter> porpFilterList = getFilterMatchAndNestsAllMatchFilterList(filterList,
						x -> x.getProperty().equalsIgnoreCase(addToEntryProp) ||
								x.getProperty().equalsIgnoreCase(addToEntryProp + ID_SUFFIX));

				if (!porpFilterList.isEmpty()) {
					List<QFilter> propOnEntryFilterList = transFilterList(porpFilterList,
							x -> new QFilter(ENTRIES_PREFIX + E_PREFIX + addToEntryProp, x.getCP(), x.getValue()));

					filterList.addAll(propOnEntryFilterList);
				}
			}
		}
	}

	public static boolean isEntryRedundantFilterEnable() {
		// Default true.
		boolean isEntryRedundantFilterEnable = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.gl.voucher.entryredundant.filter.enable", true);
		LOGGER.info("voucher_filter_enhance entry redundant filter enable:" + isEntryRedundantFilterEnable);

		return isEntryRedundantFilterEnable;
	}

	/**
	 * Selects single, same-field filters whose head condition or at least one nested condition
	 * passes matchCondition.
	 */
	public static List<QFilter> getFilterMatchOrNestsAnyMatchFilterList(List<QFilter> filterList, Predicate<QFilter> matchCondition) {
		return filterList.stream().filter(Objects::nonNull)
				.filter(IS_SINGLE_Q_FILTER)
				.filter(VoucherQueryUtils::isSameFieldFilter)
				.filter(x -> isFilterMatchOrNestsAnyMatch(x, matchCondition))
				.collect(Collectors.toList());
	}

	private static boolean isFilterMatchOrNestsAnyMatchFilterList(QFilter qFilter,Predicate<QFilter> matchCondition) {
		return !getFilterMatchOrNestsAnyMatchFilterList(Collections.singletonList(qFilter), matchCondition).isEmpty();
	}

	/**
	 * Stricter counterpart: the head condition and every nest must pass, along with the single and
	 * same-field checks.
	 */
	public static List<QFilter> getFilterMatchAndNestsAllMatchFilterList(List<QFilter> filterList, Predicate<QFilter> matchCondition) {
		return filterList.stream().filter(f -> testFilterMatchAndNestsAllMatch(f, matchCondition))
				.collect(Collectors.toList());
	}

	/**
	 * Complement of the selection above: keeps filters that fail the test, including null and
	 * non-single filters.
	 */
	public static List<QFilter> removeFilterMatchAndNestsAllMatchFilterList(List<QFilter> filterList, Predicate<QFilter> matchCondition) {
		return filterList.stream().filter(x -> !testFilterMatchAndNestsAllMatch(x, matchCondition))
				.collect(Collectors.toList());
	}

	private static boolean testFilterMatchAndNestsAllMatch(QFilter filter, Predicate<QFilter> matchCondition) {
		return Objects.nonNull(filter) && IS_SINGLE_Q_FILTER.test(filter) && isSameFieldFilter(filter)
				&& isFilterMatchAndNestsAllMatch(filter, matchCondition);
	}

	/**
	 * The head and all nests must share one main property. "org.number = A OR org.name = B"
	 * passes; "org = 1 AND period = 2" does not.
	 */
	private static boolean isSameFieldFilter(QFilter filter) {
		if (filter == null) {
			return false;
		}
		List<QFilter.QFilterNest> nests = filter.getNests(true);
		if (nests.isEmpty()) {
			return true;
		}
		Set<String> fieldSet = nests.stream().map(x -> getFilterMainProp(x.getFilter().getProperty())).collect(Collectors.toSet());
		fieldSet.add(getFilterMainProp(filter.getProperty()));
		return fieldSet.size() <= 1;
	}

	private static String getFilterMainProp(String property) {
		// "entries.account.number" gives "entries.account" and "org.id" gives "org".
		String[] split= property.split(REGEX_POINT);
		if (property.startsWith(ENTRIES_PREFIX)) {
			return ENTRIES_PREFIX + split[1];
		}
		return split[0];
	}
	
	private static boolean isFilterMatchOrNestsAnyMatch(QFilter filter,Predicate<QFilter> matchCondition) {
		if (matchCondition.test(filter)) {
			return true;
		}
		return filter.getNests(true).stream().anyMatch(x -> matchCondition.test(x.getFilter()));
	}
	
	/**
	 * The AND/OR connective of each nest is not considered; only whether each condition matches.
	 */
	private static boolean isFilterMatchAndNestsAllMatch(QFilter filter,Predicate<QFilter> matchCondition) {
		List<QFilter.QFilterNest> nests = filter.getNests(true);
		if (nests.isEmpty()) {
			return matchCondition.test(filter);
		}
		return matchCondition.test(filter)
				&& filter.getNests(true).stream().allMatch(x -> matchCondition.test(x.getFilter()));
	}
	
	/**
	 * Each filter is rebuilt by transforming its head, then transforming each nest and attaching
	 * it with and() or or() in the original order. transFunc must therefore also accept nest
	 * filters.
	 */
	public static List<QFilter> transFilterList(List<QFilter> originalFilterList,UnaryOperator<QFilter> transFunc) {
		
		return originalFilterList.stream().map(x -> {
			QFilter transFilter = transFunc.apply(x);
			List<QFilter.QFilterNest> nestList = x.getNests(true);
			if (!nestList.isEmpty()) {
				for (QFilter.QFilterNest nest : nestList) {
					QFilter nestFilter = nest.getFilter();
					QFilter transNestFilter = transFunc.apply(nestFilter);
					if (nest.isAnd()) {
						transFilter = transFilter.and(transNestFilter);
					} else {
						transFilter = transFilter.or(transNestFilter);
					}
				}
			}
			return transFilter;
		}).collect(Collectors.toList());
		
	}

	/**
	 * 按业务主键查询,适用于不需要select其他字段的情况下,等同于
	 * {@link QueryServiceHelper#queryPrimaryKeys(String, QFilter[], String, int)}
	 * @param filters 过滤条件
	 * @param orderBys 排序字段
	 * @param top 查询多少条
	 * @return 查询主键
	 */
	@SuppressWarnings({"deprecation"})
	public static List<Object> queryPrimaryKeys(QFilter[] filters,String orderBys,int top){
		// Primary-key queries do not select entry fields, so entry selection is passed as false.
		QFilter[] enhanceFilters = VoucherQueryUtils.enhanceFilters(filters, false);

		return QueryServiceHelper.queryPrimaryKeys(VoucherQueryUtils.class.getName(), "gl_voucher", enhanceFilters, orderBys, top);
	}

	/**
	 * 增强过滤条件后查询凭证
	 * @param selectFields 需要返回的业务字段
	 * @param filters 过滤条件
	 * @param orderBys 排序条件
	 * @param top 查询条数
	 * @return 查询到的数据集
	 * @see QueryServiceHelper#queryDataSet(String, String, String, QFilter[], String, int)
	 */
	@SdkDeprecated
	@SuppressWarnings({"deprecation"})
	public static DataSet queryDataSet(String selectFields,QFilter[] filters,String orderBys,int top) {
		// Entry selection is inferred from the select and order strings, and the ORM's inner join
		// optimisation is turned off for this query.
		QFilter[] enhanceFilters = VoucherQueryUtils.enhanceFilters(filters, isContainsEntrySelect(selectFields, orderBys));
		ORM orm = ORM.create();
		orm.hint().setUseInnerJoinOpt(false);

		return orm.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", selectFields, enhanceFilters, orderBys, top);
	}

	/**
	 * 按指定的凭证实体类型执行Orm查询
	 * @param vchEntityType 凭证实体类型
	 * @param selectFields 需要返回的业务字段
	 * @param filters 过滤条件
	 * @param orderBys 排序条件
	 * @param top 查询条数
	 * @return 查询到的数据集
	 * @see ORM#queryDataSet(String, String, String, QFilter[], String, int)
	 */
	@SdkDeprecated
	public static DataSet ormQueryDataSet(IDataEntityType vchEntityType, String selectFields,QFilter[] filters,String orderBys,int top) {
		ORM orm = ORM.create();
		// The given entity type is registered under gl_voucher for this ORM only.
		orm.setDataEntityType("gl_voucher", vchEntityType);
		orm.hint().setUseInnerJoinOpt(false);
		return ormQueryDataSet(orm, selectFields, filters, orderBys, top);
	}

	/**
	 * 使用外部传入的orm增强过滤条件后查询凭证
	 * @param orm 外部传入的orm
	 * @param selectFields 需要返回的业务字段
	 * @param filters 过滤条件
	 * @param orderBys 排序条件
	 * @param top 查询条数
	 * @return 查询到的数据集
	 * @see #ormQueryDataSet(IDataEntityType, String, QFilter[], String, int)
	 */
	@SuppressWarnings("deprecation")
	public static DataSet ormQueryDataSet(ORM orm, String selectFields,QFilter[] filters,String orderBys,int top) {
		// Filters are enhanced against the cached gl_voucher metadata, not the type set on the
		// passed ORM.
		QFilter[] enhanceFilters = VoucherQueryUtils.enhanceFilters(filters, isContainsEntrySelect(selectFields, orderBys));
		orm.hint().setUseInnerJoinOpt(false);
		return orm.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", selectFields, enhanceFilters, orderBys, top);
	}

	public static boolean exists(QFilter[] filters) {
		QFilter[] enhanceFilters = enhanceFilters(filters, false);

		// The existence check runs on the enhanced filters.
		return QueryServiceHelper.exists("gl_voucher", enhanceFilters);
	}

	private static boolean isContainsEntrySelect(String selectFields,String orderBys) {
		// True when "entries." appears anywhere in the select or order-by text.
		return (org.apache.commons.lang3.StringUtils.isNotBlank(selectFields) && selectFields.contains(ENTRIES_PREFIX)) ||
				org.apache.commons.lang3.StringUtils.isNotBlank(orderBys) && orderBys.contains(ENTRIES_PREFIX);
	}

	public static String formatFilterAsString(Stream<QFilter> filterStream) {
		// With tracing off, a fixed placeholder is returned and the stream is not consumed.
		if(!DebugTrace.enable()) {
			return "Debug trace not enabled";
		}

		if(null == filterStream) {
			return "- null -";
		}

		return org.apache.commons.lang3.StringUtils.join(filterStream.map(x -> {
			if(null == x) {
				return "null";
			}
			String fullString = x.toString();

			// A 650-character filter prints its first 500 characters followed by "--ignore 150
			// chars -- ".
			return fullString.length() <= FILTER_LEN_LIMIT ? fullString :
					fullString.substring(0, FILTER_LEN_LIMIT) + String.format("--ignore %s chars -- ", fullString.length() - FILTER_LEN_LIMIT);
		}).collect(Collectors.toList()), " | ");
	}

	private static List<Object> buildFlexGroupIdList(List<FlexFilter> filters, int limitSize) {
		// Per flex field: resolved basedata ids, text assist values, and the unresolved basedata
		// filters still to be queried.
		Map<String, List<QFilter>> flexFieldFilterMap = new HashMap<>(filters.size());
		
		Map<String, List<Object>> flexTxtValuesMap = new HashMap<>(filters.size());
		Map<String, List<Object>> flexBdValuesMap = new HashMap<>(filters.size());
		// When a flex field appears more than once, its last entity is kept.
		Map<String, String> flexEntityMap = filters.stream()
				.collect(Collectors.toMap(FlexFilter::getFlexField, FlexFilter::getEntity,
						(oldVal, newVal) -> newVal));
		
		// Values are gathered first and basedata filters resolved into ids; then group ids are
		// read with limit+1 so that the caller can detect overflow.
		mergetFlexFilter(filters, flexTxtValuesMap, flexBdValuesMap, flexFieldFilterMap);
		queryBaseDataFillBdValues(flexBdValuesMap, flexFieldFilterMap, flexEntityMap);
		
		return queryFlexGroupIdList(flexBdValuesMap, flexTxtValuesMap, (limitSize + 1));
	}
	
	private static void mergetFlexFilter(List<FlexFilter> filters, Map<String, List<Object>> txtValuesMap,
			Map<String, List<Object>> bdValuesMap, Map<String, List<QFilter>> flexFieldFilterMap) {
		// Text assist filters feed the text value map, basedata filters on id feed the basedata
		// value map directly, and filters on other basedata fields are queued per flex field for
		// lookup.
		for (FlexFilter filter : filters) {
			String cp = filter.getSourceFilter().getCP();
			Object value = filter.getSourceFilter().getValue();

			List<Object> values = VoucherQueryUtils.convertFilterValue(value);
			
			if (GL_ASSIST_TXT.equalsIgnoreCase(filter.getFlexEntity())) {
				collectFlexFilterValues(txtValuesMap, values, filter.getFlexField());
				continue;
			}
			if ("id".equalsIgnoreCase(filter.getFilterProp())) {
				collectFlexFilterValues(bdValuesMap, values, filter.getFlexField());
				continue;
			}
			List<QFilter> qFilters = flexFieldFilterMap.computeIfAbsent(filter.getFlexField(), k -> new ArrayList<>(1));
			// The condition is rebuilt on the basedata entity's own field, keeping the source
			// operator and value.
			qFilters.add(new QFilter(filter.getFilterProp(), cp, value));
			
		}
	}
	
	private static void queryBaseDataFillBdValues(Map<String, List<Object>> flexBdValuesMap,Map<String, List<QFilter>> flexFieldFilterMap
			, Map<String, String> flexEntityMap) {
		if (!flexFieldFilterMap.isEmpty()) {
			for (Map.Entry<String, List<QFilter>> entry : flexFieldFilterMap.entrySet()) {
				String flexField = entry.getKey();
				// One primary-key query per flex field on its basedata entity, with no cap; the
				// ids join that field's basedata values.
				List<Object> entityPkValues = QueryServiceHelper.queryPrimaryKeys(flexEntityMap.get(flexField), entry.getValue().toArray(new QFilter[0]), null, -1); // NOSONAR
				collectFlexFilterValues(flexBdValuesMap, entityPkValues, flexField);
			}
		}
	}
	
	private static void collectFlexFilterValues(Map<String,List<Object>> flexFieldFilterValuesMap
			,List<Object> values,String flexField) {
		// The first value list for a field is copied; each later list intersects with it. "in
		// (1,2,3)" and "= 2" on one field leave [2], and disjoint lists leave an empty list.
		List<Object> filterValues = flexFieldFilterValuesMap.get(flexField);
		if (filterValues == null) {
			filterValues = new ArrayList<>(values);
			flexFieldFilterValuesMap.put(flexField, filterValues);
		} else {
			filterValues.retainAll(values);
		}
	}
	
	/**
	 * Null gives an empty mutable list. Collections and arrays give their non-null elements, with
	 * Integer widened to Long, so [1, null, 2L] gives [1L, 2L]. A single Integer becomes a Long
	 * singleton, and any other value a singleton.
	 */
	public static List<Object> convertFilterValue(Object value){
		if (value == null) {
			return new ArrayList<>(1);
		}
		if(DebugTrace.enable()) {
			LOGGER.info("voucher_filter_enhance convertFilterValue value is:{}", DebugTraceHelper.toString(value));
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().filter(Objects::nonNull).map(x -> {
				if(x instanceof Integer) {
					return Long.valueOf(((Integer) x).toString());
				}
				return x;
			}).collect(Collectors.toList());
		}
		if (value.getClass().isArray()) {
			return Arrays.stream((Object[])value).filter(Objects::nonNull).map(x -> {
				if(x instanceof Integer) {
					return Long.valueOf(((Integer) x).toString());
				}
				return x;
			}).collect(Collectors.toList());
		}

		if(value instanceof Integer) {
			return Collections.singletonList(Long.valueOf(value.toString()));
		}

		return Collections.singletonList(value);
	}
	
	private static List<Object> queryFlexGroupIdList(Map<String, List<Object>> bdFlexValuesMap,Map<String, List<Object>> txtFlexValuesMap
			, int top) {
		// Basedata assist groups are queried first and then joined with the text assist groups.
		// When both maps are empty, no dataset exists and the result is empty.
		try(
				DataSet bdDataSet = queryFlexDataSet(bdFlexValuesMap, null, GL_ASSIST_BD);
				DataSet dataSet = queryFlexDataSet(txtFlexValuesMap, bdDataSet, GL_ASSIST_TXT)
		) {
			if(dataSet == null) {
				return Collections.emptyList();
			}
			try(
					DataSet topDataSet = dataSet.top(top)
			) {
				List<Object> flexGroupIdList = new ArrayList<>(top);
				for (Row row : topDataSet) {
					flexGroupIdList.add(row.getLong(HG));
				}
				return flexGroupIdList;
			}
		}
	}
	
	/**
	 * Each field's values select hg rows from the assist entity, and each set is inner-joined on
	 * hg with the running result, so only groups satisfying every field remain. Field A giving
	 * {10,11} and field B giving {11,12} leaves {11}.
	 */
	private static DataSet queryFlexDataSet(Map<String, List<Object>> flexValuesMap, DataSet result, String assistEntity) {
		for (List<Object> values : flexValuesMap.values()) {
			QFilter qFilter = new QFilter(ASSVAL, "in", values);
			DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(), assistEntity,
					HG, qFilter.toArray(), HG);
			if(result == null) {
				result = dataSet;
				continue;
			}
			result = result.join(dataSet, JoinType.INNER).on(HG, HG).select(new String[] { HG }).finish();
		}
		return result;
	}
	
	/**
	 * "entries.assgrp_X.E.P" gives flex field X, the gl_assist_bd entity, basedata entity E and
	 * property P. "entries.assgrp_X.value" gives flex field X on gl_assist_txt with property
	 * "value". A segment with more than one underscore, or any other shape, gives null and is
	 * dropped.
	 */
	private static FlexFilter buildFlexFilter(QFilter sourceFilter) {
		String property = sourceFilter.getProperty();
		String[] pointSplit = property.split(REGEX_POINT);
		if (pointSplit.length == 4) {
			String[] split = pointSplit[1].split(REGEX);
			if (split.length == 2) {
				return new FlexFilter(split[1], sourceFilter, GL_ASSIST_BD, pointSplit[2], pointSplit[3]);
			}
		} else {
			if(pointSplit.length == 3 && property.endsWith(".value")) {
				String[] split = pointSplit[1].split(REGEX);
				if (split.length == 2) {
					return new FlexFilter(split[1], sourceFilter, GL_ASSIST_TXT, GL_ASSIST_TXT, pointSplit[2]);
				}
			}
		}
		
		return null;
	}
	
	private static List<FlexFilter> transFlexFilterList(List<QFilter> sourceFilterList) {
		return sourceFilterList.stream().map(VoucherQueryUtils::buildFlexFilter).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	/**
	 * Parsed parts of one assist group filter: the flex field, the source filter, the assist
	 * entity (gl_assist_bd or gl_assist_txt), the basedata entity used to resolve non-id fields,
	 * and the property on that entity.
	 */
	private static class FlexFilter {
		
		private final String flexField;
		private final QFilter sourceFilter;
		private final String flexEntity;
		private final String entity;
		private final String filterProp;
		
		private FlexFilter(String flexField, QFilter sourceFilter, String flexEntity, String entity,
				String filterProp) {
			this.flexField = flexField;
			this.sourceFilter = sourceFilter;
			this.flexEntity = flexEntity;
			this.entity = entity;
			this.filterProp = filterProp;
		}
		
		public String getFlexField() {
			return flexField;
		}

		public QFilter getSourceFilter() {
			return sourceFilter;
		}

		public String getFlexEntity() {
			return flexEntity;
		}

		public String getEntity() {
			return entity;
		}

		public String getFilterProp() {
			return filterProp;
		}
		
	}

	/**
	 * 把排序字段分为主表和分录两部分的排序
	 * @param orginalOrder 原始排序条件
	 * @return 主表排序,分/子表排序
	 */
	public static Tuple<String, String> splitHeadAndEntryOrder(String orginalOrder) {
		// A blank order gives two empty strings.
		if(org.apache.commons.lang3.StringUtils.isBlank(orginalOrder)) {
			return Tuple.create("", "");
		}

		String[] split = orginalOrder.split(",");

		// Order items are split on commas and trimmed, so a space after a comma still lets an
		// "entries." item be seen as an entry order.
		Map<Boolean, List<String>> collect = Arrays.stream(split).map(String::trim).collect(Collectors.groupingBy(x -> x.startsWith(ENTRIES_PREFIX)));

		// groupingBy creates no key for a side that has no items, so a missing side becomes an
		// empty string. "billno, entries.seq desc" gives ("billno", "entries.seq desc").
		List<String> headOrders = collect.get(false);
		List<String> entryOrders = collect.get(true);

		return Tuple.create(CollectionUtils.isNotEmpty(headOrders) ? String.join(",", headOrders) : "",
				CollectionUtils.isNotEmpty(entryOrders) ? String.join(",", entryOrders) : "");
	}

	/**
	 * 根据科目id及对应的组织，获取临时凭证索引表和余额表中对应科目具备的组织及会计期间
	 */
	public static Tuple<Set<Long>, Set<Long>> getBizPeroidAndOrgsByAccountId(Set<Long> accountIds, long orgId){
		// No account ids gives two empty sets and runs no SQL.
		if (CollectionUtils.isEmpty(accountIds)) {
			return Tuple.create(Collections.emptySet(), Collections.emptySet());
		}
		
		Set<Long> periodIds = new HashSet<>();
		Set<Long> orgIds = new HashSet<>();
		// 查询临时凭证索引表t_gl_tempvoucher_index
		SqlBuilder tempVoucherQuery = buildQuery("t_gl_tempvoucher_index", accountIds, orgId);
		try (DataSet voucherDataSet = DB.queryDataSet("queryTempVoucherIndex", DBRoute.of("fi"), tempVoucherQuery)){
			collectData(voucherDataSet, periodIds, orgIds);
		}
		
		// 查询余额表t_gl_balance
		SqlBuilder balanceQuery = buildQuery("t_gl_balance", accountIds, orgId);
		try (DataSet balDataSet = DB.queryDataSet("queryBalance", DBRoute.of("fi"), balanceQuery)){
			collectData(balDataSet, periodIds, orgIds);
		}
		
		// The tuple holds the org ids first and the period ids second.
		return Tuple.create(orgIds, periodIds);
	}
	
	private static SqlBuilder buildQuery(String tableName, Set<Long> accountIds, long orgId) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Builds "SELECT distinct forgid, fperiodid FROM <table> WHERE faccountid in (...)",
		// adding "AND forgid = ?" only when orgId is non-zero; an orgId of 0 therefore means all
		// orgs.
		sqlBuilder.append("SELECT distinct forgid, fperiodid FROM ", new Object[0]).append(tableName, new Object[0]).append(" WHERE ", new Object[0]);
		sqlBuilder.appendIn("faccountid", accountIds.toArray());
		if (orgId != 0L) {
			sqlBuilder.append(" AND forgid = ?", new Object[] { Long.valueOf(orgId) });
		}
		return sqlBuilder;
	}

	private static void collectData(DataSet dataSet, Set<Long> periodIds, Set<Long> orgIds) {
		// Every row adds its period id and its org id; the sets drop repeats across both tables.
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			periodIds.add(row.getLong("fperiodid"));
			orgIds.add(row.getLong("forgid"));
		}
	}

	/**
	 * Matches "=" or "in" filters on org or org.id that carry a non-null value other than
	 * QEmptyValue.
	 */
	private static final Predicate<QFilter> ORG_ID_FILTER_PREDICATE=
			f-> ("org".equalsIgnoreCase(f.getProperty()) || "org.id".equalsIgnoreCase(f.getProperty()))
			&& ("=".equalsIgnoreCase(f.getCP()) || "in".equalsIgnoreCase(f.getCP()))
			&& f.getValue()!= null && !(f.getValue() instanceof QEmptyValue);
	/**
	 * "org in (1,2,3)" together with "org = 2" gives {2}. With no org filter an empty set is
	 * returned, and the account step then skips its rewrite.
	 */
	public static Set<Long> getFilterOrgIds(List<QFilter> filters){
		// 取所有组织过滤条件中组织ID的交集
		Set<Long> filterOrgIds = null;
		List<QFilter> orgIdFilters = getFilterMatchAndNestsAllMatchFilterList(filters, ORG_ID_FILTER_PREDICATE);
		for (QFilter orgIdFilter : orgIdFilters) {

			Set<Long> orgIds = convertFilterValue(orgIdFilter.getValue()).stream().filter(Objects::nonNull).
					map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
			if (filterOrgIds == null) {
				filterOrgIds = orgIds;
				continue;
			}
			filterOrgIds.retainAll(orgIds);
		}
		if (filterOrgIds == null) {
			return new HashSet<>(2);
		}
		return filterOrgIds;
	}
}
