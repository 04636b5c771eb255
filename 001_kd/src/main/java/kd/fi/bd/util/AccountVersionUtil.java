/*
 * Static helpers for versioning chart-of-accounts records: each version (bd_accountview, table
 * t_bd_account) carries a master id and start and end dates, and the version in force ends on
 * LATEST_VERSION_DATE. Which organizations may use a version lives in three tables on the "gl"
 * route: the register t_bd_accountusereg, the exception list t_bd_accountexc and the effective
 * range t_bd_account_u. Assignment runs in order: read current users, accumulate rows with
 * getExcParams and getUseregParams, then doAssign rewrites register and exception rows and calls
 * refreshBaseDataUseRange, which rebuilds t_bd_account_u and empties both lists. Two lazily parsed
 * boundary dates are the only shared static state.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds no instance state; every member is static, and the only mutable fields are the two cached
 * boundary dates filled on first use by getEndDate and getInitBeginDate.
 */
public class AccountVersionUtil {

    private static Log logger = LogFactory.getLog(AccountVersionUtil.class);

    /**
     * Column name used in the gl_balance filter built by ishasBalance, paired with ORG for the
     * optional organization condition.
     */
    private static final String ACCOUNT = "account";

    private static final String ORG = "org";

    /**
     * Route key handed to DBRoute.of for nearly all direct SQL in this class;
     * checkChildOrgAccVersion uses the "fi" route instead and getAssignRecordIds takes its route
     * from the bd_accountview entity metadata.
     */
    private static final String GL = "gl";

    /** 最新版本的结束日为 2999-12-31 */
    public static final String LATEST_VERSION_DATE = "2999-12-31";
    /** 首个版本的开始日为 1900-01-01 */
    public static final String INIT_VERSION_DATE = "1900-01-01";
    /** 版本化标记 */
    public static final String ISVERSION = "isversion";
    /** 下放标记 */
    public static final String ISASSIGN = "isassign";
    /** 新增标记 */
    public static final String ISADDNEW = "isaddnew";

    /** 结束日期 */
    private static volatile Date enddate;

    /** 起始日期 */
    private static volatile Date initBegindate;

    /**
     * Comma-joined property list passed to BusinessDataServiceHelper.load in
     * checkChildOrgAccVersion, so the loaded versions carry currency entries, assist items and
     * their checkitementry flags along with start and end dates, and not every field of the
     * entity.
     */
    private static final String USED_PROPS = String.join(",", Arrays.asList("id", "number", "name", "accounttable", "accrualdirection",
            "orgcontrollevel", "isallowca", "ismanual", "createorg", "iscash", "isbank", "iscashequivalent", "acnotice",
            "ischangecurrency", "isqty", "acctcurrency", "currencyentry", "currencyentry.currency", "dc", "asstactitem",
            "checkitementry.isrequire", "checkitementry.isdetail", "checkitementry.enaccheck", "asstactitem.flexfield","startdate","enddate"));


    /**
     * 共享类控制策略
     */
    public static final Set<String> CTRL_SHARE_STRATEGY = new HashSet<>(Arrays.asList("5","6"));

    /**
     * 是否是共享策略
     * @param account
     * @return
     */
    public static boolean isShareCtrlStrategy(DynamicObject account){
        // Reads the strategy code as a string; because membership is tested against
        // CTRL_SHARE_STRATEGY, only the codes "5" and "6" return true, and a missing code returns
        // false since HashSet.contains(null) is false here. Every call also writes an info log
        // line with the account number.
        String controlStrategy = account.getString("ctrlstrategy");
        logger.info("current account {} controlStrategy is:{}",account.getString("number"),controlStrategy);
        return CTRL_SHARE_STRATEGY.contains(controlStrategy);
    }
    

    /**
     * 根据指定格式返回结束日期
     * 
     * @return
     */
    @SdkDeprecated
    public static Date getEndDate() {
        // Lazy cache: the field is volatile, so once one thread has stored the parsed date, other
        // threads see it. Two threads may both parse on first use and store equal values. Every
        // caller gets the same Date instance, so it must not be modified with setTime.
        if (enddate != null) {
            return enddate;
        }
        try {
            // A new SimpleDateFormat per call, because that class is not safe to share across
            // threads; it parses in the default time zone, so the result is midnight local time of
            // the constant's day.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            return enddate = dt.parse(LATEST_VERSION_DATE);
        } catch (ParseException e) {
            // Any parse failure surfaces as a KDBizException carrying a localized message rather
            // than a checked exception, so callers do not need a throws clause.
            throw new KDBizException(ResManager.loadKDString("日期解析异常", "AccountVersionUtil_0", "fi-bd-common"));
        }

    }

