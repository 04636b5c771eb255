/*
 * Builds check-result records for accounts whose properties break control rules against a parent
 * account, and buffers them for batched saving. Subclasses call buildCheckLog for each failing
 * account, pass the record to pushLog, and call persistCheckLog at the end so the rest of the
 * buffer is saved.
 */
package kd.fi.bd.accounthealth.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.accounthealth.CheckResult;
import kd.fi.bd.accounthealth.IAccountChecker;

public abstract class AbstractAccountCheck implements IAccountCheck {

    /**
     * Records waiting to be saved, shared by pushLog and persistCheckLog within one instance.
     */
    private List<DynamicObject> taskResults = new ArrayList<>(16);

    protected IAccountChecker accountChecker;

    /**
     * Copies the account's identifying fields onto a new bd_account_checkresult object, adds one
     * entry row per CheckResult and sets checkres to a summary naming each failing property.
     * Callers only call this with a non-empty list.
     */
    protected DynamicObject buildCheckLog(DynamicObject account, Long useOrg, Date date,
                                          List<CheckResult> checkResultList) {
        DynamicObject healthCheckObj = BusinessDataServiceHelper.newDynamicObject("bd_account_checkresult");
        healthCheckObj.set("acctnumber", account.getString("number"));
        healthCheckObj.set("longnumber", account.getString("longnumber"));
        healthCheckObj.set("accounttable", account.getDynamicObject("accounttable"));
        healthCheckObj.set("accountid", account.getLong("id"));
        healthCheckObj.set("useorg", useOrg);
        healthCheckObj.set("createtime", date);
        healthCheckObj.set("modifytime", date);

        DynamicObjectCollection newColl = healthCheckObj.getDynamicObjectCollection("entryentity");
        StringBuilder error = new StringBuilder();
        int seq = 1;
        // 构建明细
        for (CheckResult checkResult : checkResultList) {
            // Names are joined with '、', so names A and B give 'A、B、' before the trailing
            // separator is removed below.
            error.append(checkResult.getPropDetail().getName()).append("、");
            DynamicObject newRow = new DynamicObject(newColl.getDynamicObjectType());
            newRow.set("detailcategory", checkResult.getPropDetail().getType());
            newRow.set("seq", seq++);
            // Detail text is capped at its first 500 characters.
            newRow.set("checkdetail",
                checkResult.getMessage().length() > 500 ? checkResult.getMessage().substring(0, 500)
                    : checkResult.getMessage());
            newColl.add(newRow);
        }
        int index = error.lastIndexOf("、");
        error.deleteCharAt(index);
        String result = ResManager.loadKDString("“%s”与上级科目对应属性不符合管控规则。", "AbstractAccountCheck_0",
            "fi-bd-common", error);
        // The formatted summary is also capped at 500 characters, since many property names can
        // make it long.
        result = result.length() > 500 ? result.substring(0, 500) : result;
        healthCheckObj.set("checkres", result);
        return healthCheckObj;
    }

    protected void persistCheckLog() {
        if (!taskResults.isEmpty()) {
            SaveServiceHelper.save(taskResults.toArray(new DynamicObject[0]));
        }
    }

    protected void pushLog(DynamicObject dynamicObject) {
        taskResults.add(dynamicObject);
        // The buffer is saved and emptied once it holds more than 100 records, that is on the
        // 101st push.
        if (taskResults.size() > 100) {
            persistCheckLog();
            taskResults.clear();
        }
    }
}
