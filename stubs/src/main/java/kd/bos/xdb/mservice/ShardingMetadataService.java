// Stand-in for the host platform: sharding metadata; no entity is sharded here, so no table names.
package kd.bos.xdb.mservice;

import java.util.List;
import java.util.Map;

public class ShardingMetadataService {

    private static final ShardingMetadataService INSTANCE = new ShardingMetadataService();

    public static ShardingMetadataService getInstance() {
        return INSTANCE;
    }

    public List<String> getShardingTableName(String entityName, Map<String, Object> params) {
        return null;
    }
}
