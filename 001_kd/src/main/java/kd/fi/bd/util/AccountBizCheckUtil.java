/*
 * Works out, for each org and account pair, which kinds of general-ledger activity exist from a
 * given period onward, and encodes them as a bit mask of BizType values.
 * batchCheckAfterSpecificDate resolves the period set, then calls five check methods in turn. Each
 * check returns an org-to-account multimap, and the caller ORs their hits into a Guava table. The
 * checks query the gl route, either with SQL or through QueryServiceHelper, and split large org
 * sets with BatchProcessUtil.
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

/**
 * 用于检查某些会计核算体系中的科目是否在指定账簿中发生过某些业务
 */
public class AccountBizCheckUtil {

    private static final Log LOG = LogFactory.getLog(AccountBizCheckUtil.class);

    /**
     * Bit flags for activity kinds. Each non-NONE value is a distinct power of two, so several
     * flags can be ORed into one int; NONE's zero is the empty mask.
     */
    public static enum BizType {
        /// 无
        NONE(0),
        ///余额初始化
        BALANCE_INIT(0x01),
        ///余额
        BALANCE(0x02),
        ///往来科目初始化
        RECIINIT(0x04),
        //凭证
        VOUCHER(0x08),
        /**
         * BALANCE_LOG uses bit 16, but getDesc has no case for it and batchCheckAfterSpecificDate
         * never sets it.
         */
        BALANCE_LOG(0x10),
        ///指：往来初始化状态
        RECISTATE(0x20);

        private int value;

        private BizType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Picks a localized label by the flag's own value. A value without a case, here 16 for
         * BALANCE_LOG, falls to the default and returns an empty string.
         */
        public String getDesc() {
            switch (this.value) {
                case 0:
                    return ResManager.loadKDString("无业务发生", "BizType_0", "fi-bd-common");
                case 1:
                    return ResManager.loadKDString("余额初始化", "BizType_1", "fi-bd-common");
                case 2:
                    return ResManager.loadKDString("余额", "BizType_2", "fi-bd-common");
                case 4:
                    return ResManager.loadKDString("往来初始化", "BizType_4", "fi-bd-common");
                case 8:
                    return ResManager.loadKDString("凭证", "BizType_8", "fi-bd-common");
                case 32:
                    return ResManager.loadKDString("“往来余额初始化”状态", "BizType_32", "fi-bd-common");
                default:
                    return "";
            }
        }

        /**
         * Matches a single flag value exactly. A combined mask such as 10 (BALANCE|VOUCHER)
         * matches no constant and throws IllegalStateException; use withTypes to split masks.
         */
        public static BizType getBizType(final int value) {
            BizType[] values = BizType.values();
            for (BizType bizType : values) {
                if (bizType.value == value) {
                    return bizType;
                }
            }
            throw new IllegalStateException("invalid BizType value:" + value);
        }

        /**
         * True when every bit of type is set in value. For NONE the test (value & 0) == 0 holds
         * for any value.
         */
        public static boolean containType(final int value, BizType type) {
            return (value & type.value) == type.value;
        }
        /**
         * Splits a mask into its flags: 10 gives {BALANCE, VOUCHER}. NONE is filtered out because
         * its zero bit test would otherwise always match.
         */
        public static Set<BizType> withTypes(final int value) {
            return Arrays.stream(BizType.values()).filter(x -> NONE != x).filter(x -> x.isIn(value)).collect(Collectors.toSet());
        }

        public boolean isIn(int value) {
            return (value & this.value) == this.value;
        }
    }

