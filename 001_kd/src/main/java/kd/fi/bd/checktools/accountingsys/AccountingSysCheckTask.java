/*
 * Runs a data check that fails when the same fid, fbizorgid and fbizacctorgid combination appears
 * more than once in t_bd_accountingsys_bizorg, and saves a failed result under the key
 * accountingSysCheck. execute returns false at once when FIDataCheckUtil.isStop() reports a stop,
 * and returns true without querying for the two listed tenant ids.
 */
package kd.fi.bd.checktools.accountingsys;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 核算体系检查
 */
public class AccountingSysCheckTask implements FIDataCheckTask {
    private static final Log logger = LogFactory.getLog(AccountingSysCheckTask.class);
    @Override
    public boolean execute() {
        if (FIDataCheckUtil.isStop()) {
            return false;
        }
        String tenantid = RequestContext.get().getTenantId();
        if ("agilepre".equals(tenantid) || "pretest".equals(tenantid)) {
            return true;
        }
        boolean checkResult = true;
        //核算组织记账范围重复
        if (checkBizOrg()) {
            logger.info("accountingSysCheck bizOrg repeat.");
            FIDataCheckUtil.saveResult("accountingSysCheck", "fibd", false, ResManager.loadKDString("核算体系记账范围重复。", "AccountingSysCheckTask_0", "fi-bd-common"), AccountingSysCheckTask.class.getName());
            checkResult = false;
        }
        return checkResult;
    }
    private boolean checkBizOrg() {
        // Grouping by all three columns keeps only exact repeats, and rs.next() returns true as
        // soon as one such group exists.
        boolean r = DB.query(DBRoute.of("fi"), "select fid from t_bd_accountingsys_bizorg group by  fid,fbizorgid,fbizacctorgid having count(fid) >1", (rs) -> {
            return rs.next();
        });
        return r;
    }
}
