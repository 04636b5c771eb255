/*
 * Declares how sharding inputs map to shard index names: a hint-condition list or an FTFilter maps
 * to a list of indices, and one BatchValue maps to one sharded main-data index name. The sharding
 * config is supplied through a setter.
 */
package kd.fi.bd.interfaces.service.es.shard;

import java.util.List;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.fi.bd.business.service.es.shard.ESShardingConfig;

public interface IESShardingIndexMapper {

    void setESShardingConfig(ESShardingConfig shardingConfig);

    /**
     * 通过 AccIndexHintCondition的实现列表，获取对应的index列表
     *
     * @param conditionList
     * @return
     */
    List<String> mappingShardingIndices(List<HintCondition> conditionList);

    /**
     * 通过FTFilter获取对应的index列表
     *
     * @param filter
     * @return
     */
    List<String> mappingShardingIndices(FTFilter filter);

    /**
     * 根据BatchValue获取分表主数据索引名称
     * @param batchValue
     * @return
     */
    String mappingShardingIndex(BatchValue batchValue);
}
