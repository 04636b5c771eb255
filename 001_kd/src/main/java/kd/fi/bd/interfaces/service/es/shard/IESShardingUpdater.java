/*
 * Adds to IESUpdater a getter for the shard index this updater writes.
 */
package kd.fi.bd.interfaces.service.es.shard;

import kd.fi.bd.interfaces.service.es.client.IESUpdater;

/**
 * 动态分表索引更新器（会计核算专用）
 */

public interface IESShardingUpdater extends IESUpdater {

    String getShardingIndex();
}
