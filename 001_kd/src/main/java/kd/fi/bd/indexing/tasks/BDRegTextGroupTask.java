/*
 * Replaces the inherited taskCreator so that each org/period tuple becomes a BDRegTextProcessTask,
 * with the tuple key as orgId and the value as periodId.
 */
package kd.fi.bd.indexing.tasks;

import java.util.Collection;

public class BDRegTextGroupTask extends InitGLVoucherTextGroupTask {


	public BDRegTextGroupTask(String groupId, Integer outputIndexRegNum, Collection<Long> orgNumberFilter, Collection<Long> srcPeriodFilter) {
		super(groupId, outputIndexRegNum, orgNumberFilter, srcPeriodFilter);
		this.taskCreator = (outputIndexNum, orgPeriodTuple) -> 
			new BDRegTextProcessTask(groupId, outputIndexNum, orgPeriodTuple.getKey(), orgPeriodTuple.getValue());
	}
}
