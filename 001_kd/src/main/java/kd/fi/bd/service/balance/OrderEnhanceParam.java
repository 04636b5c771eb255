/*
 * Holds the filters, order-by text and entry-select flag of a query, plus optional forced
 * enhancers, and answers questions about them for order optimisation. Filter checks go through
 * VoucherQueryUtils with property-prefix or exact-name predicates.
 */
package kd.fi.bd.service.balance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * 排序优化所需的查询参数
 */
public class OrderEnhanceParam {
	private final QFilter[] filters;
	private final String orderBy;

	// 基础数据是否是包含分录实体的选择字段
	private final boolean existsEntrySelect;

	private VoucherOrderbyEnhancer.OrderEnhancerEnum[] forceEnhancers;

	public OrderEnhanceParam(QFilter[] filters, String orderBy, boolean existsEntrySelect) {
		this.filters = filters;
		this.orderBy = orderBy;
		this.existsEntrySelect = existsEntrySelect;
	}


	public QFilter[] getFilters() {
		return filters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public boolean isExistsEntrySelect() {
		return existsEntrySelect;
	}

	/**
	 * 是否是默认排序字段
	 *
	 * @return 是否是默认排序字段
	 */
	public boolean isDefaultOrder() {
		// Exact string match only: "id desc" or "id desc,entries.seq"; other spacing or case, or a
		// null orderBy, counts as non-default.
		return "id desc".equals(orderBy) || "id desc,entries.seq".equals(orderBy);
	}

	/**
	 * 当前查询条件是否是默认的类型
	 *
	 * @return 是否是默认的查询条件
	 */
	public boolean isVoucherDefaultFilter() {

		// Default means the helper finds no filter whose property lacks all five prefixes entries,
		// org, booktype, period and bookeddate; a filter on billno, for instance, makes this
		// false.
		return VoucherQueryUtils.getFilterMatchOrNestsAnyMatchFilterList(Arrays.asList(filters), x -> !x.getProperty().startsWith("entries") && !x.getProperty().startsWith("org") && !x.getProperty().startsWith("booktype") && !x.getProperty().startsWith("period") && !x.getProperty().startsWith("bookeddate")).isEmpty();
	}

	/**
	 * 判断当前查询条件中是否含有记账日期过滤条件
	 *
	 * @return 是否含有记账日期过滤条件
	 */
	public boolean hasBookDateFilter() {
		List<QFilter> dtFilters = VoucherQueryUtils.getFilterMatchOrNestsAnyMatchFilterList(Arrays.asList(getFilters()),
				x -> x.getProperty().startsWith("bookeddate"));

		return !dtFilters.isEmpty();
	}

	/**
	 * 获取查询条件中的orgId
	 *
	 * @return orgId列表
	 */
	public Set<Object> getOrgIdFromFilters() {
		// Only filters without nests, on org or org.id, with in or = in any case, count; their
		// values go into one set, so an id repeated across filters appears once.
		List<QFilter> orgFilters = VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(Arrays.asList(filters),
				x -> x.getNests(false).isEmpty() && ("org".equals(x.getProperty()) || "org.id".equals(x.getProperty()))
						&& ("in".equalsIgnoreCase(x.getCP()) || "=".equalsIgnoreCase(x.getCP())));

		if (orgFilters.isEmpty()) {
			return Collections.emptySet();
		}
		return orgFilters.stream().flatMap(x -> VoucherQueryUtils.convertFilterValue(x.getValue()).stream())
				.collect(Collectors.toSet());
	}

	/**
	 * 获取查询条件中的periodId
	 *
	 * @return periodId列表
	 */

	public Set<Object> getPeriodIdFromFilters() {
		// Same rules as the org lookup, applied to period or period.id.
		List<QFilter> periodFilters = VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(Arrays.asList(filters),
				x -> x.getNests(false).isEmpty() && ("period".equals(x.getProperty()) || "period.id".equals(x.getProperty()))
						&& ("in".equalsIgnoreCase(x.getCP()) || "=".equalsIgnoreCase(x.getCP())));

		if (periodFilters.isEmpty()) {
			return Collections.emptySet();
		}
		return periodFilters.stream().flatMap(x -> VoucherQueryUtils.convertFilterValue(x.getValue()).stream())
				.collect(Collectors.toSet());
	}



	@Override
	public String toString() {
		return "OrderEnhanceParam{" +
				"filters=" + VoucherQueryUtils.formatFilterAsString(Arrays.stream(filters)) +
				", orderBy='" + orderBy + '\'' +
				", existsEntrySelect=" + existsEntrySelect +
				'}';
	}

	public VoucherOrderbyEnhancer.OrderEnhancerEnum[] getForceEnhancers() {
		return forceEnhancers;
	}

	/**
	 * The array is stored as given, with no copy made.
	 */
	public void setForceEnhancers(VoucherOrderbyEnhancer.OrderEnhancerEnum[] forceEnhancers) {
		this.forceEnhancers = forceEnhancers;
	}

	/**
	 * Prefix test, so "billno desc" also matches.
	 */
	public boolean isBillNoOrder () {
		// A null orderBy is not a billno order, consistent with isDefaultOrder.
		return orderBy != null && orderBy.startsWith("billno");
	}
}
