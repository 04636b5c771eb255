/*
 * Runs the account checks over every account table of the current tenant, then looks for rows
 * marked failed in t_bd_accountcheckrs on the fi route. Both entry points do the same two steps in
 * the same order. First, each bd_accounttable id gets a ControlCheckCtx with AccountCheckType.ALL,
 * which is passed to CheckHandle. Only after every table is handled is the result table queried.
 * The scheduler variant only logs failures, while the no-argument variant also stores a failed
 * check result and returns it.
 */
package kd.fi.bd.checktools.account;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.checktools.account.check.AccountCheckType;
import kd.fi.bd.checktools.account.check.CheckHandle;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;

public class CheckTask extends AbstractTask implements FIDataCheckTask {
    private Log logger = LogFactory.getLog(CheckTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 获取租户ID
        String tenantId = RequestContext.get().getTenantId();
        String tenantName = RequestContext.get().getTenantInfo().getName();
        // Only the id field is loaded, and each id becomes the account-table id of a new check
        // context whose other arguments are null.
        DynamicObject[] tableObjs = BusinessDataServiceHelper.load("bd_accounttable", "id", null);
        for (DynamicObject tableObj : tableObjs) {
            ControlCheckCtx ctx = new ControlCheckCtx(null, tableObj.getLong("id"), AccountCheckType.ALL, null);
            new CheckHandle(ctx).handle();
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select forgid,forgname,faccountnumber,fresult,fdesc,ftype from t_bd_accountcheckrs where fresult='failed'");
        try (DataSet dataSet = DB.queryDataSet("AccountAssistVersionControlCheckerTask", DBRoute.of("fi"),
                sb)) {
            for (Row row : dataSet) {
                row.getLong("forgid");
                // One error line is written per failed row, each carrying only the tenant id and
                // name, so the log shows how many rows failed but not which ones.
                logger.error("###### AccountAssistVersionControlCheckerTask acct data is repeat, please check!" + "[tenantId:" + tenantId + ",tenantName:" + tenantName + "]");
            }
        }
    }

    /**
     * Returns true when the query yields no failed row. Otherwise it logs once, stores a failed
     * result under the acctcheck code through FIDataCheckUtil and returns false.
     */
    @Override
    public boolean execute() {
        // 获取租户ID
        String tenantId = RequestContext.get().getTenantId();
        boolean result = true;
        String tenantName = RequestContext.get().getTenantInfo().getName();
        DynamicObject[] tableObjs = BusinessDataServiceHelper.load("bd_accounttable", "id", null);
        for (DynamicObject tableObj : tableObjs) {
            ControlCheckCtx ctx = new ControlCheckCtx(null, tableObj.getLong("id"), AccountCheckType.ALL, null);
            new CheckHandle(ctx).handle();
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select forgid,forgname,faccountnumber,fresult,fdesc,ftype from t_bd_accountcheckrs where fresult='failed'");
        try (DataSet dataSet = DB.queryDataSet("AccountAssistVersionControlCheckerTask", DBRoute.of("fi"), sb)) {
            if (dataSet == null || !dataSet.hasNext()) {
                return result;
            }
            logger.error("###### AccountAssistVersionControlCheckerTask acct data is repeat, please check!" + "[tenantId:" + tenantId + ",tenantName:" + tenantName + "]");
            // The message text is loaded through ResManager under the key CheckTask_0, so it
            // follows the user's language.
            String checkResult = ResManager.loadKDString("科目检查工具检查出可能存在问题的科目数据。", "CheckTask_0", "fi-bd-common", new Object[0]);
            FIDataCheckUtil.saveResult("acctcheck", "fibd", false, checkResult ,"AccountAssistVersionControlCheckerTask");
            return false;
        }
    }
}
