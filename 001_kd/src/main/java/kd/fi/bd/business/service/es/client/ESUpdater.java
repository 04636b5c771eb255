/*
 * Routes full-text writes for a main index either to sharded indices, when ESServiceHelper reports
 * sharding enabled, or to the main index through FullTextUpdaterAdapter. Each sharded index gets
 * its own updater from ESServiceHelper, and every operation checks the sharding flag at call time.
 */
package kd.fi.bd.business.service.es.client;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.MatchProperty;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.interfaces.service.es.client.IESUpdater;

public class ESUpdater extends FullTextUpdaterAdapter implements IESUpdater {

	public ESUpdater(String mainIndex) {
		super(mainIndex);
	}

	@Override
	public void addProperty(MatchProperty[] matchProperties) {
		// The main index always receives new properties; with sharding on, every existing sharded
		// index receives them too.
		super.addProperty(matchProperties);
		if (ESServiceHelper.isShardingEnabled(getMainIndex())) {
			List<String> shardingIndices = ESServiceHelper.getAllShardingIndices(getMainIndex());
			if (CollectionUtils.isNotEmpty(shardingIndices)) {
				for (String shardingIndex : shardingIndices) {
					ESServiceHelper.getShardingUpdater(getMainIndex(), shardingIndex).addProperty(matchProperties);
				}
			}
		}
	}

	@Override
	public void insert(BatchValue[] batchValues) {
		if (ArrayUtils.isEmpty(batchValues)) {
			return;
		}

		boolean shardingUpdateEnabled = ESServiceHelper.isShardingEnabled(getMainIndex());
		if (!shardingUpdateEnabled) {
			// 单分片只存索引
			super.insert(batchValues);
		} else {
			// Rows are grouped by target sharded index, so each shard gets one insert call holding
			// only its own rows.
			Map<String, List<BatchValue>> shardingValues = ESServiceHelper.getShardingBatchValues(getMainIndex(), batchValues);
			for (Map.Entry<String, List<BatchValue>> values : shardingValues.entrySet()) {
				ESServiceHelper.getShardingUpdater(getMainIndex(), values.getKey())
				.insert(values.getValue().toArray(new BatchValue[0]));
			}
		}

	}

	@Override
	public void delete(Object[] ids) {
		boolean shardingUpdateEnabled = ESServiceHelper.isShardingEnabled(getMainIndex());
		if (!shardingUpdateEnabled) {
			// 单分片只存索引
			super.delete(ids);
		} else {
			// Every selected sharded index receives the full id array, not only the ids mapped to
			// it.
			List<String> shardingIndices = ESServiceHelper.getShardingIndices(getMainIndex(), ids);
			shardingIndices.forEach(k -> ESServiceHelper.getShardingUpdater(getMainIndex(), k).delete(ids));
		}
	}

	@Override
	public void clearData() {
		boolean shardingUpdateEnabled = ESServiceHelper.isShardingEnabled(getMainIndex());
		if (!shardingUpdateEnabled) {
			// 单分片只存索引
			super.clearData();
		}else {
			// With sharding on, data in every sharded index is cleared and the main index is left
			// as it is.
			List<String> shardingIndices = ESServiceHelper.getAllShardingIndices(getMainIndex());
			shardingIndices.forEach(k -> ESServiceHelper.getShardingUpdater(getMainIndex(), k).clearData());
		}
	}
}
