/*
 * Holds limits, the thread pool, the entity name and the database route for external indexing,
 * with page sizes and limits read from system properties. getESQueryPageSize and
 * getESQueryMaxCount let per-index bill parameters override these defaults, and the shown code
 * places the route behind getRegTextDBRoute.
 */
package kd.fi.bd.indexing.constant;

import kd.bos.db.DBRoute;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;

public class ExIndexConstant {
    public static final int MAX_USE_ES_INDEX_SIZE = 10000;
    public static final int ES_Query_Page_Size = OptimizeControlPanel.getSysPropertyInteger("fi.ex-indexing.es_page_size", 50);//ES每页查询的记录数
    public static final int RegText_DB_IN_PARAM_SIZE = OptimizeControlPanel.getSysPropertyInteger("fi.ex-indexing.reg_text_in_param_size", 10000);
    public static final int RegText_DB_PARAM_LENTH = OptimizeControlPanel.getSysPropertyInteger("fi.ex-indexing.reg_text_param_length", 10000);
    /**
     * With both defaults this is 2000 - 50 = 1950.
     */
    public static final int ES_Query_Max_Cnt = OptimizeControlPanel.getSysPropertyInteger("fulltext.maxmatchsize", 2000) - ES_Query_Page_Size;//ES最大查询记录数

    public static final int MAX_SQL_LENGTH = 30000;
    public static final ThreadPool Ex_Index_Task_Pool = ThreadPools.newCachedThreadPool("FI/Ex_Index_Task_Pool", 1, 4);
    public static final String EN_RegTextInfo = "bd_regtextinfo";//正向文本注册表
    public static final String PK_ID = "id";
    /**
     * Built once when the class loads; getRegTextDBRoute always returns this same route.
     */
    private static final DBRoute _cache_RegTextInfo_DBRoute = DBRoute.of("fi");

    public static DBRoute getRegTextDBRoute() {
        return _cache_RegTextInfo_DBRoute;
    }

    /**
     * 判断是否注册ES索引实体
     *
     * @param esIndexEntityName ES索引实体名称
     * @return true / false
     */
    public static boolean isESIndexRegisteredOnSystemProperty(String esIndexEntityName) {
        // True only when a server configuration exists for the given index entity.
        return ESServiceHelper.getServerConfig(esIndexEntityName).isPresent();
    }

    /**
     * 获取ES每页最大的查询条数，如果没有配置则使用默认值
     *
     * @param mainIndex 查询的ES索引实体名称
     * @return ES每页最大的查询条数
     */
    public static int getESQueryPageSize(String mainIndex) {
        // The per-index key is formed by appending the index name; when no value is set, the
        // system-wide ES_Query_Page_Size is used.
        return BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.ex-indexing.es_page_size." + mainIndex, ES_Query_Page_Size);
    }

    /**
     * 获取ES最大的查询条数
     * 取全文检索最大匹配数与配置值中较小者，再减去每页查询条数
     *
     * @param mainIndex 查询的ES索引实体名称
     * @return ES最大的查询条数
     */
    public static int getESQueryMaxCount(String mainIndex) {
        // Takes the smaller of the full-text match limit and the per-index parameter, then
        // subtracts the page size. For example, a match limit of 2000 with no parameter set gives
        // min(2000, 1950) - 50 = 1900.
        final int maxCnt = Math.min(CommonUtil.getMaxMatchSize(),
                        BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.ex-indexing.es_max_cnt." + mainIndex, ES_Query_Max_Cnt))
                - getESQueryPageSize(mainIndex);
        //如果获取最大查询值小于0，那么就使用0
        return Math.max(0, maxCnt);
    }
}
