/*
 * Builds a business exception whose localized message names the organization, the date as
 * yyyy-MM-dd and the account number that had no usable account. Both names are read through the
 * cached data service. Each falls back to the raw id text when nothing loads, so the message can
 * still be built for ids that no longer resolve.
 */
package kd.fi.bd.service.account;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.FibdApp;

/**
 * 科目没找到异常
 * 当指定组织使用科目时，找不到科目可使用异常
 */
public class AccountNotFoundException extends KDBizException {
    private final static String NAME = "name";
    private final static String NUMBER = "number";


    public AccountNotFoundException(Long orgId, Long masterId, Date date) {
        super(String.format(ResManager.loadKDString("组织%1$s在%2$s下找不到编码为%3$s的可使用科目。", "AccountNotFoundException_0", FibdApp.instance.commonModule()),
                loadOrgName(orgId),
                new SimpleDateFormat("yyyy-MM-dd").format(date),
                loadAccountNumber(masterId)));
    }

    /**
     * Example: if org 100 has no cached row, the message shows 100 in place of a name.
     */
    private static String loadOrgName(Long orgId) {
        DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", NAME);
        if (orgDyn == null) {
            return orgId.toString();
        }
        return orgDyn.getString(NAME);
    }

    private static String loadAccountNumber(Long masterId) {
        DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(masterId, "bd_accountview", NUMBER);
        if (accountDyn == null) {
            return masterId.toString();
        }
        return accountDyn.getString(NUMBER);
    }
}
