/*
 * Declares the budget entry generation contract and a static factory that picks the implementation
 * from the local currency configuration. Callers either pass stored voucher entry ids, so that
 * budget entries are generated and persisted, or pass a loaded voucher object, whose entries
 * collection then receives the generated rows.
 */
package kd.fi.bd.service.budgetaccounting;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.accountmap.exception.AccountMappingNotFoundException;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.service.budgetaccounting.mc.MCBudgetAccountingServiceImpl;

import org.apache.commons.collections4.list.UnmodifiableList;

/**
 * 预算分录生成服务
 *
 */
public interface BudgetAccountingService {
    /**
     * 获取服务实例
     * 多币种会计核算下获取多币种实现类,否则获取普通实现类
     *
     * @return 预算分录生成服务实例
     */
    static BudgetAccountingService get() {
        UnmodifiableList<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies();
        // A new instance is built on every call, so the choice follows the configuration at call
        // time. Any enabled currency selects the multi-currency implementation, and an empty list
        // selects the plain one.
        if (!configs.isEmpty()) {
            return new MCBudgetAccountingServiceImpl();
        }
        return new BudgetAccountingServiceImpl();
    }

    /**
     * 根据凭证分录ID生成并保存相应的预算分录
     *
     * @param entryIds       凭证分录ID集合
     * @param bookId         应用预算分录的帐簿ID
     * @param bookedPeriodId 帐簿的当前期间
     */
    void appendBudgetEntriesFromEntryIds(Collection<Long> entryIds, Long bookId, Long bookedPeriodId);

    /**
     * 根据凭证分录 DynamicObject 生成对应的预算分录 DynamicObject,并将预算分录追加到凭证的分录集中
     *
     * @param vouchers 待生成预算分录的凭证集
     * @return 生成的预算分录
     * @throws AccountMappingNotFoundException 预算科目映射不存在异常
     */
    List<DynamicObject> appendBudgetEntriesFromVoucherDyn(DynamicObject vouchers)
            throws AccountMappingNotFoundException;
}
