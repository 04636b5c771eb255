/*
 * Generates budget entries from voucher entries along two paths. The id path validates the book
 * and period, loads the book, and then works inside a required transaction with sharding hints on
 * org and period. There it reads the stored entries, orders them by sequence, runs
 * BudgetEntryGeneratorService and batch-saves the result through the shared voucher DAO. The
 * object path wraps each row of the voucher's entries collection with a converter, runs the same
 * generator, converts the results back to rows, resolves their references and inserts them into
 * the collection. Subclasses can swap the converter through getEntryConverter.
 */
package kd.fi.bd.service.budgetaccounting;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.accountmap.exception.AccountMappingNotFoundException;
import kd.fi.bd.service.budgetaccounting.dao.VoucherDao;
import kd.fi.bd.service.budgetaccounting.dao.VoucherDaoImpl;
import kd.fi.bd.service.budgetaccounting.service.BudgetEntryGeneratorService;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryDynamicObjectAdapter;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryVO;
import kd.fi.bd.util.BDUtil;

/**
 * 预算分录生成服务
 *
 */
public class BudgetAccountingServiceImpl implements BudgetAccountingService {
    // 凭证表
    private final VoucherDao voucherDao = VoucherDaoImpl.getInstance();

    /**
     * 根据凭证分录ID生成并保存相应的预算分录
     *
     * @param entryIds       凭证分录ID集合
     * @param bookId         应用预算分录的帐簿ID
     * @param bookedPeriodId 帐簿的当前期间
     */
    @Override
    public void appendBudgetEntriesFromEntryIds(Collection<Long> entryIds, Long bookId, Long bookedPeriodId) {
        // Both ids must be non-null and positive, otherwise IllegalArgumentException is thrown
        // before any data is read, even when entryIds is empty.
        Preconditions.checkArgument(bookId != null && bookId > 0, "bookId:" + bookId);
        Preconditions.checkArgument(bookedPeriodId != null && bookedPeriodId > 0, "bookedPeriodId:" + bookedPeriodId);
        // Null or empty entry ids end the call without loading the book or opening a transaction.
        if (CollectionUtils.isEmpty(entryIds)) {
            return;
        }
        DynamicObject bookDyn = loadBookDyn(bookId);
        // The book's org id and the booked period become shard hints for t_gl_voucher, so reads
        // and saves inside the block are routed by org and period.
        HintCondition orgHint = new HintCondition("forgid", "=", bookDyn.getLong("org_id"));
        HintCondition periodHint = new HintCondition("fperiodid", "=", bookedPeriodId);
        // The resources close in reverse order on exit: the sharding context first, then the
        // transaction handle.
        try (TXHandle txHandle = TX.required();
             ShardingHintContext ignore = ShardingHintContext.createAndSet("t_gl_voucher", orgHint, periodHint)
                     .prepareShardingIndex()) {
            try {
                List<VoucherEntryVO> voucherEntryVOS = voucherDao.getBatchByIds(entryIds);
                // 保证序号小的在前面
                voucherEntryVOS.sort(Comparator.comparing(VoucherEntryVO::getSeq));
                List<VoucherEntryVO> budgetEntries =
                        new BudgetEntryGeneratorService(bookDyn).generateBudgetEntries(voucherEntryVOS);
                // The save is skipped when nothing was generated, so no ids are drawn from the
                // sequence.
                if (!budgetEntries.isEmpty()) {
                    // 插入预算分录
                    voucherDao.batchSaveVoucherEntryVOList(budgetEntries);
                }
            } catch (AccountMappingNotFoundException e) {
                // A missing account mapping is logged as a warning and swallowed. The transaction
                // is not marked for rollback, and the caller gets no exception.
                LogFactory.getLog(getClass()).warn("account mapping not found, bookid={}", bookId);
            } catch (Exception e) {
                // Any other failure marks the transaction for rollback before rethrowing, so a
                // partial batch save is not committed.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 根据凭证分录 DynamicObject 生成对应的预算分录 DynamicObject,并将预算分录追加到凭证的分录集中
     *
     * @param voucherDyn 待生成预算分录的凭证集
     * @return 生成的预算分录
     * @throws AccountMappingNotFoundException
     */
    @Override
    public List<DynamicObject> appendBudgetEntriesFromVoucherDyn(DynamicObject voucherDyn)
            throws AccountMappingNotFoundException {
        DynamicObjectCollection entries = voucherDyn.getDynamicObjectCollection("entries");
        // An empty entries collection returns an immutable empty list without resolving the book
        // or the converter.
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        long orgId = voucherDyn.getLong("org_id");
        long periodId = voucherDyn.getLong("period.id");
        // The converter carries the voucher's org and period into each adapter and maps adapters
        // back to their rows.
        IEntryConverter<VoucherEntryDynamicObjectAdapter> entryConverter = getEntryConverter(orgId, periodId, voucherDyn);
        List<VoucherEntryDynamicObjectAdapter> entryAdapters = entries.stream().map(entryConverter::convert)
                .collect(Collectors.toList());
        // A voucher that has a book property supplies the book directly. Otherwise the book id is
        // derived from its org and book type.
        BudgetEntryGeneratorService generatorService = voucherDyn.containsProperty("book")
                ? new BudgetEntryGeneratorService(voucherDyn.getDynamicObject("book"))
                : new BudgetEntryGeneratorService(loadBookId(voucherDyn));
        List<VoucherEntryDynamicObjectAdapter> budgetEntries = generatorService.generateBudgetEntries(entryAdapters);
        // When nothing is generated, the voucher's entries collection is left unchanged.
        if (budgetEntries.isEmpty()) {
            return Collections.emptyList();
        }
        List<DynamicObject> budgetDyns = BDUtil.extractToList(budgetEntries, entryConverter::revert);
        // References of all new rows are resolved in one call using the first row's entity type,
        // so the generated rows are expected to share that type.
        BusinessDataReader.loadRefence(budgetDyns.toArray(), budgetDyns.get(0).getDataEntityType());
        // 将生成的预算分录添加到凭证分录集中
        int lastAvailRow = entries.indexOf(entries.stream()
                .filter(row -> row.get("account") != null).reduce((x, y) -> y).get());
        // The new rows go right after the last entry whose account is set, so blank trailing rows
        // stay behind them. For example, with rows A and B holding accounts and C blank, index 1
        // is found and the budget rows are inserted at 2, before C. If no entry has an account,
        // the get on the empty reduce throws NoSuchElementException.
        entries.addAll(lastAvailRow + 1, budgetDyns);
        return budgetDyns;
    }

    /**
     * Hook for subclasses. The base version ignores the voucher argument and builds a
     * DynamicAdapterConverter from the org and period.
     */
    protected IEntryConverter<VoucherEntryDynamicObjectAdapter> getEntryConverter(long orgId, long periodId,
                                                                                  DynamicObject voucher) {
        return new DynamicAdapterConverter(orgId, periodId);
    }

    /**
     * Resolves the book through AccountBookInfo from the voucher's org and book type ids and
     * returns its id.
     */
    private long loadBookId(DynamicObject voucherDyn) {
        return new AccountBookInfo(voucherDyn.getLong("org_id"),
                voucherDyn.getLong("booktype_id")).getId();
    }

    /**
     * Loads the book from cache with only the org, accounttable and basecurrency fields; this is
     * the object handed to the generator on the id path.
     */
    private DynamicObject loadBookDyn(long bookId) {
        return BusinessDataServiceHelper.loadSingleFromCache(bookId,
                EntityMetadataCache.getSubDataEntityType("gl_accountbook",
                        Arrays.asList("org", "accounttable", "basecurrency")));
    }
}
