/*
 * Searches the Elasticsearch full-text index of voucher descriptions and returns the matching text
 * record IDs as a work-task result. The constructor builds the whole query context up front. It
 * maps org, period and both description properties onto ES fields and converts the caller's
 * QFilters. It wraps each text value in wildcards and keeps only the non-text filters for a later
 * voucher query. It also sets page limits and installs a hit-to-ID extractor and a result
 * validator. doTaskJob then checks whether conversion succeeded and either returns Exceed_Limit at
 * once or hands the context to ESIndexQueryHelper.doESSearchAndValidate.
 */
package kd.fi.bd.indexing.tasks;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.fulltext.FTDataType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.indexing.es.ESIndexQueryHelper;
import kd.fi.bd.indexing.es.ElasticSearchHelper;
import kd.fi.bd.model.indexing.context.QueryPageInfo;
import kd.fi.bd.model.indexing.context.es.ESIndexQueryTextContext;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.filter.WildcardMatcher;
import kd.fi.bd.util.filter.WildcardPositionEnum;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * 调用ES引擎查询凭证摘要全文索引的任务类，
 * 查询出相关文本记录的ID后，封装为查询结果返回。
 *
 */
public class GLVoucherTextESIndexQueryTask extends AbstractBaseWorkTask<Serializable, Serializable, ESVouDescIndexQueryResult> {
	/**
	 * Receives the filter-conversion exception from the constructor and the timing line of the DB
	 * record check.
	 */
	private static final Log logger = LogFactory.getLog(GLVoucherTextESIndexQueryTask.class);

	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> queryContext;
	/**
	 * Sort clause used only by the second query in checkDBMatchRecordCnt; it stays null unless
	 * setOrderBys is called.
	 */
	private String orderBys;
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  
	public static final String Prop_Description  = "vdescription";
	/**
	 * Both the voucher-level and the entry-level description map onto the single ES field regtext,
	 * so a text condition on either one searches the same index field.
	 */
	public static final String Prop_Entry_Description = "entries.edescription";
	public static final String GL_VOUCHER = "gl_voucher";
	public static final String ES_RegText_Key = "regtext";

