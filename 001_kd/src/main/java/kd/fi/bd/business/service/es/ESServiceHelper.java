package kd.fi.bd.business.service.es;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.es.client.ESClientService;
import kd.fi.bd.business.service.es.client.ESIndexSettings;
import kd.fi.bd.business.service.es.ctrl.ESControlService;
import kd.fi.bd.business.service.es.shard.ESShardingConfig;
import kd.fi.bd.business.service.es.shard.ESShardingConfigService;
import kd.fi.bd.business.service.es.shard.ESShardingIndexService;
import kd.fi.bd.business.service.es.shard.ESShardingResult;
import kd.fi.bd.interfaces.service.es.client.IESClientService;
import kd.fi.bd.interfaces.service.es.client.IESQuery;
import kd.fi.bd.interfaces.service.es.client.IESUpdater;
import kd.fi.bd.interfaces.service.es.ctrl.IESControlService;
import kd.fi.bd.interfaces.service.es.shard.IESShardingConfigService;
import kd.fi.bd.interfaces.service.es.shard.IESShardingIndexService;
import kd.fi.bd.interfaces.service.es.shard.IESShardingQuery;
import kd.fi.bd.interfaces.service.es.shard.IESShardingUpdater;

/**
 * Static façade over the ES services. Each method resolves its implementation through
 * BDGLServiceFactory by interface simple name and forwards the call.
 */
public class ESServiceHelper {
    static {
        // Registration runs in the static initializer, so it happens the first time the class is
        // initialized, before any method here looks up a service. Each key is the interface's
        // simple name and each value the implementing class's type name; a new service must be
        // registered here or its lookup has no mapping.
        BDGLServiceFactory.putService(IESClientService.class.getSimpleName(), ESClientService.class.getTypeName());
        BDGLServiceFactory.putService(IESControlService.class.getSimpleName(), ESControlService.class.getTypeName());
        BDGLServiceFactory.putService(IESShardingConfigService.class.getSimpleName(), ESShardingConfigService.class.getTypeName());
        BDGLServiceFactory.putService(IESShardingIndexService.class.getSimpleName(), ESShardingIndexService.class.getTypeName());
    }

    /**
     * 获取更新器.
     *
     * @param mainIndex 主索引名称
     * @return 更新器
     */
    public static IESUpdater getUpdater(String mainIndex) {
        // The service is looked up on every call, not cached, so the factory's registration
        // decides which implementation serves each request.
        return BDGLServiceFactory.getService(IESClientService.class)
                .getUpdater(mainIndex);
    }

    /**
     * 获取查询器.
     *
     * @param mainIndex 主索引名称
     * @return 查询器
     */
    public static IESQuery getQuery(String mainIndex) {
        return BDGLServiceFactory.getService(IESClientService.class)
                .getQuery(mainIndex);
    }

    /**
     * 创建索引.
     *
     * @param mainIndex         主索引名称
     * @param dataIndexFullName 数据索引全名
     * @param indexSettings     索引配置
     */
    public static void createIndex(String mainIndex, String dataIndexFullName, ESIndexSettings indexSettings) {
        BDGLServiceFactory.getService(IESClientService.class)
                .createIndex(mainIndex, dataIndexFullName, indexSettings);
    }

    /**
     * 获取主索引下的所有索引名称(含通配符).
     *
     * @param mainIndex    主索引名称
     * @param indexPattern 索引名称范式
     * @return 所有索引名称
     */
    public static String[] getDataIndices(String mainIndex, String indexPattern) {
        return BDGLServiceFactory.getService(IESClientService.class)
                .getDataIndices(mainIndex, indexPattern);
    }

    /**
     * 删除主索引名称下的指定的数据索引(全名称).
     *
     * @param mainIndex 主索引名称
     * @param indices   数据索引
     * @return 执行结果
     */
    public static boolean deleteIndex(String mainIndex, Collection<String> indices) {
        return BDGLServiceFactory.getService(IESClientService.class)
                .deleteIndex(mainIndex, indices);
    }

    /**
     * 获取服务配置信息.
     *
     * @param mainIndex 主索引名称
     * @return 配置key-value映射列表
     */
    public static Optional<Map<String, String>> getServerConfig(String mainIndex) {
        return BDGLServiceFactory.getService(IESClientService.class)
                .getServerConfig(mainIndex);
    }

    /**
     * 获取主索引对应的ES索引异步构建标记.
     *
     * @param mainIndex 主索引名称
     * @return ES索引异步构建标记
     */
    public static boolean isESIndexingEnable(String mainIndex) {
        return BDGLServiceFactory.getService(IESControlService.class)
                .isESIndexingEnable(mainIndex);
    }

    /**
     * 设置异步构建ES索引标记.
     *
     * @param mainIndex 主索引名称
     * @param enabled   索引异步构建标记
     * @return 设置结果
     */
    public static boolean setESIndexingEnable(String mainIndex, boolean enabled) {
        // This only sets the flag returned by isESIndexingEnable; it starts no indexing here.
        return BDGLServiceFactory.getService(IESControlService.class)
                .setESIndexingEnable(mainIndex, enabled);
    }

