/*
 * Adds to IESQuery a getter for the shard index this query uses.
 */
package kd.fi.bd.interfaces.service.es.shard;

import kd.fi.bd.interfaces.service.es.client.IESQuery;

/**
 * 动态分表索引查询器（会计核算专用）
 */
public interface IESShardingQuery extends IESQuery {

    String getShardingIndex();
}
