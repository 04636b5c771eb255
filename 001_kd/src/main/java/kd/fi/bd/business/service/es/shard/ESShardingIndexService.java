/*
 * Maps one main full-text index onto per-shard data indices named with the main index's prefix,
 * then "$", then the shard, then "_data". It works out which shards a filter, an id list or a set
 * of batch updates touch, and hands out query and updater objects bound to one shard's data index.
 * The set of existing shards is read from the search service by a name pattern and cached under a
 * key per main index. Creating or deleting indices evicts that entry so the next read reloads it.
 * Shard lookups let conditions from ESShardingHintContext override the caller's filter, and mapped
 * candidates are kept only if that shard already exists.
 */
package kd.fi.bd.business.service.es.shard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.es.shard.IESShardingIndexMapper;
import kd.fi.bd.interfaces.service.es.shard.IESShardingIndexService;
import kd.fi.bd.interfaces.service.es.shard.IESShardingQuery;
import kd.fi.bd.interfaces.service.es.shard.IESShardingUpdater;
import kd.fi.bd.util.BatchProcessUtil;

public class ESShardingIndexService implements IESShardingIndexService {

    private static final String DATA_INDEX_SUFFIX = "_data";

    private static final String GET_ALL_SHARDING_INDICES = "getAllShardingIndices_";

    /**
     * Every shard name built or parsed in this class starts with this prefix; e.g. if CommonUtil
     * returns P, shard "s1" becomes "P$s1_data".
     */
    String getIndexFullNamePrefix(String mainIndex) {
        return CommonUtil.getIndexNamePrefix(mainIndex) + "$";
    }

    @Override
    public String getShardingDataIndexFullName(String mainIndex, String shardingIndex) {
        return getIndexFullNamePrefix(mainIndex) + shardingIndex + DATA_INDEX_SUFFIX;
    }

    @Override
    public IESShardingQuery getShardingQuery(String mainIndex, String shardingIndex) {
        return new ESShardingQuery(mainIndex, shardingIndex);
    }

    @Override
    public IESShardingUpdater getShardingUpdater(String mainIndex, String shardingIndex) {
        // The index is created before the updater is returned, so writes go to an existing index;
        // getShardingQuery does no such check.
        createIndexIfNotExists(mainIndex, shardingIndex);
        return new ESShardingUpdater(mainIndex, shardingIndex);
    }

    void createIndexIfNotExists(String mainIndex, String shardingIndex) {
        // The check uses the cached shard set, not a live lookup.
        if (!getAllShardingIndicesFromCache(mainIndex).contains(shardingIndex)) {
            ESServiceHelper.createIndex(
                    mainIndex, getShardingDataIndexFullName(mainIndex, shardingIndex),
                    ESServiceHelper.getESShardingConfig(mainIndex).getIndexSettings());
            // Evicting the cached set makes the next getAllShardingIndicesFromCache reload it, now
            // including the new shard.
            ESShardingConfigCache.get().delete(GET_ALL_SHARDING_INDICES + mainIndex);
        }
    }

    /**
     * 过滤出已创建的分库
     *
     * @param mainIndex 主索引名
     * @param indices   候选分库索引名
     * @return 已创建的分库索引名
     */
    List<String> filterCreatedIndices(String mainIndex, List<String> indices) {
        // Null or empty input gives a new empty list, not null.
        if (CollectionUtils.isEmpty(indices)) {
            return new ArrayList<>(1);
        }
        Set<String> shardingIndices = getAllShardingIndicesFromCache(mainIndex);
        // Candidate order and duplicates are kept; e.g. candidates [a, b, a] with only a created
        // give [a, a].
        List<String> result = new ArrayList<>(indices.size());
        for (String index : indices) {
            if (shardingIndices.contains(index)) {
                result.add(index);
            }
        }
        return result;
    }

    /**
     * 根据查询条件获取需要操作的分库
     *
     * @param mainIndex 主索引名
     * @param filter    查询条件
     * @return 分库索引名
     */
    @Override
    public List<String> getShardingIndices(String mainIndex, FTFilter filter) {
        IESShardingIndexMapper mapper = ESServiceHelper.getESShardingConfig(mainIndex).getMapper();
        ESShardingHintContext context = ESShardingHintContext.get();
        // When the hint context holds conditions for this main index, they decide the shards and
        // the filter argument is ignored.
        if (context != null && CollectionUtils.isNotEmpty(context.getConditions(mainIndex))) {
            return filterCreatedIndices(mainIndex, mapper.mappingShardingIndices(context.getConditions(mainIndex)));
        }
        return filterCreatedIndices(mainIndex, mapper.mappingShardingIndices(filter));
    }

