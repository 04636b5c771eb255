/*
 * Serves as the entry point for the full-text index of voucher description text. It builds and
 * caches the index metadata (a LONG id key plus org, period and regtext) and registers that index
 * with ESIndexRecordSyncHelper to obtain a sequence number. Rows converted through the metadata
 * are pushed into the sync pipe under that number. It also starts background text tasks by type,
 * pages through the index for a query text filtered by org and period, and deletes stored text
 * rows by org and period. Registration is called again each time a sequence number is needed; the
 * number is not kept here.
 */
package kd.fi.bd.indexing.integrator;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTRowData;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.indexing.cdc.RegTextDBServiceHelper;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.indexing.es.ESIndexQueryHelper;
import kd.fi.bd.indexing.es.ESIndexRecordSyncHelper;
import kd.fi.bd.indexing.es.ElasticSearchHelper;
import kd.fi.bd.indexing.es.FullTextSearchIndexMeta;
import kd.fi.bd.indexing.tasks.BDRegTextGroupTask;
import kd.fi.bd.indexing.tasks.GLVoucherTextProcessGroupTask;
import kd.fi.bd.indexing.tasks.InitGLVoucherTextGroupTask;
import kd.fi.bd.interfaces.service.es.client.IESQuery;
import kd.fi.bd.model.indexing.context.es.ESIndexQueryTextContext;
import kd.fi.bd.model.indexing.es.ESIndexSyncDataBlock;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;

/**
 * Desc: 提供给其他服务进行ES索引的整合服务入口
 */
public class ESTextIndexGLIntegrator {

    private static final ESTextIndexGLIntegrator instance = new ESTextIndexGLIntegrator();

    public static ESTextIndexGLIntegrator getInstance() {
        return instance;
    }

    public static final String ES_Index_gl_voucherentry_description = "bd_regtextinfo";

    // 定义生成ES索引参数元数据
    private final Map<String, FullTextSearchIndexMeta> _cache_ESFullTextIndex_RegText = new ConcurrentHashMap<>(2);

    /**
     * Double-checked lookup keyed by the full index name: a hit skips the lock, and a miss checks
     * again under the lock so only one meta is built and stored per name.
     */
    public FullTextSearchIndexMeta getDefaultFullTextSearchIndexMeta(String targetIndexName) {
        String fullName = ElasticSearchHelper.buildIndexFullName(targetIndexName);
        FullTextSearchIndexMeta indexMeta = _cache_ESFullTextIndex_RegText.get(fullName);
        if (indexMeta == null) {
            synchronized (_cache_ESFullTextIndex_RegText) {
                if ((indexMeta = _cache_ESFullTextIndex_RegText.get(fullName)) == null) {
                    // Only the target index name varies: the entity is always bd_regtextinfo with
                    // id as the LONG key and org, period and regtext as value props.
                    indexMeta = new FullTextSearchIndexMeta(targetIndexName, "bd_regtextinfo", "id", FTDataType.LONG)
                            .addValueProp("", "org", FTDataType.LONG)
                            .addValueProp("", "period", FTDataType.LONG)
                            .addValueProp("", "regtext", FTDataType.STRING);

                    // 更新ES Index Meta 信息, 以便维护"映射"字段信息;
                    indexMeta.refreashESConvertProps();

                    // 写入缓存
                    _cache_ESFullTextIndex_RegText.put(fullName, indexMeta);
                }
            }
        }
        return indexMeta;
    }

    /**
     * 注册"凭证描述摘要"索引
     */
    public int registerGLVoucherDescriptionESIndex(String esIndexName) {
        // The returned int is the sequence number that addData, clearESIndexAllData and the
        // processing tasks use to address this index.
        return ESIndexRecordSyncHelper.getInstance().registerESTarget(this.getDefaultFullTextSearchIndexMeta(esIndexName), null, false);
    }

