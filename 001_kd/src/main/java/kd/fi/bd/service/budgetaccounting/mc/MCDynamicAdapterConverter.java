/*
 * Turns each voucher entry row into an MCBudgetDynamicEntryVO that carries the org and period
 * given at construction and the qualifying local-currency configs chosen by
 * MCBudgetAccountingServiceImpl. Every entry built by one converter shares the same config array.
 */
package kd.fi.bd.service.budgetaccounting.mc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.service.budgetaccounting.DynamicAdapterConverter;
import kd.fi.bd.service.budgetaccounting.IEntryConverter;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryDynamicObjectAdapter;

/**
 * 多币种的预算会计实体转换器
 */
public class MCDynamicAdapterConverter extends DynamicAdapterConverter implements IEntryConverter<VoucherEntryDynamicObjectAdapter> {

    private final LocalCurrencyConfigVO[] usingEntryCurrencyConfigs;

    public MCDynamicAdapterConverter(LocalCurrencyConfigVO[] usingEntryCurrencyConfigs, long orgId, long periodId) {
        super(orgId, periodId);
        this.usingEntryCurrencyConfigs = usingEntryCurrencyConfigs;
    }

    @Override
    public VoucherEntryDynamicObjectAdapter convert(DynamicObject entry) {
        return new MCBudgetDynamicEntryVO(entry, getOrgId(), getPeriodId(), usingEntryCurrencyConfigs);
    }
}
