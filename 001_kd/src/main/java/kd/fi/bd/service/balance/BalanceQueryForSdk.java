/*
 * Entry points that take query options as JSON, turn assistant-dimension conditions into a dynamic
 * balance entity with extra filters and select fields, then delegate to BalanceQueryExecutor.
 * getBalance finds those conditions among the custom filters itself, while
 * getBalanceWithAssistFilter receives them as a ready map.
 */
package kd.fi.bd.service.balance;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;

import org.apache.commons.lang3.tuple.Triple;

/**
 * sdk级查询余额查询
 */
public class BalanceQueryForSdk {

	private static final Log log = LogFactory.getLog(BalanceQueryForSdk.class);

	public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId,
			long beginPeriodId, long endPeriodId, String paramJson) {
		log.info("BalanceForSdkQueryParams: Selector:" + selector + " orgIds:" + orgIds + " bookTypeId:" + bookTypeId
				+ " accountTableId:" + accountTableId + "beginPeriodId endPeriodId" + endPeriodId + " paramJson:"
				+ paramJson);
		QueryParam param = SerializationUtils.fromJsonString(paramJson, QueryParam.class);
		// 处理核算维度的情况
		if (param.getCustomFilter() != null) {
			Map<String, Set<Object>> flexFilter = new HashMap(8);
			Iterator<QFilter> iterator = param.getCustomFilter().iterator();
			while (iterator.hasNext()) {
				QFilter qFilter = iterator.next();
				// Filters named assgrp_<dimension> are pulled out of the custom list; the
				// iterator's remove lets the list shrink during the loop without a
				// ConcurrentModificationException, and keeps the raw filter from being passed on.
				if (qFilter.getProperty().startsWith("assgrp_")) {
					Object value = qFilter.getValue();
					Set<Object> values = new HashSet<>();
					// Collection values are copied in, a single value becomes one element, and a
					// null or empty value leaves an empty set.
					if (value instanceof Collection) {
						if (!CollectionUtils.isEmpty((Collection) value)) {
							values.addAll((Collection) value);
						}
					} else if (value != null) {
						values.add(value);
					}
					// Example: property assgrp_customer loses its 7-character prefix and is keyed
					// as customer; a second filter on the same dimension replaces the first set.
					flexFilter.put(qFilter.getProperty().substring(7, qFilter.getProperty().length()), values);
					iterator.remove();
				}
			}
			// 有核算维度
			if (!flexFilter.isEmpty()) {
				// The helper returns the entity type to query, the filters to add, and the fields
				// appended to the selector.
				Triple<MainEntityType, List<QFilter>, List<String>> triple = FlexUtils
						.buildDynamicORMAssistOnBalance(flexFilter);
				param.setBalEntityType(triple.getLeft());
				param.getCustomFilter().addAll(triple.getMiddle());
				selector += "," + Joiner.on(",").join(triple.getRight());
			}
		}
		DataSet ds = BalanceQueryExecutor.getInstance().getBalance(selector, orgIds, bookTypeId, accountTableId,
				beginPeriodId, endPeriodId, param);
		return ds;
	}

	public DataSet getBalanceWithAssistFilter(String selector, Long[] orgIds, long bookTypeId, long accountTableId,
											  long beginPeriodId, long endPeriodId, String paramJson,Map<String, Set<Object>> flexFilter) {
		log.info("BalanceForSdkQueryParams: Selector:" + selector + " orgIds:" + orgIds + " bookTypeId:" + bookTypeId
				+ " accountTableId:" + accountTableId + "beginPeriodId endPeriodId" + endPeriodId + " paramJson:"
				+ paramJson + " flexFilter:" + flexFilter);
		QueryParam param = SerializationUtils.fromJsonString(paramJson, QueryParam.class);
		// 有核算维度
		if (!flexFilter.isEmpty()) {
			// Here the dynamic entity is built on gl_balance with a forced inner join.
			FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexFilter, OrmJoinType.FORCE_INNER, true);
			param.setBalEntityType(flexDynamicOrmVO.getMainEntityType());
			// The JSON may leave the custom filter list null, so the builder's list is set
			// directly in place of appending.
			if (Objects.isNull(param.getCustomFilter())) {
				param.setCustomFilter(flexDynamicOrmVO.getFilters());
			} else {
				param.getCustomFilter().addAll(flexDynamicOrmVO.getFilters());
			}
			// 处理查询字段
			selector += "," + String.join(",", flexDynamicOrmVO.getSelectFields());
		}
		DataSet ds = BalanceQueryExecutor.getInstance().getBalance(selector, orgIds, bookTypeId, accountTableId,
				beginPeriodId, endPeriodId, param);
		return ds;
	}

}
