/*
 * Answers sharding questions for a main index from its stored config record. Status checks read
 * the DAO on every call, while the parsed config wrapper is cached locally together with its wired
 * index mapper. Enabling and disabling sharding both first switch full-text indexing off through
 * ESServiceHelper. Enabling then clears the index data, and disabling deletes all sharding
 * indices. Each step's failure becomes a failed result with a message rather than an exception.
 */
package kd.fi.bd.business.service.es.shard;

import java.util.Optional;

import kd.bos.exception.KDException;
import kd.fi.bd.business.dao.es.shard.ESShardingConfigDAO;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.business.service.es.exp.ESErrorCode;
import kd.fi.bd.business.vo.es.shard.ESShardingConfigVO;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.es.shard.IESShardingConfigService;
import kd.fi.bd.interfaces.service.es.shard.IESShardingIndexMapper;

/**
 * <h3>ES分区配置服务</h3>
 */
public class ESShardingConfigService implements IESShardingConfigService {

    /**
     *
     * 查询给定索引的分区配置是否开启
     * @param mainIndex 给定的索引名称
     * @return boolean, true启动分区，false禁用分区
     */
    @Override
    public boolean isShardingEnabled(String mainIndex) {
        // A missing config gives NONE, so this returns false instead of throwing.
        ESShardingStatus status = getStatus(mainIndex);
        return status == ESShardingStatus.ENABLED;
    }

    /**
     *
     * 获取ESShardingConfig的状态
     * @param mainIndex 给定的索引名称
     * @return ESShardingStatus, 状态信息
     *
     */
    @Override
    public ESShardingStatus getStatus(String mainIndex) {
        // Unlike getESShardingConfig, this path is not cached, so a status change in the database
        // shows up on the very next call.
        ESShardingConfigVO config = ESShardingConfigDAO.loadConfig(mainIndex);
        if (config == null) {
            return ESShardingStatus.NONE;
        } else {
            // An enable value that maps to no known status throws instead of defaulting to
            // disabled.
            Optional<ESShardingStatus> status = ESShardingStatus.get(config.getEnable());
            if (!status.isPresent()) {
                throw new KDException(ESErrorCode.ES_SHARDING_STATUS_NOT_FOUND, mainIndex);
            } else {
                return status.get();
            }
        }
    }

    /**
     *
     * 获取ESShardingConfig的配置包装信息
     * @param mainIndex 主索引名称
     * @return 分区配置包装信息
     *
     */
    @Override
    public ESShardingConfig getESShardingConfig(String mainIndex) {
        CacheService<String, ESShardingConfig> cache = ESShardingConfigCache.get();
        // The key is "getESShardingConfig_" plus the main index, so each index is loaded at most
        // once per cache lifetime. The loader throws when no config row exists, and nothing is
        // stored for that key.
        return cache.getOrLoadSync("getESShardingConfig_" + mainIndex, () -> {
            ESShardingConfigVO vo = ESShardingConfigDAO.loadConfig(mainIndex);
            if (vo == null) {
                throw new KDException(ESErrorCode.ES_SHARDING_CONFIG_NOT_FOUND, mainIndex);
            }
            ESShardingConfig config = new ESShardingConfig(vo);
            // Config and mapper reference each other: the mapper reads the fields and delimiter
            // from the config, and the config exposes the mapper. Both links are set before the
            // object is returned for caching.
            IESShardingIndexMapper mapper = new ESShardingIndexFieldMapper();
            mapper.setESShardingConfig(config);
            config.setMapper(mapper);
            return config;
        }, -1);
    }


    /**
     *
     * 开启索引的分区配置
     * @param mainIndex 主索引名称
     * @return ESShardingResult分区的结果
     *
     */
    @Override
    public ESShardingResult enableSharding(String mainIndex) {
        // Indexing is switched off before the data is cleared, and stays off afterwards. The clear
        // call's outcome is not inspected, so success is returned once it returns without
        // throwing.
        if (!ESServiceHelper.setESIndexingEnable(mainIndex, false)) {
            // 如果操作全文索引开关失败 -> 返回分区失败
            return ESShardingResult.failed("ES disable failed");
        } else {
            // 否则，清空数据
            ESServiceHelper.getUpdater(mainIndex).clearData();
            return ESShardingResult.succeeded();
        }
    }

    /**
     *
     * 关闭索引的分区配置
     * @param mainIndex 主索引名称
     * @return ESShardingResult 分区功能的结果
     *
     */
    @Override
    public ESShardingResult disableSharding(String mainIndex) {
        // If switching off fails, nothing is deleted. If deletion fails, indexing has already been
        // switched off.
        if (!ESServiceHelper.setESIndexingEnable(mainIndex, false)) {
            return ESShardingResult.failed("ES disable failed");
        }
        if (!ESServiceHelper.deleteAllShardingIndices(mainIndex)) {
            return ESShardingResult.failed("ES delete all shading indices failed");
        }
        return ESShardingResult.succeeded();
    }
}