    /**
     * 添加凭证描述摘要索引记录数据, 提交到索引处理管道(Pipe);
     * @param taskGroupKey      关联的Group Key
     * @param esIndexSeqNum     注册的ES目标索引序号
     * @param values            数据 ["id","org","period","regtext"]
     */
    public ESIndexSyncDataBlock addGLDescriptionDataToPipe(Object taskGroupKey, int esIndexSeqNum, BatchValue[] values) {
        return ESIndexRecordSyncHelper.getInstance().addData(taskGroupKey, esIndexSeqNum, values);
    }

    /**
     * 添加凭证描述摘要索引记录数据, 提交到索引处理管道(Pipe)
     */
    public ESIndexSyncDataBlock addGLDescriptionDataToPipe(Object taskGroupKey, int outputIndexRegNum,
                                                           Collection<Object[]> dataRowsValues) {

        // Rows are converted with the meta of the default description index, so each Object[] must
        // follow its column order id, org, period, regtext; the array is filled in iteration
        // order.
        BatchValue[] values = new BatchValue[dataRowsValues.size()];
        int i = 0;
        FullTextSearchIndexMeta meta = getDefaultFullTextSearchIndexMeta(ES_Index_gl_voucherentry_description);
        for (Object[] row : dataRowsValues) {
            values[i++] = meta.apply(row);
        }

        return addGLDescriptionDataToPipe(taskGroupKey, outputIndexRegNum, values);
    }

    /**
     * 根据ESIndexName获取对应的ES注册索引的Sequence Number
     */
    public Integer getRegisterESIndexSeqNum(String esIndexName) {
        // The number is obtained through the registration path, which also builds and caches the
        // index meta on first use.
        int esIndexRegSeqNum = registerGLVoucherDescriptionESIndex(esIndexName);
        return esIndexRegSeqNum;
    }

    /**
     * 清除 创建索引,之前必须执行的清除ES中原有索引的数据操作
     */
    public void clearESIndexAllData(String esIndexEntityName) {
        // The index is registered first so that clearESIndexAllData receives its sequence number.
        ESIndexRecordSyncHelper.getInstance().clearESIndexAllData(getRegisterESIndexSeqNum(esIndexEntityName));
    }

    /**
     * 启动后台凭证描述摘要处理任务
     *
     * @param taskType       任务类型 [0]"INIT"等初始化, [1]高频率定时任务, [2]批处理初始化数据
     * @param taskGroupKey   任务GroupKey
     * @param orgIds         组织ID过滤
     * @param periodIds      期间ID过滤
     * @throws Exception
     */
    public void startGLVoucherTextProcessTask(int taskType,  String taskGroupKey, int esIndexRegSeqNum,
                                              java.util.Collection<Long> orgIds, java.util.Collection<Long> periodIds) throws Exception {

        AbstractBaseWorkTask task;
        // taskType 0, 1 and 2 select the init, high-frequency and batch task classes; any other
        // value throws IllegalArgumentException before anything is submitted.
        switch (taskType) {
            case 0 : // INIT 初始化
                task = new InitGLVoucherTextGroupTask(taskGroupKey, esIndexRegSeqNum, orgIds, periodIds);
                break;
            case 1: // "凭证描述摘要"-高频率定时任务
                task = new GLVoucherTextProcessGroupTask(taskGroupKey, esIndexRegSeqNum, orgIds, periodIds);
                break;
            case 2: // "凭证描述摘要"-批处理初始化数据
                task = new BDRegTextGroupTask(taskGroupKey, esIndexRegSeqNum, orgIds, periodIds);
                break;
            default:
                throw new IllegalArgumentException("Not Support Task Type:" + taskType);
        }
        // The task is handed to a ThreadPools worker, so this method can return before processing
        // ends.
        ThreadPools.executeOnce("startGLVoucherTextProcessTask", task);
    }

