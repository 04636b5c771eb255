/*
 * Decides whether an accounting account has had any business, and of which kind. The public entry
 * points load the account and narrow the organisations to those that are business units with an
 * account book. They then run an ordered list of checkers, each of which fires a single-row SQL
 * probe against the "fi" route, and return the type of the first checker that finds a row.
 * Organisation lists are split into batches that run on worker threads. Results are memoised in
 * ThreadCache, keyed by account or master id, a hash of the organisations and the start date, so
 * repeated checks with the same key skip the database.
 */
package kd.fi.bd.util;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.account.IgnoreIntegrationContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 判断某科目是否发生过业务
 */
public class BizHappenUtils {

    /**
     * 指定科目发生过的业务
     *
     * @param accountId 科目ID
     *
     * @return {@link kd.fi.bd.util.AccountBizCheckUtil.BizType}
     */
    public static AccountBizCheckUtil.BizType checkBizType(long accountId, Set<Long> orgIds, Date startDate) {
        // 忽略集成标志下，科目默认为没有发生过业务
        if (IgnoreIntegrationContext.instance.get() != null) {
            // When an IgnoreIntegrationContext value is present, no query is made at all and the
            // account counts as unused.
            return AccountBizCheckUtil.BizType.NONE;
        }
        // The id is passed through BDUtil.transferStr2Long before it reaches the filter; the
        // fields read here feed the private checkBizType (strategy, master, start date, account
        // table).
        DynamicObject account = QueryServiceHelper.queryOne(
            "bd_accountview",
            "ctrlstrategy,masterid,startdate,accounttable_id",
            new QFilter("id", "=", BDUtil.transferStr2Long(accountId)).toArray());
        // An unknown id raises a localised KDBizException rather than returning NONE, so callers
        // must pass an existing account.
        if (null == account) {
            throw new KDBizException(String.format(ResManager.loadKDString("指定科目(%s)不存在。", "BizHappenUtils_1", "fi-bd-common", new Object[] {}),
                accountId));
        }

        // Shared accounts and calls without organisations skip the business-unit narrowing; an
        // empty orgIds then reaches the checkers as no organisation filter at all.
        if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(account.getString("ctrlstrategy"))
            || CollectionUtils.isEmpty(orgIds)) {// 共享或未指定组织
            // The key is built from the caller's orgIds, not the narrowed set, so the same inputs
            // reuse one cached BizType.
            return ThreadCache.get(buildCacheKey(accountId, orgIds, startDate),
                () -> checkBizType(accountId, account, orgIds, startDate), true);
        }

        // Narrowing keeps only organisations that own a gl_accountbook row and are business units;
        // for example {1,2,3}, where only 2 has a book, becomes {2}.
        Set<Long> checkOrgs = getCheckOrgs(orgIds);
        // If none of the given organisations has a qualifying book, the answer is NONE without
        // running any checker.
        if (CollectionUtils.isEmpty(checkOrgs)) {
            return AccountBizCheckUtil.BizType.NONE;
        }

