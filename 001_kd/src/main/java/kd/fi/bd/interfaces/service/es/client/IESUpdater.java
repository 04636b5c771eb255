package kd.fi.bd.interfaces.service.es.client;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.MatchProperty;

/**
 * ES索引更新器（会计核算专用）
 */
public interface IESUpdater {

    /**
     * 获取主索引的全名
     */
    String getMainIndex();

    /**
     * 获取当前更新器绑定的数据索引名
     */
    String getDataIndexName();

    /**
     * 添加属性到索引
     *
     * @param properties 属性列表
     */
    void addProperty(MatchProperty[] properties);

    /**
     * 新增数据到当前数据索引
     *
     * @param values 待入库的数据
     */
    void insert(BatchValue[] values);

    /**
     * 从当前数据索引中删除数据
     *
     * @param unionKeys 通过每行的unique_key字段来确定是否删除对应数据
     */
    void delete(Object[] unionKeys);

    /**
     * 删除当前数据索引中所有数据（不删除索引）
     */
    void clearData();
}