    /**
     * 查询科目在对应账簿中的期初初始化，余额，往来初始化，凭证等是否已经存在发生。
     *
     * @param orgAccMap    核算组织与会计核算体系科目映射
     * @param specificDate 指定时点，比如是 2022-12-14，则 2022-12以及2022-12以后的期间中查找数据
     * @return 每个科目对应到的 业务发生 结果
     */
    public static Table<Long, Long, Integer> batchCheckAfterSpecificDate(Map<Long, Set<Long>> orgAccMap, Date specificDate) {
        // A null map fails here with IllegalArgumentException. A null date falls back to
        // AccountVersionUtil.getStartDate().
        Preconditions.checkArgument(Objects.nonNull(orgAccMap));
        if (Objects.isNull(specificDate)) {
            specificDate = AccountVersionUtil.getStartDate();
        }
        long tick = System.currentTimeMillis();
        // The period ids are resolved once from specificDate and passed unchanged to every check
        // below.
        Set<Long> periodIds = BDUtil.getLaterCrossPeriods(specificDate);
        // The accounts of all orgs are merged into one flat set, skipping null sets. The flat-set
        // checks may therefore report an account under an org it was not listed for, but the final
        // loop reads back only pairs present in orgAccMap.
        Set<Long> accIds = orgAccMap.values().stream().filter(x -> Objects.nonNull(x)).flatMap(x -> x.stream()).collect(Collectors.toSet());
        // Returning early avoids checkVoucherHappen, whose preconditions reject an empty account
        // or period set.
        if (accIds.isEmpty() || periodIds.isEmpty()) {
            return HashBasedTable.create();
        }

        Set<Long> orgs = orgAccMap.keySet();
        long balanceInitTick = System.currentTimeMillis();
        Multimap<Long, Long> balanceInitData = checkBalanceInitHappen(accIds, orgs, periodIds);
        LOG.info("query_biz_happen on balance init cost: " + (System.currentTimeMillis() - balanceInitTick));
        //余额
        long balanceTick = System.currentTimeMillis();
        Multimap<Long, Long> balanceData = checkBalanceHappen(orgAccMap, periodIds);
        LOG.info("query_biz_happen on balance cost: " + (System.currentTimeMillis() - balanceTick));
        //往来初始化
        long reciInitTick = System.currentTimeMillis();
        Multimap<Long, Long> reciInitData = checkReciInitHappen(accIds, orgs, periodIds);
        LOG.info("query_biz_happen on reciInit cost: " + (System.currentTimeMillis() - reciInitTick));
        //往来初始化状态
        long reciStateTick = System.currentTimeMillis();
        Multimap<Long, Long> reciStateData = reciStateHappen(accIds, orgs, periodIds);
        LOG.info("query_biz_happen on reciState cost: " + (System.currentTimeMillis() - reciStateTick));
        long voucherTick = System.currentTimeMillis();
        Multimap<Long, Long> voucherData = checkVoucherHappen(accIds, orgs, periodIds);
        LOG.info("query_biz_happen on voucher cost: " + (System.currentTimeMillis() - voucherTick));

        // Every listed org and account pair gets an entry, 0 when no check found it. For example,
        // a pair found by the balance and voucher checks gets 0x02 | 0x08 = 10.
        Table<Long, Long, Integer> result = HashBasedTable.create();
        for (Map.Entry<Long, Set<Long>> orgEntry : orgAccMap.entrySet()) {
            Long orgId = orgEntry.getKey();
            for (Long accountId : orgEntry.getValue()) {
                Integer bizType = BizType.NONE.value;
                if (balanceInitData.containsEntry(orgId, accountId)) {
                    bizType |= BizType.BALANCE_INIT.value;
                }
                if (balanceData.containsEntry(orgId, accountId)) {
                    bizType |= BizType.BALANCE.value;
                }
                if (reciInitData.containsEntry(orgId, accountId)) {
                    bizType |= BizType.RECIINIT.value;
                }
                if (reciStateData.containsEntry(orgId, accountId)) {
                    bizType |= BizType.RECISTATE.value;
                }
                if (voucherData.containsEntry(orgId, accountId)) {
                    bizType |= BizType.VOUCHER.value;
                }
                result.put(orgId, accountId, bizType);
            }
        }
        // The whole input map is serialized to JSON for this log line, so the line grows with the
        // input.
        LOG.info(String.format("query_biz_happen on %s on date: %s cost: %s", SerializationUtils.toJsonString(orgAccMap), DateFormatUtils.format(specificDate, "yyyy-MM-dd"), System.currentTimeMillis() - tick));
        return result;
    }

