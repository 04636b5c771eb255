/*
 * Declares the single operation for running a cash-flow query; getInstance returns a new
 * SQLCashFlowQueryExecutor on each call.
 */
package kd.fi.bd.service.cashflow;

import kd.bos.algo.DataSet;

public interface CashFlowQueryExecutor {

    static CashFlowQueryExecutor getInstance(){
        return new SQLCashFlowQueryExecutor();
    }

    DataSet getCashFlow(CashFlowQueryParam param);

}
