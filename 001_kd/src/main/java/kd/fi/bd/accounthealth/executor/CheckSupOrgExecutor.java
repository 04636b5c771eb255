/*
 * Compares each account of an organization with the account that has the same long number in its
 * parent organization, and records a check result when their properties break the control rules.
 * Both maps come from an OrgCrossChecker keyed by long number, and buffered results are saved in
 * the finally block even when the loop fails.
 */
package kd.fi.bd.accounthealth.executor;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.accounthealth.CheckResult;
import kd.fi.bd.accounthealth.IAccountChecker;
import kd.fi.bd.accounthealth.OrgCrossChecker;
import kd.fi.bd.accounthealth.util.AccountPropCheckUtil;
import kd.fi.bd.util.BDUtil;

import org.apache.commons.collections4.CollectionUtils;

public class CheckSupOrgExecutor extends AbstractAccountCheck {
    private static final Log logger = LogFactory.getLog(CheckSupOrgExecutor.class);
    private final static String SUP_ORG_ACCOUNT = "1";// 属于上级组织科目

    @Override
    public boolean check(IAccountChecker accountChecker) {
        try {
            OrgCrossChecker crosslChecker = (OrgCrossChecker)accountChecker;
            Map<String, DynamicObject> parentAccounts = crosslChecker.getParentLongNumberAccountMaps();
            Map<String, DynamicObject> accounts = crosslChecker.getLongNumberAccountMaps();
            Date date = new Date();
            for (Map.Entry<String, DynamicObject> child : accounts.entrySet()) {
                String longNumber = child.getKey();
                DynamicObject account = child.getValue();
                // Matching uses the identical long number, not a parent segment; accounts with no
                // counterpart in the parent organization are skipped.
                DynamicObject paccount = parentAccounts.get(longNumber);
                if (paccount == null) {
                    continue;
                }

                // Equal ids mean both maps hold the same account, so it is not compared with
                // itself.
                if (account.getLong("id") == paccount.getLong("id")) {
                    continue;
                }
                Map<String, Object> accountProp = AccountPropCheckUtil.getAccountProp(account);//组装map属性值
                Map<String, Object> parentProp = AccountPropCheckUtil.getAccountProp(paccount);

                // The parent organization object is passed to validation with the account's own
                // number, whereas the own-organization check passes the parent's number.
                DynamicObject parentOrg = BDUtil.getOrgById(crosslChecker.getParentOrgId());
                List<CheckResult> checkResultList = AccountPropCheckUtil.validateAccountControlRelation(
                        account.getString("number"),
                        SUP_ORG_ACCOUNT, parentOrg, accountProp, parentProp);
                if (CollectionUtils.isNotEmpty(checkResultList)) {
                    // Results are recorded under the checker's own organization id, not the
                    // parent's.
                    DynamicObject healthCheckObj = buildCheckLog(account, crosslChecker.getOrgId(), date, checkResultList);
                    pushLog(healthCheckObj);
                }

            }
        } catch (Exception e) {
            logger.info("checkSupOrg exception:", e);
            throw new KDBizException(e, new ErrorCode("common", "%s"), e.getMessage());
        } finally {
            persistCheckLog();
        }
        return false;
    }
}