    /**
     * 1、判断期初有效初始化的核算组织发生了期初初始化业务： select distinct faccountid,forgid,fbooktypeid from t_gl_initbalance where fisdeleted = '0' and faccountid in 科目们 and forgid in 指定的核算组织范围 and fbooktypeid in 核算组织下所有账簿的核算账簿类型id集合
     */
    public static Multimap<Long, Long> checkBalanceInitHappen(Set<Long> acctIds, Set<Long> orgIds, Set<Long> periodIds) {
        // An empty account set returns an empty multimap without querying.
        if (CollectionUtils.isEmpty(acctIds)) {
            return LinkedListMultimap.create();
        }
        List<QFilter> qfs = new ArrayList<>(8);
        DynamicObjectCollection bookColl = null;
        ///如果指定期间，那就用期间范围
        if (!CollectionUtils.isEmpty(periodIds)) {
            // The period filter applies to the account book's startperiod, not to the init-balance
            // rows themselves.
            QFilter qperiod = new QFilter("startperiod", "in", periodIds);
            qfs.add(qperiod);
        }
        // Without orgs, every book matching the period filter is read. With orgs, BatchProcessUtil
        // runs the book query once per org batch.
        if (CollectionUtils.isEmpty(orgIds)) {
            bookColl = QueryServiceHelper.query("gl_accountbook", "org,bookstype", qfs.isEmpty() ? null : qfs.toArray(new QFilter[0]));
        } else {
            bookColl = BatchProcessUtil.batchQueryDynColl(orgIds, batchOrgs -> {
                // Each batch builds its own filter list from qfs plus its own org filter.
                List<QFilter> batchQfs = new ArrayList<>(qfs);
                batchQfs.add(new QFilter("org", "in", batchOrgs.toArray()));
                return QueryServiceHelper.query("gl_accountbook", "org,bookstype", batchQfs.toArray(new QFilter[0]));
            });
        }
        if (bookColl == null) {
            return LinkedListMultimap.create();
        }
        // Groups book types by org; an org with several books contributes several types.
        Map<Long, Set<Long>> orgBooktypes = new HashMap<>(bookColl.size());
        for (DynamicObject book : bookColl) {
            orgBooktypes.computeIfAbsent(book.getLong("org"), (k) -> new HashSet<>()).add(book.getLong("bookstype"));
        }
        if (orgBooktypes.isEmpty()) {
            return LinkedListMultimap.create();
        }
        // One placeholder per account. Parameters must follow the placeholder order: accounts
        // first, then orgs, then book types.
        StringBuilder sql = new StringBuilder("select distinct faccountid,forgid,fbooktypeid from t_gl_initbalance where fisdeleted = '0' and faccountid in (");
        List<Long> params = new ArrayList<>(acctIds.size() + orgBooktypes.size());
        for (int i = 0; i < acctIds.size(); i++) {
            sql.append((i > 0) ? ",?" : "?");
        }
        params.addAll(acctIds);
        sql.append(") ");
        //核算组织和账簿
        if (!orgBooktypes.isEmpty()) {
            // The org list and the book-type list are separate IN clauses, so the pairing between
            // org and type is lost. A row matches if its org is any listed org and its type
            // belongs to any listed org's books.
            sql.append(" AND forgid IN (");
            int i = 0;
            Set<Long> allbooktypes = new HashSet<>(orgBooktypes.size());
            for (Map.Entry<Long, Set<Long>> orgBooktypesEntry : orgBooktypes.entrySet()) {
                sql.append((i > 0) ? ",?" : "?");
                i++;
                params.add(orgBooktypesEntry.getKey());
                allbooktypes.addAll(orgBooktypesEntry.getValue());
            }
            sql.append(")");

            i = 0;
            sql.append(" AND fbooktypeid IN (");
            for (Long booktype : allbooktypes) {
                sql.append((i > 0) ? ",?" : "?");
                i++;
                params.add(booktype);
            }
            sql.append(")");
        }
        ///org -> account
        Multimap<Long, Long> result = LinkedListMultimap.create();
        // try-with-resources closes the DataSet after reading. Distinct rows can still differ in
        // fbooktypeid, so the same org and account may be put more than once.
        try (DataSet dataSet = DB.queryDataSet(AccountBizCheckUtil.class.getName(), DBRoute.of("gl"), sql.toString(), params.toArray())) {
            for (Row row : dataSet) {
                long orgId = row.getLong("forgid");
                long accId = row.getLong("faccountid");
                result.put(orgId, accId);
            }
        }
        return result;
    }

