/*
 * Builds budget-accounting entries from the financial voucher entries of one account book.
 * preProcessEntries clones each entry whose account maps to a target through the book's
 * GOV_ACCOUNTING account mapping, points the clone at the mapped account and gives it the next
 * sequence number of its voucher. correctBudgetEntries then fits each clone to its new account by
 * clearing quantities, falling back to the book's base currency and rebuilding the assist group.
 * The two private mappers load their lookup data once in their constructors and then answer for
 * each entry.
 */
package kd.fi.bd.service.budgetaccounting.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.accountmap.AccountMappingParam;
import kd.fi.bd.accountmap.AccountMappingReader;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.bd.enums.CurrencyAccountingType;
import kd.fi.bd.service.account.AccountVersionMatchHelper;
import kd.fi.bd.service.budgetaccounting.dao.AccountDao;
import kd.fi.bd.service.budgetaccounting.dao.AccountDaoImpl;
import kd.fi.bd.service.budgetaccounting.dao.VoucherDao;
import kd.fi.bd.service.budgetaccounting.dao.VoucherDaoImpl;
import kd.fi.bd.service.budgetaccounting.vo.AccountVO;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryVO;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.FibdApp;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.flex.FlexDefaultValueBatchReader;

/**
 * 预算分录生成服务类
 * <p>
 * 自动修正分录数据
 */
public class BudgetEntryGeneratorService {
    private final DynamicObject bookDyn;
    private final AccountDao accountDao;
    private final VoucherDao voucherDao;

    /**
     * Loads only the book's org, account table and base currency, the three fields read later
     * through org_id, accounttable_id and basecurrency_id.
     */
    public BudgetEntryGeneratorService(Long bookId) {
        this(BusinessDataServiceHelper.loadSingleFromCache(bookId,
                EntityMetadataCache.getSubDataEntityType("gl_accountbook", Arrays.asList("org", "accounttable", "basecurrency"))));
    }

    public BudgetEntryGeneratorService(DynamicObject bookDyn) {
        this.bookDyn = bookDyn;
        this.accountDao = AccountDaoImpl.getInstance();
        this.voucherDao = VoucherDaoImpl.getInstance();
    }

    /**
     * 生成预算分录，并进行预处理和数据修正
     *
     * @param financialEntries 原始分录集合
     * @return 预算分录集合
     */
    public <T extends VoucherEntryVO> List<T> generateBudgetEntries(List<T> financialEntries) {
        // The input list itself is not modified. Entries without a mapped account are left out of
        // the result, and correction runs only when something remains.
        List<T> preBudgetEntries = this.preProcessEntries(financialEntries);
        if (preBudgetEntries.isEmpty()) {
            return preBudgetEntries;
        }

        this.correctBudgetEntries(preBudgetEntries);
        return preBudgetEntries;
    }

    /**
     * 将分录克隆为预算分录，并预处理科目、分录号
     *
     * @param financialEntries 原始分录集合
     * @return 预算分录集合
     */
    @SuppressWarnings("unchecked")
    private <T extends VoucherEntryVO> List<T> preProcessEntries(List<T> financialEntries) {
        List<T> result = new ArrayList<>(financialEntries.size());

        // The caller must pass a non-empty list; the first entry's booked period is used for every
        // entry when target accounts are resolved.
        long bookedPeriodId = financialEntries.get(0).getePeriodId();

        Set<Long> accountIds = BDUtil.extractToSet(financialEntries, VoucherEntryVO::getAccountId);

        Set<Long> voucherIds = BDUtil.extractToSet(financialEntries, VoucherEntryVO::getVoucherId);
        // Current highest sequence per voucher, so new entries are numbered after the existing
        // ones.
        Map<Long, Long> voucherIdMaxSeqMap = this.voucherDao.getMaxSeqMap(voucherIds);

        AccountIdMapper accountIdMapper = new AccountIdMapper(accountIds, this.bookDyn, bookedPeriodId);
        T budgetEntry;
        for (VoucherEntryVO financialEntry : financialEntries) {
            long tarAccountId = accountIdMapper.mapNewAccountId(financialEntry.getAccountId());
            if (tarAccountId == 0) {
                // 科目未找到映射的目标科目时，分录不生成
                continue;
            }
            budgetEntry = (T) financialEntry.clone();
            budgetEntry.setAccountId(tarAccountId);
            // compute both stores and returns the new number, so entries of one voucher keep
            // counting up. With a stored maximum of 5, two clones get 6 and 7; a voucher with no
            // entry yet starts at 1.
            budgetEntry.setSeq(voucherIdMaxSeqMap.compute(budgetEntry.getVoucherId(), (k, v) -> v == null ? 1 : v + 1));
            result.add(budgetEntry);
        }

        return result;
    }

