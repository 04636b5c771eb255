package kd.fi.bd.business.service.es.shard;

/**
 * <h3>ES分区器配置常量</h3>
 * <p>记录数据库的表名，字段名</p>
 */
public class ESShardingConstant {
    /**
     * ES分区配置信息
     */
    public static final String BD_ESSHARDCONFIG = "bd_esshardconfig";

    /**
     * 主索引名称
     */
    public static final String MAININDEX = "mainindex";

    /**
     * 索引名称
     */
    public static final String INDICES = "indices";

    /**
     * 物理索引名称
     */
    public static final String SHARDINGINDEX = "shardingindex";
}
