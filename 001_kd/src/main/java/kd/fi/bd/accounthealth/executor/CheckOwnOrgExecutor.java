/*
 * Checks each account of one organization against its direct parent account in the same
 * organization and records a check result when their properties break the control rules. Both
 * account and parent come from the checker's long-number map; the parent is found by dropping the
 * last '_' segment of the long number. Buffered results are saved in the finally block, so records
 * built before a failure are still persisted.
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
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.accounthealth.CheckResult;
import kd.fi.bd.accounthealth.IAccountChecker;
import kd.fi.bd.accounthealth.OrgInternalChecker;
import kd.fi.bd.accounthealth.util.AccountPropCheckUtil;

public class CheckOwnOrgExecutor extends AbstractAccountCheck {
    private static final Log logger = LogFactory.getLog(CheckOwnOrgExecutor.class);

    private final static String OWN_ORG_ACCOUNT = "0";// 属于本组织科目

    @Override
    public boolean check(IAccountChecker accountChecker) {
        try {
            // The checker must be an OrgInternalChecker; any other type makes the cast fail, and
            // the error is rethrown as a KDBizException.
            OrgInternalChecker internalChecker = (OrgInternalChecker)accountChecker;
            Map<String, DynamicObject> longNumberAccountMap = internalChecker.getLongNumberAccountMaps();

            // One timestamp is shared by every record written in this run.
            Date date = new Date();
            for (Map.Entry<String, DynamicObject> entry : longNumberAccountMap.entrySet()) {
                String longNumber = entry.getKey();
                DynamicObject account = entry.getValue();
                String parentLongNumber = getParentLongNumber(longNumber);
                if (StringUtils.isEmpty(parentLongNumber)) {
                    continue;
                }
                DynamicObject paccount = longNumberAccountMap.get(parentLongNumber);
                // Accounts whose parent long number is not in this organization's map are skipped.
                if (paccount == null) {
                    continue;
                }
                Map<String, Object> accountProp = AccountPropCheckUtil.getAccountProp(account);//组装map属性值
                Map<String, Object> parentProp = AccountPropCheckUtil.getAccountProp(paccount);

                // Validation receives the parent's number and a null parent organization.
                List<CheckResult> checkResultList = AccountPropCheckUtil.validateAccountControlRelation(
                        paccount.getString("number"),
                        OWN_ORG_ACCOUNT, null, accountProp, parentProp);
                if (CollectionUtils.isNotEmpty(checkResultList)) {
                    DynamicObject healthCheckObj = buildCheckLog(account, internalChecker.getOrgId(), date,checkResultList);
                    pushLog(healthCheckObj);
                }
            }
        } catch (Exception e) {
            logger.info("checkOwn exception:", e);
            throw new KDBizException(e, new ErrorCode("common", "%s"), e.getMessage());
        } finally {
            persistCheckLog();
        }
        return true;
    }

    /**
     * Cuts the long number at its last '_', so '1001_01_02' gives '1001_01'; a long number without
     * '_' is returned unchanged.
     */
    protected String getParentLongNumber(String longNumber) {
        int index = longNumber.lastIndexOf("_");
        if (index == -1) {
            return longNumber;
        }
        return longNumber.substring(0, index);
    }
}