    /**
     * 修正分录数据，使其符合预算分录的要求
     *
     * @param budgetEntries 预算分录集合
     */
    private void correctBudgetEntries(List<? extends VoucherEntryVO> budgetEntries) {
        Set<Long> accountIds = BDUtil.extractToSet(budgetEntries, VoucherEntryVO::getAccountId);
        Set<Long> assgrpIds = BDUtil.extractToSet(budgetEntries, VoucherEntryVO::getAssgrpId);

        // Looked up by the mapped account ids, so the corrections below follow the target
        // account's settings.
        Map<Long, AccountVO> accountVoMap = this.accountDao.getBatchByIds(accountIds).stream()
                .collect(Collectors.toMap(AccountVO::getAccountId, vo -> vo));

        Set<Long> orgIds = BDUtil.extractToSet(budgetEntries, VoucherEntryVO::getEorgId);
        long baseCurrencyId = bookDyn.getLong("basecurrency_id");

        AssgrpIdMapper assgrpIdMapper = new AssgrpIdMapper(assgrpIds, orgIds);
        for (VoucherEntryVO budgetEntry : budgetEntries) {
            AccountVO accountVo = accountVoMap.get(budgetEntry.getAccountId());
            // Quantity, unit and price are cleared when the account does not track quantity or the
            // entry's unit is outside the account's unit group.
            if (!accountVo.isQty() || !MeasureUnit.matchGroup(budgetEntry.getMeasureUnitId(), accountVo.getMeasureunitGroupId())) {
                budgetEntry.setQuantity(BigDecimal.ZERO);
                budgetEntry.setMeasureUnitId(0);
                budgetEntry.setPrice(BigDecimal.ZERO);
            }
            // The account's currency type decides, through its checker, whether the entry currency
            // is allowed. If it is not, the entry is booked in base currency at rate 1 with its
            // original amounts set equal to its local amounts; for example, a local debit of 100
            // gives an original debit of 100.
            if (!CurrencyAccountingType.fromValue(accountVo.getCurrencyType()).getCurrencyChecker().
                    check(budgetEntry.getCurrencyId(), baseCurrencyId, accountVo.getCurrencyIds())) {
                budgetEntry.setCurrencyId(baseCurrencyId);
                budgetEntry.setRate(BigDecimal.ONE);
                budgetEntry.setDebitOri(budgetEntry.getDebitLocal());
                budgetEntry.setCreditOri(budgetEntry.getCreditLocal());
            }
            // Runs after the currency step because default assist values are looked up by the
            // entry's currency.
            budgetEntry.setAssgrpId(assgrpIdMapper.mapNewAssgrpId(budgetEntry.getAssgrpId(), accountVo, budgetEntry.getCurrencyId()));
        }

    }

    /**
     * 分录科目Id映射工具类
     */
    private static class AccountIdMapper {

        /**
         * Built for the book's org with the fields id, enable and number, the three read in
         * mapNewAccountId.
         */
        private final AccountVersionMatchHelper.AccountMatchCollection accountMatchCollection;

        private final Long orgId;

        private final Map<Long, Long> idMasterIdMap;

        private final Map<Long, Long> accountMappingMap;

        private final Date periodDate;

        /**
         * @param oriAccountIds 原始分录科目Id集合
         * @param bookDyn       账簿对象
         */
        private AccountIdMapper(Collection<Long> oriAccountIds, DynamicObject bookDyn, Long bookedPeriodId) {
            // A null or non-positive period id fails here with IllegalArgumentException before
            // anything is loaded.
            Preconditions.checkArgument(bookedPeriodId != null && bookedPeriodId > 0, "illegal bookedPeriodId:" + bookedPeriodId);
            this.orgId = bookDyn.getLong("org_id");
            this.periodDate = BusinessDataServiceHelper.loadSingleFromCache(bookedPeriodId,
                    EntityMetadataCache.getSubDataEntityType("bd_period", Collections.singletonList("enddate"))).getDate("enddate");
            this.idMasterIdMap = AccountDaoImpl.getInstance().getBatchByIds(oriAccountIds).stream()
                    .collect(Collectors.toMap(AccountVO::getAccountId, AccountVO::getMasterId));
            this.accountMappingMap = new AccountMappingReader(AccountMappingReader.MappingType.GOV_ACCOUNTING)
                    .readFromCache(new AccountMappingParam(orgId, bookDyn.getLong("accounttable_id")));

            this.accountMatchCollection = AccountVersionMatchHelper.
                    init(Collections.singleton(orgId), Collections.emptyList(), String.join(",", "id", "enable", "number"));
        }

