// Stand-in for the host platform: the sharding hints for a table while a block runs; no table is
// sharded here, so the context has nothing to do.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext create(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    @Override
    public void close() {
    }
}