    /**
     * 判断是否启用分片索引.
     *
     * @param mainIndex 主索引
     * @return 是否启用
     */
    public static boolean isShardingEnabled(String mainIndex) {
        return BDGLServiceFactory.getService(IESShardingConfigService.class)
                .isShardingEnabled(mainIndex);
    }

    /**
     * 获取分片配置.
     *
     * @param mainIndex 主索引名称
     * @return 分片配置
     */
    public static ESShardingConfig getESShardingConfig(String mainIndex) {
        return BDGLServiceFactory.getService(IESShardingConfigService.class)
                .getESShardingConfig(mainIndex);
    }

    /**
     * 启用分片索引.
     *
     * @param mainIndex 主索引
     * @return 执行结果
     */
    public static ESShardingResult enableSharding(String mainIndex) {
        // Enabling and disabling return a result object instead of throwing, so callers must check
        // it.
        return BDGLServiceFactory.getService(IESShardingConfigService.class)
                .enableSharding(mainIndex);
    }

    /**
     * 禁用分片索引.
     *
     * @param mainIndex 主索引
     * @return 执行结果
     */
    public static ESShardingResult disableSharding(String mainIndex) {
        return BDGLServiceFactory.getService(IESShardingConfigService.class)
                .disableSharding(mainIndex);
    }

    /**
     * 获取分片索引查询.
     *
     * @param mainIndex     主索引名称
     * @param shardingIndex 分片键
     * @return 查询实现
     */
    public static IESShardingQuery getShardingQuery(String mainIndex, String shardingIndex) {
        return BDGLServiceFactory.getService(IESShardingIndexService.class)
                .getShardingQuery(mainIndex, shardingIndex);
    }

    /**
     * 获取分片索引更新.
     *
     * @param mainIndex     主索引名称
     * @param shardingIndex 分片键
     * @return 更新实现
     */
    public static IESShardingUpdater getShardingUpdater(String mainIndex, String shardingIndex) {
        return BDGLServiceFactory.getService(IESShardingIndexService.class)
                .getShardingUpdater(mainIndex, shardingIndex);
    }

    /**
     * 从文档中获取指定主索引的分片索引值.
     *
     * @param mainIndex 主索引
     * @param filter    文档过滤条件
     * @return 分片值
     */
    public static List<String> getShardingIndices(String mainIndex, FTFilter filter) {
        return BDGLServiceFactory.getService(IESShardingIndexService.class)
                .getShardingIndices(mainIndex, filter);
    }

    /**
     * 获取指定主索引的分片值.
     *
     * @param mainIndex 主索引
     * @param ids       文档ID
     * @return 分片值
     */
    public static List<String> getShardingIndices(String mainIndex, Object[] ids) {
        // This overload finds shard values by document id; the one above takes a filter instead.
        return BDGLServiceFactory.getService(IESShardingIndexService.class)
                .getShardingIndices(mainIndex, ids);
    }

    /**
     * 依据批量值获取多个分片. key:分片键, value:分片包含的批量值.
     *
     * @param mainIndex   主索引
     * @param batchValues 批量值
     * @return 分片索引
     */
    public static Map<String, List<BatchValue>> getShardingBatchValues(String mainIndex, BatchValue[] batchValues) {
        // Each batch value is grouped under its shard key, so callers can write each group to its
        // own shard index.
        return BDGLServiceFactory.getService(IESShardingIndexService.class)
                .getShardingBatchValues(mainIndex, batchValues);
    }

    /**
     * 获取主索引下所有分片值.
     *
     * @param mainIndex 主索引
     * @return 分片值
     */
    public static List<String> getAllShardingIndices(String mainIndex) {
        return BDGLServiceFactory.getService(IESShardingIndexService.class)
                .getAllShardingIndices(mainIndex);
    }

    /**
     * 获取分片键对应的索引名称.
     *
     * @param mainIndex     主索引
     * @param shardingIndex 分片键
     * @return 索引名称
     */
    public static String getShardingDataIndexFullName(String mainIndex, String shardingIndex) {
        // Maps a shard key to the full data index name; this differs from the key itself.
        return BDGLServiceFactory.getService(IESShardingIndexService.class)
                .getShardingDataIndexFullName(mainIndex, shardingIndex);
    }

    /**
     * 获取主索引下的所有分片索引全名.
     *
     * @param mainIndex 主索引
     * @return 分片索引全名
     */
    public static List<String> getAllShardingDataIndices(String mainIndex) {
        return BDGLServiceFactory.getService(IESShardingIndexService.class)
                .getAllShardingDataIndices(mainIndex);
    }

    /**
     * 删除所有分片索引.
     *
     * @param mainIndex 主索引
     * @return 是否删除成功
     */
    public static boolean deleteAllShardingIndices(String mainIndex) {
        // Removes every shard data index under the main index; the return value reports whether it
        // succeeded and must be checked.
        return BDGLServiceFactory.getService(IESShardingIndexService.class)
                .deleteAllShardingIndices(mainIndex);
    }
}