	/**
	 * Joins a voucher row aliased A to its registered texts through the ownership table, to be
	 * followed by a condition on textinfo.fregtext.
	 */
	public static final String Base_FullText_SQL_Join = " inner join t_bd_regtextownership ownership on ownership.fownerrecid=A.fid "
			+ " inner join t_bd_regtextinfo textinfo on textinfo.fid = ownership.fid ";
	/**
	 * Format template whose first %s is the comparison operator and whose second is the value,
	 * appended after the join above.
	 */
	public static final String Direct_QueryFullText_Join_Clause = " and textinfo.fregtext %s %s";
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public GLVoucherTextESIndexQueryTask(Serializable taskId, String indexName, List<QFilter> originalFilter, 
			int pageSize, int totalPageCnt, ESTextMatchModeEnum textMatchMode) {
		// The task ID serves as both identifiers of the base task.
		super(taskId, taskId);

		// The context is built eagerly, so a conversion failure never throws from here; it only
		// shows up later as isFilterConverted() being false.
		this.queryContext = buildESQueryContext(indexName, pageSize, totalPageCnt, originalFilter, textMatchMode);
	}

	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// 主要执行任务方法
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> buildESQueryContext(String indexName, 
			int pageSize, int totalPageCnt, List<QFilter> originalFilter, ESTextMatchModeEnum textMatchMode) {
		//最多构建 totalPageCnt 页数据，每页数据 pageSize 条
		ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> esIndexQueryTextContext 
			= new ESIndexQueryTextContext<>(indexName, "bd_regtextinfo", pageSize, totalPageCnt, textMatchMode, 
					new ESVouDescIndexQueryResult(RecordCheckStatus.UnCheck));
		//设置输出的目标源列表，这里仅查询出记录的ID值
		esIndexQueryTextContext.addESSelectedProps("id");
		//构建查询条件的 映射对照表。后续用于将 QFilter 转换为 ES的Filter条件
		esIndexQueryTextContext.addQFilterToESFilterMapping("org", FTDataType.LONG)
			.addQFilterToESFilterMapping("org.id", "org", FTDataType.LONG)
			.addQFilterToESFilterMapping("period", FTDataType.LONG)
			.addQFilterToESFilterMapping("period.id", "period", FTDataType.LONG)
			.addQFilterToESFilterMapping(Prop_Description, ES_RegText_Key, FTDataType.STRING)
			.addQFilterToESFilterMapping(Prop_Entry_Description, ES_RegText_Key, FTDataType.STRING)
		;
			
		
		//设置ES查询排序字段。
		esIndexQueryTextContext.addSortProp("org desc", "period desc");

		/*将QFilter列表中的条件转换为ES查询条件，其中的全文匹配文本使用 Pre_Suffix 规则加上前后通配符。
		 * 值为空的全文匹配文本直接跳过。
		 * */
		Set<Integer> removeIndexs = new HashSet<Integer>(originalFilter.size());
		// The callback receives each convertible filter with its index, and those indexes are
		// later matched against positions in originalFilter to drop text conditions.
		try {
			ElasticSearchHelper.convertQFilterToESFilter(textMatchMode, 
					esIndexQueryTextContext.getqFilterToEsFilterMapping(), (qFilter, index) -> {
			
				// Every converted filter, including text ones, goes into the ES filter list; text
				// values are additionally collected as match texts below.
				esIndexQueryTextContext.addESFilter(qFilter);
				if (ES_RegText_Key.equals(qFilter.getProperty())) {
					for (Object v : qFilter.getValue().getValues()) {
						// Null values are skipped, so a text filter holding only nulls adds no
						// match text but is still removed from the voucher filters.
						if (v != null) {
							esIndexQueryTextContext.addESFilterText(
									WildcardMatcher.addOrRemoveWildcard(WildcardPositionEnum.Pre_Suffix , true, v));
						}
					}
					//将对应的文本匹配条件 进行忽略，避免第二次执行Voucher查询时候，再次加入查询 Filter.
					removeIndexs.add(index);
				}
				
			}, originalFilter);
			
			//如果正常完成了ES查询条件的转换，则设置为 true，  支持后续的ES 查询操作。
			esIndexQueryTextContext.setFilterConverted(true);
		} catch(Exception e) {
			// Filters added before the failure remain in the context, but doTaskJob will not query
			// ES, because it checks this flag first.
			esIndexQueryTextContext.setFilterConverted(false);
			logger.error(e);
		}
		//设置ES查询结果的 提取器，获取文本记录的ID 字段值。
		esIndexQueryTextContext.setEsResultExtrator(esQueryResult -> {
			// Each hit's primary key becomes a Long text record ID, in the order the hits are
			// given.
			return esQueryResult.stream()
					.map(r -> Long.valueOf(r.getPkId()))
					.collect(Collectors.toList());
		});
		//将QFilter中涉及全文匹配的条件全部进行移除后，再设置(Voucher)中的QFilter条件进去。若无则为清空的。
		List<QFilter> newFilterList = new LinkedList<>();
		// i advances for skipped elements too, so positions line up with originalFilter; for
		// example, [org, vdescription, period] with removeIndexs {1} keeps [org, period].
		int i = 0;
		for (QFilter f : originalFilter) {
			if (removeIndexs.contains(i++)) {
				continue;
			}
			newFilterList.add(f);
		}
		
		// The stored filters no longer carry text conditions, so a voucher query built from them
		// will not apply the description match a second time.
		esIndexQueryTextContext.setOriginalFilters(newFilterList);
		
		//设置应用总页数。
		final QueryPageInfo finalQueryPageInfo = esIndexQueryTextContext.getQueryPageInof(0);
		finalQueryPageInfo.setDisplayPageSize(totalPageCnt);
		finalQueryPageInfo.setTotalMatchCnt((long)pageSize * totalPageCnt);
		// Page 1 uses the ES fetch size configured for this index name.
		esIndexQueryTextContext.getQueryPageInof(1)
			.setDisplayPageSize(ExIndexConstant.getESQueryPageSize(indexName));
		//设置ES查询结果的 有效行校验器。
		esIndexQueryTextContext.setEsQueryResultValidator(this::validateESQueryResult);
		return esIndexQueryTextContext;
	}

	
	@Override
	protected ESVouDescIndexQueryResult doTaskJob() { 
		// When filter conversion failed, no search runs and the result reports Exceed_Limit.
		if (!queryContext.isFilterConverted()) {
			return new ESVouDescIndexQueryResult(RecordCheckStatus.Exceed_Limit);
		}
		//执行ES查询，并对查询结果进行有效性校验。
		return ESIndexQueryHelper.doESSearchAndValidate(queryContext);
	}
	
