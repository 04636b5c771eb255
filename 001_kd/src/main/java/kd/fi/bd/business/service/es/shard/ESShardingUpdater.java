/*
 * A full-text updater bound to one shard's data index, built from the main index and the full
 * "prefix$shard_data" name. It adds only a getter for the short shard name.
 */
package kd.fi.bd.business.service.es.shard;

import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.business.service.es.client.FullTextUpdaterAdapter;
import kd.fi.bd.interfaces.service.es.shard.IESShardingUpdater;

public class ESShardingUpdater extends FullTextUpdaterAdapter implements IESShardingUpdater {

    private final String shardingIndex;

    public ESShardingUpdater(String mainIndex, String shardingIndex) {
        super(mainIndex, ESServiceHelper.getShardingDataIndexFullName(mainIndex, shardingIndex));
        this.shardingIndex = shardingIndex;
    }

    @Override
    public String getShardingIndex() {
        return shardingIndex;
    }
}
