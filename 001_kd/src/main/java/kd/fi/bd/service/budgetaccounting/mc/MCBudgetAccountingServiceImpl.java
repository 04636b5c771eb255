/*
 * Chooses the entry converter for multi-currency budget accounting. It reads the local currencies
 * enabled for the voucher's org and book type and keeps those that qualify. It hands the
 * qualifying ones to an MCDynamicAdapterConverter, or falls back to the parent class's converter
 * when the book has no enabled local currency or none of them qualifies.
 */
package kd.fi.bd.service.budgetaccounting.mc;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingServiceImpl;
import kd.fi.bd.service.budgetaccounting.IEntryConverter;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryDynamicObjectAdapter;

/**
 * 多币种预算会计服务实现类
 */
public class MCBudgetAccountingServiceImpl extends BudgetAccountingServiceImpl implements BudgetAccountingService {

    @Override
    protected IEntryConverter<VoucherEntryDynamicObjectAdapter> getEntryConverter(long orgId, long periodId, DynamicObject voucher) {
        // 获取单据账簿下启用的本位币
        long bookTypeId = voucher.getLong("booktype_id");
        Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);

        if (!configs.isEmpty()) {
            // A config qualifies when the voucher's source type is "2", compared ignoring case,
            // which admits every enabled config, or when that config converts by the ORIGINAL
            // method. For example, config A (ORIGINAL) and config B (another method) give [A] for
            // source type "1" and [A, B] for "2".
            String voucherSourceType = voucher.getString("sourcetype");
            // 判断本位币按原币换算，或单据来源类型为2
            LocalCurrencyConfigVO[] usingEntryCurrencyConfigs = configs.stream()
                    .filter(x -> "2".equalsIgnoreCase(voucherSourceType)
                            || x.getConversionMethod(orgId, bookTypeId) == ConversionMethod.ORIGINAL)
                    .toArray(LocalCurrencyConfigVO[]::new);

            if (usingEntryCurrencyConfigs.length != 0) {
                // 如果存在符合条件的启用本位币，则使用多币种预算会计实体转换器
                return new MCDynamicAdapterConverter(usingEntryCurrencyConfigs, orgId, periodId);
            }
        }
        return super.getEntryConverter(orgId, periodId, voucher);
    }
}
