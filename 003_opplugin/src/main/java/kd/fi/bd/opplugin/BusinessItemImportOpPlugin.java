/*
 * After a business item import whose result is not successful, deletes the related parameter rows
 * (bd_busitemrelparam) and bill rows (bd_businessitembill) of each business item whose key is not
 * among the successful primary keys.
 */
package kd.fi.bd.opplugin;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BusinessItemImportOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        OperationResult operationResult = e.getOperationResult();
        //失败则删除失败项目的关联数据
        if (!operationResult.isSuccess()) {
            // getBillNos maps each primary key to its bill number. Keys found in getSuccessPkIds
            // are skipped, so only failed items lose their related data.
            Map<Object, String> failBillNos = operationResult.getBillNos();
            for (Map.Entry<Object, String> entry : failBillNos.entrySet()) {
                if (operationResult.getSuccessPkIds().contains(entry.getKey())) {
                    continue;
                }
                // The cast assumes the key is a Long; any other key type throws
                // ClassCastException.
                Long failPk = (Long) entry.getKey();
                DeleteServiceHelper.delete("bd_busitemrelparam"
                        , new QFilter[]{new QFilter("businessitem", "=", failPk)});
                DeleteServiceHelper.delete("bd_businessitembill"
                        , new QFilter[]{new QFilter("businessitem", "=", failPk)});
            }
        }
    }

}