    /**
     * 2、判断往来初始化模块的核算组织发生了初始化：
     * 关联 t_gl_initacccurrent 与 t_gl_reci_init_state，按科目、核算组织及结束初始化期间过滤
     *
     * @return Multimap<Long, Long> key: 核算组织id, value：科目id
     */
    public static Multimap<Long, Long> checkReciInitHappen(Set<Long> acctIds, Set<Long> orgIds, Set<Long> periodIds) {
        // An empty account set returns empty. Both branches run the same join; the batched branch
        // adds an org filter for each batch.
        if (CollectionUtils.isEmpty(acctIds)) {
            return LinkedListMultimap.create();
        }
        Multimap<Long, Long> result = LinkedListMultimap.create();
        DataSet dataSet;
        if (CollectionUtils.isEmpty(orgIds)) {
            SqlBuilder sql = new SqlBuilder();
            // The inner join keeps only initialization rows whose org, book type and account also
            // have a state row. The period filter applies to the state row's fendinitperiod, and
            // the group by removes duplicate account and org pairs.
            sql.append(" SELECT b.faccountid, b.forgid FROM t_gl_initacccurrent b inner join t_gl_reci_init_state c on b.forgid=c.forgid ")
                    .append(" and b.fbooktypeid=c.fbooktypeid and b.faccountid=c.faccountid WHERE ");
            sql.appendIn(" b.faccountid ", acctIds.toArray());
            if (!CollectionUtils.isEmpty(periodIds)) {
                sql.appendIn(" AND c.fendinitperiod ", periodIds.toArray());
            }
            sql.append(" group by b.faccountid, b.forgid ");
            dataSet = DB.queryDataSet(AccountBizCheckUtil.class.getName(), DBRoute.of("gl"), sql);
        } else {
            dataSet = BatchProcessUtil.batchQueryDataSet(orgIds, batchOrgs -> {
                SqlBuilder sql = new SqlBuilder();
                sql.append(" SELECT b.faccountid, b.forgid FROM t_gl_initacccurrent b inner join t_gl_reci_init_state c on b.forgid=c.forgid ")
                        .append(" and b.fbooktypeid=c.fbooktypeid and b.faccountid=c.faccountid WHERE ");
                sql.appendIn(" b.faccountid ", acctIds.toArray());
                sql.appendIn(" AND b.forgid ", batchOrgs.toArray());
                if (!CollectionUtils.isEmpty(periodIds)) {
                    sql.appendIn(" AND c.fendinitperiod ", periodIds.toArray());
                }
                sql.append(" group by b.faccountid, b.forgid ");
                return DB.queryDataSet(AccountBizCheckUtil.class.getName(), DBRoute.of("gl"), sql);
            });
        }

        // The rows are read from one DataSet, whether it came from a single query or from the
        // combined batches.
        for (Row row : dataSet) {
            long orgId = row.getLong("forgid");
            long accId = row.getLong("faccountid");
            result.put(orgId, accId);
        }
        return result;
    }

    /**
     * 往来初始化状态：按科目、核算组织及结束初始化期间查询 t_gl_reci_init_state
     */
    public static Multimap<Long, Long> reciStateHappen(Set<Long> acctIds, Set<Long> orgIds, Set<Long> periodIds) {
        // Same structure as checkReciInitHappen, but it reads the state table alone. A pair
        // therefore counts here even without t_gl_initacccurrent rows.
        if (CollectionUtils.isEmpty(acctIds)) {
            return LinkedListMultimap.create();
        }
        Multimap<Long, Long> result = LinkedListMultimap.create();
        DataSet dataSet;
        if (CollectionUtils.isEmpty(orgIds)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append(" SELECT faccountid, forgid FROM t_gl_reci_init_state WHERE ");
            sql.appendIn(" faccountid ", acctIds.toArray());
            if (!CollectionUtils.isEmpty(periodIds)) {
                sql.appendIn(" AND fendinitperiod ", periodIds.toArray());
            }
            sql.append(" group by faccountid, forgid ");
            dataSet = DB.queryDataSet(AccountBizCheckUtil.class.getName(), DBRoute.of("gl"), sql);
        } else {
            dataSet = BatchProcessUtil.batchQueryDataSet(orgIds, batchOrgs -> {
                SqlBuilder sql = new SqlBuilder();
                sql.append(" SELECT faccountid, forgid FROM t_gl_reci_init_state WHERE ");
                sql.appendIn(" faccountid ", acctIds.toArray());
                sql.appendIn(" AND forgid ", batchOrgs.toArray());
                if (!CollectionUtils.isEmpty(periodIds)) {
                    sql.appendIn(" AND fendinitperiod ", periodIds.toArray());
                }
                sql.append(" group by faccountid, forgid ");
                return DB.queryDataSet(AccountBizCheckUtil.class.getName(), DBRoute.of("gl"), sql);
            });
        }

        for (Row row : dataSet) {
            long orgId = row.getLong("forgid");
            long accId = row.getLong("faccountid");
            result.put(orgId, accId);
        }
        return result;
    }