    /**
     * 根据查询ID的提示获取需要操作的分库
     *
     * @param mainIndex 主索引名
     * @param ids       查询ID列表
     * @return 分库索引名
     */
    @Override
    public List<String> getShardingIndices(String mainIndex, Object[] ids) {
        ESShardingHintContext context = ESShardingHintContext.get();
        if (context != null && CollectionUtils.isNotEmpty(context.getConditions(mainIndex))) {
            IESShardingIndexMapper mapper = ESServiceHelper.getESShardingConfig(mainIndex).getMapper();
            return filterCreatedIndices(mainIndex, mapper.mappingShardingIndices(context.getConditions(mainIndex)));
        }
        // With no hint, every existing shard is returned, read live from the search service rather
        // than from the cache.
        return getAllShardingIndices(mainIndex);
    }

    /**
     * 根据批量字段、值对应的关系获取需要操作的分库
     *
     * @param mainIndex   主索引名
     * @param batchValues 批量更新列表
     * @return 分库索引名+更新列表
     */
    @Override
    public Map<String, List<BatchValue>> getShardingBatchValues(String mainIndex, BatchValue[] batchValues) {
        // Null or empty input gives a new empty map.
        if (ArrayUtils.isEmpty(batchValues)) {
            return new HashMap<>(1);
        }
        IESShardingIndexMapper mapper = ESServiceHelper.getESShardingConfig(mainIndex).getMapper();
        Map<String, List<BatchValue>> shardingValues = new HashMap<>(2);
        for (BatchValue batchValue : batchValues) {
            // Each value is grouped under the shard the mapper picks; unlike the lookups above,
            // the shard is not checked for existence.
            String shardingIndex = mapper.mappingShardingIndex(batchValue);
            shardingValues.computeIfAbsent(shardingIndex, k -> new ArrayList<>(10)).add(batchValue);
        }
        return shardingValues;
    }


    /**
     * Builds the wildcard pattern, e.g. "P$*_data", that matches every shard data index of the
     * main index.
     */
    String getDataIndexPattern(String mainIndex) {
        return new StringBuilder()
                .append(getIndexFullNamePrefix(mainIndex))
                .append("*")
                .append(DATA_INDEX_SUFFIX)
                .toString();
    }

    @Override
    public List<String> getAllShardingIndices(String mainIndex) {
        String indexFullNamePrefix = getIndexFullNamePrefix(mainIndex);
        List<String> dataIndices = getAllShardingDataIndices(mainIndex);
        // Strips the prefix and suffix to recover the short shard name, e.g. "P$s1_data" becomes
        // "s1".
        return dataIndices.stream()
                .map(x -> x.replace(indexFullNamePrefix, "").replace(DATA_INDEX_SUFFIX, ""))
                .collect(Collectors.toList());
    }

    @Override
    public Set<String> getAllShardingIndicesFromCache(String mainIndex) {
        CacheService<String, Set<String>> cache = ESShardingConfigCache.get();
        // On a miss the loader fills a ConcurrentHashSet from the live shard list; the key carries
        // the main index, so each main index is cached separately.
        return cache.getOrLoadSync(GET_ALL_SHARDING_INDICES + mainIndex, () -> {
            ConcurrentHashSet<String> indices = new ConcurrentHashSet<>();
            indices.addAll(getAllShardingIndices(mainIndex));
            return indices;
        }, -1);
    }

    @Override
    public List<String> getAllShardingDataIndices(String mainIndex) {
        return Arrays.asList(ESServiceHelper.getDataIndices(mainIndex, getDataIndexPattern(mainIndex)));
    }

    @Override
    public boolean deleteAllShardingIndices(String mainIndex) {
        // Data indices are deleted in batches of at most 10 names, and each batch reports one
        // Boolean.
        List<Boolean> results = BatchProcessUtil.batchProcess(10, getAllShardingDataIndices(mainIndex), batch -> ESServiceHelper.deleteIndex(mainIndex, batch));
        // The cache entry is evicted even when some batch failed, so the next read reflects what
        // actually remains.
        ESShardingConfigCache.get().delete(GET_ALL_SHARDING_INDICES + mainIndex);
        // Returns true only if no batch reported false.
        return !results.contains(false);
    }
}
