/*
 * Decides whether an account passes the cash-property check by consulting the using organization's
 * superior organizations. It returns true only when the using org differs from the org that
 * created the account table and AccountVersionUtil either finds the account among those superiors
 * by long number or reports the account as moved for the using org. Every other path returns
 * false.
 */
package kd.fi.bd.business.service.account;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.interfaces.service.IAccountNormalCheckService;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountNormalCheckServiceImpl implements IAccountNormalCheckService {
    @Override
    public boolean checkCashProp(DynamicObject currentDy) {
        String number = currentDy.getString("number");
        long accountTableId = currentDy.getLong("accounttable_id");

        long useOrgId = currentDy.getLong("useorg_id");
        DynamicObject accountTable = currentDy.getDynamicObject("accounttable");
        // Reads the creating org through the loaded account table reference, so both the
        // accounttable object and its org must be present on currentDy.
        long accTableCreateOrgId = accountTable.getDynamicObject("org").getLong("id");
        if (useOrgId != accTableCreateOrgId) { // 场景：科目表无组织为本方组织创建

            List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", useOrgId);
            // A null or empty superior list leaves nothing to compare against, so the method falls
            // through to false.
            if (!CollectionUtils.isEmpty(superOrgIds)) {
                String longNumber = currentDy.getString("longnumber");
                //检查上级组织
                if (AccountVersionUtil.checkSuperOrgCurrAcc(longNumber, accountTableId, superOrgIds)) {
                    return true;
                }

                // 科目迁移
                if (AccountVersionUtil.isCurrentOrgMoved(number, accountTableId, useOrgId, superOrgIds)) {
                    return true;
                }
            }
        }
        return false;
    }
}