    /**
     * 3、判断已经录入过余额数据的核算组织：按科目master、核算组织及期间查询 t_gl_balance，再映射回各核算组织自己的科目
     */
    public static Multimap<Long, Long> checkBalanceHappen(Map<Long, Set<Long>> orgAccMap, Set<Long> periodIds) {
        //取出所有科目
        Set<Long> allAccIds = orgAccMap.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        // t_gl_balance.faccountid is matched against master ids, so the account ids are first
        // mapped to their masterid through bd_accountview.
        if (CollectionUtils.isEmpty(allAccIds)) {
            return LinkedListMultimap.create();
        }
        //先查科目的master
        Map<Long, Set<Long>> masterIdAccIdsMap = new HashMap<>(8);
        // Several accounts can share one master; each master keeps the set of its account ids.
        QueryServiceHelper.query("bd_accountview", "id,masterid", new QFilter("id", "in", allAccIds).toArray()).stream().forEach(x -> {
            long masterId = x.getLong("masterid");
            masterIdAccIdsMap.putIfAbsent(masterId, new HashSet<>(8));
            masterIdAccIdsMap.get(masterId).add(x.getLong("id"));
        });
        Set<Long> orgIds = orgAccMap.keySet();
        // Only the orgs in orgAccMap are queried, and each batch query lists all master ids.
        DataSet dataSet = BatchProcessUtil.batchQueryDataSet(orgIds, batchOrgs -> {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select faccountid masterid, forgid FROM t_gl_balance where", new Object[0]);
            sqlBuilder.appendIn(" faccountid", new ArrayList<>(masterIdAccIdsMap.keySet()));
            sqlBuilder.appendIn(" and forgid", new ArrayList<>(batchOrgs));

            if (!CollectionUtils.isEmpty(periodIds)) {
                sqlBuilder.appendIn(" and fperiodid", new ArrayList<>(periodIds));
            }
            return DB.queryDataSet(AccountBizCheckUtil.class.getName(), DBRoute.of("gl"), sqlBuilder);
        });
        //org -> account
        Multimap<Long, Long> result = LinkedListMultimap.create();
        // Maps each balance row back to accounts: those sharing the row's master, kept only if
        // listed for the row's org. For example, if accounts 11 and 12 share master 5 and org A
        // lists {11}, a row (5, A) yields only (A, 11).
        for (Row row : dataSet) {
            long orgId = row.getLong("forgid");
            Set<Long> ownAccIds = orgAccMap.getOrDefault(orgId, new HashSet<>(8));
            long masterId = row.getLong("masterid");
            Set<Long> accIds = new HashSet<>(masterIdAccIdsMap.getOrDefault(masterId, new HashSet<>(8)));
            accIds.retainAll(ownAccIds);
            if (!CollectionUtils.isEmpty(accIds)) {
                // Balance rows for several periods repeat the same pair. The LinkedListMultimap
                // keeps the repeats, which containsEntry ignores.
                accIds.stream().forEach(x -> result.put(orgId, x));
            }
        }
        return result;
    }

    /**
     * 4、判断是否发生凭证，范围有核算组织、期间、科目
     */
    public static Multimap<Long, Long> checkVoucherHappen(Set<Long> acctIds, Set<Long> orgIds, Set<Long> periodIds) {
        // An empty account, org or period set throws IllegalArgumentException, so callers must
        // check first, as batchCheckAfterSpecificDate does.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(acctIds));
        Preconditions.checkArgument(!CollectionUtils.isEmpty(orgIds));
        Preconditions.checkArgument(!CollectionUtils.isEmpty(periodIds));

        if (CollectionUtils.isEmpty(acctIds)) {
            return LinkedListMultimap.create();
        }
        Multimap<Long, Long> result = LinkedListMultimap.create();
        // The batch results are combined and then grouped on org and account, so each pair appears
        // once. The account filter matches the account of each voucher entry line.
        DataSet ds = BatchProcessUtil.batchQueryDataSet(orgIds, batchOrgs ->
                QueryServiceHelper.queryDataSet(AccountBizCheckUtil.class.getName(), "gl_voucher", "org,entries.account account",
                        new QFilter[]{new QFilter("org.id", "in", batchOrgs), new QFilter("period.id", "in", periodIds), new QFilter("entries.account.id", "in", acctIds)}, null))
                .groupBy(new String[]{"org", "account"})
                .finish();
        try (final DataSet dataSet = ds) {
            for (Row row : dataSet) {
                long orgId = row.getLong("org");
                long accId = row.getLong("account");
                result.put(orgId, accId);
            }
        }
        return result;
    }

}
