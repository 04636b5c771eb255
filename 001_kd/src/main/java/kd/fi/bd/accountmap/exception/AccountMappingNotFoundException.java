/*
 * Business exception raised when a source organization has no enabled government accounting
 * mapping scheme; its localized message names that organization.
 */
package kd.fi.bd.accountmap.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.FibdApp;

/**
 * 找不到映射关系异常
 */
public class AccountMappingNotFoundException extends KDBizException {

    private static final String NAME = "name";

    public AccountMappingNotFoundException(Long srcOrgId) {
        // The organization name is loaded from the bos_org cache while the message is built, so
        // constructing the exception performs a lookup.
        super(
                String.format(ResManager.loadKDString("预算会计分录生成失败：%s没有可用的政府会计科目对照方案。",
                        "AccountMappingNotFoundException_0", FibdApp.instance.commonModule()),
                        BusinessDataServiceHelper.loadSingleFromCache(srcOrgId, "bos_org", NAME).getString(NAME)));

    }
}
