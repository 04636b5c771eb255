/*
 * A full-text query bound to a single shard: the adapter gets the main index and that shard's full
 * data index name. Its match cap comes from the main index's sharding index settings, not from the
 * adapter.
 */
package kd.fi.bd.business.service.es.shard;

import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.business.service.es.client.FullTextQueryAdapter;
import kd.fi.bd.interfaces.service.es.shard.IESShardingQuery;

public class ESShardingQuery extends FullTextQueryAdapter implements IESShardingQuery {

    private final String shardingIndex;

    public ESShardingQuery(String mainIndex, String shardingIndex) {
        super(mainIndex, ESServiceHelper.getShardingDataIndexFullName(mainIndex, shardingIndex));
        this.shardingIndex = shardingIndex;
    }

    @Override
    public String getShardingIndex() {
        return shardingIndex;
    }

    @Override
    protected int getMaxMatchSize() {
        return ESServiceHelper.getESShardingConfig(getMainIndex()).getIndexSettings().getMaxResultWindow();
    }
}