    /**
     * 构建 GL凭证描述(摘要)索引查询 - 查询上下文参数
     */
    public static ESIndexQueryTextContext buildESIndexQueryTextContext(String esIndexName, int pageSize, int totalPageCnt) {

        // The index name is passed for both name arguments, with Match mode and a result holder
        // that starts in UnCheck status.
        return new ESIndexQueryTextContext<Long, ESVouDescIndexQueryResult>(esIndexName, esIndexName, pageSize, totalPageCnt, ESTextMatchModeEnum.Match,
                new ESVouDescIndexQueryResult(RecordCheckStatus.UnCheck)
        );
    }

    /**
     * The array below must keep this order: slot 0 is filled from the primary key and slots 1 to 3
     * are read by these names.
     */
    private static final String esQueryString = "id, org, period, regtext";
    private static final String[] esQueryString_Array = {"id", "org", "period", "regtext"};
    /**
     * Results come sorted by org, then by period, both descending.
     */
    private static String[] esSortProps = new String[]{"org desc", "period desc"};

    /**
     * GL凭证摘要索引查询接口
     *
     * @param esIndexName  GL凭证摘要ES目标索引名称
     * @param queryText    文本
     * @param pageSize     分页大小
     * @param totalPageCnt 总页数
     * @param startPage    开始
     */
    public void queryESGLVoucherIndex(String esIndexName, String queryText,
                                      Collection<Long> orgIds, Collection<Long> periodIds, int pageSize, int totalPageCnt, int startPage, Consumer<Object[]> resultConsumer) {

        IESQuery query = ESServiceHelper.getQuery(esIndexName);
        // Fails fast when ESServiceHelper has no query client for the index name.
        if (query == null) {
            throw new IllegalArgumentException(String.format("ES Index [%s] Not Registerd!", esIndexName));
        }

        ESIndexQueryTextContext context = buildESIndexQueryTextContext(esIndexName, pageSize, totalPageCnt);

        // A null org or period collection adds no filter for that field, while the regtext like
        // filter is always added.
        if (orgIds != null) {
            context.addESFilter(ESIndexQueryHelper.buildESInFilter("org", FTDataType.LONG, orgIds));
        }
        if (periodIds != null) {
            context.addESFilter(ESIndexQueryHelper.buildESInFilter("period", FTDataType.LONG, periodIds));
        }
        context.addESFilter(ESIndexQueryHelper.buildESLikeFilter("regtext", FTDataType.STRING, queryText));
        context.addESFilterText(queryText);

        final int bufLength = esQueryString_Array.length;
        // One buffer is reused for every row, so the consumer sees the same array overwritten each
        // time and must copy values it keeps.
        final Object[] rowBuf = new Object[bufLength];

        query.pageSearch(esQueryString, context.getSingleESQueryFilter(), esSortProps, pageSize,
                (pageIndex, pageData) -> {

                    // Only the page whose index equals startPage reaches the consumer; earlier
                    // pages are fetched and skipped.
                    if (pageIndex == startPage) {
                        for (FTRowData data : pageData) {
                            rowBuf[0] = data.getPkId();
                            for (int i = 1; i < bufLength; i++) {
                                rowBuf[i] = data.get(esQueryString_Array[i]);
                            }
                            resultConsumer.accept(rowBuf);
                        }
                    }

                    // Returning true requests the next page. Example: with startPage 2, pages
                    // below 2 return true and are skipped, page 2 is delivered and returns false
                    // to end the scan; an empty page also ends it.
                    return pageIndex < startPage &&      // 还未页结束, 还需要扫描下一页记录
                            CollectionUtils.isNotEmpty(pageData);
                });
    }


    /**
     * 删除摘要
     *
     * @return the count of affected rows
     */
    public static int deleteRegText(Collection<Long> orgIds, Collection<Long> periodIds) {
        // Returns the affected row count reported by RegTextDBServiceHelper.
        return RegTextDBServiceHelper.deleteRegText(orgIds, periodIds);
    }

}