	/**
	 * 将ES中查询出的文本ID列表封装为查询结果，并记录实际匹配数量。
	 * 
	 * 返回 实际得到的有效查询结果内容。
	 * */
	protected ESVouDescIndexQueryResult validateESQueryResult(
			ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> esIndexQueryTextContext, List<Long> textIdList) {
		// Every list given here is accepted as Within_Limit; the actual match count is simply the
		// list size.
		ESVouDescIndexQueryResult result = new ESVouDescIndexQueryResult(RecordCheckStatus.Within_Limit);
		result.addAll(textIdList);
		result.setActualMatchCnt(textIdList.size());
		return result.pack();
	}

	
	/**
	 * Counts matching vouchers in the database with the description filters set aside, producing 0
	 * (none), 1 (some) or 2 (more than 10000), and turns that count into a RecordCheckStatus.
	 */
	@Deprecated
	protected RecordCheckStatus checkDBMatchRecordCnt(String queryEntity, Collection<QFilter> srcFilters) {
		// The two description properties are passed to a modifier that returns null for them, so
		// the DB query runs on the remaining conditions.
		QFilterBuilder filterBuilder = QFilterBuilder.modifyFilters(srcFilters, f -> null, Prop_Description, Prop_Entry_Description);
		TimeCostMeter timeMeter = TimeCostMeter.create(true, logger::info, "stage");
		
		int result = 0;
		try (DataSet ds = ORM.create().queryDataSet("fi/bd/ESQueryTask/getDBMatchRecordCnt", queryEntity, "id", 
				filterBuilder.toArray(), null, 0, 1)) {
			// Fetching one row from offset 0 is enough to learn whether any match exists.
			result += ds != null && ds.hasNext() ? 1 : 0; 
		} 
		
		//若返回符合的 有效数据，则继续根据排序条件，检查是否超过最大记录数。
		if (result > 0 ) {
			// One row fetched at offset 10000 in orderBys order exists only if there are more than
			// 10000 matches, which raises the result to 2.
			try (DataSet ds = ORM.create().queryDataSet("fi/bd/ESQueryTask/getDBMatchRecordCnt", queryEntity, "id", 
					filterBuilder.toArray(), orderBys, 10000, 1)) {
				result += ds != null && ds.hasNext() ? 1 : 0; 
			}
		}
		
		timeMeter.outputTimeLog("\t->Perform DB SQL check whether exceed required amount of reocrds : Time Cost={}, MaxCnt={}, CheckResult={}", 
				timeMeter.getAndReset(0), 10000,
				result);
		// Values 0, 1 and 2 are mapped to their status constants by parse.
		return RecordCheckStatus.parse(result);
		
		
	}
	

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// getter | setter
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> getQueryContext() {
		return queryContext;
	}

	/**
	 * Replaces the context built in the constructor; doTaskJob uses whichever context is set when
	 * it runs.
	 */
	public void setQueryContext(ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult> queryContext) {
		this.queryContext = queryContext;
	}

	public String getOrderBys() {
		return orderBys;
	}

	public void setOrderBys(String orderBys) {
		this.orderBys = orderBys;
	}

	
	

	

}
