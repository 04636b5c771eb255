package kd.fi.bd.util.pipe.datablock;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.fi.bd.indexing.constant.CDCStageEnum;

/**
 * 异步流数据块 接口
 * 
 *
 */
public interface IAsyncStreamDataBlock<E> {
	/**
	 * 分组ID, 拥有相同ID的数据块,可能被归集为相似的数据,或需要一起传递和处理,有利于归并操作
	 */
	public Object getGroupId();

	/**
	 * 返回分组的排序(与分组ID搭配,决定分组的执行顺序) 0: 最先执行, 负或正 数字按照顺序依此后续执行
	 * 
	 * @return
	 */
	public default Object getGroupParams() {
		return null;
	}

	/**
	 * 获取数据,根据不同的 Block Type而变化
	 */
	public E getData();

	/**
	 * 获取数据的二进制字节内容，提供类型需要提供该方法的实现
	 */
	public byte[] getDataBytes();

	/**
	 * 需要生成一个新的文件页面 ,0: 不需要, 非0需要,同时数字大小决定生成不同的目标文件, 由于分组排序的存在,可能创建多个输出目标文件<br/>
	 * 应用场景：当数据块的分组排序发生变化时,对应
	 */
	public int requiredNewPage();

	/**
	 * 需要进行数据落盘, 0:不需要, 非0:需要,具体数字决定输出文件, 1:flush默认文件输出管道, 1001: flush 自定义文件输出管道(1001%1000=1)
	 */
	public int requiredFlush();

	/**
	 * 是否是最后一个块：最后一个块后续进行相关的存储事项的处理工作
	 * 
	 * @return
	 */
	public boolean isLast();

	/**
	 * 各个阶段完成时的状态反馈
	 * 
	 * @param completedStageCode
	 * @param success
	 */
	public void onStageCompleted(CDCStageEnum completedStageCode, boolean success);

	/**
	 * A block with null data counts as empty, whatever its flags say.
	 */
	public default boolean isEmpty() {
		return this.getData() == null;
	}

	/**
	 * These defaults read the context of whichever thread calls them; implementations that cross
	 * threads should return the context captured at creation.
	 */
	public default RequestContext getRequestContext() {
		return RequestContext.get();
	}

	public default OperationContext getOperationContext() {
		return OperationContext.get();
	}
}
