/*
 * Builds full-text filters and runs a paged full-text query whose pages are checked and merged
 * into a result kept on the query context. doESSearchMain pages through the index named by the
 * context and calls a per-page callback. Paging stops when the callback returns false, when test
 * mode reaches the context's page count, or when the page offset reaches page size times page
 * count. doESSearchAndValidate supplies that callback: it converts each page with the context's
 * extractor and feeds it into a synchronous pipe. The pipe's consumer runs the context's validator
 * and merges each non-empty result into the context; after the pipe closes, the merged result gets
 * its final check status and is packed.
 */
package kd.fi.bd.indexing.es;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.interfaces.service.es.client.IESQuery;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.model.indexing.context.QueryPageInfo;
import kd.fi.bd.model.indexing.context.es.ESIndexQueryTextContext;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.pipe.SyncStreamPipe;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * es 查询助手类
 */
public class ESIndexQueryHelper {

    private static final Log logger = LogFactory.getLog(ESIndexQueryHelper.class);

    /**
     * 创建 ES 表达式
     *
     * @param property     要查询的字段
     * @param cp           操作符
     * @param dataType     查询条件值的list 的集合的数据类型
     * @param value        要查询的条件值
     * @return FTFilter ES 表达式
     */
    public static FTFilter buildESFilter(String property, FTCompare cp, FTDataType dataType, Object value) {
        // The value goes through IDataValueUtil.concatToArray to become the operand array that
        // FTValue.normal takes.
        return new FTFilter(property, cp, FTValue.normal(dataType, IDataValueUtil.concatToArray(value)));
    }

    /**
     * 构造跨页查询（IN）ES WHERE子句
     *
     * @param property     where字段名
     * @param dataType     <code>values</code>中的元素类型
     * @param values       IN的值序列
     * @return             Kingdee ES IN WHERE子句
     */
    public static FTFilter buildESInFilter(String property, FTDataType dataType, Collection values) {
        // Same as buildESFilter with the comparison fixed to IN, so each element of the collection
        // becomes one operand.
        return new FTFilter(property, FTCompare.IN, FTValue.normal(dataType, IDataValueUtil.concatToArray(values)));
    }

    /**
     * 构造 ES 非 between 中的 Like 过滤器
     */
    public static FTFilter buildESLikeFilter(String property, FTDataType dataType, Object value) {
        // Unlike the other builders, the value is wrapped as a one-element array as given, without
        // IDataValueUtil.concatToArray.
        return new FTFilter(property, FTCompare.LIKE, FTValue.normal(dataType, new Object[]{value}));
    }


    /**
     * 全文检索验证匹配结果是否满足业务要求
     */
    public static <E, T extends IExIndexQueryResult> T doESSearchAndValidate(ESIndexQueryTextContext<E, T> esIndexQueryTextContext) {
        // Two timing slots: slot 0 times each validated block inside the pipe consumer, and slot 1
        // times the whole search, logged once after the pipe closes.
        TimeCostMeter timeMeter = TimeCostMeter.create(true, (s, objects) -> logger.info(s, objects), "stage", "total");
        BiFunction<ESIndexQueryTextContext, List<E>, T> esQueryResultValidator = esIndexQueryTextContext.getEsQueryResultValidator();
        // Page info 1 tracks this search's progress (current page and counted matches), while page
        // info 0 only supplies the match total whose reaching stops the search.
        QueryPageInfo esQueryPageInfo = esIndexQueryTextContext.getQueryPageInof(1);
        long totalMatchCnt = esIndexQueryTextContext.getQueryPageInof(0).getTotalMatchCnt();
        // Shared stop flag. The pipe consumer sets it when a result exceeds the limit or enough
        // matches are counted, and the page callback sets it on an empty page. The callback
        // returns it, so paging stops as soon as it is false.
        final AtomicBoolean continueESQuery = new AtomicBoolean(true);
        SyncStreamPipe<List<E>> pipe = new SyncStreamPipe<>();
        pipe.attach(tempDataBlock -> {
            timeMeter.resetMeter(0);
            T convertBuf;
            if (continueESQuery.get()) {
                // Blocks whose validated result is null or empty are dropped and leave the match
                // count unchanged.
                if ((convertBuf = esQueryResultValidator.apply(esIndexQueryTextContext, tempDataBlock.getData())) != null && !convertBuf.isEmpty()) {
                    // Locked on the context because the stored result is read and then either
                    // replaced or merged as one step.
                    synchronized (esIndexQueryTextContext) {
                        // An Exceed_Limit result replaces whatever was merged so far and ends the
                        // search.
                        if (convertBuf.getRecordCheckStatus() == RecordCheckStatus.Exceed_Limit) {
                            esIndexQueryTextContext.setExternalIndexQueryResult(convertBuf);
                            continueESQuery.set(false);
                        } else {
                            if (esIndexQueryTextContext.getExternalIndexQueryResult() == null) {
                                esIndexQueryTextContext.setExternalIndexQueryResult(convertBuf);
                            } else {
                                esIndexQueryTextContext.getExternalIndexQueryResult().merge(convertBuf);
                            }
                        }
                    }
                    // Compares the target with the value returned by addMatchCnt for this block.
                    // For example, with totalMatchCnt 100, a returned 60 keeps the search going
                    // and a returned 110 stops it.
                    if (totalMatchCnt <= esQueryPageInfo.addMatchCnt(convertBuf.getActualMatchCnt())) {
                        continueESQuery.set(false);
                    }
                }
            }
            // The message is prefixed with "Skip" once the search has been told to stop.
            timeMeter.outputTimeLog("\t-->{} Validate ES Query Result:TotalMatchCnt={}, continueESQuery={}, Time Cost={}",
                    continueESQuery.get() ? "" : "Skip", esQueryPageInfo.getTotalMatchCnt(), continueESQuery.get(), timeMeter.getAndReset(0));
        });
        Function<List<FTRowData>, List<E>> esResultExtrator = esIndexQueryTextContext.getEsResultExtrator();
        // Each page is either taken as the end of results (null or empty) or converted by the
        // extractor and queued into the pipe; the returned flag decides whether paging continues.
        doESSearchMain(esIndexQueryTextContext, (idx, esQueryResult) -> {
            if (esQueryResult == null || esQueryResult.isEmpty()) {
                continueESQuery.set(false);
                // 如果一次性查到结果为空，则认为是满足条件
                esIndexQueryTextContext.getExternalIndexQueryResult().setRecordCheckStatus(RecordCheckStatus.Within_Limit);
            } else {
                pipe.putToQueue(esResultExtrator.apply(esQueryResult));
            }
            return continueESQuery.get();
        });
        pipe.close();
        timeMeter.outputTimeLog("[After Pipe Close] ES Query [{}.{}]: Total ES Found Cnt={}, ES Page={}, Total Time={}(ms)",
                esIndexQueryTextContext.getIndexName(), esIndexQueryTextContext.getEsQueryTarget(), esQueryPageInfo.getTotalMatchCnt(),
                esQueryPageInfo.getCurrentPageIndex(), timeMeter.getAndReset(1));
        T queryResult = esIndexQueryTextContext.getExternalIndexQueryResult();
        // Only UnCheck and Within_Limit are evaluated again; any other status set earlier, such as
        // Exceed_Limit, is kept as it is.
        RecordCheckStatus preSetStatus = esIndexQueryTextContext.getExternalIndexQueryResult().getRecordCheckStatus();
        if (RecordCheckStatus.UnCheck == preSetStatus || RecordCheckStatus.Within_Limit == preSetStatus) {
            // The limit is page size times page count. For example, 100 rows per page over 5 pages
            // gives 500, and a current page offset above 500 marks the result Exceed_Limit;
            // otherwise the result becomes No_Record if empty and Within_Limit if not.
            final int _MaxESQuerySize = esIndexQueryTextContext.getPageSize() * esIndexQueryTextContext.getTotalPageCnt();
            if (esQueryPageInfo.getCurPageOffsetIndex() > _MaxESQuerySize) {
                queryResult.setRecordCheckStatus(RecordCheckStatus.Exceed_Limit);
            } else {
                queryResult.setRecordCheckStatus(queryResult.isEmpty() ? RecordCheckStatus.No_Record : RecordCheckStatus.Within_Limit);
            }
        }
        return (T) queryResult.pack();
    }