        return ThreadCache.get(buildCacheKey(accountId, orgIds, startDate),
            () -> checkBizType(accountId, account, checkOrgs, startDate), true);
    }

    /**
     * Returns the subset of orgIds that appear as org in gl_accountbook rows with isbizunit = 1,
     * cached per thread by a hash of the joined ids.
     */
    private static Set<Long> getCheckOrgs(Set<Long> orgIds) {

        // An empty or null input yields a new empty set, which the caller treats as "nothing to
        // check".
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashSet<>(8);
        }

        // The key holds only the hashCode of the comma-joined ids, so it depends on the set's
        // iteration order and two different sets could share a key.
        String orgInfo = String.valueOf(StringUtils.join(orgIds, ",").hashCode());
        String key = "fi.bd.BizHappenUtils_cache_getCheckOrgs_" + orgInfo;
        Set<Long> cachedOrgs = ThreadCache.get(key, () -> {
            Set<Long> checkOrgIds = new HashSet<>(16);
            QFilter qFilter = new QFilter("isbizunit","=","1");
            if (CollectionUtils.isNotEmpty(orgIds)) {
                qFilter.and("org","in", orgIds);
            }
            DataSet dataSet =QueryServiceHelper.queryDataSet(
                BizHappenUtils.class.getName(), "gl_accountbook",
                "org_id", qFilter.toArray(), null);
            // Each row contributes its first column (org_id); duplicates collapse in the HashSet.
            dataSet.forEach(row ->checkOrgIds.add(row.getLong(0)));
            return checkOrgIds;
        });
        return cachedOrgs;
    }

    /**
     * Key for the account-level cache. For example, account 5 with orgs joined as "1,2" (hash
     * 48503) and no date gives fi.bd.BizHappenUtils_cache_5_48503_null.
     */
    private static String buildCacheKey(long accountId, Set<Long> orgIds, Date date) {

        // Empty or null orgIds leave this part blank, so both cases share one key.
        String orgs = "";
        if (CollectionUtils.isNotEmpty(orgIds)) {
            orgs = String.valueOf(StringUtils.join(orgIds, ",").hashCode());
        }

        // Date.toString is used as is, so two dates with the same string form map to the same
        // entry.
        return String.format("fi.bd.BizHappenUtils_cache_%s_%s_%s", accountId, orgs, null == date ? "null" : date.toString());
    }

    /**
     * Key for existsOnOrgDomain, made of the master id, the single organisation and the start date
     * rendered like buildCacheKey does.
     */
    private static String buildDomainExistCacheKey(long masterId, long useOrgId, Date date) {
        return String.format("fi.bd.BizHappenUtils_domainexistcache_%s_%s_%s", masterId, useOrgId, null == date ? "null" : date.toString());
    }

    /**
     * Delegates with a null start date, which means no period filter is applied.
     */
    private static AccountBizCheckUtil.BizType checkBizType(long accountId, Set<Long> orgIds) {

        return checkBizType(accountId, orgIds, null);
    }

    /**
     * Also used by the BizHappenChecker default method through BizHappenUtils.LOG.
     */
    private static final Log LOG = LogFactory.getLog(BizHappenUtils.class);

    /**
     * 科目是否发生过业务
     *
     * @param accountId 科目ID
     * @param orgIds    存在科目的组织ID
     */
    public static boolean exist(long accountId, Set<Long> orgIds) {
        // Capturing a Throwable to record the caller is done only when DebugTrace is on, because
        // stack walking is costly.
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.exist param - accountId: {}, orgIds: {}, callsource: {}", accountId, orgIds, callSource);
        }

        // Any checker hit, of whatever type, counts as business; the dates are not restricted.
        return AccountBizCheckUtil.BizType.NONE != checkBizType(accountId, orgIds, null);
    }

    /**
     * Same as exist, but periods are limited to those BDUtil.getLaterCrossPeriods returns for
     * startDate; a null date behaves like exist.
     */
    public static boolean existOnLaterPeriods(long accountId, Set<Long> orgIds, Date startDate) {
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.existOnLaterPeriods param - accountId: {}, orgIds: {}, startDate: {}, callsource: {}",
                    accountId, orgIds, startDate, callSource);
        }

        return AccountBizCheckUtil.BizType.NONE != checkBizType(accountId, orgIds, startDate);
    }

    /**
     * Stops at the first account that has business. An empty accIds gives false, and a null accIds
     * fails in the loop.
     */
    public static boolean batchExist(Set<Long> accIds, Set<Long> orgIds) {

        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.batchExist param - accIds: {}, orgIds: {}, callsource: {}",
                    accIds, orgIds, callSource);
        }

        // Timing and batchSize are logged only on the path where no account had business.
        long tick = System.currentTimeMillis();
        int batchSize = 0;
        for (Long accId : accIds) {
            batchSize++;
            // Each call goes through checkBizType and its ThreadCache, so accounts already checked
            // in this thread with the same orgs are not queried again.
            if (exist(accId, orgIds)) {
                if (DebugTrace.enable()) {
                    LOG.info("BizHappenUtils_checkBizType batchExist accId: {}, orgs:{}", accId,
                        null == orgIds ? "null" : orgIds);
                }

                return true;
            }
        }
        LOG.info("BizHappenUtils_checkBizType batchExist cost: {} on batch size: {}", System.currentTimeMillis() - tick, batchSize);
        return false;
    }

    /**
     * 科目域是否发生过业务
     *
     * @param masterId    主科目id
     * @param specificOrg 特定组织
     * @return 科目域是否发生过业务
     */
    public static boolean existsOnOrgDomain(long masterId, long specificOrg, Date startDate) {
        // Mirrors the IgnoreIntegrationContext shortcut of checkBizType, so the whole domain
        // counts as unused.
        if (IgnoreIntegrationContext.instance.get() != null) {
            return false;
        }
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.existsOnOrgDomain param - masterId: {}, specificOrg: {}, startDate: {}, callsource: {}",
                    masterId, specificOrg, startDate, callSource);
        }

        // The whole domain scan is cached under master, organisation and date; the log below
        // cannot tell whether the value came from the cache.
        boolean hasBiz = ThreadCache.get(buildDomainExistCacheKey(masterId, specificOrg, startDate), () -> {
            // Only the strategy is read from the row found by masterId, and it decides which set
            // of version accounts to scan.
            DynamicObject account = QueryServiceHelper.queryOne(
                    "bd_accountview",
                    "ctrlstrategy",
                    new QFilter("id", "=", masterId).toArray());
            boolean _isExistBiz = false;
            // For shared accounts, every version sharing this master id is checked with an empty
            // org set, so no organisation filter applies and specificOrg plays no part in the
            // lookup.
            if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(account.getString("ctrlstrategy"))) {
                // 共享, 需要检查所有的版本科目的情况
                Set<Long> accIdSet = QueryServiceHelper.query(
                                "bd_accountview",
                                "id",
                                new QFilter("masterid", "=", masterId).toArray())
                        .stream()
                        .map(x -> x.getLong("id"))
                        .collect(Collectors.toSet());

                // The first version with business ends the scan.
                for (long _accId : accIdSet) {
                    if (existOnLaterPeriods(_accId, Collections.EMPTY_SET, startDate)) {
                        _isExistBiz = true;
                        break;
                    }
                }
            } else {
                // 非共享, 需要检查全部的视图
                Map<Long, Set<Long>> domainAccRelations = AccountVersionUtil.listAccOrgDomainAccRelation(masterId, specificOrg);
                // The time is taken after the relation lookup, so the logged cost covers only the
                // existence checks.
                long checkTick = System.currentTimeMillis();
                for (Map.Entry<Long, Set<Long>> accIdUseOrgsEntry : domainAccRelations.entrySet()) {
                    long _accId = accIdUseOrgsEntry.getKey();
                    if (existOnLaterPeriods(_accId, accIdUseOrgsEntry.getValue(), startDate)) {
                        _isExistBiz = true;
                        break;
                    }
                }
                if (DebugTrace.enable()) {
                    LOG.info("BizHappenUtils.existsOnOrgDomain cost: {}, result: {}",
                            System.currentTimeMillis() - checkTick, _isExistBiz );
                }
            }
            return _isExistBiz;
        }, true);
        // Logged at info level on every call, whether or not debug tracing is on.
        LOG.info("BizHappenUtils.existsOnOrgDomain： {}， maybe from cache.", hasBiz);

        return hasBiz;
    }

    /**
     * 批量存在业务
     * @param accIds 科目id集合
     * @param specificOrg 特定组织
     * @return 是否存在业务
     */
    public static boolean batchExistsOnOrgDomain (Collection<Long> accIds, long specificOrg) {
        if (DebugTrace.enable()) {
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.batchExistsOnOrgDomain param - masterIds: {}, specificOrg: {} callsource: {}",
                    accIds, specificOrg, callSource);
        }

        // Empty or null input returns false before any SQL is built.
        if (CollectionUtils.isEmpty(accIds)) {
            return false;
        }

        // Resolves the given account ids to their master ids in t_bd_account; appendIn expands the
        // list into an IN clause.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fmasterid from t_bd_account where ");
        sqlBuilder.appendIn(" fid ", new ArrayList<>(accIds));

        // Queried on the "fi" route, the same one the checkers use.
        DataSet masterIdDs = DB.queryDataSet(BizHappenUtils.class.getName() + "/batchExistsOnOrgDomain",
                DBRoute.of("fi"), sqlBuilder);
        try {
            // Masters are checked one by one with no start date, and the first domain with
            // business returns true.
            while (masterIdDs.hasNext()) {
                long masterId = masterIdDs.next().getLong("fmasterid");
                if (existsOnOrgDomain(masterId, specificOrg, null)) {
                    LOG.info("BizHappenUtils.batchExistsOnOrgDomain has biz on masterid: {}.", masterId);
                    return true;
                }
            }
        } finally {
            // Closing in finally releases the DataSet on an early return or an exception alike.
            masterIdDs.close();
        }
        return false;
    }

    /**
     * 判断指定科目、指定组织是否已经存在业务数据以及业务类型
     *
     * @param accountId 科目
     * @param orgIds    组织
     */
    private static AccountBizCheckUtil.BizType checkBizType(long accountId, DynamicObject accountDy,
            Set<Long> orgIds, Date startDate) {

        // Stays NONE unless some checker reports a hit.
        AccountBizCheckUtil.BizType result = AccountBizCheckUtil.BizType.NONE;
        // 该科目所属科目表
        long accTableId = accountDy.getLong("accounttable_id");

        Date accStartDate = accountDy.getDate("startdate");

        // 科目表的有效账簿类型
        Set<Long> effectiveBookTypeIds = AccountingSysUtil.getEffectiveBookTypeIds(accTableId);
        // A table with no effective book types is treated as unused before any checker runs.
        if (effectiveBookTypeIds.isEmpty()) {// 没有有效账簿类型时直接返回
            return result;
        }
        // Non-positive account or table ids skip all checkers, so the result is NONE.
        if (accountId > 0 && accTableId > 0) {
            Long masterId = accountDy.getLong("masterid");

            // An empty set means the checkers apply no period filter.
            Set<Long> laterPeriods = Collections.EMPTY_SET;
            if (null != startDate) {
                laterPeriods = BDUtil.getLaterCrossPeriods(startDate);
            }
            // 依次执行检查器, 命中即返回对应业务类型
            for (BizHappenChecker checker : BIZ_CHECKERS) {
                boolean isHappen;
                // The balance checker alone is limited to periods from the account's own start
                // date onward, unless that date formats to the fixed day compared against here.
                if (checker instanceof BalanceChecker
                        && !"1900-01-01".equals(DateUtils.formatString(accStartDate, "yyyy-MM-dd"))) {
                    Set<Long> effectivePeriods;
                    // With no caller start date, the periods are all those
                    // BDUtil.getLaterCrossPeriods gives for the account start date.
                    if (laterPeriods.isEmpty()) {
                        effectivePeriods = BDUtil.getLaterCrossPeriods(accStartDate);
                    } else {
                        // 取最小值进行比较
                        long minPeriodId = Collections.min(BDUtil.getLaterCrossPeriods(accStartDate));
                        effectivePeriods =
                                laterPeriods.stream().filter(x -> x >= minPeriodId).collect(Collectors.toSet());
                    }
                    isHappen = checker.isExistWrap(accountId, masterId, accTableId, orgIds, effectivePeriods);
                    if (isHappen && DebugTrace.enable()) {
                        LOG.info("BizHappenUtils_checkBizType balance check effective periods as:" + StringUtils.join(effectivePeriods));
                    }
                } else {
                    // All other checkers use the caller's periods directly.
                    isHappen = checker.isExistWrap(accountId, masterId, accTableId, orgIds, laterPeriods);
                }

                // BIZ_CHECKERS order decides which type is reported when several kinds of business
                // exist.
                if (isHappen) {
                    result = checker.getCheckType();
                    break;
                }
            }
        }

        if (DebugTrace.enable()) {
            LOG.info("BizHappenUtils_checkBizType: account:{}, accStartDate: {}, orgIds:{}, startDate: {}, result: {}",
                accountId, accStartDate, StringUtils.join(orgIds), startDate, result);
        }
        return result;
    }

    /**
     * 发生业务类型的检查器
     */
    interface BizHappenChecker {

        /**
         * 检查业务类型
         *
         * @return 业务类型
         */
        AccountBizCheckUtil.BizType getCheckType();

        /**
         * 检查业务是否存在
         *
         * @return true:存在 false:不存在
         */
        boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds, Set<Long> startPeriodIds);

        /**
         * 按组织分批，多线程执行检查
         *
         * @return true:存在
         */
        default boolean isExistWrap(long accountId, long masterId, long accTableId, Set<Long> orgIds, Set<Long> startPeriodIds) {
            // The single-row probe is implemented by isExist. This wrapper only decides how many
            // times it runs and on which threads, and returns true if any run finds a row.
            long tick = System.currentTimeMillis();
            boolean flag = false;
            try {
                List<Future<Boolean>> futures = new ArrayList<>(16);
                // An empty or null org set skips threading and runs one query with no organisation
                // filter.
                if (CollectionUtils.isNotEmpty(orgIds)) {

                    List<Long> orgList = new ArrayList<>(orgIds);

                    // Batch size comes from a parameter with a default of 1000. For example 2500
                    // organisations become batches of 1000, 1000 and 500, so three tasks run.
                    int batchSize = BillParamUtil.getIntegerValue(
                            "P9H6JC5EVP1",
                            "fi.bd.util.BizHappenUtils.batchOrgSize",
                            1000);

                    // Lists.partition returns views of orgList, so each task reads its own slice
                    // of that list.
                    List<List<Long>> batchPartition = Lists.partition(orgList, batchSize);

                    for (List<Long> batchOrg : batchPartition) {
                        Future<Boolean> future = ThreadService.submit(
                                () -> isExist(accountId, masterId, accTableId, batchOrg, startPeriodIds),
                                TaskType.BD_BIZHAPPENUTILS_ISEXISTWRAP);
                        futures.add(future);
                    }

                    // Results are read in submit order; the first true returns at once without
                    // waiting for later batches.
                    for (Future<Boolean> future : futures) {
                        try {
                            boolean tempFlag = future.get();
                            if (tempFlag) {
                                flag = true;
                                return flag;
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            // A failed or interrupted batch surfaces as an unchecked
                            // RuntimeException that wraps the cause.
                            throw new RuntimeException(e);
                        }
                    }
                    return flag;
                } else {
                    return isExist(accountId, masterId, accTableId, Collections.EMPTY_LIST, startPeriodIds);
                }
            } finally {
                // The finally block logs timing on every exit, including a return from inside the
                // loop and a thrown exception.
                if (DebugTrace.enable()) {
                    BizHappenUtils.LOG.info("BizHappenUtils_cost: {}, accountId: {}, accTableId: {}, orgIds: {}, periods: {},flag:{}",
                            System.currentTimeMillis() - tick, accountId, accTableId, orgIds, startPeriodIds, flag);
                }
            }
        }
    }

    // 初始化科目余额
    public static class InitBalanceChecker implements BizHappenChecker {
        /**
         * Reports the initial-balance business type.
         */
        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.BALANCE_INIT;
        }

        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds,
                               Set<Long> startPeriodIds) {

            // Id zero is treated as no business, without a query.
            if (accountId == 0) {
                return false;
            }
            // Restricts the check to the book types that are effective for the account table,
            // looked up again for each batch.
            Set<Long> effectiveBookTypeIds = AccountingSysUtil.getEffectiveBookTypeIds(accTableId);
            SqlBuilder sqlBuilder = new SqlBuilder();
            // [初始化总账余额]
            sqlBuilder.append(" select TOP 1 b.fid from t_gl_initbalance as  b ");
            // Joining the account books on organisation and book type keeps only initial balances
            // whose book exists; the period filter applies to the book's start period.
            sqlBuilder.append(" inner join t_bd_accountbooks as a on b.forgid=a.forgid ");
            sqlBuilder.append(" and b.fbooktypeid = a.fbookstypeid where ");
            sqlBuilder.append(" b.faccountid = ? ", accountId);
            sqlBuilder.append(" and b.fisdeleted = ? ", '0');
            sqlBuilder.appendIn(" and b.fbooktypeid", new ArrayList<>(effectiveBookTypeIds));
            if (CollectionUtils.isNotEmpty(startPeriodIds)) {
                sqlBuilder.appendIn(" and a.fstartperiodid ", new ArrayList<>(startPeriodIds));
            }
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and b.forgid ", new ArrayList<>(orgIds));
            }
            return executeCheckSql(sqlBuilder);
        }
    }

    /**
     * 往来初始化
     */
    private static class InitAccCurrentChecker implements BizHappenChecker {
        /**
         * Reports the receivable/payable initialisation type.
         */
        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.RECIINIT;
        }

        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds,
                               Set<Long> periods) {

            if (accountId == 0) {
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            // 【往来初始化录入】[往来初始化核算维度]
            // 【往来初始化录入】[往来初始化状态表]
            sqlBuilder.append("select TOP 1 a.fid from t_gl_initacccurrent a ");
            // The state table is joined only when periods are given, since the period filter is on
            // its end-init period.
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.append(" inner join t_gl_reci_init_state b on a.forgid = b.forgid ");
                sqlBuilder.append(" and a.fbooktypeid = b.fbooktypeid and a.faccountid= b.faccountid ");
            }
            sqlBuilder.append(" where a.faccountid = ? ", accountId);
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and a.forgid", new ArrayList<>(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                // Without the join above this clause is never added, so alias b is only used when
                // present.
                sqlBuilder.appendIn("AND b.fendinitperiod", new ArrayList<>(periods));
            }
            return executeCheckSql(sqlBuilder);
        }
    }

    /**
     * 往来初始化状态检查
     */
    private static class ReciInitStateChecker implements BizHappenChecker {
        /**
         * Reports the initialisation-state type.
         */
        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.RECISTATE;
        }

        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds,
                               Set<Long> periods) {
            if (accountId == 0) {
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            // 【往来初始化录入】[往来初始化状态表]
            sqlBuilder.append(" select TOP 1 fid from t_gl_reci_init_state");
            sqlBuilder.append(" where faccountid = ? ", accountId);
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid", new ArrayList<>(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn("AND fendinitperiod", new ArrayList<>(periods));
            }
            // Only states flagged as initialisation finished count.
            sqlBuilder.append("AND fisendinit=?", '1');
            return executeCheckSql(sqlBuilder);
        }
    }

    /**
     * 余额类型的检查（总账余额或账户余额）
     */
    private static class BalanceChecker implements BizHappenChecker {
        /**
         * Reports the balance type.
         */
        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.BALANCE;
        }

        // 是否存在余额
        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds,
                               Set<Long> periods) {

            if (accountId == 0) {
                return false;
            }

            // A boolean parameter chooses between the general balance table and the aggregated
            // account balance table.
            boolean enableAcctBalQuery = BillParamUtil.getBooleanValue(
                    "83bfebc8000017ac",
                    "fi.gl.balance.enableacctbalquery",
                    false);

            String table = "t_gl_balance";
            if (enableAcctBalQuery) {
                // 聚合后的账户余额表
                table = "t_gl_acctbalance";
            }
            SqlBuilder balSql = new SqlBuilder();
            // 【总账余额】
            // 【账户余额】(通过切换参数，比较总账余额表和账户余额表)
            balSql.append("select TOP 1 fid from ");
            balSql.append(table);
            // Balance rows are matched on the master id, not the version id, so a balance posted
            // under any version of the account counts.
            balSql.append(" where faccountid = ? ", masterId);
            if (CollectionUtils.isNotEmpty(orgIds)) {
                balSql.appendIn(" and forgid", new ArrayList<>(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                balSql.appendIn(" and fperiodid ", new ArrayList<>(periods));
            }
            return executeCheckSql(balSql);
        }


    }

    /**
     * 凭证业务检查
     */
    private static class SaveVoucherChecker implements BizHappenChecker {
        /**
         * Reports the voucher type.
         */
        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.VOUCHER;
        }

        /**
         * @param periodIds 期间ID的集合
         *
         * @return boolean
         */
        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds,
                               Set<Long> periodIds) {

            // Id zero is treated as no business, without a query.
            if (accountId == 0) {
                return false;
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            // Vouchers are found through the temp voucher index table by account, organisation and
            // period.
            sqlBuilder.append("select TOP 1 fid from t_gl_tempvoucher_index where ");
            sqlBuilder.append("faccountid = ? ", accountId);

            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid ", new ArrayList<>(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periodIds)) {
                sqlBuilder.appendIn(" and fperiodid ", new ArrayList<>(periodIds));
            }
            return executeCheckSql(sqlBuilder);
        }
    }

    /**
     * Detects balance log rows that have not been calculated yet, reported as BALANCE_LOG.
     */
    private static class BalanceLogChecker implements BizHappenChecker {
        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.BALANCE_LOG;
        }

        // 是否存在未计算的余额日志
        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, List<Long> orgIds,
                               Set<Long> periods) {

            if (accountId == 0) {
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select TOP 1 fid from t_gl_balance_log where ");
            // Only rows with fcalculated = '0' count; calculated logs are ignored.
            sqlBuilder.append("fcalculated = '0' ");
            sqlBuilder.append(" and faccountid = ?", accountId);
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid ", new ArrayList<>(orgIds));
            }
            if (CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn(" and fperiodid ", new ArrayList<>(periods));
            }
            return executeCheckSql(sqlBuilder);
        }
    }

    /**
     * Route used by executeCheckSql for every checker query.
     */
    private static DBRoute ROUNTE_FI = DBRoute.of("fi");

    /**
     * 业务检查器集合
     */
    private static List<BizHappenChecker> BIZ_CHECKERS = new ArrayList(4);

    static {
        // Order is significant: a voucher hit is reported before a balance hit, and the
        // initialisation checks and the balance log come after.
        BIZ_CHECKERS.add(new SaveVoucherChecker());
        BIZ_CHECKERS.add(new BalanceChecker());
        BIZ_CHECKERS.add(new InitAccCurrentChecker());
        BIZ_CHECKERS.add(new ReciInitStateChecker());
        BIZ_CHECKERS.add(new InitBalanceChecker());
        BIZ_CHECKERS.add(new BalanceLogChecker());
    }

    /**
     * The class only holds static helpers and is not meant to be instantiated.
     */
    private BizHappenUtils() {

    }

    // 执行检查SQL, 有任一记录即视为存在业务
    private static boolean executeCheckSql(SqlBuilder sqlBuilder) {
        // Each probe runs through PerformanceMonitor.watch with the SqlBuilder passed along.
        return (Boolean)PerformanceMonitor.watch(() -> {
            boolean result = DB.query(ROUNTE_FI, sqlBuilder, new ResultSetHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws Exception {
                    // rs.next() is true as soon as one row exists, which matches the TOP 1
                    // queries.
                    return rs.next();
                }
            });
            return result;
        }, 10, sqlBuilder);
    }


}
