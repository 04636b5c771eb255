// Stand-in for the host platform: sharding configuration; no table is sharded here.
package kd.bos.xdb;

public class XDBConfig {

    public static ShardingConfigProvider getShardingConfigProvider() {
        return new ShardingConfigProvider();
    }

    public static class ShardingConfigProvider {

        public ShardingConfig getConfig(String tableName) {
            return new ShardingConfig();
        }
    }

    public static class ShardingConfig {

        public String[] getShardingFields() {
            return new String[0];
        }
    }
}