    /**
     * 实际进行 ESQuery的 主程序
     *
     * @param esIndexQueryTextContext 查询上下文
     * @param esResultProcFunc        每页结果的处理函数，返回 false 时停止翻页
     */
    public static void doESSearchMain(ESIndexQueryTextContext esIndexQueryTextContext,
                                      BiFunction<Integer, List<FTRowData>, Boolean> esResultProcFunc) {
        String esIndexName;
        FTFilter finalEsQueryFilter;
        // Returns without calling the callback when the context is null, its index name is empty,
        // it has no result validator, or it has no single query filter. The assignments inside the
        // condition keep the index name and the filter for later use.
        if (esIndexQueryTextContext == null || StringUtils.isEmpty(esIndexName = esIndexQueryTextContext.getIndexName())
                || esIndexQueryTextContext.getEsQueryResultValidator() == null
                || (finalEsQueryFilter = esIndexQueryTextContext.getSingleESQueryFilter()) == null) {
            return;
        }
        TimeCostMeter timeMeter = TimeCostMeter.create(true, (s, objects) -> logger.info(s, objects), "stage", "Total");
        esIndexQueryTextContext.getEsQueryTarget();
        IESQuery query = ESServiceHelper.getQuery(esIndexName);
        timeMeter.outputTimeLog("Get Full Text Query: Time Cost={}", timeMeter.getAndReset(0));
        QueryPageInfo esQueryPageInfo = esIndexQueryTextContext.getQueryPageInof(1);
        int esQueryPageSize = esIndexQueryTextContext.getPageSize();
        int esQueryPageCnt = esIndexQueryTextContext.getTotalPageCnt();
        // Upper bound on rows read. For example, 5 pages of 100 rows gives 500.
        final int maxESQueryCount = esQueryPageCnt * esQueryPageSize;
        String[] esSortProps = esIndexQueryTextContext.getESSortProps();
        String esQueryString = esIndexQueryTextContext.buildESSelectString();
        query.pageSearch(esQueryString, finalEsQueryFilter, esSortProps, esQueryPageSize, (pageIndex, pageData) -> {
            // The page index is stored first so the test-mode check and getCurPageOffsetIndex both
            // see the current page.
            esQueryPageInfo.setCurrentPageIndex(pageIndex);
            // In test mode, reaching the configured page count marks the stored result
            // Exceed_Limit and stops without handing the page to the callback. For example, with 5
            // pages configured, the page at index 5 is not processed.
            if (esIndexQueryTextContext.isTestESQueryExceedLimit() && esQueryPageInfo.getCurrentPageIndex() >= esQueryPageCnt) {
                esIndexQueryTextContext.getExternalIndexQueryResult().setRecordCheckStatus(RecordCheckStatus.Exceed_Limit);
                return false;
            }
            // Stops when the callback says so or when the current page offset reaches the row
            // limit; the callback has still run for the page that reaches it.
            return esResultProcFunc.apply(pageIndex, pageData) && esQueryPageInfo.getCurPageOffsetIndex() < maxESQueryCount;
        });
    }

}
