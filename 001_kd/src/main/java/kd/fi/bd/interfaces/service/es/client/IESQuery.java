package kd.fi.bd.interfaces.service.es.client;

import java.util.List;

import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;

/**
 * ES索引查询器（会计核算专用）
 */
public interface IESQuery {

    /**
     * 获取主索引的全名
     */
    String getMainIndex();

    /**
     * 获取当前查询器绑定的数据索引名
     */
    String getDataIndexName();

    /**
     * 分页查询索引
     *
     * @param indexFullName 索引名
     * @param filter        查询条件
     * @param selectFields  字段
     * @param batchSize     批量
     * @param pageHandler   分页处理
     */
    void pageSearch(String indexFullName, FTFilter filter, String[] selectFields, int batchSize, PageDataHandler pageHandler);

    /**
     * Callback that pageSearch invokes once per page; returning false stops further pages from
     * being fetched.
     */
    @FunctionalInterface
    interface PageDataHandler {
        /**
         * 处理分页查询的每页数据
         *
         * @param totalCount 总记录数
         * @param rowData    当前页数据
         * @return 返回true则继续处理，返回false则停止查询
         */
        boolean handle(int totalCount, List<FTRowData> rowData);
    }
}
