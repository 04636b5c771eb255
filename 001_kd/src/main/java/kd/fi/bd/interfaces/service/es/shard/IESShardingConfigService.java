package kd.fi.bd.interfaces.service.es.shard;

import kd.fi.bd.business.service.es.shard.ESShardingConfig;
import kd.fi.bd.business.service.es.shard.ESShardingResult;
import kd.fi.bd.business.service.es.shard.ESShardingStatus;

/**
 * 动态列分表索引配置
 */
public interface IESShardingConfigService {

    /**
     * 检查指定数据实体是否已启用ES分表索引
     *
     * @param entityNumber 实体编码
     */
    boolean isShardingEnabled(String entityNumber);

    /**
     * 获取分表索引状态
     * @param entityNumber
     */
    ESShardingStatus getStatus(String entityNumber);

    /**
     * 获取当前分表索引配置
     *
     * @param entityNumber
     * @return
     */
    ESShardingConfig getESShardingConfig(String entityNumber);

    /**
     * 启用指定实体的ES分表索引
     *
     * @param entityNumber 实体编码
     * @return
     * @throws IllegalArgumentException 如果当前模式已经是分表模式，会抛出异常
     */
    ESShardingResult enableSharding(String entityNumber);

    /**
     * 禁用指定实体的ES分表索引
     *
     * @param entityNumber
     * @return
     * @throws IllegalArgumentException 如果当前模式已经是非分表模式，会抛出异常
     */
    ESShardingResult disableSharding(String entityNumber);

}
