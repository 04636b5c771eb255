/*
 * Works out, for each organization and cash-flow item, which of four data sources show activity in
 * the periods found from a baseline date, and encodes the answer as a bit mask.
 * batchCheckAfterSpecificDate resolves the periods and flattens all requested items into one set.
 * It then runs the four check methods, each returning an org→item multimap, and ORs the BizType
 * bit of every source holding the pair into a table. The check methods share no state, so their
 * order only changes the log output. BizType defines the bits (NONE 0, then 1, 2, 4, 8) and
 * helpers that test or split a combined value.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

public class CashflowBizCheckUtil {
    private static final Log LOG = LogFactory.getLog(CashflowBizCheckUtil.class);

    /**
     * 以特定日期为时间基线，检查现金流项目的业务发生情况。
     * @param orgCfitemMap org->cfItemSet
     * @param specificDate 特定日期
     * @return Table, row是org, col是cfitemId, int是BizType value之和
     */
    public static Table<Long, Long, Integer> batchCheckAfterSpecificDate(Map<Long, Set<Long>> orgCfitemMap, Date specificDate) {
        // A null map fails with IllegalArgumentException.
        Preconditions.checkArgument(Objects.nonNull(orgCfitemMap));

        if (Objects.isNull(specificDate)){
            specificDate = CashflowItemVersionUtil.getCurDate();
        }
        long tick = System.currentTimeMillis();
        final Set<Long> periodIds = BDUtil.getLaterCrossPeriods(specificDate);
        // Items of all orgs are merged, so each source is queried once for all orgs; the per-org
        // pairing is restored later through containsEntry on the org key.
        final Set<Long> itemIds = orgCfitemMap.values().stream()
                .filter(x -> Objects.nonNull(x))
                .flatMap(x -> x.stream()).collect(Collectors.toSet());
        // With no items at all, or no period from the baseline date onward, no queries run and
        // the table is empty rather than holding NONE entries.
        if (itemIds.isEmpty() || periodIds.isEmpty()) {
            return HashBasedTable.create();
        }
        final Set<Long> orgs = orgCfitemMap.keySet();
        // 1. 现金流初始化
        long balanceInitTick = System.currentTimeMillis();
        // The initial-balance check only sees account books whose start period is among periodIds.
        Multimap<Long, Long> balanceInitData = CashflowBizCheckUtil.checkBalanceInitHappen(itemIds, orgs, periodIds);
        LOG.info("query_biz_happen on balance init cost: "  + (System.currentTimeMillis()-balanceInitTick));
        // 2. 现金流余额表
        long balanceTick = System.currentTimeMillis();
        // This check receives the whole map rather than the flat sets because it matches result
        // rows against each org's own items.
        Multimap<Long, Long> balanceData = CashflowBizCheckUtil.checkBalanceHappen(orgCfitemMap,  periodIds);
        LOG.info("query_biz_happen on balance cost: "  + (System.currentTimeMillis()-balanceTick));
        // 3. 通用转账申请单
        long reciInitTick = System.currentTimeMillis();
        Multimap<Long, Long> reciInitData = CashflowBizCheckUtil.checkFrmBillHappen(itemIds, orgs, periodIds);
        LOG.info("query_biz_happen on reciInit cost: "  + (System.currentTimeMillis()-reciInitTick));
        // 4. 总账凭证
        long voucherTick = System.currentTimeMillis();
        Multimap<Long, Long> voucherData = CashflowBizCheckUtil.checkVoucherHappen(itemIds, orgs, periodIds);
        LOG.info("query_biz_happen on voucher cost: "  + (System.currentTimeMillis()-voucherTick));

        // Every requested pair gets an entry, even without activity (value 0); e.g. a pair found
        // only in the balance table and in vouchers gets 2 | 8 = 10.
        Table<Long, Long, Integer> result = HashBasedTable.create();

        for (Map.Entry<Long, Set<Long>> orgEntry : orgCfitemMap.entrySet()) {
            Long orgId = orgEntry.getKey();
            for (Long accountId : orgEntry.getValue()) {
                Integer bizType = BizType.NONE.value;

                if (balanceInitData.containsEntry(orgId, accountId)) {
                    // 余额初始化
                    bizType = bizType | BizType.BALANCE_INIT.value;
                }
                if (balanceData.containsEntry(orgId, accountId)) {
                    // 现金流余额表
                    bizType = bizType | BizType.BALANCE.value;
                }
                if (reciInitData.containsEntry(orgId, accountId)) {
                    // 通用转账申请单
                    bizType = bizType | BizType.FRMBILL.value;
                }
                if (voucherData.containsEntry(orgId, accountId)) {
                    //凭证
                    bizType = bizType | BizType.VOUCHER.value;
                }

                result.put(orgId, accountId, bizType);
            }
        }

        // Logs the input map, the baseline date and the total elapsed time of all four checks.
        LOG.info(String.format("query_biz_happen on %s on date: %s cost: %s",
                SerializationUtils.toJsonString(orgCfitemMap),
                DateFormatUtils.format(specificDate, "yyyy-MM-dd"),
                System.currentTimeMillis()-tick));
        return result;
    }


    /**
     * 业务发生
     *
     * @return Multimap<Long, Long>: K⇒组织：V⇒ 科目ID
     */
    public static Multimap<Long, Long> checkBalanceInitHappen(Set<Long> itemIds,
                                                              Set<Long> orgIds, Set<Long> periodIds) {

        // No items means nothing can match, so the lookup of account books is skipped.
        if (CollectionUtils.isEmpty(itemIds)) {
            return LinkedListMultimap.create();
        }
        // Each filter is added only when its set is non-empty; with neither, the account book
        // query runs unfiltered.
        final List<QFilter> qfs = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(orgIds)){
            QFilter qf = new QFilter("org", "in", orgIds);
            qfs.add(qf);
        }
        if (!CollectionUtils.isEmpty(periodIds)){
            QFilter qperiod = new QFilter("startperiod", "in", periodIds);
            qfs.add(qperiod);
        }
        // Finds the account books of the requested orgs starting in one of the periods and
        // collects each org's book types.
        DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook",
                "org,bookstype",
                qfs.isEmpty() ? null : qfs.toArray(new QFilter[0]));
        Map<Long, Set<Long>> orgBooktypes = new HashMap<>(bookColl.size());
        for(final DynamicObject book : bookColl) {
            orgBooktypes.computeIfAbsent(book.getLong("org"), k -> new HashSet<>())
                    .add(book.getLong("bookstype"));
        }
        // Without a matching account book no initial balance counts, so no SQL is built.
        if (orgBooktypes.isEmpty()) {
            return LinkedListMultimap.create();
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select distinct fcfitemid,forgid,fbooktypeid from "
                + "t_gl_initcashflow where ftabdelete = '0' and ");
        sqlBuilder.appendIn("fcfitemid ", new ArrayList<>(itemIds));
        if (!orgBooktypes.isEmpty()) {
            // Orgs and book types are filtered independently, so a row matches when its org and
            // its book type each occur in some found book, not necessarily the same one.
            sqlBuilder.appendIn(" and forgid ", new ArrayList(orgBooktypes.keySet()));
            Set<Long> btIds = new HashSet<>(orgBooktypes.size());
            orgBooktypes.values().forEach(x -> btIds.addAll(x));
            sqlBuilder.appendIn(" and fbooktypeid ", new ArrayList(btIds));
        }
        Multimap<Long, Long> result = LinkedListMultimap.create();
        try (DataSet dataSet = DB.queryDataSet(CashflowBizCheckUtil.class.getName(),
                DBRoute.of("gl"), sqlBuilder)) {
            for (final Row row : dataSet) {
                final long orgId = row.getLong("forgid");
                final long accId = row.getLong("fcfitemid");

                // A pair present under several book types is put once per row; LinkedListMultimap
                // keeps such duplicates, and containsEntry is unaffected by them.
                result.put(orgId, accId);
            }
        }
        return result;
    }

    /**
     * Finds org/item pairs on manual bills whose entry's main cash-flow item is in itemIds,
     * narrowed by tallying company and period only when those sets are non-empty.
     */
    public static Multimap<Long, Long> checkFrmBillHappen(Set<Long> itemIds, Set<Long> orgIds,
                                                             Set<Long> periodIds) {

        if (CollectionUtils.isEmpty(itemIds)) {
            return LinkedListMultimap.create();
        }

        SqlBuilder sql = new SqlBuilder();
        // WHERE is followed directly by the item IN clause, which is why that clause is always
        // appended and the optional ones start with AND.
        sql.append( " SELECT c.fmaincfitem, b.ftallycompany FROM t_fr_manutalbill b inner join t_fr_manutalentry c on b.fid=c.fid WHERE");
        sql.appendIn(" c.fmaincfitem "  , itemIds.toArray());
        if(!CollectionUtils.isEmpty(orgIds)){
            sql.appendIn(" AND b.ftallycompany "  , orgIds.toArray());
        }
        if(!CollectionUtils.isEmpty(periodIds)){
            sql.appendIn(" AND b.fperiod "  , periodIds.toArray());
        }
        // Grouping returns each item/company pair once.
        sql.append(" group by c.fmaincfitem, b.ftallycompany ");

        Multimap<Long, Long> result = LinkedListMultimap.create();

        try (DataSet dataSet = DB.queryDataSet(CashflowBizCheckUtil.class.getName(), DBRoute.of("gl"), sql)){
            for (Row row : dataSet) {
                long orgId = row.getLong("ftallycompany");
                long itemId= row.getLong("fmaincfitem");
                result.put(orgId, itemId);
            }
        }

        return result;
    }

    /**
     * 按照组织检查现金流是否发生过业务
     * @param orgCfitemMap key=组织id, value=现金流科目id(不含下级)
     * @return Multimap<Long, Long>: K⇒组织：V⇒ 科目ID
     */
    public static Multimap<Long, Long> checkBalanceHappen(Map<Long, Set<Long>> orgCfitemMap,
                                                          Set<Long> periodIds) {
        Set<Long> itemIds = orgCfitemMap.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(itemIds)) {
            return LinkedListMultimap.create();
        }
        // 余额中存的是最底层的科目, 查询现金流分录表中存在的最底层的科目id
        // map: masterid->有效数据id
        Map<Long, Set<Long>> mid2itemIdMap = new HashMap<>(8);
        // Maps each requested id to its masterid; several ids can share one master, e.g. ids 11
        // and 12 with master 10 give 10→{11, 12}.
        QueryServiceHelper.query("gl_cashflowitem","id,masterid",
                new QFilter("id", "in", itemIds).toArray()).stream().forEach(x -> {
            long masterId = x.getLong("masterid");
            mid2itemIdMap.putIfAbsent(masterId, new HashSet<>(8));
            mid2itemIdMap.get(masterId).add(x.getLong("id"));
        });

        SqlBuilder sqlBuilder = new SqlBuilder();
        // The balance table is filtered by master id, aliased as masterid so the row reader below
        // can use that name.
        sqlBuilder.append("SELECT b.fcfitemid masterid, b.forgid FROM t_gl_cashflow b WHERE ");
        sqlBuilder.appendIn(" b.fcfitemid ", new ArrayList<>(mid2itemIdMap.keySet()));
        Set<Long> orgIds = orgCfitemMap.keySet();
        if(!CollectionUtils.isEmpty(orgIds)){
            sqlBuilder.appendIn(" and b.forgid ", new ArrayList(orgIds));
        }

        if(!CollectionUtils.isEmpty(periodIds)){
            sqlBuilder.appendIn(" and b.fperiodid ", new ArrayList(periodIds));
        }

        Multimap<Long, Long> result = LinkedListMultimap.create();

        try (DataSet dataSet = DB.queryDataSet(CashflowBizCheckUtil.class.getName(), DBRoute.of("gl"), sqlBuilder)){
            for (final Row row : dataSet) {
                final long orgId = row.getLong("forgid");

                // An org missing from the map gets an empty set, so its rows add nothing.
                Set<Long> ownCfIds = orgCfitemMap.getOrDefault(orgId, new HashSet<>(8));
                long masterId = row.getLong("masterid");
                // Copied because retainAll would otherwise shrink the shared map entry for later
                // rows. With 10→{11, 12} and an org owning {12}, only 12 is put for that org.
                Set<Long> ids = new HashSet<>(mid2itemIdMap.getOrDefault(masterId, new HashSet<>(8)));
                ids.retainAll(ownCfIds);
                if (!CollectionUtils.isEmpty(ids)){
                    ids.stream().forEach(x -> result.put(orgId, x));
                }
            }
        }

        return result;
    }

    /**
     * 检查是否在总账凭证中出现过。
     * @param itemIds 现金流科目id
     * @param orgIds 核算组织id
     * @param periodIds 会计期间id
     * @return Multimap<Long, Long>: K⇒组织，V⇒科目ID
     */
    public static Multimap<Long, Long> checkVoucherHappen(Set<Long> itemIds, Set<Long> orgIds,
                                                          Set<Long> periodIds) {
        // Empty inputs throw IllegalArgumentException instead of giving an empty map; the batch
        // method returns early when items or periods are empty, and the org set is non-empty
        // whenever items are.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(itemIds));
        Preconditions.checkArgument(!CollectionUtils.isEmpty(orgIds));
        Preconditions.checkArgument(!CollectionUtils.isEmpty(periodIds));
        if (CollectionUtils.isEmpty(itemIds)){
            return LinkedListMultimap.create();
        }
        Multimap<Long, Long> result = LinkedListMultimap.create();
        // Queries voucher entries through the ORM with entries.maincfitem aliased as item, then
        // groups by org and item so each pair is returned once.
        try (final DataSet ds = QueryServiceHelper.queryDataSet(CashflowBizCheckUtil.class.getName(),
                "gl_voucher",
                "org,entries.maincfitem item",
                new QFilter[]{
                        new QFilter("org", "in", orgIds),
                        new QFilter("period", "in", periodIds),
                        new QFilter("entries.maincfitem", "in", itemIds),
                }, null)
            .groupBy(new String[] {"org", "item"})
            .finish()) {
            for (final Row row : ds) {
                final long orgId = row.getLong("org");
                final long accId = row.getLong("item");

                result.put(orgId, accId);
            }
        }

        return result;
    }


    /**
     * Each source has its own bit, so a combined value is the bitwise OR of every source where the
     * item appeared.
     */
    public enum BizType {
        /**
         * 该科目在org下从未出现过
         */
        NONE(0),
        /**
         * 余额初始化
         */
        BALANCE_INIT(1),
        /**
         * 余额表
         */
        BALANCE(2),
        /**
         * 通用转账申请单
         */
        FRMBILL(4),
        /**
         * 凭证
         */
        VOUCHER(8),

        ;

        private int value;

        BizType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getDesc() {
            // Only single-source values have a text; a combined value such as 3 returns an empty
            // string.
            switch (value) {
                case 0:
                    return ResManager.loadKDString("无业务发生", "CashflowBizCheckUtil_0", "fi-bd-common", new Object[0]);
                case 1:
                    return ResManager.loadKDString("余额初始化", "CashflowBizCheckUtil_1",
                        "fi-bd-common", new Object[0]);
                case 2:
                    return ResManager.loadKDString("余额", "CashflowBizCheckUtil_2", "fi-bd-common", new Object[0]);
                case 4:
                    return ResManager.loadKDString("通用转账申请单", "CashflowBizCheckUtil_3", "fi-bd-common", new Object[0]);
                case 8:
                    return ResManager.loadKDString("凭证", "CashflowBizCheckUtil_4", "fi-bd-common", new Object[0]);
                default: return "";
            }
        }

        /**
         * Matches exact values only, so a combined mask such as 10 throws IllegalStateException;
         * withTypes splits such values.
         */
        public static BizType getBizType(int value) {
            BizType[] values = BizType.values();
            for (BizType bizType : values) {
                if (bizType.value == value) {
                    return bizType;
                }
            }
            throw new IllegalStateException("invalid BizType value:" + value);
        }

        /**
         * 比如BALANCE+VOUCHER的值是10，包含的值有NONE、VOUCHER、BALANCE. 判断包含BALANCE则传参这个枚举
         */
        public static boolean containType(int value, BizType type) {
            // True when every bit of type is set in value: 10 & 2 = 2 gives true for BALANCE, 10 &
            // 1 = 0 gives false for BALANCE_INIT.
            return (value & type.value) == type.value;
        }

        /**
         * NONE is filtered out because its zero mask matches any value; withTypes(10) yields
         * {BALANCE, VOUCHER} and withTypes(0) an empty set.
         */
        public static Set<BizType> withTypes(int value) {
            return Arrays.stream(BizType.values())
                    .filter(x -> BizType.NONE != x)
                    .filter(x -> x.isIn(value))
                    .collect(Collectors.toSet());
        }

        public boolean isIn(int value) {
            // Same bit test as containType, with this constant as the type.
            return (value & this.value) == this.value;
        }
    }

}
