package kd.fi.bd.business.dao.es.shard;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.dao.BaseDataCommonDAO;
import kd.fi.bd.business.vo.es.shard.ESShardingConfigVO;

/**
 * es分片配置DAO
 */
public class ESShardingConfigDAO {
    /**
     * 加载主索引配置
     *
     * @param mainIndex 主索引
     * @return 分片配置
     */
    public static ESShardingConfigVO loadConfig(String mainIndex) {
        // 加载主索引分片配置
        return BaseDataCommonDAO.loadSingle(
                "bd_esshardconfig",
                ESShardingConfigVO.class,
                new QFilter("mainindex", "=", mainIndex).toArray(),
                "id");

    }
}
