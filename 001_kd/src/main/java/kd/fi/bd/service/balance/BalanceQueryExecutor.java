/*
 * Contract for balance queries that return a DataSet for orgs, book type, account table and a
 * period range; getInstance creates a new BalanceQueryExecutorImp on each call, and the second
 * overload also takes an account tree model.
 */
package kd.fi.bd.service.balance;

import kd.bos.algo.DataSet;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.sdk.annotation.SdkDeprecated;

public interface BalanceQueryExecutor {

	@SdkDeprecated
	public static BalanceQueryExecutor getInstance() {
		return new BalanceQueryExecutorImp();
	}


	@SdkDeprecated
	public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId, long endPeriodId, QueryParam param);

	@SdkDeprecated
	public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId, long endPeriodId, QueryParam param, IAccountTreeModel accountTreeModel);

}