        /**
         * 将原科目Id映射为预算会计适用科目Id
         *
         * @param accountId 原科目Id
         * @return 目标科目Id
         */
        private long mapNewAccountId(long accountId) {
            // A zero account id, and an account whose master maps to nothing or to 0, both return
            // 0, which makes the caller drop the entry.
            if (accountId == 0) {
                return 0;
            }
            Long oriMasterId = idMasterIdMap.get(accountId);

            Long tarMasterId = accountMappingMap.get(oriMasterId);
            if (tarMasterId == null || tarMasterId == 0) {
                return 0;
            }

            // Resolves the target master id to the account returned for the book's org at the
            // booked period's end date. If that account is disabled, the whole generation stops
            // with an error naming its number.
            DynamicObject tarAccountDyn = accountMatchCollection.get(orgId, tarMasterId, periodDate);
            if (!tarAccountDyn.getBoolean("enable")) {
                throw new KDBizException(String.format(ResManager.loadKDString("预算会计分录生成失败：对照科目%s已被禁用，请检查科目对照关系配置。", "BudgetEntryGeneratorService_0", FibdApp.instance.commonModule(), tarAccountDyn.getString("number"))));
            }
            return tarAccountDyn.getLong("id");
        }

    }

    /**
     * Maps an entry's assist group id to one holding exactly the assist dimensions of its account,
     * saving a new group when that set differs.
     */
    private static class AssgrpIdMapper {
        private final Map<Long, JSONObject> flexValueMap;

        private final FlexDefaultValueBatchReader.FlexDefaultValueMatchCollection defaultValueMatchCollection;

        private AssgrpIdMapper(Collection<Long> assgrpIds, Collection<Long> orgIds) {
            this.defaultValueMatchCollection = FlexDefaultValueBatchReader.init(orgIds);

            this.flexValueMap = new HashMap<>(assgrpIds.size());
            // Id 0 maps to an empty object, so an entry without an assist group gets its account's
            // default dimensions like any other entry.
            flexValueMap.put(0L, new JSONObject());
            try (DataSet dataSet = DB.queryDataSet("AssgrpIdMapper#init", DBRoute.of("fi"), new SqlBuilder()
                    .appendIn("SELECT FID,FVALUE FROM T_GL_ASSIST WHERE FID", assgrpIds.toArray()))) {
                for (Row row : dataSet) {
                    flexValueMap.put(row.getLong("FID"), JSONObject.parseObject(row.getString("FVALUE")));
                }
            }
        }

        private long mapNewAssgrpId(long assgrpId, AccountVO accountVO, long currencyId) {
            boolean changeFlag = false;
            boolean reloadMasterId = false;
            // Cloned so the shared object stored for this id stays unchanged for later entries
            // that use it.
            JSONObject flexObj = flexValueMap.get(assgrpId).clone();

            Set<String> accountFlexs = new HashSet<>(accountVO.getAssistFlexs());

            Iterator<String> flexIter = flexObj.keySet().iterator();
            while (flexIter.hasNext()) {
                if (!accountFlexs.contains(flexIter.next())) {
                    flexIter.remove();
                    changeFlag = true;
                }
            }

            // After removeAll, only the account's dimensions missing from the group remain. Each
            // one gets its default for the account's master id and the entry currency, if such a
            // default exists. For example, group {dept, customer} on an account with {dept,
            // project} and a project default becomes {dept, project}.
            accountFlexs.removeAll(flexObj.keySet());

            for (String extraFlex : accountFlexs) {
                Object defaultValue = defaultValueMatchCollection.getDefaultValue(accountVO.getMasterId(), currencyId, extraFlex);
                if (defaultValue != null) {
                    flexObj.put(extraFlex, defaultValue);
                    changeFlag = true;
                    reloadMasterId = true;
                }
            }

            final boolean finalReloadMasterId = reloadMasterId;
            // An unchanged group keeps its id. A changed one is saved through
            // FlexUtils.saveFlexData, and the result is cached per thread under its JSON text, so
            // equal combinations within one thread are saved once and share one id. The reload
            // flag is set only when defaults were added.
            return changeFlag ? (long) ThreadCache.get("Budget.saveFlex." + flexObj.toJSONString(), () -> FlexUtils.saveFlexData(flexObj, finalReloadMasterId)) : assgrpId;
        }
    }
}
