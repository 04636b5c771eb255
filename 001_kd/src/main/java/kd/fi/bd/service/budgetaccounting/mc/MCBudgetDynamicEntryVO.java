/*
 * Wraps one voucher entry row for multi-currency budget accounting and keeps the extra fields of
 * each qualifying local currency in step with the entry's currency. Whenever setCurrencyId
 * actually changes the currency, each local currency's debit, credit and rate are cleared to zero
 * and its rate type to null. Cloning keeps this subtype, so copies clear those fields too.
 */
package kd.fi.bd.service.budgetaccounting.mc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryDynamicObjectAdapter;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryVO;

/**
 * 多币种的预算会计DynamicObject 实体包装类，存在多个本位币场景，需要清空本位币、汇率字段
 */
public class MCBudgetDynamicEntryVO extends VoucherEntryDynamicObjectAdapter {
    private static final long serialVersionUID = 7431829022290576420L;
    private final LocalCurrencyConfigVO[] usingEntryCurrencyConfigs;

    public MCBudgetDynamicEntryVO(DynamicObject entryRow, long orgId, long bookedPeriodId, LocalCurrencyConfigVO[] usingEntryCurrencyConfigs) {
        super(entryRow, orgId, bookedPeriodId);
        this.usingEntryCurrencyConfigs = usingEntryCurrencyConfigs;
    }

    @Override
    public void setCurrencyId(long currencyId) {
        // Read before the parent setter runs; otherwise the comparison below would see the new
        // value and never clear anything.
        long oldCurrencyId = getCurrencyId();
        super.setCurrencyId(currencyId);
        // 币别变化时重置各本位币的借贷金额、汇率、汇率类型
        if (currencyId != oldCurrencyId) {
            for (LocalCurrencyConfigVO config : usingEntryCurrencyConfigs) {
                getEntryRow().set(config.getVoucherField(MCT.DEBIT).getMetaId(), BigDecimal.ZERO);
                getEntryRow().set(config.getVoucherField(MCT.CREDIT).getMetaId(), BigDecimal.ZERO);
                getEntryRow().set(config.getVoucherField(MCT.EX_RATE).getMetaId(), BigDecimal.ZERO);
                getEntryRow().set(config.getVoucherField(MCT.EX_RATE_TYPE).getMetaId(), null);
            }
        }
    }

    @Override
    public VoucherEntryVO clone() {
        VoucherEntryDynamicObjectAdapter clone = (VoucherEntryDynamicObjectAdapter) super.clone();
        // Rewraps the parent's cloned row with the same config array, so a clone made in
        // BudgetEntryGeneratorService.preProcessEntries still clears the local-currency fields
        // when correctBudgetEntries moves it to base currency.
        return new MCBudgetDynamicEntryVO(clone.getEntryRow(), clone.getEorgId(), clone.getePeriodId(), usingEntryCurrencyConfigs);
    }

}