    /**
     * 根据指定格式返回初始启动日期
     * 
     * @return
     */
    public static Date getInitBeginDate() {
        // Same lazy, volatile caching as getEndDate, for the INIT_VERSION_DATE boundary;
        // isAccountVersionalized compares start dates against this instance to tell an unversioned
        // account from a versioned one.
        if (initBegindate != null) {
            return initBegindate;
        }
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            return initBegindate = dt.parse(INIT_VERSION_DATE);
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期解析异常", "AccountVersionUtil_0", "fi-bd-common"));
        }

    }

    /**
     * 根据指定格式返回当前时间
     * 
     * @return
     */
    @SdkDeprecated
    public static Date getStartDate() {
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting and re-parsing drops the time of day: a call at 14:35 returns today's
            // date at 00:00 in the default time zone, so the result can be compared with stored
            // start dates that carry no time.
            return dt.parse(dt.format(new Date()));
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期解析异常", "AccountVersionUtil_0", "fi-bd-common"));
        }
    }
    /**
     * 按年月日比较两个日期
     *
     * @param left
     * @param right
     * @return
     */
    public static int compareDate(Date left, Date right) {
        Calendar c = Calendar.getInstance();
        c.setTime(left);
        // Packs a day into one int as YEAR*10000 + MONTH*100 + DATE; Calendar.MONTH is 0 to 11 and
        // DATE is 1 to 31, so the fields never overlap and numeric order equals calendar order.
        // For example month index 2, day 10 gives Y*10000+210, and month index 11, day 31 gives
        // Y*10000+1131, still below (Y+1)*10000+1.
        int leftTime = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH)) * 100 + c.get(Calendar.DATE);
        c.setTime(right);
        int rightTime = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH)) * 100 + c.get(Calendar.DATE);
        // Returns exactly -1, 0 or 1; hours, minutes and milliseconds are ignored, so two instants
        // on the same local day compare as 0.
        return leftTime < rightTime ? -1 : (leftTime == rightTime ? 0 : 1);
    }

    /**
     * 生成引用服务的键
     * 
     * @param orgId
     * @param tableId
     * @param date
     * @return
     */
    @SdkDeprecated
    public static String getRefServiceKey(long orgId, long tableId, Date date) {
        // Joins the three parts with a dash, using the date as epoch milliseconds: orgId 1,
        // tableId 2 and a date of 1000 ms give "1-2-1000". A null date throws NullPointerException
        // when getTime is called.
        return StringUtils.join(new Object[]{orgId, tableId, date.getTime()}, '-');
    }

    public static boolean isReversion(DynamicObject book, Date curDate, Date lastVersionDate) {
        // Without a book there is no period calendar, so the test falls back to calendar months:
        // true only when both dates fall in the same year and month.
        if (null == book) {
            Calendar c = Calendar.getInstance();
            c.setTime(curDate);
            // Encodes year*100 + month index; month index runs 0 to 11, so Y*100+0 through
            // Y*100+11 never collide with the next year's values.
            int curTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            c.setTime(lastVersionDate);
            int lastVersionTime = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
            return curTime == lastVersionTime;
        } else {
            // All four conditions go into one filter, so exists is true only when a single
            // bd_period row of the book's period type contains both the current date and the last
            // version date.
            QFilter qdate = new QFilter("begindate", "<=", lastVersionDate).and(new QFilter("enddate", ">=", lastVersionDate))
                    .and(new QFilter("begindate", "<=", curDate).and(new QFilter("enddate", ">=", curDate)));

            return QueryServiceHelper.exists("bd_period",
                    new QFilter[]{new QFilter("periodtype", "=", book.get("periodtype.id")), qdate});
        }
    }

    /**
     * 生成id逗号分离字符串
     * 
     * @param c
     * @return
     */
    @SdkDeprecated
    public static String getIds(Collection<Long> c) {
        // Builds a comma list without a trailing comma: [1, 2, 3] gives "1,2,3" and an empty
        // collection gives an empty string; a null element is appended as the text "null" by
        // StringBuilder.
        StringBuilder str = new StringBuilder();
        for (Long pid : c) {
            if (str.length() != 0) {
                str.append(',');
            }
            str.append(pid);
        }
        return str.toString();
    }

    /**
     * 判断是否有余额
     * 
     * @param accountId 科目ID
     * @param orgId 组织ID
     * @return
     */
    public static boolean ishasBalance(Object accountId, Object orgId) {
        QFilter qFilter[];
        QFilter qacct = new QFilter(ACCOUNT, "=", accountId);
        // A null org id, or one whose text parses to 0, means any organization: only the account
        // condition is used. A value whose text is not a number makes Long.parseLong throw
        // NumberFormatException.
        if (null == orgId || 0 == Long.parseLong(String.valueOf(orgId))) {
            qFilter = new QFilter[]{qacct};
        } else {
            QFilter qorg = new QFilter(ORG, "=", orgId);
            qFilter = new QFilter[]{qorg, qacct};
        }

        // Only existence is checked; the amount in the balance rows is never read, so any
        // gl_balance row for the account (and org) counts as a balance.
        return QueryServiceHelper.exists("gl_balance", qFilter);
    }

    /**
     * 获取科目下所有子科目(不含根科目)的主键
     * 
     * @param acctId
     * @return
     */
    public static List<Object> getAllSubAccts(Object acctId) {
        // Walks the account tree level by level: the first query returns the direct children, and
        // each loop pass asks for the children of the previous level's ids until a level comes
        // back empty. The root id itself is never added, and each level costs one query.
        List<Object> subIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                new QFilter[]{new QFilter("parent", "=", acctId)}, null, -1);
        List<Object> result = new ArrayList<>(subIds.size());
        result.addAll(subIds);
        while (!subIds.isEmpty()) {
            // 逐层查询当前父节点的所有子节点
            subIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter("parent", "in", subIds).toArray(), null,-1);
            result.addAll(subIds);
        }
        return result;
    }


    /**
     * 获取科目改版时，要保存版本的组织范围（当前组织下级，可包含下放组织）
     * @param id
     * @return
     */
    public static List<Object> getObjAssignSubOrgIds(Object id,Object curOrgId, String ctrlstrategy, boolean containAssign, boolean isIncludeCurOrg){
        // Starts from the subordinate organizations BDUtil returns (optionally including
        // curOrgId); for strategies other than "5", "6" and "7" the orgs that appear in the
        // account's usage register are merged in as well.
        List<Long> subOrgIds = BDUtil.getAllSubordinateOrgs(curOrgId, isIncludeCurOrg);

        if (!"5".equals(ctrlstrategy) && !"6".equals(ctrlstrategy) && !"7".equals(ctrlstrategy)){
            // The account id is formatted into the SQL text directly, so it must be a numeric id;
            // the fassignorgid column is selected but only fuseorgid is read.
            String sql = String.format("select fdataid,fuseorgid,fassignorgid from t_bd_accountusereg where fdataid = %s",id);

            List<Long> useOrgIds = new ArrayList<>();
            try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql)) {
                Row row = null;
                while (dt.hasNext()) {
                    row = dt.next();
                    useOrgIds.add(row.getLong("fuseorgid"));
                }
            }
            if (!isIncludeCurOrg){
                // 不包含当前组织时，从使用组织中移除当前组织
                useOrgIds.remove(curOrgId);
            }
            if (containAssign){
                // removeAll followed by addAll avoids duplicates and places register orgs at the
                // end: subordinates [A, B, C] with register orgs [B, D] become [A, C, B, D].
                // Without containAssign the register read has no effect on the result.
                subOrgIds.removeAll(useOrgIds);
                subOrgIds.addAll(useOrgIds);
            }
        }

        List<Object> result = new ArrayList<>();
        result.addAll(subOrgIds);
        return result;
    }

    public static List<DynamicObject> getObjAssignSubOrgs(Object id,Object curOrgId, String ctrlstrategy, boolean containassign){
        // Asks for the organization ids without the current org, so the returned organizations
        // never include curOrgId itself.
        List<Object> orgIds = getObjAssignSubOrgIds(id,curOrgId,ctrlstrategy,containassign,false);
        List<Object> descOrgIds = new ArrayList<>(orgIds.size());
        // 反过来排序
        for (int i = orgIds.size() - 1; i >= 0; i--) {
            descOrgIds.add(orgIds.get(i));
        }
        // 加载组织，并按上述顺序输出
        Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id,number,name,masterid", new QFilter("id", "in", orgIds).toArray());

        List<DynamicObject> result = new ArrayList<>(maps.size());
        DynamicObject org;
        for (Object orgId : descOrgIds) {
            org = maps.get(orgId);
            if (org != null) {
                result.add(org);
            }
        }
        return result;
    }


    /**
     * 清理缓存
     *
     * @param clearAll 是否清理所有
     * @param orgIds 如果只清理部分，需要知道哪些组织要清理
     */
    public static void clearBaseDataCache(boolean clearAll, Set<Long> orgIds) {
        // With clearAll the whole bd_accountview prefix is dropped from both caches and orgIds is
        // ignored; otherwise per-org clearing happens only while the refreshandrebuild system
        // parameter is on (it defaults to true), and orgIds must then be non-null.
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        if (clearAll) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, "bd_accountview");
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange("bd_accountview");
        } else if (isRebuildDataUseRangeSystemProperty()){
            // One set is cleared and refilled each pass, so every clear call receives exactly one
            // org id without allocating a new set per organization.
            Set<Long> singletonList = new HashSet<>(1);
            for (Long orgId : orgIds) {
                singletonList.clear();
                singletonList.add(orgId);
                BaseDataCtrlCache.clearBaseDataUseRange("bd_accountview", singletonList);
                BaseDataCtrlCache.clearBaseDataFilter("bd_accountview",singletonList);
            }
        }
    }


    /**
     * 根据科目id获取已下放组织的id和对应的下放组织的id
     * @param oldAcctId
     * @return
     */
    public static Map<Long, Long> getAssignAcctUseOrgId(Object oldAcctId, Set<Long> subOrgIds) {
        // Reads every register row of the account into a use-org to assign-org map; when one use
        // org has several rows, the last row read wins.
        Map<Long, Long> useOrgToAssignOrgMap = new HashMap<>(100);
        Set<Long> useOrgIds = new HashSet<>(100);
        String useRegSql = "select distinct fuseorgid,fassignorgid  from t_bd_accountusereg where fdataid = ?";
        try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), useRegSql,
                new Object[]{oldAcctId})) {
            Row row = null;
            while (dt.hasNext()) {
                row = dt.next();
                useOrgIds.add(row.getLong("fuseorgid"));
                useOrgToAssignOrgMap.put(row.getLong("fuseorgid"), row.getLong("fassignorgid"));
            }
        }

        // Orgs listed as exceptions for the account are removed, then only those in subOrgIds
        // survive; for example register {A→P, B→0, C→P}, exceptions {B} and subOrgIds {A, B} give
        // {A→P}.
        String excSql = "select distinct exc.fuseorgid fuseorgid from t_bd_accountexc exc  where exc.fdataid=?";
        try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), excSql,
                new Object[]{oldAcctId})) {
            Row row = null;
            while (dt.hasNext()) {
                row = dt.next();
                useOrgIds.remove(row.getLong("fuseorgid"));
            }
        }
        useOrgIds.retainAll(subOrgIds);
        if (useOrgIds.isEmpty()) {
            // Returns a new mutable map when nothing survives, so callers may add to the result in
            // either case.
            return new HashMap<>();
        } else {
            Map<Long, Long> resultMap = new HashMap<>(100);
            for (Long id : useOrgIds) {
                resultMap.put(id, useOrgToAssignOrgMap.get(id));
            }
            return resultMap;
        }
    }


    /**
     * 根据科目id获取已下放组织的id和对应的下放组织的id
     * 包含实际被下放的组织+例外组织
     *
     * @param oldAcctId
     * @return
     */
    public static Map<Long, Long> getAssignAcctUseOrgIdIncludeExe(Object oldAcctId, Set<Long> subOrgIds) {
        // Same register read as getAssignAcctUseOrgId(Object, Set), but exception orgs are not
        // subtracted, so they stay in the result as long as they are in subOrgIds.
        Map<Long, Long> useOrgToAssignOrgMap = new HashMap<>(100);
        Set<Long> useOrgIds = new HashSet<>(100);
        String useRegSql = "select distinct fuseorgid,fassignorgid  from t_bd_accountusereg where fdataid = ?";
        try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), useRegSql,
                new Object[]{oldAcctId})) {
            Row row = null;
            while (dt.hasNext()) {
                row = dt.next();
                useOrgIds.add(row.getLong("fuseorgid"));
                useOrgToAssignOrgMap.put(row.getLong("fuseorgid"), row.getLong("fassignorgid"));
            }
        }

        useOrgIds.retainAll(subOrgIds);
        if (useOrgIds.isEmpty()) {
            return new HashMap<>();
        } else {
            Map<Long, Long> resultMap = new HashMap<>(100);
            for (Long id : useOrgIds) {
                resultMap.put(id, useOrgToAssignOrgMap.get(id));
            }
            return resultMap;
        }
    }

    /**
     * 根据科目id获取已下放组织的id
     *
     * @param acctId
     * @return
     */
    public static Set<Long> getAssignAcctUseOrgId(Long acctId) {
        // Collects the orgs in the account's register, subtracts those listed in the exception
        // table, and finally removes the account's creating organization, leaving only orgs that
        // received it from elsewhere.
        Set<Long> useOrgIds = new HashSet<>(100);

        String useRegSql =
                "select distinct reg.fuseorgid fuseorgid  from t_bd_accountusereg reg  where reg.fdataid = ?";
        try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), useRegSql,
                new Object[]{acctId})) {

            Row row = null;
            while (dt.hasNext()) {
                row = dt.next();
                useOrgIds.add(row.getLong("fuseorgid"));
            }
        }

        String excSql = "select distinct exc.fuseorgid fuseorgid from t_bd_accountexc exc  where exc.fdataid=?";
        try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), excSql,
                new Object[]{acctId})) {
            Row row = null;
            while (dt.hasNext()) {
                row = dt.next();
                useOrgIds.remove(row.getLong("fuseorgid"));
            }
        }

        // Loads only the createorg property; the creating org is removed afterwards, so it is
        // absent even when it also appears as a register row.
        DynamicObject accountObj = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountview", "createorg");
        // 去掉创建组织
        useOrgIds.remove(accountObj.getLong("createorg.id"));

        return useOrgIds;
    }

    public static List<Object[]> getExcParams(List<Object[]> excParams, Set<Long> useOrgIds, Object oldAcctId,
            Object oldCreateOrgId) {
        // A null list is replaced with a new one and returned, so callers can pass null on the
        // first account and keep passing the returned list to accumulate rows over several
        // accounts.
        if (excParams == null) {
            excParams = new ArrayList<>(100);
        }

        for (Long useOrgId : useOrgIds) {
            // Element order is (account id, creating org, use org), matching the three
            // placeholders of both the delete and the insert against t_bd_accountexc in doAssign
            // and the param[0]/param[2] reads in refreshBaseDataUseRange.
            excParams.add(new Object[]{oldAcctId, oldCreateOrgId, useOrgId});
        }

        return excParams;
    }

    public static List<Object[]> getUseregParams(List<Object[]> useRegParams, Map<Long, Long> useOrgToAssignOrgMap,
            Object acctId, Object createOrgId, String ctrlstrategy, boolean self) {
        if (useRegParams == null) {
            useRegParams = new ArrayList<>(8);
        }

        // Strategies "5" and "6" add no register rows; the list is still returned, possibly newly
        // created, so accumulation continues.
        if ("5".equals(ctrlstrategy) || "6".equals(ctrlstrategy)){
            return useRegParams;
        }

        for (Map.Entry<Long, Long> entryMap : useOrgToAssignOrgMap.entrySet()) {
            long useOrgId = entryMap.getKey();
            long assignOrgId = entryMap.getValue();

            // Seven values in the insert column order of doAssign: use org, account, creating org,
            // creating org again as admin org, strategy, "1" when an assign org is present or "0"
            // when it is 0, and the assign org. Entry {A→P} gives [A, acct, c, c, s, "1", P].
            useRegParams.add(new Object[]{useOrgId, acctId, createOrgId, createOrgId, ctrlstrategy,
                    (assignOrgId == 0L ? "0" : "1"), assignOrgId});

        }
        return useRegParams;
    }

    public static void doAssign(List<Object[]> excParams, List<Object[]> useRegParams) {
        // 1 插入例外
        String insertExcSql = "insert into t_bd_accountexc(fdataid,fcreateorgid,fuseorgid) values(?,?,?)";
        // Exceptions are deleted by the same (account, creating org, use org) key before they are
        // inserted, so running the same parameters twice leaves one row per key instead of a
        // duplicate.
        if (excParams != null && !excParams.isEmpty()) {
            DB.executeBatch(DBRoute.of(GL),
                    "delete from t_bd_accountexc where fdataid = ? and fcreateorgid = ? and fuseorgid = ?",
                    excParams);
            DB.executeBatch(DBRoute.of(GL), insertExcSql, excParams);
        }

        // 2 插入使用范围
        String insertUseRegSql =
                "insert into t_bd_accountusereg(fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid) values(?,?,?,?,?,?,?)";
        if (useRegParams != null && !useRegParams.isEmpty()) {
            List<Object[]> delParams = new ArrayList<>(useRegParams.size());
            for (Object[] param : useRegParams) {
                // Register rows start with the use org, so they are rearranged into the delete
                // statement's (account, creating org, use org) order: [A, acct, c, ...] becomes
                // [acct, c, A].
                delParams.add(new Object[]{param[1], param[2], param[0]});
            }

            DB.executeBatch(DBRoute.of(GL),
                    "delete from t_bd_accountusereg where fdataid = ? and fcreateorgid = ? and fuseorgid = ?",
                    delParams);

            DB.executeBatch(DBRoute.of(GL), insertUseRegSql, useRegParams);
        }

        // 3 刷新和重建基础资料使用范围
        refreshBaseDataUseRange(excParams, useRegParams);
    }


    /**
     * 刷新和重建基础资料使用范围
     *
     * @param excParams    例外组织
     * @param useRegParams 使用范围
     */
    public static void refreshBaseDataUseRange(List<Object[]> excParams, List<Object[]> useRegParams) {
        // Each exception row deletes the (account, use org) pair from t_bd_account_u, taking
        // param[0] and param[2] from the three-value exception rows; the cast below requires both
        // to be Long values.
        if ((excParams != null) && (!excParams.isEmpty())) {
            List<Object[]> deleteRParams = new ArrayList<>(excParams.size());
            for (Object[] param : excParams) {
                deleteRParams.add(new Object[]{param[0], param[2]});
            }

            DB.executeBatch(DBRoute.of(GL), "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?",
                    deleteRParams);
        }

        if ((useRegParams != null) && (!useRegParams.isEmpty())) {
            List<Object[]> insertRParams = new ArrayList<>(useRegParams.size());


            for (Object[] param : useRegParams) {
                if ((excParams != null) && (!excParams.isEmpty())) {
                    // A register row is skipped when some exception names the same account and use
                    // org, so an org that is both registered and excepted ends with no range row.
                    // Example: exception (10, c, A) with register rows for A and B on account 10
                    // inserts only (10, B).
                    boolean containsExc = excParams.stream().anyMatch(
                            excParam -> ((Long) excParam[0]).compareTo((Long) param[1]) == 0
                                    && ((Long) excParam[2]).compareTo((Long) param[0]) == 0);

                    if (containsExc) {
                        continue;
                    }
                }
                insertRParams.add(new Object[]{param[1], param[0]});
            }

            // Deletes the pairs about to be inserted, so a repeated run keeps one range row per
            // account and org.
            DB.executeBatch(DBRoute.of(GL), "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?",
                    insertRParams);
            DB.executeBatch(DBRoute.of(GL), "insert into t_bd_account_u(fdataid,fuseorgid) values(?,?)", insertRParams);
            // Both input lists are emptied, including the caller's objects; after doAssign
            // returns, callers must refill them before reusing them.
            useRegParams.clear();
        }

        if (excParams != null){
            excParams.clear();
        }
    }




    /**
     * 刷新和重建基础资料使用范围
     * @param shareUparams
     */
    public static void refreshBaseDataUseRange(List<Object[]> shareUparams) {
        if (shareUparams == null || shareUparams.isEmpty()) {
            return ;
        }
        List<Object[]> deleteRParams = new ArrayList<>(shareUparams.size()*10);
        List<Object[]> insertRParams = new ArrayList<>(shareUparams.size()*10);
        for (Object[] param : shareUparams) {
            // Each row is read as [account id to insert, second value that may be null, Set<Long>
            // of org ids]; the cast is unchecked, so any other content in param[2] fails with
            // ClassCastException while iterating.
            Set<Long> orgIds = (Set<Long>) param[2];
            for (Long orgId: orgIds) {
                if (param[1] != null){
                    deleteRParams.add(new Object[]{param[1], orgId});
                }
                insertRParams.add(new Object[]{param[0], orgId});
            }
        }
        // For every (param[0], org) pair an existing range row is deleted and then reinserted, so
        // repeated calls leave one row per pair; the input list is emptied afterwards.
        if (!insertRParams.isEmpty()) {
            DB.executeBatch(DBRoute.of(GL), "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?",
                    insertRParams);
            DB.executeBatch(DBRoute.of(GL), "insert into t_bd_account_u(fdataid,fuseorgid) values(?,?)", insertRParams);
        }
        shareUparams.clear();
    }



    /**
     * 实时获取下级组织（不用缓存）
     * @param orgViewId 组织视图id
     * @param parentOrgId 父组织id
     * @return
     */
    private static List<Long> getDirectSubordinateOrgList(Long orgViewId, Long parentOrgId) {
        // 组织ORM
        ORM ormOV = ORM.create();
        // 下级组织ID
        List<Long> directSubOrgIds = new ArrayList<>();

        // Passed on to getAllSubordinateOrgs as well, so both the direct query and the deeper walk
        // consider only structure rows whose isctrlunit flag is false.
        boolean isctrlunit = false; // 是否控制单元，默认为组织
        //构建组织查询过滤条件
        QFilter f2 = new QFilter("view.id", "=", orgViewId);
        QFilter f3 = new QFilter("isctrlunit", "=", isctrlunit);
        QFilter f4 = new QFilter("parent.id", "=", parentOrgId);
        QFilter f5 = new QFilter("org.enable", "=", Boolean.TRUE);
        // Only enabled, unfrozen orgs in the given view whose parent is parentOrgId count as
        // direct children; querying the ORM directly reads current rows rather than a cached org
        // tree.
        QFilter f6 = new QFilter("isfreeze", "=",Boolean.FALSE);

        // 返回下级组织ID DataSet（仅ID）
        DataSet ds = ormOV.queryDataSet(OrgServiceHelper.class.getName(), "bos_org_structure", "org.id",
                new QFilter[]{f2, f3, f4, f5, f6});
        try (DataSet ds1 = ds) {
            // 转换ID DataSet -> ID List
            for (Iterator<Row> iter = ds1.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                // Rows with a null org id are skipped so the list holds no null ids.
                if (row.getLong("org.id") != null) {
                    directSubOrgIds.add(row.getLong("org.id"));
                }
            }
        }

        // 返回所有下级组织列表
        List<Long> allSubOrgIds = new ArrayList<>();
        // 取出直接下级组织的所有下级组织
        List<Long> subOrgIds = getAllSubordinateOrgs(orgViewId, directSubOrgIds, true, isctrlunit);

        allSubOrgIds.addAll(directSubOrgIds);
        allSubOrgIds.addAll(subOrgIds);
        // The parent itself is appended last, so the cache clearing in saveBaseDataUseReg also
        // covers the starting organization along with every descendant.
        allSubOrgIds.add(parentOrgId);
        // 返回结果
        return allSubOrgIds;
    }

    /**
     * <p> 注意：此方法返回值中无上级组织ID，如果业务需要包含上级组织ID，请注意调用场景 </>
     *
     * @param orgViewId         组织视图ID
     * @param directSubOrgIds   下级组织ID LIst
     * @param isIncludeDirect   未使用
     * @param isctrlunit        是否包控制单元
     * @return
     */
    private static List<Long> getAllSubordinateOrgs(Long orgViewId, List<Long> directSubOrgIds, boolean isIncludeDirect, boolean isctrlunit) {
        // 返回所有下级组织
        List<Long> result = new ArrayList<>();

        // 构建查询条件
        QFilter orgFilter = new QFilter("org", "in", directSubOrgIds);
        QFilter viewFilter = new QFilter("view", "=", orgViewId);
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        QFilter statusFilter = new QFilter("org.status", "=", "C");
        QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
        QFilter isctrlunitFilter = new QFilter("isctrlunit", "=", isctrlunit);
        // Every row must be in the view, unfrozen, in status "C", enabled and have the requested
        // isctrlunit value; the same conditions are reused for the descendant query in step 2.
        QFilter[] filters = {orgFilter, freezeFilter, statusFilter, enableFilter, viewFilter, isctrlunitFilter};

        // 1 收集不相互包含的下级组织长编码
        String parentLongNumber = null;
        List<String> parentLongnumberList = new ArrayList<>();
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSubordinateOrgs", "bos_org_structure", "longnumber", filters, "longnumber");
        try (DataSet dataSet1 = dataSet) {
            for (Row row : dataSet1) {
                String longnumber = row.getString("longnumber");
                if (StringUtils.isBlank(longnumber)) {
                    continue;
                }
                // Rows come ordered by longnumber, so a descendant always follows its ancestor;
                // comparing only with the last kept prefix is enough to drop direct orgs nested
                // under one already chosen.
                if (parentLongNumber != null && longnumber.startsWith(parentLongNumber)) {
                    continue;
                }
                // The "!" separator is appended so the prefix matches descendants only: "01!02"
                // becomes "01!02!", which matches "01!02!05" but not "01!021" and not "01!02"
                // itself.
                parentLongNumber = longnumber + "!";
                parentLongnumberList.add(parentLongNumber);
            }
        }

        // 2 根据长编码，返回对应下级组织 ID 列表
        Set<Long> childOrgIds = new HashSet<>();
        for (String longnumber : parentLongnumberList) {
            // Prefix match on the stored path; one query runs per kept prefix, so descendants of
            // every direct org are found without a query per tree level.
            QFilter longnumberFilter = new QFilter("longnumber", "like", longnumber + "%");
            filters = new QFilter[]{longnumberFilter, freezeFilter, statusFilter, enableFilter, viewFilter, isctrlunitFilter};
            DataSet dataSet1 = QueryServiceHelper.queryDataSet("kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSubordinateOrgs.longnumber","bos_org_structure", "org", filters, null);
            try (DataSet dataSet2 = dataSet1) {
                for (Row row : dataSet2) {
                    // A set removes ids reached through more than one prefix; the ids are then
                    // returned as a list in no particular order.
                    childOrgIds.add(row.getLong("org"));
                }
            }
        }
        result.addAll(childOrgIds);
        return result;
    }


    /**
     * 实时的版本生成自身创建组织及创建组织下级的科目
     *
     * @param account
     * @param parent
     * @param subOrgId
     * @return
     */
    public static boolean saveSelfSubAccount(DynamicObject account, DynamicObject parent, Object subOrgId, Object masterId) {
        // Deep clone so the new version gets its own entries and the source account stays
        // untouched; clearing the id afterwards makes the save create a new record instead of
        // overwriting the source.
        CloneUtils clone = new CloneUtils(true, true);
        DynamicObject newAcct = (DynamicObject) clone.clone(account);
        newAcct.set("id", null);
        newAcct.set("masterid", masterId);
        newAcct.set("parent", parent);
        // Both the reference and its id column are set so the saved record points to the passed
        // parent version.
        newAcct.set("parent_id", parent.get("id"));
        newAcct.set("createorg_id", subOrgId);
        newAcct.set("org_id", subOrgId);

        // 添加版本和参照
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{newAcct});

        // 保存参照
        if (saveObjs != null && saveObjs.length > 0) {
            // The _r3 reference row is written for the object returned by the save, and its table
            // name is derived from the parent's entity alias and route key.
            saveBaseDataRef(parent.getDataEntityType().getAlias(), parent.getDataEntityType().getDBRouteKey(),(DynamicObject)saveObjs[0]);
        }

        String ctrlStrategy = parent.getString("ctrlstrategy");
        // Set after saving, so the stored record keeps the cloned strategy; the change only
        // affects the in-memory object that saveBaseDataUseReg reads when choosing how to clear
        // caches, while the register rows receive the parent's code passed as ctrlStrategy.
        if ("5".equals(ctrlStrategy)){
            newAcct.set("ctrlstrategy", "7");
        }
        // 添加使用范围及基础资料刷新
        Long newPK = (Long)newAcct.getPkValue();
        List<Long> useOrgSet = new ArrayList<>();
        // subOrgId is cast to Long here, so callers must pass a Long; any other type throws
        // ClassCastException.
        useOrgSet.add((Long)subOrgId);
        saveBaseDataUseReg(newAcct, subOrgId, subOrgId, useOrgSet, ctrlStrategy);
        return true;
    }



    /**
     * 保存参照
     * @param baseDataTableName 基础资料表名
     * @param dbRouteKey
     * @param saveObj 保存后主数据Obj对象
     */
    public static void saveBaseDataRef(String baseDataTableName, String dbRouteKey, DynamicObject saveObj) {
        // Table name is the entity alias plus "_r3", and the primary key is concatenated into the
        // insert text with frefstatus '1'.
        String bsaeDataR3TableName = baseDataTableName + "_r3";
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String insertSql = "insert into " + bsaeDataR3TableName + "(fid,frefstatus) values(" + saveObj.getPkValue() + ",'1')";
        // 事务
        try (TXHandle h = TX.requiresNew()) {
            try {
                DB.execute(dbRoute, insertSql, (Object[])null);
            } catch (Exception e) {
                logger.error(e);
                h.markRollback();
            }
        }
    }

    /**
     * 保存基础资料使用范围
     *
     * @param dataInfo 基础资料对象
     * @param createOrgID 创建组织
     * @param adminOrgID 管理组织
     * @param useOrgList 使用组织列表
     * @param ctrlStrategy 控制策略
     */
    public static void saveBaseDataUseReg(DynamicObject dataInfo, Object createOrgID, Object adminOrgID,
            List<Long> useOrgList, String ctrlStrategy)
    {
        // Copying into a set removes duplicate org ids, so each use org produces one delete and
        // one insert.
        Set<Long> useOrgSet = new HashSet<>(16);

        for (Long useOrgID : useOrgList) {
            useOrgSet.add(useOrgID);
        }

        DBRoute dbRoute = null;
        String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
        dbRoute = DBRoute.of(dbRouteKey);

        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        // Register table name is the entity alias with "UseReg" appended, so this method works for
        // whatever entity dataInfo belongs to.
        String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
        String deleteSql = "delete from " + bsaeDataUseRegTableName + " where fuseorgid = ? and FDataID = ? ";
        List<Object[]> paramsList = new ArrayList<>(useOrgSet.size());
        Object params[] = null;
        for (Long useOrgId : useOrgSet) {
            params = new Object[]{useOrgId, dataInfo.getPkValue()};
            paramsList.add(params);
        }

        // 事务
        try (TXHandle h = TX.required()) {
            // Deleting the (use org, data) rows first keeps a later insert of the same pair from
            // duplicating; TX.required joins an active transaction or starts one.
            DB.executeBatch(dbRoute, deleteSql, paramsList);
        }

        // Every inserted row is marked as not assigned ('0'), with the given create and admin orgs
        // and the strategy argument.
        String insertSql = "insert into " + bsaeDataUseRegTableName + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign) values(?, ?, ?, ?, ?,'0')";
        paramsList = new ArrayList<>(useOrgSet.size());
        params = null;
        for (Long useOrgId : useOrgSet) {
            params = new Object[]{useOrgId, dataInfo.getPkValue(), createOrgID, adminOrgID, ctrlStrategy};
            paramsList.add(params);
        }

        // 事务
        try (TXHandle h = TX.required()) {
            DB.executeBatch(dbRoute, insertSql, paramsList);
        }

        // 清理使用范围缓存
        String ctrlstrategy = dataInfo.getString("ctrlstrategy");
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String entityID = dataInfo.getDataEntityType().getName();
        //5策略，全局共享
        if ("5".equals(ctrlstrategy)){
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityID);
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityID);
        }else if ("6".equals(ctrlStrategy)){
            // Failures in this branch, such as a missing useorg, are logged without rethrowing, so
            // the register rows written above stay in place.
            try {
                DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityID);
                if( null != ctrlview ){
                    DynamicObject useorg = dataInfo.getDynamicObject("useorg");
                    Long ctrlviewid = (Long)ctrlview.getPkValue();
                    Long useorgid = (Long)useorg.getPkValue();

                    // Gets the use org, every descendant in the control view and the use org
                    // itself, read live rather than from the org cache, so freshly changed
                    // structure is covered.
                    List<Long> orgList = getDirectSubordinateOrgList(ctrlviewid, useorgid );
                    String key = null;
                    for (Long org: orgList) {
                        // Cache key is the entity name followed directly by the org id, for
                        // example entity "E" and org 100 give "E100".
                        key = entityID + org;
                        BaseDataCtrlCacheMrg.clearCache(type, key);
                        BaseDataCtrlCache.clearBaseDataUseRange(entityID, org);
                    }
                }
            }
            catch(Exception ex ){
                logger.error("BaseDataServiceHelper.saveBaseDataUseReg" + ex.getMessage());
            }
        }else{
            String key = null;
            // Iterates the original list, not the deduplicated set, so a repeated org is simply
            // cleared twice.
            for (Long useOrgId : useOrgList) {
                key = entityID + useOrgId;
                BaseDataCtrlCacheMrg.clearCache(type, key);
                BaseDataCtrlCache.clearBaseDataUseRange(entityID, useOrgId);
            }
        }
    }

    /**
     * 判断更改过后的科目名称是否与数据库中的名称不一致
     *
     * @param account
     * @param accountDB
     * @return
     */
    public static boolean isNameChanged(DynamicObject account, DynamicObject accountDB) {
        //修改了名称
        boolean isChange = false;
        // Finds whether "name" is among the properties flagged as changed by the business layer,
        // stopping at the first match.
        for (IDataEntityProperty iDataEntityProperty : account.getDataEntityState().getBizChangedProperties()) {
            String changeKey = iDataEntityProperty.getName();
            if (changeKey.equals("name")) {
                isChange = true;
                break;
            }
        }
        // Both conditions are needed: a name edited and then typed back to its stored value is
        // flagged as changed but equal, so the method returns false.
        if (isChange && !account.getString("name").equals(accountDB.getString("name"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否是最新版本
     *
     * @param account
     * @return
     */
    public static boolean isLatestAccount(DynamicObject account, long id) {
        if (account == null) {
            // With no object passed, the version is loaded by id; otherwise id is ignored.
            account = BusinessDataServiceHelper.loadSingle(id, "bd_accountview");
        }
        Date endDate = account.getDate("enddate");
        // Latest means an end date at or after the LATEST_VERSION_DATE instant; any earlier end
        // date, including the same day at an earlier time, counts as historical.
        return !endDate.before(getEndDate());
    }


    /**
     * 根据使用组织查询 所有的科目id，
     *
     * @param useOrgIds
     * @return
     */
    public static Set<Long> queryAllAccIdsByUseOrgs(Collection<Long> useOrgIds, boolean includeShareAcc,QFilter otherAccountFilter) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(otherAccountFilter);
        // First collects every account id the caller's filter admits; if none match, the method
        // returns before any organization is considered.
        Set<Long> accIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview", filters.toArray(new QFilter[0]), null, -1)
                .stream().map(x -> (Long) x).collect(Collectors.toSet());
        Set<Long> resultSet = new HashSet<>(10);
        if (CollectionUtils.isEmpty(accIds)){
            return resultSet;
        }
        // Org ids are split into batches whose size comes from a system parameter (default 1000),
        // so 2500 orgs run three range queries of 1000, 1000 and 500 and their results are
        // unioned.
        int batchSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.util.BizHappenUtils.batchOrgSize", 1000);
        long tick = System.currentTimeMillis();
        List<Long> orgList = new ArrayList<>(useOrgIds);
        List<List<Long>> batchPartition = Lists.partition(orgList, batchSize);
        for (List<Long> batchOrg: batchPartition) {
            Set<Long> res = queryUseAccts(accIds,batchOrg);
            resultSet.addAll(res);
        }
        if (DebugTrace.enable()){
            logger.info("queryUseAccts cost:{}",(System.currentTimeMillis() - tick));
        }

        //包含共享科目
        if (includeShareAcc){
            // Shared accounts with strategy "5" and status "C" that pass the caller's filter are
            // added regardless of the org list, because no range row is required for them.
            QFilter shareFilter = new QFilter("ctrlstrategy", "=", Character.valueOf('5')).and("status", "=", "C");
            Set<Long> shareAccIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                new QFilter[]{otherAccountFilter,shareFilter}, null, -1)
                .stream().map(x -> (Long) x).collect(Collectors.toSet());
            resultSet.addAll(shareAccIds);
        }
        return resultSet;

    }

    /**
     * 查询指定组织范围内使用的科目id
     * @param accIds
     * @param useOrgIds
     * @return
     */
    protected static Set<Long> queryUseAccts(Set<Long> accIds,Collection<Long> useOrgIds){
        Set<Long> resultSet = new HashSet<>(10);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // SqlBuilder.appendIn adds a parameterized IN list for both the account ids and the org
        // ids; distinct keeps each account once even when several orgs use it.
        sqlBuilder.append("select  distinct fdataid id from t_bd_account_u  where ");

        sqlBuilder.appendIn(" fdataid  ", accIds.toArray());
        sqlBuilder.appendIn(" and fuseorgid ", useOrgIds.toArray());
        try (DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sqlBuilder)) {
            for (Row row : dataSet) {
                resultSet.add(row.getLong("id"));
            }
        }
        return resultSet;
    }


    /**
     * 根据组织 查询 相应的科目id信息
     * @param useOrgIds
     * @return
     */
    @Deprecated
    public static Set<Long> queryAllAccIdsByUseOrgs(Collection<Long> useOrgIds){
        // An empty or null org collection fails with IllegalArgumentException before any SQL is
        // built.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(useOrgIds));
        Long[] useOrgIdSet = new HashSet<>(useOrgIds).toArray(new Long[0]);

        StringBuilder sql = new StringBuilder("SELECT distinct fdataid id FROM T_BD_ACCOUNT_U WHERE fuseorgid IN (");
        // One placeholder per distinct org id: three orgs produce "IN (?,?,?)", with the
        // deduplicated ids bound in the same order.
        for (int j = 0; j < useOrgIdSet.length; j++) {
            sql.append(j > 0 ? ",?" : "?");
        }
        sql.append(") ");
        Set<Long> accIds = new HashSet<>(8);
        try (DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL),
            sql.toString(), (useOrgIdSet))) {

            for (Row row : dataSet) {
                accIds.add(row.getLong("id"));
            }
        }
        return accIds;
    }

    /**
     * 查询各个组织的拥有的相应科目的使用范围
     *
     * @param useOrgIds
     * @param accNumber
     * @param masterId
     * @return
     */
    public static Set<Tuple<Long, Long>> listOrgUsedAccRelation(Collection<Long> useOrgIds, String accNumber,
        long masterId) {
        Preconditions.checkArgument(!CollectionUtils.isEmpty(useOrgIds));
        Preconditions.checkArgument(StringUtils.isNotEmpty(accNumber));

        Long[] useOrgIdSet = new HashSet<>(useOrgIds).toArray(new Long[0]);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT u.fdataid id, u.fuseorgid FROM T_BD_ACCOUNT_U AS u INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid");
        // The master id and end-date literal are written into the SQL text, and the number goes in
        // as the first bound parameter.
        sql.append(" WHERE c.fmasterid = ").append(masterId);
        sql.append(" AND c.fnumber = ? ");
        sql.append(" AND c.fenddate = to_date('").append(AccountVersionUtil.LATEST_VERSION_DATE).append("') ");
        sql.append(" AND u.fuseorgid IN (");
        for (int j = 0; j < useOrgIdSet.length; j++) {
            sql.append(j > 0 ? ",?" : "?");
        }
        sql.append(") ");
        // 科目编码参数在前，组织参数在后
        Object[] params = new Object[useOrgIdSet.length + 1];
        params[0] = accNumber;
        System.arraycopy(useOrgIdSet, 0, params, 1, useOrgIdSet.length);

        Set<Tuple<Long, Long>> accOrgRelation = new HashSet<>(8);
        try (DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql.toString(),
                params)) {
            for (Row row : dataSet) {
                accOrgRelation.add(new Tuple<>(row.getLong("id"), row.getLong("fuseorgid")));
            }
        }
        return accOrgRelation;
    }


    /**
     * 查询指定组织范围 各科目使用范围
     * @param masterId  科目master
     * @param useOrgId  使用组织
     * @return
     */
    public static Map<Long, Set<Long>> listAccOrgDomainAccRelation(long masterId,long useOrgId){
        BiTreeNode<Long, OrgVO> useOrgTree =
                BDUtil.buildSubTreeByOrgId(10, Optional.of(useOrgId));
        // The org domain is the subtree of useOrgId built by BDUtil, flattened to its node ids;
        // the account query covers every version of the master used by any org in it.
        List<Object> useOrgDomain = new ArrayList<>(useOrgTree.collect(BiTreeNode::getId));

        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT u.fdataid id, u.fuseorgid FROM T_BD_ACCOUNT_U AS u INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE ");
        sql.append(" c.fmasterid = ?", masterId);
        sql.appendIn(" AND u.fuseorgid ",useOrgDomain);
        Map<Long, Set<Long>> accOrgRelation = new HashMap<>(8);
        try (DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql)) {
            for (Row row : dataSet) {
                long accId = row.getLong("id");
                long orgId = row.getLong("fuseorgid");
                // Builds account id to the set of orgs whose range rows include it; the register
                // query below adds its orgs to the same sets, so the result unites effective range
                // and registration.
                if (null == accOrgRelation.get(accId)){
                    accOrgRelation.put(accId,new HashSet<>(8));
                }
                accOrgRelation.get(accId).add(orgId);
            }
        }

        sql = new SqlBuilder();
        sql.append("SELECT u.fdataid id, u.fuseorgid FROM T_BD_ACCOUNTUSEREG AS u");
        sql.append(" INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE ");
        sql.append(" c.fmasterid = ?", masterId);
        sql.appendIn(" AND u.fuseorgid ",useOrgDomain);
        try (DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql)) {
            for (Row row : dataSet) {
                accOrgRelation.computeIfAbsent(row.getLong("id"),k -> new HashSet<>())
                        .add(row.getLong("fuseorgid"));
            }
        }
        return accOrgRelation;
    }

    /**
     * 返回科目使用登记中除创建组织外的使用组织id
     *
     * @param accId
     * @param creatorOrgId
     * @return
     */
    public static List<Long> getAssignRecordIds(long accId, long creatorOrgId) {

        // Both ids are concatenated into the SQL text, so this method takes primitives only; rows
        // are not made distinct, so an org with several register rows repeats in the list.
        String sql = " SELECT  mu.fuseorgid uoid from t_bd_accountusereg mu " +
                " where mu.fdataid = " + accId +
                " and mu.fuseorgid <> " + creatorOrgId;

        String dbRouteKey = EntityMetadataCache.getDataEntityType("bd_accountview").getDBRouteKey();
        return DB.query(DBRoute.of(dbRouteKey), sql, null, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> list = new ArrayList<>(8);
                // Reads the first column by position, so the select list order matters.
                while (rs.next()) {
                    // 获取列
                    list.add(rs.getLong(1));
                }
                return list;
            }
        });
    }


    /**
     * 过滤出子科目在同一开始日无上一版本的父科目，返回父科目id到子科目id集合的映射
     *
     * @param accIds 要修改科目id
     */
    public static Map<Long, Set<Long>>  filterAccountsNoChildVersioning(Collection<Long> accIds,long operateOrg) {
        if (CollectionUtils.isEmpty(accIds)){
            // Empty or null input returns the shared immutable empty map, which callers must not
            // modify.
            return Collections.emptyMap();
        }
        String pidsStr = String.join(",", accIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet()));
        StringBuilder acctsqlStr = new StringBuilder();
        acctsqlStr
                .append("select t1.fparentid parentid,t1.fid fid from t_bd_account t1,t_bd_account t2 where t2.fid=t1.fparentid and t1.fstartdate=t2.fstartdate ");
        acctsqlStr.append(" and t1.fparentid in (").append(pidsStr).append(") ");
        acctsqlStr.append(" and t1.fcreateorgid=").append(operateOrg);
        acctsqlStr.append(
                " and not exists (select 1 from t_bd_account where fmasterid=t1.fmasterid and fenddate=t1.fstartdate and flevel=t1.flevel)");
        Map<Long,Set<Long>> parentSubIds = new HashMap<>(8);
        try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), acctsqlStr.toString())) {
            Row row = null;
            Set<Long> subIds;
            while (dt.hasNext()) {
                row = dt.next();
                // Groups surviving children under their parent id; a parent with no such child has
                // no key at all.
                subIds = parentSubIds.computeIfAbsent(row.getLong("parentid"),k -> new HashSet<>(8));
                subIds.add(row.getLong("fid"));
            }
        }
        return parentSubIds;
    }

    /**
     * 过滤 余额转入科目的父级科目
     * @return
     */
    public static Map<Long, Set<Long>> filterAccountsWithBalanceDown(Collection<Long>accIds,long operateOrg ) {
        if (CollectionUtils.isEmpty(accIds)) {
            // Returns the raw immutable empty map from Collections, which callers must not modify.
            return Collections.EMPTY_MAP;
        }
        String pidsStr = String.join(",", accIds.stream().map(String::valueOf).collect(Collectors.toSet()));
        StringBuilder sql = new StringBuilder();
        sql.append(
                "select t1.fparentid parentid,t1.fid fid from t_bd_account t1,t_bd_account t2 where t1.fcreateorgid=");
        sql.append(operateOrg);
        // A child qualifies when another record of the same master and organization, at a
        // different level, ends exactly on the child's start date, so the child's preceding record
        // sat at another level of the tree.
        sql.append(
                " and t1.fmasterid=t2.fmasterid and t1.forgid=t2.forgid and t1.flevel<>t2.flevel and t1.fstartdate=t2.fenddate ");
        sql.append(" and t1.fparentid in (").append(pidsStr).append(')');
        Map<Long, Set<Long>> parentIdAddsubIds = new HashMap<>(8);
        try (DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql.toString())) {
            Row row = null;
            Set<Long> subIds;
            while (dt.hasNext()) {
                row = dt.next();
                subIds = parentIdAddsubIds.computeIfAbsent(row.getLong("parentid"), k -> new HashSet<>(8));
                subIds.add(row.getLong("fid"));
            }
        }
        return parentIdAddsubIds;
    }

    /**
     * 判断对应科目是否被其它组织定制
     * @param accId
     * @param specificOrgs 只判断该组织集合
     * @return
     */
    public static boolean isAccountCustomizedByOrgs(long accId, Collection<Long> specificOrgs){
        // True when getCustomizedOrgIds finds at least one exception row for the account, limited
        // to specificOrgs when that collection is non-empty.
        return !getCustomizedOrgIds(accId,specificOrgs).isEmpty();
    }

    /**
     * 判断对应科目哪些组织被下级定制，返回组织name(number) 格式
     * @param accId
     * @param specificOrgs
     * @return
     */
    public static Set<String> getCustomizedOrgInfos(long accId, Collection<Long> specificOrgs){
        Set<String> rtnResult = new HashSet<>(10);
        Set<Long> customizedOrgIds = getCustomizedOrgIds(accId, specificOrgs);
        if (customizedOrgIds.isEmpty()){
            return rtnResult;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "in", customizedOrgIds));
        DynamicObjectCollection result =
                QueryServiceHelper.query("bos_org", "name,number", qfBuilder.toArray());
        for (DynamicObject dyn : result){
            // Each organization is formatted as its name followed by its number in parentheses,
            // for example "N(01)"; the set drops exact duplicates.
            rtnResult.add(dyn.getString("name") + "(" +dyn.getString("number")+ ")");
        }
        return rtnResult;
    }


    /**
     * 查询科目的例外（定制）组织集合，可限定在指定组织内
     * @param accId
     * @param specificOrgs
     * @return
     */
    private static Set<Long> getCustomizedOrgIds(long accId, Collection<Long> specificOrgs) {
        StringBuilder sql = new StringBuilder();
        sql.append("select fuseorgid from t_bd_accountexc ");
        sql.append(" WHERE fdataid = ").append(accId);
        // A null or empty org collection applies no org condition, so every exception org of the
        // account is returned.
        if (!CollectionUtils.isEmpty(specificOrgs)){
            String orgIds =
                    String.join(",",specificOrgs.stream().map(String::valueOf).collect(Collectors.toSet()));
            sql.append(" AND fuseorgid in (").append(orgIds).append(')');
        }
        Set<Long> customizedOrgIds = new HashSet<>();
        try(DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql.toString())){
            for (Row row : dt){
                customizedOrgIds.add(row.getLong("fuseorgid"));
            }
        }
        return customizedOrgIds;
    }



    /**
     * 根据组织和科目判定科目在组织的角度是否为为初始版本
     *
     * @param accId
     * @param accMasterId
     * @param accNumber
     * @return
     */
    @Deprecated
    public static boolean isAccountInitVersion(long accId, long accMasterId, String accNumber) {
        // True when no other record shares both the master id and the number.
        return !QueryServiceHelper.exists("bd_accountview", new QFilter[]{
                new QFilter("masterid", "=", accMasterId), new QFilter("id", "!=", accId),
                new QFilter("number", "=", accNumber)});
    }

    public static boolean isAccountInitVersion(DynamicObject accountVersion,long operateOrgId){
        // A version is treated as initial when findPreviousAccountVersion finds nothing, neither
        // in the operating org nor among assigned versions from a superior org.
        return !findPreviousAccountVersion(accountVersion,operateOrgId).isPresent();
    }

    public static boolean isAccountVersionalized(DynamicObject account){
        return isAccountVersionalized(account.getDate("startdate"));
    }

    public static boolean isAccountVersionalized(Date startDate){
        // Compares to the millisecond, so only a start date exactly equal to the cached
        // INIT_VERSION_DATE instant counts as not versioned.
        return startDate.compareTo(getInitBeginDate()) != 0;
    }

    /**
     *
     * @param accountVersion 科目版本数据(合并组织)
     * @return
     */
    public static Optional<DynamicObject> findPreviousAccountVersion(DynamicObject accountVersion,long operateOrgId){
        // A previous version in the operating org has the same master and number, was created by
        // that org, ends on the day this version starts, and is a different record.
        QFilter lastAccFilter = new QFilter("masterid", "=",accountVersion.getLong("masterid"));
        lastAccFilter.and("createorg","=",operateOrgId);
        lastAccFilter.and("number", "=", accountVersion.getString("number"));
        lastAccFilter.and("enddate", "=", accountVersion.getDate("startdate"));
        lastAccFilter.and("id","!=",accountVersion.getLong("id"));

        DynamicObject lastVersionAcc =
            BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                lastAccFilter.toArray());
        //本组织无上一版本时，查找上级组织下放的版本
        if (Objects.isNull(lastVersionAcc)){
            long accTableId = accountVersion.getLong("accounttable_id");
            String accNumber = accountVersion.getString("number");
            // Falls back to versions assigned to the operating org (fisassign '1') with the same
            // account table and number; rows come ordered by start date ascending.
            String sql =
                String.format("SELECT r.fdataid, r.fcreateorgid FROM t_bd_accountusereg AS r "
                        + " INNER JOIN t_bd_account AS c ON r.fdataid  = c.fid "
                        + "WHERE r.fuseorgid=%s AND r.fisassign='1' "
                        + " AND c.faccounttableid = %s AND c.fnumber = ? order by c.fstartdate asc",
                    operateOrgId, accTableId);
            Map<Long, Long> assignOrgVersionAccMap = new HashMap<>(8);
            try(DataSet dt =
                    DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql,
                            new Object[]{accNumber})) {
                while (dt.hasNext()){
                    Row row = dt.next();
                    long assignOrgId = row.getLong("fcreateorgid");
                    long versionAccId = row.getLong("fdataid");
                    // Keyed by the creating org; because rows are ordered by start date, a later
                    // version from the same creating org overwrites an earlier one, so each org
                    // keeps its latest-starting assigned version.
                    assignOrgVersionAccMap.put(assignOrgId,versionAccId);
                }
            }
            if (!assignOrgVersionAccMap.isEmpty()){
                List<Long> parentOrgIds = BDUtil.getAllSuperiorOrgIds(operateOrgId, false);
                // Superior orgs are tried in the order BDUtil returns them, and the first one that
                // assigned a version wins; that version is loaded directly rather than from the
                // cache.
                for (Long pOrgId : parentOrgIds) {
                    if (Objects.nonNull(assignOrgVersionAccMap.get(pOrgId))) {
                        long lastVersionId = assignOrgVersionAccMap.get(pOrgId);
                        return Optional.of(BusinessDataServiceHelper
                            .loadSingle(lastVersionId, "bd_accountview"));
                    }
                }
            }
        }
        return Optional.ofNullable(lastVersionAcc);
    }

    public static Optional<Long> getParentAssignAccId(long operateOrgId,long accMasterId,final String accNumber){
        // Reads versions of the master and number that have range rows, keyed by creating org;
        // with several versions from one creating org the last row read wins, and the query has no
        // ORDER BY.
        String sql =
            String.format("SELECT u.fdataid, a.fcreateorgid FROM t_bd_account_u AS u "
                    + " INNER JOIN t_bd_account AS a ON u.fdataid  = a.fid "
                    + "WHERE a.fmasterid=%s AND a.fnumber = ? ",
                accMasterId);
        Map<Long, Long> creatorOrgAccIdMap = new HashMap<>(8);
        try(DataSet dt =
                DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql,
                        new Object[]{accNumber})) {
            while (dt.hasNext()){
                Row row = dt.next();
                long creatorOrgId = row.getLong("fcreateorgid");
                long accId = row.getLong("fdataid");
                creatorOrgAccIdMap.put(creatorOrgId,accId);
            }
        }
        if (!creatorOrgAccIdMap.isEmpty()){
            // The first superior org, in BDUtil order, that created one of these versions supplies
            // the id; no match returns an empty Optional.
            List<Long> parentOrgIds = BDUtil.getAllSuperiorOrgIds(operateOrgId, false);
            for (Long pOrgId : parentOrgIds) {
                if (Objects.nonNull(creatorOrgAccIdMap.get(pOrgId))) {
                    long lastAssignAccId = creatorOrgAccIdMap.get(pOrgId);
                    return Optional.of(lastAssignAccId);
                }
            }
        }
        return Optional.empty();
    }


    /**
     * 查询组织下指定科目的直接下级最新版本科目
     * @param orgId
     * @param accountTableId
     * @param accLongNumber
     * @param level
     * @return
     */
    public static DataSet getAllDirectSubordinateAccounts(long orgId, long accountTableId, String accLongNumber,
            int level) {
        // Returns null rather than an empty DataSet for org 0 or a blank long number, so callers
        // must null-check before iterating and close the DataSet otherwise.
        if (orgId == 0 || StringUtils.isBlank(accLongNumber)) {
            return null;
        }

        // Children are found by long-number prefix plus one level down and restricted to latest
        // versions; for long number "1001" at level 1, this asks for level-2 versions whose long
        // number starts with "1001".
        QFilter filter = new QFilter("longnumber", "like", accLongNumber + "%");
        filter.and("level", "=", level + 1);
        filter.and("enddate","=",getEndDate());
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(filter);

        String fields = String.join(",", "isallowca", "accrualdirection", "ismanual", "acnotice","ischangecurrency",
                "isqty","acctcurrency");
        return AccountUtils.queryAccountDataSet(orgId, accountTableId, fields, filters);
    }

    /**
     * 实时获取组织下级组织所创建的最新版本科目
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param accountNumber 科目编码
     * @return
     */
    public static DataSet getAllSubordinateOrgAccounts(long orgId, long accountTableId, String accountNumber) {
        if (orgId == 0 || StringUtils.isBlank(accountNumber)) {
            return null;
        }

        //下级组织
        List<Long> allSubordinateOrgList =
                OrgUnitServiceHelper.getAllSubordinateOrgs("10",
                        Collections.singletonList(orgId), false);
        if (allSubordinateOrgList.isEmpty()){
            return null;
        }
        String fields = String.join(",", "isallowca", "accrualdirection", "ismanual", "acnotice","ischangecurrency",
                "isqty","acctcurrency");
        // The subordinate ids are queried in batches for latest versions with the same number and
        // table that those orgs created, and BatchProcessUtil combines the per-batch results into
        // the returned DataSet.
        return BatchProcessUtil.batchQueryDataSet(allSubordinateOrgList, batchOrgs -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("createorg", "in",batchOrgs);
            qfBuilder.add("number", "=", accountNumber);
            qfBuilder.add("accounttable", "=", accountTableId);
            qfBuilder.add("enddate","=",getEndDate());
            return QueryServiceHelper.queryDataSet("AccountVersionUtil#getAllSubordinateOrgAccounts",
                        "bd_accountview", fields, qfBuilder.toArray(), null);
        });
    }

    /**
     * 根据组织和科目编码获取当前版本科目的id
     *
     * @param orgId 组织id
     * @param number 科目编码
     * @return
     */
    @Deprecated
    public static Long getCurVersionPid(long orgId, String number){
        // Restricts to versions visible to the org through the base data filter, then keeps the
        // latest one with the given number; queryOne returning null makes the next line throw
        // NullPointerException.
        QFilter forg = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",Long.valueOf(orgId));
        QFilter fenddate = new QFilter("enddate", "=", getEndDate());
        QFilter fnumber = new QFilter("number","=",number);
        DynamicObject acct = QueryServiceHelper.queryOne("bd_accountview","id",new QFilter[]{forg,fnumber,fenddate});
        return acct.getLong("id");
    }


    /**
     * 获取指定组织科目版本域下的父科目(最新版本或启用版本)
     * @param acctDyn
     * @param useOrgId
     * @param selectProps
     * @param forceLatestVersion 是否只获取最新版本
     * @return
     */
    public static DynamicObject getParentAcct(DynamicObject acctDyn,long useOrgId,
                                              Optional<String> selectProps,boolean forceLatestVersion){
        // A top-level account has no parent, so null is returned.
        if (acctDyn.getDynamicObject("parent") == null){
            return null;
        }
        long acctTableId = acctDyn.getLong("accounttable_id");
        // The parent is located by number, not by the referenced id, so the version returned is
        // the one visible to useOrgId in the same table under the date rule below.
        String pnumber = acctDyn.getDynamicObject("parent").getString("number");

        QFilter fnumber = new QFilter("number","=",pnumber);
        QFilter baseFilter = AccountUtils.getAccountDataFilter(useOrgId,acctTableId);
        QFilter fDate = buildAccVersionEndDateFilter(acctDyn, forceLatestVersion);
        QFilter allFilter = fnumber.and(baseFilter).and(fDate);
        if (selectProps.isPresent()){
            return BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                selectProps.get(),allFilter.toArray());
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",allFilter.toArray());
    }

    /**
     *  获取指定组织科目版本域下的子科目(最新版本或启用版本)
     * @param acctDyn
     * @param useOrgId
     * @param selectProps
     * @param forceLatestVersion
     * @return
     */
    public static DynamicObject[] getChildAccts(DynamicObject acctDyn,long useOrgId,
                                                Optional<String> selectProps,boolean forceLatestVersion){
        long acctTableId = acctDyn.getLong("accounttable_id");
        QFilter flongNumber = new QFilter("longnumber","like",acctDyn.getString("longnumber") + "%");
        // Direct children only: long-number prefix plus exactly one level deeper, for example
        // level 2 under a level-1 account.
        QFilter flevel = new QFilter("level", "=",acctDyn.getInt("level") + 1);
        QFilter fDate = buildAccVersionEndDateFilter(acctDyn, forceLatestVersion);
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(fDate);
        filters.add(flongNumber);
        filters.add(flevel);
        Set<Long> accPks = AccountUtils.queryAccountIds(useOrgId,acctTableId,filters);
        // No matching children returns an empty array rather than null.
        if (accPks.isEmpty()){
            return new DynamicObject[0];
        }
        if (selectProps.isPresent()){
            QFilter qFilter = new QFilter("id", "in", accPks);
            return  BusinessDataServiceHelper.load("bd_accountview",selectProps.get(),qFilter.toArray());
        }
        return BusinessDataServiceHelper.load(accPks.toArray(new Long[0]),
            EntityMetadataCache.getDataEntityType("bd_accountview"));
    }

    private static QFilter buildAccVersionEndDateFilter(DynamicObject acctDyn, boolean forceLatestVersion) {
        QFilter fDate;
        // With forceLatestVersion only latest versions match; otherwise the date rule depends on
        // whether the given version is itself the latest.
        if (forceLatestVersion){
            fDate = new QFilter("enddate","=",getEndDate());
        }else{
            Date endDate = acctDyn.getDate("enddate");
            if (endDate.compareTo(getEndDate()) == 0){
                fDate = new QFilter("enddate","=",endDate);
            }else{
                // For a historical version ending at E, matches versions with start before E and
                // end on or after E, that is those in force on E; a version starting exactly on E
                // is excluded.
                fDate = new QFilter("startdate","<",endDate);
                fDate = fDate.and(new QFilter("enddate",">=",endDate));
            }
        }
        return fDate;
    }

    /**
     * 判断本组织是否不存在该科目同编码的其他版本
     *
     */
    public static boolean personalize(Long orgId, Long masterId, Long dataId,String number) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("createorg", "=", orgId));
        qfBuilder.add(new QFilter("masterid", "=", masterId));
        qfBuilder.add(new QFilter("id", "!=", dataId));
        qfBuilder.add(new QFilter("number", "=", number));
        // True when the org created no other record with the same master and number.
        return !QueryServiceHelper.exists("bd_accountview", qfBuilder.toArray());
    }

    /**
     * 本级组织是否存在同主数据但编码不同的科目版本
     * @param orgId
     * @param masterId
     * @param dataId
     * @param number
     * @return
     */
    public static boolean isVersionedChildAccount(Long orgId, Long masterId, Long dataId,String number) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("createorg", "=", orgId));
        qfBuilder.add(new QFilter("masterid", "=", masterId));
        qfBuilder.add(new QFilter("id", "!=", dataId));
        qfBuilder.add(new QFilter("number", "!=", number));
        // True when the org created another record of the same master under a different number.
        return QueryServiceHelper.exists("bd_accountview", qfBuilder.toArray());
    }

    /**
     * 查询版本科目已分配的原始组织
     */
    public static Set<Long> queryAssignedRawOrgIds(long accId){
        // Keeps orgs that appear in both the range table and the register for the account; the id
        // is formatted into the SQL text.
        String sql = String.format("SELECT distinct u.fuseorgid FROM t_bd_account_u AS u "
            + " INNER JOIN t_bd_accountusereg AS reg ON u.fuseorgid = reg.fuseorgid AND u.fdataid = reg.fdataid "
            + " WHERE u.fdataid = %s ",accId);
        Set<Long> orgIds = new HashSet<>(8);
        try(DataSet dt =
                DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql)) {
            while (dt.hasNext()){
                Row row = dt.next();
                orgIds.add(row.getLong("fuseorgid"));
            }
        }
        //过滤出核算组织范围内的组织
        if (!orgIds.isEmpty()){
            Set<Long> accountingOrgs = BDUtil.getAllAccountingOrgs();
            // Only orgs BDUtil reports as accounting orgs survive; this filter is skipped when
            // nothing was found.
            orgIds.retainAll(accountingOrgs);
        }
        return orgIds;
    }


    public static Map<Long,Set<Long>> queryBatchAssignedRawOrgIds(Collection<Long> accIds){
        Preconditions.checkArgument(!CollectionUtils.isEmpty(accIds));
        String sql = String.format("SELECT u.fdataid, u.fuseorgid FROM t_bd_account_u AS u "
            + " INNER JOIN t_bd_accountusereg AS reg ON u.fuseorgid = reg.fuseorgid AND u.fdataid = reg.fdataid "
            + " WHERE u.fdataid in (%s)",StringUtils.join(accIds.toArray(new Long[0]), ","));
        Map<Long, Set<Long>> accOrgsMap = new HashMap<>(8);
        try(DataSet dt =
                DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), sql)) {
            while (dt.hasNext()){
                Row row = dt.next();
                long accId = row.getLong("fdataid");
                accOrgsMap.putIfAbsent(accId,new HashSet<>(8));
                accOrgsMap.get(accId).add(row.getLong("fuseorgid"));
            }
        }
        // Every requested id ends up as a key; ids with no rows map to the immutable empty set,
        // which callers must not modify.
        accIds.stream().filter(x -> !accOrgsMap.containsKey(x))
            .forEach(x -> accOrgsMap.put(x,Collections.emptySet()));
        return accOrgsMap;
    }

    /**
     * 查询对应组织版本的最新科目版本
     * @param masterId 科目主数据id
     * @param accNumber 科目编码
     * @param selectProps 查询字段
     * @param useOrgId 组织id
     * @return
     */
    @Deprecated
    public static Optional<DynamicObject> getAccountLatestVersion(long masterId,String accNumber,long useOrgId,String selectProps){
        // Latest, enabled version of the master and number visible to the org; Optional.empty when
        // queryOne finds none.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("enable","=",Boolean.TRUE);
        qfBuilder.add("number","=",accNumber);
        qfBuilder.add("masterid","=",masterId);
        qfBuilder.add("enddate","=",getEndDate());
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview",useOrgId));
        return Optional.ofNullable(QueryServiceHelper
            .queryOne("bd_accountview", selectProps, qfBuilder.toArray()));
    }

    /**
     * 获取科目的全部版本记录集合
     * @param masterId
     * @param accNumber
     * @param useOrgId
     * @param selectProps
     * @return
     */
    @Deprecated
    public static DynamicObjectCollection listAccountFullVersion(long accId,long masterId,String accNumber,long useOrgId,String selectProps){
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("enable","=",Boolean.TRUE);
        // The number condition is applied only when the org has versions of this master under
        // another number; otherwise every enabled version of the master visible to the org is
        // returned, ordered by start date.
        if (isVersionedChildAccount(useOrgId,masterId,accId,accNumber)){
            qfBuilder.add("number","=",accNumber);
        }
        qfBuilder.add("masterid","=",masterId);
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview",useOrgId));
        return QueryServiceHelper.query("bd_accountview",selectProps,qfBuilder.toArray(),"startdate");
    }

    /**
     * 根据科目id批量取名称
     * @param accountIds
     * @return
     */
    public static Map<Long, String> getAccountNameByIds(Collection<Long> accountIds) {
        // Accounts not found are simply absent from the returned map.
        QFilter idfilter = new QFilter("id", "in", accountIds);
        Map<Long, String> accountIdNameMap = new HashMap<>(8);
        try (DataSet dataSetSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getNumberByIds",
                "bd_accountview", "id,name", idfilter.toArray(), null);) {
            for (Row row : dataSetSet) {
                accountIdNameMap.put(row.getLong("id"), row.getString("name"));
            }
        }
        return accountIdNameMap;
    }

    /**
     * 根据组织id批量取名称
     * @param orgIds
     * @return
     */
    public static Map<Long, String> getOrgNameByIds(Collection<Long> orgIds) {
        // Organizations not found are simply absent from the returned map.
        QFilter idfilter = new QFilter("id", "in", orgIds);
        Map<Long, String> orgIdNameMap = new HashMap<>(8);
        try (DataSet dataSetSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getOrgNameByIds",
                "bos_org", "id,name", idfilter.toArray(), null);) {
            for (Row row : dataSetSet) {
                orgIdNameMap.put(row.getLong("id"), row.getString("name"));
            }
        }
        return orgIdNameMap;
    }

    /**
     * 两个科目的辅助核算分录条目逐条进行比对，获得有新增的辅助条目并封装返回结果
     * @param newAccount 正在修改的科目
     * @param dbAccount 数据库中的科目
     * @return
     */
    public static List<AssistEntryVO> getAddingAssistList(DynamicObject newAccount,DynamicObject dbAccount) {

        //获得新增了的辅助分录集合
        DynamicObjectCollection newCollection = newAccount.getDynamicObjectCollection("checkitementry");
        DynamicObjectCollection dbCollection = dbAccount.getDynamicObjectCollection("checkitementry");
        // Entries are keyed by assist item id; when an item appears twice, the merge function
        // keeps the first entry.
        Map<Long, DynamicObject> newAssistIdEntryMap =
            newCollection.stream().collect(Collectors.toMap(x -> x.getLong("asstactitem.id"), x -> x, (a, b) -> a));
        Map<Long, DynamicObject> dbAssistIdEntryMap =
            dbCollection.stream().collect(Collectors.toMap(x -> x.getLong("asstactitem.id"), x -> x, (a, b) -> a));
        List<AssistEntryVO> addingAssistList = new ArrayList<>(newAssistIdEntryMap.size());
        for (Map.Entry<Long, DynamicObject> newEntry : newAssistIdEntryMap.entrySet()) {
            //以下为本次修改正在逐条比较的条目信息
            Long newId = newEntry.getKey();
            DynamicObject newAssistEntry = newEntry.getValue();
            boolean newMustInput = newAssistEntry.getBoolean("isrequire");
            boolean newIsLeaf = newAssistEntry.getBoolean("isdetail");
            boolean newIsAc = newAssistEntry.getBoolean("enaccheck");
            DynamicObject dbAssistEntry = dbAssistIdEntryMap.get(newId);
            // An item missing from the stored account is reported with its new flags.
            if (dbAssistEntry == null) {
                //未存在的，表示为新增项
                addingAssistList.add(new AssistEntryVO(newId, newMustInput, newIsLeaf, newIsAc));
            } else {
                //已存在的辅助分录项，判断是否有某一个值由否变成是
                boolean dbMustInput = dbAssistEntry.getBoolean("isrequire");
                boolean dbIsLeaf = dbAssistEntry.getBoolean("isdetail");
                boolean dbIsAc = dbAssistEntry.getBoolean("enaccheck");
                // Reported only when at least one flag turns from false to true; for example
                // stored isrequire false and isdetail true, new isrequire true and isdetail false
                // counts as adding. Removed items and true-to-false changes are not reported.
                boolean noToYes = ((!dbMustInput && newMustInput) || (!dbIsLeaf && newIsLeaf) || (!dbIsAc && newIsAc)) ? true : false;
                if (noToYes){
                    addingAssistList.add(new AssistEntryVO(newId, newMustInput, newIsLeaf, newIsAc));
                }
            }
        }
        if (DebugTrace.enable()){
            logger.info("batch_adding_assist sum up with:" + StringUtils.join(new List[]{addingAssistList}));
        }
        return addingAssistList;
    }

    /**
     * 获取此科目所有的辅助核算信息封装到list并返回
     * 去重
     * @param account
     * @return
     */
    public static List<AssistEntryVO> getAllAssistList(DynamicObject account) {
        DynamicObjectCollection newCollection = account.getDynamicObjectCollection("checkitementry");
        Set<Long> existAssists = new HashSet<>(newCollection.size());
        List<AssistEntryVO> assistList = new ArrayList<>(newCollection.size());
        for (DynamicObject newAssistEntry : newCollection) {
            // Deduplicates by assist item id, keeping the first entry's flags and the collection's
            // order.
            Long newId = newAssistEntry.getLong("asstactitem.id");
            if(existAssists.contains(newId)){
                continue;
            }
            existAssists.add(newId);
            boolean newMustInput = newAssistEntry.getBoolean("isrequire");
            boolean newIsLeaf = newAssistEntry.getBoolean("isdetail");
            boolean newIsAc = newAssistEntry.getBoolean("enaccheck");
            assistList.add(new AssistEntryVO(newId, newMustInput, newIsLeaf, newIsAc));
        }
        return assistList;
    }

    /**
     * 判断本次编辑过的科目是否对其下级组织版本化,如明细科目是否是最新版本(版本化)
     * @param specificAcc 待判断版本化的子科目
     * @param childOrgIds 子组织ids(包含自身子组织,包含控制单元)
     * @return
     */
    public static Map<Long, List<DynamicObject>> checkChildOrgAccVersion(DynamicObject specificAcc, Set<Long> childOrgIds){
        Map<Long, List<DynamicObject>> childOrgAccountMap =
                new HashMap<>(8);
        // The cutoff starts at the account's start date; when the org has a period type and a
        // period covers that date, it moves to that period's end date.
        Date enddate = specificAcc.getDate("startdate");

        //获取组织会计期间
        Set<Long> periodType =
                PeriodUtil.getPeriodType(specificAcc.getDynamicObject("org").getLong("id"));
        if (!periodType.isEmpty()) {
            DynamicObject periodByDate = PeriodUtil.getPeriodByDate(specificAcc.getDate("startdate"),
                    periodType.iterator().next());
            if (periodByDate != null){
                enddate = periodByDate.getDate("enddate");
            }
        }

        // Finds enabled versions in the same table used by the child orgs whose end date is after
        // the cutoff and whose number starts with this account's number, so the account and its
        // descendants by number are both included.
        String sql = String.format(
                "SELECT a.fid,a.fnumber,a.fctrlstrategy,u.fuseorgid,a.fenddate,a.fparentid, "
                        + " a.fstartdate FROM t_bd_account AS a "
                        + " INNER JOIN t_bd_account_u AS u ON u.fdataid = a.fid "
                        + " WHERE u.fuseorgid IN (%s) AND a.faccounttableid = %s AND a.fenddate > to_date('%s') "
                        + "AND a.fenable = '%s' AND a.fnumber LIKE ?;",
                StringUtils.join(childOrgIds.toArray(), ","),specificAcc.getLong("accounttable_id"),
                DateUtils.formatString(enddate,"yyyy-MM-dd"), "1");
        DataSet accountDataSet = DB.queryDataSet(BDUtil.class.getName() + "#checkChildOrgAccVersion",
                DBRoute.of("fi"), sql, new Object[]{specificAcc.getString("number") + "%"});
        try (DataSet closing = accountDataSet) {
            if (accountDataSet.isEmpty()) {
                return childOrgAccountMap;
            }
            Map<Long,Long> accUseOrgMap = new HashMap<>(8);
            for (Row row : accountDataSet) {
                // One use org per account id: when an account is used by several child orgs, the
                // last row read decides the group.
                accUseOrgMap.put(row.getLong("fid"), row.getLong("fuseorgid"));
            }
            DynamicObject[] childOrgAccounts = BusinessDataServiceHelper.load("bd_accountview", USED_PROPS,
                    new QFilter[]{new QFilter("id", "in", accUseOrgMap.keySet())});
            // Loaded versions are grouped by that use org; orgs with no matching account have no
            // key.
            Arrays.stream(childOrgAccounts).forEach(x ->
                childOrgAccountMap.computeIfAbsent(accUseOrgMap.get(x.getLong("id")),
                        k -> new ArrayList<>(8)).add(x));
        }
        return childOrgAccountMap;
    }


    /**
     * 版本化时新增的、存在上级科目的科目
     * @param isVersion
     * @param acct
     * @return
     */
    public static boolean isVersionAddLeaf(boolean isVersion,DynamicObject acct){
        // True only when versioning is on, the object is new (not read from the database) and it
        // has a parent.
        if (isVersion && !acct.getDataEntityState().getFromDatabase() && Objects.nonNull(acct.getDynamicObject("parent"))){
            return true;
        }
        return false;
    }



    /**
     * 通过组织查询指定期间内有效科目
     * @param masterIds
     * @param useOrgIds
     * @param startPeriodId
     * @param endPeriodId
     * @param isIncludeDisable
     * @return
     */
    @SdkDeprecated
    public static Set<Long> batchGetAvailableAccIds(Set<Long> masterIds, Set<Long> useOrgIds,long startPeriodId,long endPeriodId,boolean isIncludeDisable){
        DynamicObjectCollection periodDyos = QueryServiceHelper.query("bd_period",
                "begindate,enddate", new QFilter("id","in",new Long[]{startPeriodId,endPeriodId}).toArray(),"id asc");
        Date startDate = periodDyos.get(0).getDate("begindate");
        Date endDate = periodDyos.get(periodDyos.size() - 1).getDate("enddate");
        QFBuilder qfBuilder = new QFBuilder();
        // Overlap test: a version counts when it starts on or before the range end and ends after
        // the range start.
        qfBuilder.add("startdate", "<=", endDate);
        qfBuilder.add("enddate", ">", startDate);
        if (!isIncludeDisable){
            qfBuilder.add("enable", "=", "1");
        }
        qfBuilder.add("masterid","in",masterIds);
        Set<Long> availableAccIds = new HashSet<>(8);
        Set<Long> candidateAccIds = new HashSet<>(8);
        try (DataSet accDs = QueryServiceHelper.queryDataSet("batchGetAvailableAccIds",
                "bd_accountview","id,ctrlstrategy",qfBuilder.toArray(),null)) {
            while (accDs.hasNext()){
                Row accRow = accDs.next();
                long accId = accRow.getLong("id");
                //共享策略则放入结果集，则不需要二次校验
                if ("5".equals(accRow.getString("ctrlstrategy"))){
                    availableAccIds.add(accId);
                }else {
                    candidateAccIds.add(accId);
                }
            }
        }
        //只有共享策略的科目
        if (CollectionUtils.isEmpty(candidateAccIds)){
            return availableAccIds;
        }
        // Range rows are checked in org batches, and any candidate used by any batch org is
        // accepted.
        try(DataSet dataSet = BatchProcessUtil
                .batchQueryDataSet(useOrgIds, batchOrgs -> {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("select distinct fdataid id from t_bd_account_u  where ");
                    sqlBuilder.appendIn(" fdataid  ", candidateAccIds.toArray());
                    sqlBuilder.appendIn(" and fuseorgid ", batchOrgs.toArray());
                    return DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL),
                            sqlBuilder);
                })){
            for (Row row : dataSet) {
                availableAccIds.add(row.getLong("id"));
            }
        }

        // Also adds every account of the given masters that has a register row for one of the
        // orgs; this query does not apply the date or enable conditions used above.
        try(DataSet dataSet1 = BatchProcessUtil
                .batchQueryDataSet(useOrgIds, batchOrgs -> {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("select distinct u.fdataid id from t_bd_accountusereg as u");
                    sqlBuilder.append(" inner join t_bd_account as c on u.fdataid = c.fid where ");
                    sqlBuilder.appendIn(" c.fmasterid ", masterIds.toArray());
                    sqlBuilder.appendIn(" and u.fuseorgid ", batchOrgs.toArray());
                    return DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL),
                            sqlBuilder);
                })){
            for (Row row : dataSet1) {
                availableAccIds.add(row.getLong("id"));
            }
        }
        return availableAccIds;
    }


    /**
     * 是否刷新并重建基础资料使用范围
     */
    public static boolean isRebuildDataUseRangeSystemProperty() {
        // System parameter read on each call; defaults to true, so clearBaseDataCache clears per
        // org unless it is turned off.
        return BillParamUtil.getBooleanValue("P9H6JC5EVP1",
            "fi.bd.account.version.refreshandrebuild",true);
    }

    /**
     * 是否使用新的分配方法，兼容下放组织变动的场景
     * @return
     */
    public static boolean isUseNewAssignMethodSystemProperty(){
        // System parameter read on each call; defaults to false.
        return BillParamUtil.getBooleanValue("P9H6JC5EVP1",
                "fi.bd.account.assign.supportorgmove",false);
    }

    /**
     * 上级组织是否已使用该长编码的科目
     * @param longNumber
     * @param accountTableId
     * @param superOrgIds
     * @return
     */
    public static boolean checkSuperOrgCurrAcc(String longNumber,long accountTableId,List<Long> superOrgIds ){
        SqlBuilder sqlBuilder = new SqlBuilder();
        // True when any version with that long number in the table has a range row for one of the
        // superior orgs; only the first row is fetched.
        sqlBuilder.append(
                "select top 1 fid from t_bd_account a inner join t_bd_account_u b on a.fid = b.fdataid ");
        sqlBuilder.append(" where a.flongnumber = ?", longNumber);
        sqlBuilder.append(" and a.faccounttableid = ? ",accountTableId);
        sqlBuilder.appendIn(" and b.fuseorgid ", superOrgIds.toArray());
        try (DataSet dataSet =
                     DB.queryDataSet("AccountVersionUtil.checkSuperOrgCurrAcc", DBRoute.of(GL), sqlBuilder)) {
            if (dataSet.hasNext()) {
                return true;
            }
            return false;
        }
    }


    /**
     * 判断下级组织是否已移动上级组织
     * @param number
     * @param accountTableId
     * @param useOrgId
     * @param superOrgIds
     * @return
     */
    public static boolean isCurrentOrgMoved(String number,long accountTableId,long useOrgId,List<Long> superOrgIds ){
        SqlBuilder sqlBuilder = new SqlBuilder();
        // True when the use org holds a register row for an account with that number and table
        // whose assign org is one of the given superior orgs.
        sqlBuilder.append(
                "select top 1 fdataid from t_bd_account a inner join t_bd_accountusereg b on a.fid = b.fdataid where ");
        sqlBuilder.append(" a.fnumber = ?", number);
        sqlBuilder.append(" AND b.fuseorgid = ?",useOrgId);
        sqlBuilder.append(" AND a.faccounttableid = ?",accountTableId);
        sqlBuilder.appendIn(" AND b.fassignorgid ", superOrgIds.toArray());
        try (DataSet dataSet =
                     DB.queryDataSet("AccountVersionUtil.isCurrentOrgMoved", DBRoute.of(GL), sqlBuilder)) {
            if (dataSet.hasNext()) {
                return true;
            }
            return false;
        }
    }

    /**
     * 判断科目是否由当前组织在指定科目表中创建
     * @param account
     * @param accTableId
     * @param useorgId
     * @return
     */
    public static boolean isCreatedByCurrOrg(DynamicObject account,long accTableId,long useorgId){
        // Looks up the record whose id equals this account's master id and checks that it belongs
        // to useorgId and accTableId.
        QFilter filter = new QFilter("id", "=",account.getLong("masterid"));
        filter.and("org", "=", useorgId);
        filter.and("accounttable_id", "=", accTableId);
        return QueryServiceHelper.exists("bd_accountview", new QFilter[] {filter});
    }




    /**
     * 获取指定组织和会计期间的科目id映射关系，id-id
     * key为科目版本id，value为同主数据的最新版本id
     *
     * @param useOrgId   组织id
     * @param accTableId 科目表id
     * @param curPeriod  会计期间
     * @return 指定组织和会计期间下所有科目id映射关系
     */
    @SdkDeprecated
    public static Map<Long, Long> getAccountVersionIdMap(long useOrgId, long accTableId, long curPeriod) {
        if (DebugTrace.enable()) {
            logger.info("useOrgid:{},accTableId:{},curPeriod:{}", useOrgId, accTableId, curPeriod);
        }
        // 查询当前期间对象
        DynamicObject periodDyos = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", "=", curPeriod).toArray());
        // 若未查询到会计期间，则返回空映射
        Map<Long, Long> map = new HashMap<>(8);
        // An unknown period id is logged and yields an empty mutable map.
        if (Objects.isNull(periodDyos)) {
            logger.info("The specified accounting period is not active, periodid : {} ", curPeriod);
            return map;
        }

        // 取截至该期间结束日已开始的末级科目（全局共享）
        Date endDate = periodDyos.getDate("enddate");
        Map<Long, String> idNumMap = new HashMap<>(8);
        // 全局共享策略科目
        SqlBuilder globalSql = new SqlBuilder();
        globalSql.append(
                "SELECT fid,fmasterid,fenddate,fnumber FROM t_bd_account where fctrlstrategy = '5' AND fstatus = 'C' ");
        globalSql.append(" and faccounttableid = ?", accTableId);
        globalSql.append(" and fisleaf ='1'");
        globalSql.append(" and fstartdate <=?", endDate);
        try (DataSet globalDataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), globalSql)) {
            // Ordering by master then end date descending puts the newest version of each master
            // first, so every version maps to it: versions v1 ending early and v2 ending at
            // LATEST_VERSION_DATE sort as v2, v1 and both map to v2.
            try (DataSet orderBy = globalDataSet.orderBy(new String[]{"fmasterid", "fenddate desc"})) {

                long masterId = 0;
                long newestId = 0;
                for (Row row : orderBy) {
                    // Zero serves as the "no master seen yet" marker for the first row.
                    if (masterId == 0 || masterId != row.getLong("fmasterid")) {
                        newestId = row.getLong("fid");
                    }
                    masterId = row.getLong("fmasterid");
                    long id = row.getLong("fid");
                    map.put(id, newestId);
                    idNumMap.put(id, row.getString("fnumber"));
                }
            }
        }

        // 查询使用登记数据，按主数据和编码分组
        Map<Long, Map<String, Set<Long>>> useregIdNumMap = getUseRegData(useOrgId, accTableId, endDate);

        // 组织使用范围内的末级科目
        SqlBuilder useSql = new SqlBuilder();
        useSql.append(
                "SELECT a.fid,u.fuseorgid,a.fnumber,a.fenddate,a.fmasterid  " + "from t_Bd_account_u as u " + "inner join "
                        + "t_Bd_account as a " + " " + "on a.fid=u.fdataid  ");
        useSql.append(" where  a.faccounttableid = ?", accTableId);
        useSql.append(" and a.fisleaf ='1'");
        useSql.append(" and a.fstartdate <=?", endDate);
        useSql.append(" and u.fuseorgid = ?", useOrgId);
        try (DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(GL), useSql)) {
            try (DataSet orderBy = dataSet.orderBy(new String[]{"fmasterid", "fenddate desc"})) {
                // 记录上一个数据的科目master ID
                long newestId = 0;
                long previousMasterId = 0;
                for (Row row : orderBy) {
                    long currMasterId = row.getLong("fmasterid");
                    // On each new master, register-only versions of that master, including ones
                    // under an older number, are mapped to its newest version before its own range
                    // rows are processed.
                    if (previousMasterId == 0 || previousMasterId != currMasterId) {
                        newestId = row.getLong("fid");
                        //再处理因科目编码变动历史科目的id匹配
                        Map<String, Set<Long>> useRegIdNumMap = useregIdNumMap.get(currMasterId);
                        if (!CollectionUtils.isEmpty(useRegIdNumMap)) {
                            collectUseRegData(map, idNumMap, useRegIdNumMap, newestId);
                        }
                    }

                    previousMasterId = currMasterId;
                    long id = row.getLong("fid");
                    // Range rows overwrite earlier mappings for the same id, including ones from
                    // the shared-account pass.
                    map.put(id, newestId);
                    idNumMap.put(id, row.getString("fnumber"));
                }
            }
        }

        if (DebugTrace.enable()) {
            // Debug output logs each mapping with its number on both sides; an id without a
            // recorded number logs null.
            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                long originId = entry.getKey();
                long targetId = entry.getValue();
                logger.info("account mapping: id: {}, number: {} -> id: {}, number:{}", originId,
                        idNumMap.get(originId), targetId, idNumMap.get(targetId));
            }
        }
        return map;
    }

    /**
     * 查询对应组织的科目使用关系表数据，用于辅助根据历史科目编码，查询其的使用范围下所有的科目
     *
     * @param useOrgId
     * @param accTableId
     * @param endDate
     * @return
     */
    private static Map<Long, Map<String, Set<Long>>> getUseRegData(long useOrgId, long accTableId, Date endDate) {
        Map<Long, Map<String, Set<Long>>> useregIdNumMap = new HashMap<>(8);
        SqlBuilder sql = new SqlBuilder();
        // Same leaf, table, start-date and org conditions as the range query in
        // getAccountVersionIdMap, but over the register table.
        sql.append("SELECT a.fid,u.fuseorgid,a.fnumber,a.fmasterid  " + "from t_bd_accountusereg as u " + "inner join "
                + "t_Bd_account as a " + " " + "on a.fid=u.fdataid  ");
        sql.append(" where  a.faccounttableid = ?", accTableId);
        sql.append(" and a.fisleaf ='1'");
        sql.append(" and a.fstartdate <=?", endDate);
        sql.append(" and u.fuseorgid = ?", useOrgId);
        try (DataSet useregDataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of(AccountVersionUtil.GL), sql)) {
            while (useregDataSet.hasNext()){
                Row row = useregDataSet.next();
                String number = row.getString("fnumber");
                Long accountId = row.getLong("fid");
                Long masterId = row.getLong("fmasterid");
                // Groups account ids by master id and then by number, so numbers a master has
                // carried can be mapped back to it.
                useregIdNumMap.computeIfAbsent(masterId,k -> new HashMap<>(8))
                        .computeIfAbsent(number,x -> new HashSet<>(8)).add(accountId);
            }
        }
        return useregIdNumMap;
    }

    private static void collectUseRegData(Map<Long, Long> map, Map<Long, String> idNumMap,
                                          Map<String, Set<Long>> useRegIdNumMap, Long newestId) {
        for (Map.Entry<String, Set<Long>> useRegInfo : useRegIdNumMap.entrySet()) {
            Set<Long> accountIds = useRegInfo.getValue();
            String number = useRegInfo.getKey();
            for (Long accountId : accountIds) {
                //已存在映射的不再覆盖
                if (Objects.isNull(map.get(accountId)) ){
                    map.put(accountId, newestId);
                    idNumMap.put(accountId,number);
                }
            }
        }
    }
}
