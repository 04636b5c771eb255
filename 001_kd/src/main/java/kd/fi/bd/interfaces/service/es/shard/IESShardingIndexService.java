package kd.fi.bd.interfaces.service.es.shard;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTFilter;

/**
 * 分表的索引更新
 */
public interface IESShardingIndexService {

    /**
     * 根据分表key值，获取分表对应名称
     * @param entityNumber
     * @param shardingKey
     * @return
     */
    String getShardingDataIndexFullName(String entityNumber, String shardingKey);

    /**
     * 获取分表索引查询
     * @param entityNumber
     * @param shardingKey
     * @return
     */
    IESShardingQuery getShardingQuery(
            String entityNumber,
            String shardingKey
    );

    /**
     * 获取分表索引更新器
     * @param entityNumber
     * @param shardingKey
     * @return
     */
    IESShardingUpdater getShardingUpdater(
            String entityNumber,
            String shardingKey
    );

    /**
     * 通过分表构造器，获取满足条件的索引名称
     *
     * @param entityNumber
     * @param filter  条件中需要包含主数据id = xxxx 的字段筛选条件
     * @return
     */
    List<String> getShardingIndices(String entityNumber, FTFilter filter);

    /**
     * 主数据id的筛选条件
     *
     * @param entityNumber
     * @param masterIds
     * @return
     */
    List<String> getShardingIndices(String entityNumber, Object[] masterIds);

    /**
     * 对分表索引批量数据进行分类
     * @param entityNumber
     * @param batchValueSet
     * @return
     */
    Map<String, List<BatchValue>> getShardingBatchValues(String entityNumber, BatchValue[] batchValueSet);

    /**
     * 获取全部分表的索引列表
     * @param entityNumber
     * @return
     */
    List<String> getAllShardingIndices(String entityNumber);

    /**
     * 获取全部分表的索引列表（从缓存中获取）
     * @param entityNumber
     * @return
     */
    Set<String> getAllShardingIndicesFromCache(String entityNumber);

    /**
     * 获取全部分表的数据索引列表
     * @param entityNumber
     * @return
     */
    List<String> getAllShardingDataIndices(String entityNumber);

    /**
     * 删除实体索引和主索引。如果对应实体没有任何索引则自动忽略。
     *
     * @param entityNumber
     */
    boolean deleteAllShardingIndices(String entityNumber);

}
