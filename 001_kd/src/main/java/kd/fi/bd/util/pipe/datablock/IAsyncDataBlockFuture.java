/*
 * Lets a caller read the CDC stage and success flag a data block has reached, or block until that
 * stage changes.
 */
package kd.fi.bd.util.pipe.datablock;

import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.model.common.PairTuple;

/**
 * CDC异步流数据块 的状态反馈接口
 * 
 *
 */
public interface IAsyncDataBlockFuture {
	/**
	 * 等待状态变化
	 * 
	 * @param timeOut  -1: 无限等待
	 * @return
	 */
	public PairTuple<CDCStageEnum, Boolean> waitStageChange(long timeOut);

	public PairTuple<CDCStageEnum, Boolean> getStageStatus();

}
