/*
 * Static helpers for the finance base-data module. They query account books (gl_accountbook),
 * accounting periods, the organisation structure and chart-of-accounts records, using
 * bd_accountview plus raw SQL against t_bd_account and its t_bd_account_u assignment table.
 * Alongside these are collection helpers, error-message builders and rate-limit lookups. Most
 * methods stand alone and call QueryServiceHelper, BusinessDataServiceHelper or DB directly;
 * several organisation lookups store their result in ThreadCache under a string key, so later
 * calls on the same thread get the first answer back. The account-version methods form a chain:
 * getAllSubLatestAccountInfoInUseOrgRange builds per-organisation version maps, and
 * isAccountIncludeAssist checks those maps against assist items through
 * isAssistEntryIncludeAssistList.
 */
package kd.fi.bd.util;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.ext.fi.accountref.ThreadCacheKey;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 财务基础公共类
 *
 */
public class BDUtil {
    /**
     * Shared logger for the static methods; getRunModeCode obtains its own logger instead of using
     * this one.
     */
    private static final Log LOGGER = LogFactory.getLog(BDUtil.class);

    /**
     * Column list used by getBookFromAccSys(long) and getBookInfoByAccSys. Aliases such as "org.id
     * org" and "curperiod.begindate begindate" make the returned record expose flat keys (org,
     * curperiod, begindate, accounttype, ...), and callers read those keys. It is not final, and
     * getBookFromAccSys(Set, long) declares a local variable with the same name that hides it.
     */
    private static String selectFields = "id,org.id org,bookstype.id bookstype,"
            + "curperiod.id curperiod,curperiod.begindate begindate,curperiod.enddate enddate,"
            + "startperiod.id startperiod,accounttable.id accounttable,periodtype.id periodtype,"
            + "defaultvouchertype.id defaultvouchertype,basecurrency.id basecurrency,"
            + "exratetable.id exratetable,bookstype.accounttype accounttype,isbizunit";

    /**
     * 根据组织获取主账簿
     *
     * @param accorg
     * @return
     */
    public static DynamicObject getBookFromAccSys(long accorg) {
        // Picks the book of the given organisation whose bookstype.accounttype is "1", which the
        // Javadoc treats as the main book; queryOne yields null when no book matches.
        QFilter orgFilter = new QFilter("org", "=", accorg);
        QFilter bookTypeFilter = new QFilter("bookstype.accounttype", "=", "1");

        return getBookFromAccSys(selectFields, new QFilter[]{bookTypeFilter, orgFilter});
    }

    /**
     * 获取跨越指定日期的所有期间ID
     *
     * @param startDate  开始日期
     * @return
     */
    public static Set<Long> getLaterCrossPeriods(Date startDate)
    {
        // The filter chain selects periods whose range contains startDate, plus every period that
        // begins after it; and() extends qf in place, and the or() result is reassigned. With
        // periods [1-10], [11-20] and [21-30] and startDate 15, the result is the second and third
        // periods.
        QFilter qf = new QFilter("begindate", "<=", startDate);
        qf.and(new QFilter("enddate", ">=", startDate));
        qf = qf.or(new QFilter("begindate", ">", startDate));
        // No period-type condition is applied, so periods of every period type in bd_period are
        // returned together.
        DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period",
                "id", qf.toArray());
        Set<Long> periodIds = new HashSet<>(8);
        for (DynamicObject period : periodColl)
        {
            periodIds.add(period.getLong("id"));
        }
        return periodIds;
    }

    /**
     * 获取账簿数据
     *
     * @param selectField
     * @param qf
     * @return
     */
    public static DynamicObject getBookFromAccSys(String selectField, QFilter[] qf) {
        // Shared query for the book overloads: one gl_accountbook record with the requested
        // columns, or null when nothing matches the filters.
        return QueryServiceHelper.queryOne("gl_accountbook", selectField, qf);
    }

    /**
     * 获取业务组织信息
     *
     * @param accorg
     */
    public static DynamicObjectCollection getBizOrgFromAccSys(Long accorg) {
        // Selects org relations whose target org type is "10" and whose target org is accorg. Each
        // row carries the source org and its type, aliased as orgtype.
        QFilter typeFilter =  new QFilter("typerelation.totype", "=", "10");
        QFilter orgFilter =  new QFilter("toorg", "=", accorg);
        DynamicObjectCollection bizOrgInfo = QueryServiceHelper.query("bos_org_orgrelation", "fromorg,toorg,typerelation,typerelation.fromtype orgtype,id",
                new QFilter[]{orgFilter, typeFilter});
        return bizOrgInfo;
    }

    /**
     * 会计核算组织过滤器
     *
     * @param orgType
     * @return
     */
    @Deprecated
    public static QFilter getAcctOrgFilter(String orgType) {
        // orgType is a property name, not a value: the filter requires that property to equal "1"
        // on every org the current user holds permission for.
        Long userId = ContextUtil.getUserId();
        List<Long> orgIds = PermissionServiceHelper.getUserOrgs(userId);
        QFilter orgFilter = new QFilter("id", "in", orgIds);
        QFilter orgTypeFilter = new QFilter(orgType, "=", "1");

        return orgFilter.and(orgTypeFilter);
    }

    /**
     * 根据账务体系和根据组织和账簿类型获取账簿信息
     *
     * @param accSysId 账务体系id
     * @param accorg   组织id
     * @param bookstypeid 账簿类型id
     * @return
     */
    public static DynamicObject getBookInfoByAccSys(long accSysId, long accorg, long bookstypeid) {
        // 根据配置账簿获取账簿
        Long[] bookIds = getEntryIdFromAccSys(accSysId, false);
        // Book ids come from the accounting system's book entry, so only books registered in that
        // system can match; an empty entry produces an empty IN list.
        QFilter idFilter = new QFilter("id", "in", bookIds);
        QFilter orgFilter = new QFilter("org", "=", accorg);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookstypeid);

        DynamicObject accountBooksInfo = QueryServiceHelper.queryOne("gl_accountbook", selectFields, new QFilter[]{idFilter,bookTypeFilter, orgFilter});
        return accountBooksInfo;
    }

    /**
     * 根据账务体系获取账簿或业务组织ID
     *
     * @param id
     * @return
     */
    public static Long[] getEntryIdFromAccSys(long id, boolean isBizEntry) {
        // isBizEntry chooses which entry collection is read and which id column is taken from each
        // row: orgentryid from orgentry, or bookid from entryentity. The array keeps the entry
        // order, and its length equals the entry row count.
        DynamicObject accSys = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_accsys");
        DynamicObjectCollection collection = null;
        String key = "";
        if (isBizEntry) {
            collection = accSys.getDynamicObjectCollection("orgentry");
            key = "orgentryid";
        } else {
            collection = accSys.getDynamicObjectCollection("entryentity");
            key = "bookid";

        }
        int size = collection.size();
        Long[] idArr = new Long[size];

        for (int i = 0; i < size; i++) {
            idArr[i] = ((DynamicObject) collection.get(i)).getLong(key);
        }
        return idArr;
    }

    /**
     * if org has set account book isbizunit return True
     * false don't have this setting
     *
     * @return boolean
     */
    public static boolean isBizUnit(long orgId) {
        // Reads the isbizunit flag of a book of this organisation. An organisation with no book at
        // all returns false instead of failing.
        QFilter qFilter = new QFilter ("org", "=", orgId);
        DynamicObject dyn = QueryServiceHelper.queryOne ("gl_accountbook", "id,isbizunit", new QFilter[]{qFilter});

        if (dyn == null) {
            return false;
        } else {
            return dyn.getBoolean ("isbizunit");
        }
    }

    /**
     * 根据组织获取主账簿
     *
     * @param accorg
     * @param selectField
     * @return
     */
    public static DynamicObject getBookFromAccSys(long accorg, String selectField) {
        QFilter orgFilter = new QFilter("org", "=", accorg);
        QFilter bookTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
        return getBookFromAccSys(selectField, new QFilter[]{bookTypeFilter, orgFilter});
    }

    /**
     * 获取所有可管理的另账核算组织（账簿）
     *
     * @param orgIds 管控组织
     * @param qFilter 过滤
     * @return 另账核算组织（账簿）
     */
    public static List<Long> getAllBizUnit(List<Long> orgIds, QFilter qFilter) {
        List<Long> bizUnitIds = new ArrayList<>();
        // Expands the given orgs to all their subordinates under view "10"; the true flag keeps
        // the given orgs themselves in the list.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", orgIds, true);
        // The caller's extra filter is ANDed onto the isbizunit condition in place, so it narrows
        // the book query before the organisation check.
        QFilter bizUnitFilter = new QFilter("isbizunit", "=", "1");
        if (qFilter != null) {
            bizUnitFilter.and(qFilter);
        }

        DynamicObjectCollection accountbooks = QueryServiceHelper.query("gl_accountbook", "id,org,org.id", new QFilter[]{bizUnitFilter});
        for (DynamicObject book : accountbooks) {
            // Only books owned by an organisation in the expanded subtree are kept. An
            // organisation that owns several matching books is added once per book, because the
            // result is a plain list.
            if (subOrgIds.contains(book.getLong("org.id"))) {
                bizUnitIds.add(book.getLong("org.id"));
            }
        }
        return bizUnitIds;
    }

    /**
     * 查重判断
     *
     * @param dynamic 数据包
     * @param map     (字段-值)
     * @param
     * @return
     */
    public static String isRepetition(DynamicObject dynamic, Map<String, String> map) {
        StringBuilder error = new StringBuilder();
        // The entity name, field/value map, create org and the record's own id are handed to the
        // duplicate check. The result is the localized "already exists" text, or an empty string
        // when no duplicate is reported.
        Boolean isDuplicate = BaseDataServiceHelper.chectDuplicate(dynamic.getDataEntityType().getName(), map, dynamic.getLong("createorg.id"), dynamic.getLong("id"));
        error.append(isDuplicate ? ResManager.loadKDString("编码已存在", "BDUtil_0", "fi-bd-common") : "");
        return error.toString();
    }

    /*
     * 将操作的ExtendedDataEntity转成Dynamic形式,id作为key值
     * @Param ExtendedDataEntity
     * @return Map<Object,DynamicObject> key=id,value=DynamicObject
     * */
    public static  HashMap<Long, DynamicObject> getDynamicDatas(ExtendedDataEntity[] dataEntities) {
        // Keyed by each entity's id; when two entities share an id, the later one replaces the
        // earlier.
        HashMap<Long, DynamicObject> map = new HashMap<>();

        for ( ExtendedDataEntity extendedDataEntity:dataEntities) {
            DynamicObject object = extendedDataEntity.getDataEntity();
            long id = object.getLong("id");
            map.put(id, object);
        }

        return map;
    }

    /*
     * 将操作的DynamicObject转成Map形式,id作为key值
     * @Param DynamicObject
     * @return Map<Object,DynamicObject> key=id,value=DynamicObject
     * */
    public static  HashMap<Long, DynamicObject> getDynamicDatas(DynamicObject[] dyos) {
        // Same id-keyed map as the overload above, built from plain DynamicObjects; a duplicate id
        // keeps the last object.
        HashMap<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject dyo:dyos) {
            long id = dyo.getLong("id");
            map.put(id, dyo);
        }
        return map;
    }

    /**
     * 获取所有下级科目,包括本对象
     *
     * @param curAcct
     * @param selectProperties
     * @param curOrgId
     * @param bincludecur
     * @return
     */
    public static List<DynamicObject> getAllSubAccts(DynamicObject curAcct, String selectProperties, long curOrgId, boolean bincludecur) {
        //获取当前组织的所有下级核算组织,包括当前组织
        List<Long> paramOrg = new ArrayList<>();
        paramOrg.add(curOrgId);
        // bincludecur only controls whether curOrgId itself is in the org list; the account filter
        // below always matches curAcct's own long number prefix.
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, bincludecur);

        //按上层的科目长编码过滤，查出所有下级科目
        QFilter qnumber = new QFilter("longnumber", "like", curAcct.get("longnumber") + "%");
        QFilter qaccttable = new QFilter("accounttable", "=", curAcct.get("accounttable.id"));
        QFilter qorg = new QFilter("createorg", "in", orgIds);
        DynamicObject[] accts = new DynamicObject[]{};
        // Without selectProperties the matching ids are fetched first and full objects are loaded.
        // With selectProperties only those properties are loaded. When nothing matches, the empty
        // array becomes an empty fixed-size list.
        if (selectProperties == null) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qorg, qaccttable, qnumber}, null, -1);
            if (ids.size() > 0) {
                accts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
            }
        } else {
            accts = BusinessDataServiceHelper.load("bd_accountview", selectProperties, new QFilter[]{qorg, qaccttable, qnumber});
        }
        return Arrays.asList(accts);
    }
    /**
     * Joins items with commas through String.valueOf, for example [1, 2, 3] becomes "1,2,3". An
     * empty list returns the two-quote literal so an IN (...) clause still has one element.
     */
    public static String convertListToStringSqlResult(List l){
        StringBuilder result = new StringBuilder();
        for (int i=0; i<l.size(); i++){
            Object item = l.get(i);
            result.append(String.valueOf(item));
            if (i+1!=l.size()){
                result.append(',');
            }
        }
        if(result.length()==0){
            return "''";
        }
        return result.toString();
    }

    /**
     * 获取所有下级科目,包括分配给下级组织的科目
     *
     * @param curAcct
     * @param selectProperties
     * @param curOrgId
     * @param bincludecur
     * @return
     */
    public static List<DynamicObject> getAllSubAcctsIncludeAssign(DynamicObject curAcct, String selectProperties, long curOrgId, boolean bincludecur) {
        //获取当前组织的所有下级核算组织,包括当前组织
        List<Long> paramOrg = new ArrayList<>();
        paramOrg.add(curOrgId);
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, bincludecur);

        //按上层的科目编码过滤，查出所有下级科目
        QFilter qnumber = new QFilter("number", "like", curAcct.get("number") + "%");
        QFilter qaccttable = new QFilter("accounttable", "=", curAcct.get("accounttable.id"));
        QFilter qorg = new QFilter("createorg", "in", orgIds);
        DynamicObject[] accts = new DynamicObject[]{};
        if (selectProperties == null) {
            // Without selectProperties, curAcct itself is excluded from the accounts created by
            // the subordinate orgs.
            QFilter qown = new QFilter("id", "!=", curAcct.get("id"));
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qorg, qaccttable, qnumber, qown}, null, -1);
            // Collects every account in the table that has the number prefix, whatever its create
            // org. These are the candidates that may have been assigned to a subordinate org.
            List<Object> allacctIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qaccttable, qnumber}, null, -1);
            String dataidParam = convertListToStringSqlResult(allacctIds);
            String useorgParem = convertListToStringSqlResult(orgIds);

            // Keeps assignment rows whose use org is in orgIds and which have no matching row in
            // t_bd_accountexc: the LEFT JOIN plus "b.fdataid IS NULL" drops assignments that carry
            // an exclusion. curAcct is again excluded.
            String sql =  "SELECT a.fdataid id FROM t_bd_accountusereg a LEFT JOIN t_bd_accountexc b ON (a.fdataid = b.fdataid AND a.fcreateorgid=b.fcreateorgid AND a.fuseorgid=b.fuseorgid) WHERE b.fdataid IS NULL AND a.fdataid IN ("+dataidParam+") AND a.fuseorgid IN ("+useorgParem+") and a.fdataid <> "+curAcct.getLong("id");
            List<Object> assignidList = DB.query(DBRoute.of("gl"), sql, new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                    List<Object> list = new ArrayList<>();
                    try {
                        while (rs.next()) {
                            // Each assigned account id is read as a long. A SQLException while
                            // reading is rethrown as a KDException carrying the SQL error code.
                            list.add(rs.getLong("id"));
                        }
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
                    }
                    return list;
                }
            });
            // Assigned accounts are appended to the created ones. An account that is both created
            // and assigned within the subtree can therefore appear twice in ids.
            ids.addAll(assignidList);
            if (ids.size() > 0) {
                accts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
            }
        } else {
            // With selectProperties, only accounts created by the subordinate orgs are loaded: the
            // assignment query and the curAcct exclusion are not applied on this path.
            accts = BusinessDataServiceHelper.load("bd_accountview", selectProperties, new QFilter[]{qorg, qaccttable, qnumber});
        }
        return Arrays.asList(accts);
    }

    public static DynamicObject getOrgInfo(Object useorgId) {
        QFilter orgFilter = new QFilter("org", "=", useorgId);
        QFilter viewFilter = new QFilter("view", "=", 10L);
        new QFilter("org.enable", "=", true);
        // Looks up the organisation's structure row in view 10L and returns its id, parent and
        // isleaf columns, or null when the org is not in that view.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org_structure","id,parent,isleaf", new QFilter[]{orgFilter, viewFilter});
        return org;
    }

    public static Boolean isLeafOrg(Object useorgId) {
        DynamicObject orgDyo = getOrgInfo(useorgId);
        // Reads isleaf from the structure row returned by getOrgInfo.
        return orgDyo.getBoolean("isleaf");
    }

    /**
     * Walks up the parent chain one query per level. The list is ordered nearest ancestor first,
     * optionally preceded by orgId itself. With a chain 300 -> 200 -> 100 -> root (parent 0) and
     * isIncludeCurOrg true, the result is [300, 200, 100]. If orgId has no row in the view,
     * parentId stays 0 and only the optional self entry is returned.
     */
    public static List<Long> getAllSuperiorOrgIds(Object orgId, Long view, boolean isIncludeCurOrg) {
        long parentId=0;
        QFilter viewFilter = new QFilter("view", "=", view);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        List<Long> porgIds = new LinkedList<Long>() ;
        if (isIncludeCurOrg){
            porgIds.add(Long.parseLong(String.valueOf(orgId)));
        }
        try (
                DataSet dt = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "bos_org_structure", "org,parent", new QFilter[]{viewFilter, orgFilter}, null)) {
            for (Row row : dt) {
                // Should the org have several rows in the view, every non-zero parent is added,
                // but the last row's parent decides where the walk continues.
                parentId = row.getLong("parent");
                if (0 != parentId) {
                    porgIds.add(parentId);
                }
            }
        }
        //逐层向上查找上级组织
        while(parentId!=0) {
            try (
                    DataSet dt = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "bos_org_structure", "org,parent", new QFilter[]{viewFilter, new QFilter("org", "=", parentId)}, null)) {
                for (Row row : dt) {
                    parentId = row.getLong("parent");
                    if (0 != parentId) {
                        porgIds.add(parentId);
                    }
                }
            }
        }
        return porgIds;
    }
    public static List<Long> getAllSuperiorOrgIds(Object orgId,boolean isIncludeCurOrg) {
         // Convenience overload fixed to view 10L.
         return getAllSuperiorOrgIds(orgId,10L,isIncludeCurOrg);
    }
    /**
     * 查询所有下级组织，有缓存
     *
     * @param useorgId 组织ID
     * @param isIncludeCurOrg 是否包含当前组织
     * @return 所有下级组织ID
     */
    @SdkDeprecated
    public static List<Long> getAllSubordinateOrgs(Object useorgId, boolean isIncludeCurOrg) {
        // The cache key joins the org id and the flag text, for example "getsuborgs-123true", so
        // the with-self and without-self results are cached separately for the thread.
        String key = "getsuborgs-"+useorgId+String.valueOf(isIncludeCurOrg);
        Object result = ThreadCache.get(key);
        if (result == null) {
            List<Long> ids = new ArrayList<Long>(0);
            if (isIncludeCurOrg){
                ids.add(Long.parseLong(String.valueOf(useorgId)));
            }
            Set<Long> pids = new HashSet<Long>(100);
            // Breadth-first search: pids holds the current frontier, starting with the org itself,
            // and each round queries the children of the whole frontier in view number "10".
            pids.add(Long.parseLong(String.valueOf(useorgId)));
            while (!pids.isEmpty()) {
                QFilter viewFilter = new QFilter("view.number", "=", "10");
                // The filter receives a copy of the frontier because pids is cleared and refilled
                // with the next level while the DataSet is being iterated.
                QFilter parentFilter = new QFilter("parent", "in", new HashSet<>(pids));
                try(DataSet dataSet = QueryServiceHelper.queryDataSet(
                        BDUtil.class.getName(),"bos_org_structure", "org,parent", new QFilter[]{viewFilter, parentFilter}, null)){
                   pids.clear();
                    for (Row row : dataSet) {
                       // Every child found is both a result and part of the next frontier. With 1
                       // -> {2, 3} and 2 -> {4}, the rounds produce [2, 3] then [4], and an empty
                       // round ends the loop.
                       ids.add(row.getLong("org"));
                       pids.add(row.getLong("org"));
                   }
                }
            }
            result=ids;
            // The same list instance is stored in ThreadCache and returned to every later caller
            // in the thread, so a caller that modifies it changes the cached answer.
            ThreadCache.put(key,result);
        }
        return (List<Long>) result;
    }

    /**
     * 查上级父组织的同编码科目
     *
     * @param useorgId
     * @param accounttableId
     * @param number
     * @return List<Object[],<orgid,account>
     */
    public static List<Object[]> getSameNumAcctInParentOrgs(Object useorgId, Object accounttableId, Object number, boolean isIncludeCurOrg) {
        // 上级父组织号以及对应科目
        List<Object[]> result = new ArrayList<>();
        // Loads every account with this number in the table, from any create org; getAcctByNumber
        // returns null rather than an empty array when none exist.
        DynamicObject[] parentAccts = getAcctByNumber(accounttableId, number, null);//根据科目编码查询科目
        if (parentAccts == null) {
            return result;
        }
        //直接获取所有上级组织ID
        List<Long> porgIds = getAllSuperiorOrgIds(useorgId,isIncludeCurOrg);
        if(porgIds.size()==0) {
            return result;
        }
        // Ancestors are visited nearest first, and for each one only the first account created by
        // that org is taken. Result pairs are therefore [orgId, account] ordered from the closest
        // ancestor outward.
        for (long parentOrgId : porgIds) {
            for (DynamicObject pacct : parentAccts) {
                DynamicObject createorg = pacct.getDynamicObject("createorg");
                if (createorg != null && parentOrgId == createorg.getLong("id")) {
                    Object[] entry = new Object[2];
                    entry[0] = createorg.getLong("id");
                    entry[1] = pacct;
                    result.add(entry);
                    break;
                }
            }
        }
        return result;
    }

    public static DynamicObject[] getAcctByNumber(Object accounttableId, Object number, Object orgid) {
        QFilter qaccounttable = new QFilter("accounttable", "=", accounttableId);
        QFilter qnumber = new QFilter("number", "=", number);
        // A null or zero orgid means no create-org restriction; any other value is parsed from its
        // string form and limits matches to that create org.
        if (orgid != null && Long.parseLong(String.valueOf(orgid)) != 0) {
            qaccounttable.and(new QFilter("createorg", "=", orgid));
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{qaccounttable, qnumber}, null, -1);
        if (ids.size() > 0) {
            return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        }
        // Returns null, not an empty array, when no account matches; callers such as
        // getSameNumAcctInParentOrgs test for null.
        return null;
    }

    /**
     * 获取父科目
     *
     * @param acct
     * @return
     */
    public static DynamicObject getDirectParentAcct(DynamicObject acct) {
        List<Object[]> accts;
        // An explicit parent reference always wins.
        if (acct.getDynamicObject("parent") != null) {
            return (DynamicObject) acct.getDynamicObject("parent");
        }
        long id = acct.getLong("id");
        long masterid = acct.getLong("masterid");
        long useorgId = acct.getLong("useorg_id");
        long createorgId = acct.getLong("createorg_id");
        // When the account's use org differs from its create org, the account itself is returned
        // as its own parent reference.
        if (useorgId != createorgId) {
            return acct;
        }
        long accounttableId = acct.getLong("accounttable_id");
        String number = acct.getString("number");
        // Only a record whose id differs from its masterid is searched for by number in the
        // ancestor orgs, excluding its own org. The nearest ancestor's account is returned.
        // Otherwise the result is null.
        if (id != masterid) {
            //根据编码查找
            accts = getSameNumAcctInParentOrgs(useorgId, accounttableId, number, false);
            if (!accts.isEmpty()) {
                DynamicObject pacct = (DynamicObject) (accts.get(0)[1]);
                return pacct;
            }
        }
        return null;
    }

    /**
     * 获取实体内关联字段的值
     *
     * @param entry 分录
     * @param keyFieldName 关联字段名
     * @return 关联字段id集合
     */
    public static List<Long> getKeyFieldIdsInEntry(DynamicObjectCollection entry, String keyFieldName) {
        // Collects the id of the object referenced by keyFieldName in each entry row. Rows with an
        // empty reference are skipped, and duplicate ids are kept.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject d : entry) {
            DynamicObject item = d.getDynamicObject(keyFieldName);
            if (item != null) {
                ids.add(item.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 获取分录的关联字段值
     *
     * @param entry
     * @param keyFieldName 关联字段名
     * @param valueName
     * @return id作为key，字段值作为value
     */
    public static Map<Long, Object> getKeyFieldMapInEntry(DynamicObjectCollection entry, String keyFieldName, String valueName) {
        // The value is read from the referenced object itself. When two rows reference the same
        // object, the later row wins.
        Map<Long, Object> m = new HashMap<Long, Object>();
        for (DynamicObject d : entry) {
            DynamicObject item = d.getDynamicObject(keyFieldName);
            if (item != null) {
                m.put(item.getLong("id"), item.get(valueName));
            }
        }
        return m;
    }

    /**
     * Same keying as getKeyFieldMapInEntry, but the value is read from the entry row rather than
     * from the referenced object.
     */
    public static Map<Long, Object> getFieldMapInEntry(DynamicObjectCollection entry, String keyFieldName, String valueName) {
        Map<Long, Object> m = new HashMap<Long, Object>();
        for (DynamicObject d : entry) {
            DynamicObject item = d.getDynamicObject(keyFieldName);
            if (item != null) {
                m.put(item.getLong("id"), d.get(valueName));
            }
        }
        return m;
    }

    /**
     * Product codes returned by getRunModeCode.
     */
    public static final int PRODUCT_CODE_STANDARD = 1;
    public static final int PRODUCT_CODE_GALAXY = 2;
    public static final String INDUSTRY_GALAXY = "Galaxy";
    public static final String FILED_INDUSTRY = "industry";
    public static final String ENTITY_LIC = "lic_license";


    /**
     * Returns PRODUCT_CODE_GALAXY when any lic_license record has industry equal to
     * INDUSTRY_GALAXY, otherwise PRODUCT_CODE_STANDARD. Any exception during the check is logged
     * and the standard code is returned.
     */
    public static int getRunModeCode() {
        Log log = LogFactory.getLog(BDUtil.class);
        try {

            QFilter filterGalaxy = new QFilter(FILED_INDUSTRY, "=", INDUSTRY_GALAXY);
            return QueryServiceHelper.exists(ENTITY_LIC, new QFilter[]{filterGalaxy}) ? PRODUCT_CODE_GALAXY : PRODUCT_CODE_STANDARD;
        } catch (Exception e) {
            // If exception is occurred, use standard product code
            log.error("根据许可字段INDUSTRY 获取当前的产品码有误！: ", e);
        }
        return PRODUCT_CODE_STANDARD;
    }


    public static void fixAccountAssgrp() {
        // Loads every account in bd_accountview, with no filter, and saves all of them at the end,
        // including accounts that were not changed.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", null, null, -1);
        DynamicObject[] accts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        List<Integer> indexes = new ArrayList<Integer>();
        List<Long> asstactitems = new ArrayList<Long>();
        long asstactitemId;
        for (DynamicObject acct : accts) {
            DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject asstactitem = entry.get(i).getDynamicObject("asstactitem");
                asstactitemId = asstactitem.getLong("id");
                // Within one account, the first entry for each assist item is kept and the index
                // of every later duplicate is recorded.
                if (asstactitems.contains(asstactitemId)) {
                    indexes.add(i);
                } else {
                    asstactitems.add(asstactitemId);
                }
            }
            //删除重复的核算项目
            for (int i = indexes.size(); i > 0; i--) {
                int index = indexes.get(i - 1);
                entry.remove(index);

            }
            // Both lists are cleared per account, so duplicates are only detected within a single
            // account's entries.
            indexes.clear();
            asstactitems.clear();

        }
        SaveServiceHelper.save(accts);
    }

    /**
     * 修复长编码
     */
    public static void fixAcctLongNumber() {
        // Sorted by level ascending, so every parent is placed in acctsMap, and its long number
        // already repaired, before any of its children are visited.
        DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview", "id,number,longnumber,level,parent.id", null, "level asc");
        Map<Long, DynamicObject> acctsMap = new HashMap<Long, DynamicObject>(accts.length);
        for (DynamicObject acct : accts) {
            long id = acct.getLong("id");
            acctsMap.put(id, acct);
            int level = Integer.parseInt(String.valueOf(acct.get("level")));
            if (level != 1) {
                String number = acct.getString("number");
                String longnumber = acct.getString("longnumber");
                long parentId = acct.getLong("parent.id");
                if (parentId != 0) {
                    DynamicObject parent = acctsMap.get(parentId);
                    if (parent != null) {
                        String plongnumber = parent.getString("longnumber");
                        // A child's long number is rebuilt as the parent's long number, an
                        // underscore, and the child's own number. A parent "1001" and a child
                        // number "01" give "1001_01". Level-1 accounts and accounts whose parent
                        // was not loaded are left as they are.
                        if (!longnumber.equals(plongnumber + "_" + number)) {
                            acct.set("longnumber", plongnumber + "_" + number);
                        }
                    }
                }
            }
        }
        SaveServiceHelper.save(accts);
    }

    /**
     * Mutates the caller's list. It adds flexid = 2, removes any "createorg.id" filter (taking its
     * value as the org id; the last such filter wins), and appends a control-strategy condition.
     */
    public static void assgrpFilter(List<QFilter> filters) {
        filters.add(new QFilter("flexid", "=", 2));
        Iterator<QFilter> filterIter = filters.iterator();
        Long orgId = 0L;
        while (filterIter.hasNext()) {
            QFilter qFilter = filterIter.next();
            if ("createorg.id".equals(qFilter.getProperty())) {
                // The removed filter's value must be a numeric string, because it is parsed with
                // Long.valueOf.
                orgId = Long.valueOf(qFilter.getValue().toString());
                filterIter.remove();
            }
        }
        List<Long> orgIds = getAllSuperiorOrgIdsOrderByLevel(orgId);
        QFilter allCtrl = new QFilter("ctrlstrategy", "=", "5");
        // With no org id, or no ancestors found, only ctrlstrategy "5" records pass. Otherwise "6"
        // records created by the org or one of its ancestors are also accepted.
        if (orgIds == null || orgIds.isEmpty()) {
            filters.add(allCtrl);
        } else {
            QFilter orgFilter = new QFilter("createorg.id", "in", orgIds).and(new QFilter("ctrlstrategy", "=", "6"));
            filters.add(allCtrl.or(orgFilter));
        }

    }

    private static List<Long> getAllSuperiorOrgIdsOrderByLevel(long orgid) {
        List<Long> ids = new ArrayList<>();
        // A zero org id means no organisation was given, so no superior orgs are looked up.
        if (orgid == 0) {
            return ids;
        }
        QFilter viewFilter = new QFilter("view.number", "=", "10");
        QFilter orgFilter = new QFilter("org", "=", orgid);
        String longNumber = "";
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("fi-bd.BDUtil", "bos_org_structure", "longnumber",
                        new QFilter[]{viewFilter, orgFilter}, null)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                longNumber = row.getString("longnumber");
            }
        }
        // longnumber is the '!'-separated chain of org numbers from the top down. An empty value,
        // or one that starts with '!', yields no ancestors.
        if (StringUtils.isEmpty(longNumber) || longNumber.indexOf('!') == 0) {
            return ids;
        }
        // The last segment, the org itself, is dropped before splitting. For "A!B!C" the ancestors
        // looked up are the orgs numbered A and B.
        String[] numbers = StringUtils.substringBeforeLast(longNumber, "!").split("!");
        QFilter numberFilter = new QFilter("org.number", "in", numbers);
        // Sorted by level so the ids run from the top organisation downward.
        try (DataSet ds = QueryServiceHelper.queryDataSet("fi-bd.BDUtil", "bos_org_structure", "org",
                new QFilter[]{viewFilter, numberFilter}, "level")) {

            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("org"));
            }
        }

        // The org itself is appended last if the number lookup did not already return it.
        if (!ids.contains(orgid)) {
            ids.add(orgid);
        }
        return ids;
    }

    /**
     * 获取用户有权限的所有管控组织
     *
     * @param entityType 业务实体标识
     * @return 有权限的管控组织
     */
    public static List<List<Object>> getAllUseOrg(String entityType) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = "gl";
        // Permission lookup for the current user in app "gl" on the given entity, using the fixed
        // permission item id passed here.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityType, "47150e89000000ac");
        List<List<Object>> viewOrgIds = new ArrayList<>();
        // A null permission result yields an empty list.
        if(result==null) return viewOrgIds;
        QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
        String orgFuncProp = "org.fisaccounting";// 财务核算组织
        QFilter orgFuncFilter = new QFilter(orgFuncProp, "=", "1");
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        String view = null;
        // The structure view comes from the entity's control view. View id "16" is used when the
        // entity has none.
        if(null == ctrlview){
            view = "16";
        }else{
            view = ctrlview.getString("id");
        }
        QFilter viewFilter = new QFilter("view.id", "=", Long.valueOf(view));
        QFilter unitFilter = new QFilter("isctrlunit", "=", "1");
        QFilter[] qfilters = null;
        // With permission on all orgs, the org-id restriction is left out; otherwise only
        // permitted orgs are kept. Both branches require control-unit and accounting-org flags.
        if (result.hasAllOrgPerm()) {
            // 如果用户拥有所有组织权限
            qfilters = new QFilter[]{viewFilter, unitFilter, orgFuncFilter};
        } else {
            qfilters = new QFilter[]{idsFilter, viewFilter, unitFilter, orgFuncFilter};
        }
        try (DataSet dt = QueryServiceHelper.queryDataSet("getAllUseOrg",
                "bos_org_structure", "org.id,org.name", qfilters, null)) {
            while (dt.hasNext()) {
                Row row = dt.next();
                // Each element is a two-item list [org id as Long, org name as String];
                // getDefaultUseOrg depends on this layout.
                List<Object> par = new ArrayList<>(2);
                par.add(row.getLong("org.id"));
                par.add(row.getString("org.name"));
                viewOrgIds.add(par);
            }
        }


        return viewOrgIds;
    }

    /**
    * 获取默认会计核算组织 如果登录组织有权限返回登录组织 否则返回第一个组织
    * @param col :getAllUseOrg()方法的返回值
    * @return
    */
    public static String getDefaultUseOrg(List<List<Object>> col){
        // Defaults to the first org in col and switches to the login org when the login org is in
        // the list. For [[5, ..], [9, ..]] with login org 9 the result is "9"; with login org 7 it
        // is "5". An empty list gives null.
        String defaultUseOrg = null;
        if(!col.isEmpty()) {
            defaultUseOrg =  String.valueOf(col.get(0).get(0));
        }
        long loginOrgId = RequestContext.get().getOrgId();
        for(List<Object> obj : col){
            if(loginOrgId == Long.parseLong(String.valueOf(obj.get(0)))){
                defaultUseOrg = String.valueOf(loginOrgId);
            }
        }
        return defaultUseOrg;
    }


    public static Long transferStr2Long(Object strID) {
        // Converts through toString, so both Long values and numeric strings work; any other text
        // throws NumberFormatException.
        return Long.parseLong(strID.toString());
    }

    public static Collection<Long> groupTransferStr2Long(Iterable toTrans, Collection<Long> resCol) {
        Objects.requireNonNull(resCol, "illegal method invoke for toTrans param");
        Objects.requireNonNull(toTrans, "illegal method invoke for result collection param");
        // Each element is converted through its string form and added to resCol, and that same
        // collection is returned, so callers choose the target collection type.
        toTrans.forEach(objID -> {
            resCol.add(Long.parseLong(objID.toString()));
        });
        return resCol;
    }

    /**
     * Thin pass-through wrappers over DB execute, query and queryDataSet.
     */
    public static void DBexecute(DBRoute route, String sqlStr, Object[] sqlParameter) {
        DB.execute(route, sqlStr, sqlParameter);
    }

    public static List<Map<String, Object>> DBquery(DBRoute route, String sqlStr, Object[] srqParameter, ResultSetHandler<List<Map<String, Object>>> listResultSetHandler) {
        return DB.query(route, sqlStr, srqParameter, listResultSetHandler);
    }

    public static DataSet DBqueryDataSet(String checkIsAssign, DBRoute route, String sqlStr, Object[] sqlParameter) {
        return DB.queryDataSet(checkIsAssign, route, sqlStr, sqlParameter);
    }

    /**
     * Copies the cached child-org array into a fresh set and adds the org itself when requested,
     * so changes to the returned set do not touch the cache.
     */
    @SdkDeprecated
    public static  Set<Long> getAllChildrenOrgIds(long useOrgId, boolean isIncludeSelf){
        Long[] childOrgIds = getAllChildrenOrgIds(useOrgId);
        Set<Long> orgIds = new HashSet<>();
        orgIds.addAll(Arrays.asList(childOrgIds));
        if (isIncludeSelf) {
            orgIds.add(useOrgId);
        }
        return orgIds;
    }

    /**
     * Cached per org for the thread under the ThreadCacheKey key; the subordinate lookup excludes
     * the org itself.
     */
    static Long[] getAllChildrenOrgIds(long useOrgId){
        return ThreadCache.get(ThreadCacheKey.getAllChildrenOrgIdsKey(useOrgId),
                () -> {
                    List<Long> orgIds = new ArrayList<>(1);
                    orgIds.add(useOrgId);
                    List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(10), orgIds, false);
                    return allSubordinateOrgs.toArray(new Long[0]);
                });
    }

    /**
     * Returns only direct children (one level) of the given orgs in view 10, not the whole
     * subtree.
     */
    public static Set<Long> getChildrenOrgIds(Set<Long> orgIds){
        QFilter viewFilter = new QFilter("view", "=", 10);
        QFilter parentFilter = new QFilter ("parent", "in",orgIds);
        Set<Long> orgIdSet = new HashSet<>(10);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName(),"bos_org_structure", "org",
                new QFilter[]{viewFilter, parentFilter}, null)){
            for (Row row : dataSet) {
                orgIdSet.add(row.getLong("org"));
            }
        }
        return orgIdSet;
    }

    public static DataSet getAllSubAccts(DynamicObject account, Set<Long> childOrgIds){
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.fid id,a.fcreateorgid createorg,a.fcontrollevel controllevel,a.fmasterid masterid FROM t_bd_account a ")
                .append("INNER JOIN t_bd_account_u u ON a.fid=u.fdataid WHERE ");
        // When childOrgIds has values, one placeholder per org is generated and the ids are bound
        // in set iteration order. An empty set drops the use-org condition, so every use org
        // qualifies.
        if (!CollectionUtils.isEmpty(childOrgIds)) {
            sql.append("u.fuseorgid IN (");
            int index = 0;
            while (index < childOrgIds.size()) {
                sql.append(index > 0 ? ",?" : "?");
                index++;
            }
            sql.append(") AND");
            params.addAll(childOrgIds);
        }
        sql.append(" a.faccounttableid=? ");
        params.add(account.getLong("accounttable_id"));
        // AND binds tighter than OR, so a row matches either by the same number, or by a
        // longnumber following the account's long number together with a level different from the
        // account's own.
        sql.append(" AND (a.fnumber=? OR a.flongnumber like ? AND flevel !=?) ");
        params.add(account.getString("number"));
        params.add(account.getString("longnumber") + "_%");
        params.add(account.getInt("level"));
        // The first branch is limited to versions whose end date equals the given account's end
        // date.
        sql.append(" AND a.fenddate=? ");
        params.add(account.getDate("enddate"));
        sql.append(" GROUP BY a.fid,a.fcreateorgid,a.fmasterid,a.fcontrollevel ");

        sql.append(" union all ");
        // The second branch adds accounts with ctrlstrategy '5' and status 'C' that have the same
        // number or long-number prefix, whatever their use org. UNION ALL keeps any duplicates
        // between the two branches.
        sql.append(" SELECT fid id,fcreateorgid createorg,fcontrollevel controllevel,fmasterid masterid FROM t_bd_account where fctrlstrategy = '5' and fstatus ='C' and (fnumber=? OR flongnumber like ?) and faccounttableid=?");
        // Parameters are appended in exactly the order of their placeholders in the SQL text;
        // reordering either side misbinds them.
        params.add(account.getString("number"));
        params.add(account.getString("longnumber") + "_%");
        params.add(account.getLong("accounttable_id"));


        // The returned DataSet is left open, and the caller must close it.
        DataSet dataSet  = DB.queryDataSet("BDUtil.getAllSubAccts", DBRoute.of("gl"), sql.toString(), params.toArray());
        return dataSet;

    }

    /**
     * 根据组织id查询组织
     * @param orgId
     * @return
     */
    public static DynamicObject getOrgById(long orgId){
        // Cached load of the org's number and name by id.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number,name", new QFilter("id", "=", orgId).toArray());
    }

    /**
     * 列出某组织下的所有财务核算组织
     * @param rootOrgId
     * @param isIncludeSelf
     * @return
     */
    public static Set<Long> listAllChildOrgs(long rootOrgId, boolean isIncludeSelf){
        Set<Long> childOrgIds = new HashSet<>(8);
        // The tree is built from view 10; a null root means rootOrgId has no row in that view, so
        // an empty set is returned after logging.
        BiTreeNode<Long, OrgVO> treeNode = buildSubTreeByOrgId(10, Optional.of(rootOrgId));
        if(Objects.isNull(treeNode)){
            LOGGER.info("The current organization isn't A accounting organization. orgId: {}", rootOrgId);
            return childOrgIds;
        }
        // Node ids are gathered through the tree's collect method. The root is then removed unless
        // isIncludeSelf is true.
        childOrgIds = new HashSet<>(treeNode.collect(BiTreeNode::getId));
        if (!isIncludeSelf) {
            childOrgIds.remove(rootOrgId);
        }
        return childOrgIds;
    }


    /*
     * 将组织的所有下级组织加载到一个树，按下级组织层次排序
     * @Param orgid Optional<Long> 组织id，为空时取全部
     * @return BiTreeNode<Long, OrgVO> 树的根节点
     */
    public static BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(Optional<Long> rootOrgId) {
        // Convenience overload fixed to org view 10.
        return buildSubTreeByOrgId(10, rootOrgId);
    }

    public static BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int orgViewId, Optional<Long> rootOrgId) {
        // Cached per view and root. An absent root contributes an empty text to the key, so "whole
        // tree" and specific-root results are kept apart.
        final String cacheKey = String.format("BDUtil.buildSubTreeByOrgId_viewId:%s_rootOrgId:%s", orgViewId, rootOrgId.isPresent() ? rootOrgId.get() : "");
        return ThreadCache.get(cacheKey, () -> {
            //组织索引，用于构建树
            Map<Long, BiTreeNode<Long, OrgVO>> orgIndex = new HashMap<>(8);
            //树的根节点
            BiTreeNode<Long, OrgVO> rootNode = null;

            long tick = System.currentTimeMillis();
            if(DebugTrace.enable()) {
                LOGGER.info("BDUtil.buildSubTreeByOrgId param: orgViewId:{}, rootOrgId:{}", orgViewId, rootOrgId.isPresent() ? rootOrgId.get() : "");
            }

            // Reads every structure row of the view with tree type "10", ordered by level
            // ascending, so parents are always read before their children.
            DataSet orgDataSet = QueryServiceHelper.queryDataSet("BDUtil.buildSubTreeByOrgId", "bos_org_structure",
                    "org,parent,level,org.name name",
                    new QFilter("view.treetype", "=", "10")
                            .and("view", "=", orgViewId)
                            .toArray(), "level asc");
            try {
                //用level条件来排序，level越高，表示层次越低，越靠近下级组织
                for (Row row : orgDataSet) {
                    Long orgId = row.getLong("org");

                    //同一组织应该只有一条记录
                    if (nonNull(orgIndex.get(orgId))) {
                        continue;
                    }
                    // The first row accepted becomes the root. With rootOrgId present, rows are
                    // skipped until that org's row. Without it, the first row in level order is
                    // used.
                    if (isNull(rootNode)) {
                        //树的根节点还未初始化,如果是单个节点，则初始化此节点
                        if (rootOrgId.isPresent() && !Objects.equals(orgId, rootOrgId.get())) {
                            continue;
                        }
                        //初始化节点
                        rootNode = new BiTreeNode(orgId, new OrgVO(row.getString("name")));
                        orgIndex.put(orgId, rootNode);
                    } else {
                        // After the root, a row joins the tree only if its parent is already
                        // indexed, which keeps only the root's subtree. With root 1 and rows (2,
                        // parent 1), (5, parent 9), (3, parent 2), org 2 attaches under 1, org 5
                        // is skipped, and org 3 attaches under 2.
                        Long parentId = row.getLong("parent");
                        //上级组织不在树中的组织被忽略
                        if (nonNull(parentId) && orgIndex.containsKey(parentId)) {
                            //上级节点必须不空
                            BiTreeNode<Long, OrgVO> parentNode = orgIndex.get(parentId);
                            // The index never stores null values, so once containsKey is true the
                            // parent node is present.
                            Preconditions.checkState(nonNull(parentNode));
                            //初始化节点
                            BiTreeNode<Long, OrgVO> orgNode = new BiTreeNode(orgId, new OrgVO(row.getString("name")));
                            orgIndex.put(orgId, orgNode);
                            //设置节点的父节点关系
                            orgNode.quickSetParent(parentNode);
                        }
                    }
                }
            } finally {
                // The DataSet is closed in finally so the connection is released even when
                // building fails.
                orgDataSet.close();
            }

            if (DebugTrace.enable()) {
                LOGGER.info("BDUtil.buildSubTreeByOrgId result tree: {}", rootNode.showFormatTree("\n", x -> x.getData().toString()));
            }
            LOGGER.info("kd.fi.bd.util.BDUtil.buildSubTreeByOrgId cost " + (System.currentTimeMillis() - tick));
            // Returns null when the requested root was not found; listAllChildOrgs checks for that
            // case.
            return rootNode;
        }, true);
    }

    /**
     * 构建科目树
     * 1. 存在 上级节点数据存在，子节点数据不存在的情况，忽略该子节点
     * @param accountTableId
     * @param accountNumber
     * @param longnumber
     * @param useOrgIdList 使用组织id集合
     * @return
     */
    public static BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long accountTableId, String accountNumber, String longnumber, List<Long> useOrgIdList) {
        //科目索引，用于构建树
        Map<String, BiTreeNode<String, AccountVO>> accountNumIndexMap = new HashMap<>(8);
        //树的根节点
        BiTreeNode<String, AccountVO> rootNode = null;
        //只加载当前版本科目
        long tick = System.currentTimeMillis();

        //1. 构建当前科目体系的所有科目Set
        //2. 构建根节点-子节点及其父节点关系
        QFBuilder globalBuilder = new QFBuilder();
        QFBuilder orgBuilder = new QFBuilder();
        QFilter accountTableIdFilter = new QFilter("accounttable", "=", accountTableId);
        // Only versions whose end date equals AccountVersionUtil.getEndDate() are loaded, and the
        // long-number prefix keeps the result to the given account and its descendants.
        QFilter endDateFilter = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        QFilter longnumberFilter = new QFilter("longnumber", "like", longnumber + "%");
        globalBuilder.add(accountTableIdFilter)
                .add(endDateFilter)
                .add(longnumberFilter);
        orgBuilder.add(accountTableIdFilter)
                .add(endDateFilter)
                .add(longnumberFilter);

        //使用组织过滤
        if(useOrgIdList!=null && !useOrgIdList.isEmpty()){
            globalBuilder.add(new QFilter("ctrlstrategy", "=","5"));
            orgBuilder.add(QFilter.sqlExpress("id", "in", " ( select fdataid from t_bd_account_u where fuseorgid in (" +StringUtils.join(useOrgIdList.toArray(),",")+" ))"));
        }


        DataSet globalAccountDataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "bd_accountview", "id, number, name, parent.number parentnumber,level", globalBuilder.toArray(), null);
        DataSet orgAccountDataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "bd_accountview", "id, number, name, parent.number parentnumber,level", orgBuilder.toArray(), null);
        //按level排序，保证一定能构建出一棵树
        DataSet accountDataSet = globalAccountDataSet.union(orgAccountDataSet)
                .select("id, number, name, parentnumber, level")
                .orderBy(new String[]{"level asc"});
        try {
        for (Row row : accountDataSet) {
            String number = row.getString("number");
            String name = row.getString("name");

            // Duplicate numbers coming from the two sources are ignored after the first
            // occurrence.
            if (nonNull(accountNumIndexMap.get(number))) {
                continue;
            }

            if (isNull(rootNode)) {
                //树的根节点还未初始化,如果是单个节点，则初始化此节点
                if (!accountNumber.equals(number)) {
                    continue;
                }

                //初始化节点
                rootNode = new BiTreeNode(number, new AccountVO(number, name, accountTableId));
                accountNumIndexMap.put(number, rootNode);
            } else {
                // A child attaches under the node indexed by its parent number. Rows whose parent
                // is not in the tree are dropped, as the Javadoc notes.
                String parentNumber = row.getString("parentnumber");
                //上级节点存在，子节点不存在，忽略该子节点
                if (nonNull(parentNumber) && accountNumIndexMap.containsKey(parentNumber)) {
                    //上级节点必须不空
                    BiTreeNode<String, AccountVO> parentNode = accountNumIndexMap.get(parentNumber);
                    Preconditions.checkState(nonNull(parentNode));
                    //初始化节点
                    BiTreeNode<String, AccountVO> accountNode = new BiTreeNode(number, new AccountVO(number, name, accountTableId));
                    accountNumIndexMap.put(number, accountNode);
                    //设置节点的父节点关系
                    accountNode.setParent(parentNode);
                }
            }
        }
        } finally {
            // The derived DataSet is closed before the two source DataSets it was built from.
            accountDataSet.close();
            orgAccountDataSet.close();
            globalAccountDataSet.close();
        }
        LOGGER.info("kd.fi.bd.util.BDUtil.buildSubTreeByAccountNumber cost " + (System.currentTimeMillis() - tick));
        return rootNode;
    }

    public static Optional<DynamicObject> getAccountDynObj(long accountId, String... fields){
        // A null or empty field list loads the whole cached account; otherwise only the joined
        // field list is loaded.
        boolean noFields = fields == null || fields.length<1;
        if(noFields){
            return Optional.of(BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview"));
        }else{
            return Optional.of(BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview", String.join(",", fields)));
        }
    }



    /**
     *  基于科目父版本，查询子科目的在使用组织范围内最新版本
     *  通过某科目查询子科目的版本信息
     * @param rootAccountId 当前科目的id
     * @param useOrgIdList 当前科目的使用组织范围
     * @param versionDate 基准版本日期（即不考虑当前科目版本生效日期之前的版本）
     * @return  <使用组织ID, 科目在该使用组织中的所有版本数据> 在当前使用组织范围内科目版本
     * //示例数据
     *     货币资金.库存现金               v2                v3
     *     货币资金.库存现金.业务组织1      v2.1  v2.2                                   v2.3
     *     货币资金.库存现金.业务组织2      v2.4  v2.5  v2.6                            v2.7  v2.8  v2.9
     */
    public static Map<Long, OrgAccOwnershipVO> getAllSubLatestAccountInfoInUseOrgRange(long rootAccountId, List<Long> useOrgIdList, Date versionDate){
        if(useOrgIdList == null || useOrgIdList.isEmpty()){
            return Collections.emptyMap();
        }
        // The list is copied because retainAll below narrows it, and the caller's list must not
        // change.
        useOrgIdList = new ArrayList<>(useOrgIdList);

        //过滤截至时间，为空取科目启用状态数据
        if(Objects.isNull(versionDate)){
            // A null versionDate falls back to AccountVersionUtil.getStartDate(), so every version
            // ending after that date is considered.
            versionDate = AccountVersionUtil.getStartDate();
        }
        //科目编码作为索引，基于父版本科目的编码递归查询子科目
        Optional<DynamicObject> accountDynObjOption = getAccountDynObj(rootAccountId, "number", "masterid", "accounttable_id", "ctrlstrategy");
        if(!accountDynObjOption.isPresent()){
            return Collections.emptyMap();
        }
        DynamicObject accountDynObj = accountDynObjOption.get();
        String number = accountDynObj.getString("number");
        String globalShareStrategy = "5";
        //判断是否全局科目，非全局科目取科目所在组织范围内的版本
        if(!globalShareStrategy.equals(accountDynObj.getString("ctrlstrategy"))){
            long masterId = accountDynObj.getLong("masterid");
            Set<Long> accountUseOrgRange = getAccountUseOrgRange(masterId, number);
            useOrgIdList.retainAll(accountUseOrgRange);
        }

        if (useOrgIdList.isEmpty()){
            return Collections.emptyMap();
        }

        long accountTableId = accountDynObj.getLong("accounttable_id");

        //构建结果集Map ： k=组织id v=（k=科目编码 v = 科目版本id）
        Map<Long, OrgAccOwnershipVO> orgAccOwnershipMap = new HashMap<>(useOrgIdList.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT a.fid,a.fnumber,a.fctrlstrategy,u.fuseorgid,a.fenddate FROM t_bd_account AS a ");
        sqlBuilder.append("LEFT JOIN t_bd_account_u AS u ");
        // Assignment rows are joined only for the requested use orgs. The LEFT JOIN keeps accounts
        // with no matching assignment, which then have a null use org.
        sqlBuilder.appendIn("ON u.fdataid = a.fid AND u.fuseorgid ",new ArrayList<>(useOrgIdList));
        sqlBuilder.append(" where a.faccounttableid = ?",accountTableId);
        // Only versions ending after versionDate and numbered with the root's number prefix are
        // read, from the "fi" route.
        sqlBuilder.append(" AND a.fenddate > ?", versionDate);
        sqlBuilder.append(" AND a.fnumber LIKE ?", number + "%");
        //查询出所有子科目的版本信息
        DataSet accountDataSet = DB.queryDataSet(BDUtil.class.getName() + "#getAllSubLatestAccountInfoInUseOrgRange", DBRoute.of("fi"), sqlBuilder);
        try {
            for (Row row : accountDataSet) {
                String ctrlStrategy = row.getString("fctrlstrategy");
                String accountNumber = row.getString("fnumber");
                Long accountId = row.getLong("fid");
                //全局科目
                if (globalShareStrategy.equals(ctrlStrategy)) {
                    for (long useOrgId : useOrgIdList) {
                        OrgAccOwnershipVO ownershipVO = orgAccOwnershipMap.computeIfAbsent(useOrgId, key -> new OrgAccOwnershipVO(useOrgId));
                        OrgAccOwnershipVO.AccInfo accInfo = ownershipVO.getOrNewAccInfo(accountNumber);
                        accInfo.setLatestVersionId(accountId);
                    }
                }
                //非全局科目（匹配科目所属使用组织）
                else{
                    Long useOrgId = row.getLong("fuseorgid");
                    // Other rows need a matching use org; rows without one came from the LEFT JOIN
                    // and are skipped.
                    if (useOrgId == null || useOrgId == 0) {
                        continue;
                    }
                    OrgAccOwnershipVO ownershipVO = orgAccOwnershipMap.computeIfAbsent(useOrgId, key -> new OrgAccOwnershipVO(useOrgId));
                    OrgAccOwnershipVO.AccInfo accInfo = ownershipVO.getOrNewAccInfo(accountNumber);
                    // A version whose end date equals the current-version end date becomes the
                    // latest version id; any other version is added to the historical version ids.
                    if(AccountVersionUtil.getEndDate().equals(row.getDate("fenddate"))){
                        accInfo.setLatestVersionId(accountId);
                    }else{
                        accInfo.getVersionIds().add(accountId);
                    }
                }
            }
        }finally {
            accountDataSet.close();
        }
        return orgAccOwnershipMap;
    }

    /**
     * 根据科目主版本id和编码，获取科目所在的使用组织范围
     * 基于 科目分配表 t_bd_account_u
     * @param accountMasterId
     * @param accountNumber
     * @return
     */
    public static Set<Long> getAccountUseOrgRange(long accountMasterId, String accountNumber){
        // Every use org assigned to any version that shares this master id and number, collected
        // into a set without duplicates.
        String sql = "SELECT u.fuseorgid FROM t_bd_account_u AS u " +
                "inner join t_bd_account AS a ON a.fid = u.fdataid " +
                "WHERE a.fmasterid = ? AND a.fnumber = ?";
        DataSet useOrgDataSet = DB.queryDataSet(BDUtil.class.getName() + "#getAllSubLatestAccountInfoInUseOrgRange", DBRoute.of("fi"), sql,
                new Object[]{accountMasterId, accountNumber});
        try {
            Set<Long> useOrgSet = new HashSet<>(16);
            for (Row row : useOrgDataSet) {
                useOrgSet.add(row.getLong("fuseorgid"));
            }
            return useOrgSet;
        }finally {
            useOrgDataSet.close();
        }
    }


    /**
     *  判断科目在某使用组织下（下级若为非全局共享科目还需要考虑使用组织）是否设置了核算项目
     *  科目可能存在多个版本，只要存在版本没有设置核算项目，即返回False
     *  用于句柄“新增凭证时是否设置了核算项目”
     * @param orgAccNumberShip （k=使用组织id，v=develop<科目的最新版本id，历史版本id集合>）
     * @param assistList        要对比的核算项目（对比这些核算项目，不一定必须全部存在，只要求上级包含在下级里）
     * @return (k= org_id, v= map<key=科目编码，v=是否完全匹配>)
     */
    public static Map<Long, Map<String, Boolean>> isAccountIncludeAssist(Map<Long, OrgAccOwnershipVO> orgAccNumberShip, List<AssistEntryVO> assistList){
        // Empty ownership data, or an empty list of items to compare, both yield an empty map
        // rather than an all-false result.
        if(CollectionUtils.isEmpty(orgAccNumberShip)){
            return Collections.emptyMap();
        }
        if(CollectionUtils.isEmpty(assistList)){
            return Collections.emptyMap();
        }
        //索引所有科目id
        Set<Long> accountIdSet = orgAccNumberShip.values().stream().flatMap(x -> x.getAllAccIds().stream())
                .collect(Collectors.toSet());
        if(accountIdSet.isEmpty()){
            return Collections.emptyMap();
        }

        // Requested items are keyed by id; when an id repeats, the later item replaces the
        // earlier.
        Map<Long, AssistEntryVO> assistIdInfoMap = assistList.stream().collect(Collectors.toMap(AssistEntryVO::getId, x -> x, (oldVal, newVal) -> newVal));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", accountIdSet);
        // Only enabled accounts are loaded. A disabled version gets no entry in
        // accIdIncludeAssistMap, so its lookup below does not match TRUE.
        qfBuilder.add("enable", "=", true);
        //key = 科目id，value = (科目是否包含这些核算项目, 且必录也一致)
        Map<Long, Boolean> accIdIncludeAssistMap = new HashMap<>(accountIdSet.size());
        //只加载科目的核算项目
        DynamicObject[] accountDynObjs = BusinessDataServiceHelper.load("bd_accountview", "id, checkitementry.asstactitem, checkitementry.isrequire, checkitementry.isdetail, checkitementry.enaccheck", qfBuilder.toArray());
        for(DynamicObject accountDynObj : accountDynObjs){
            long id = accountDynObj.getLong("id");
            DynamicObjectCollection assistEntryDynObjCollection = accountDynObj.getDynamicObjectCollection("checkitementry");
            //比较科目核算项目包含对比的核算项目
            accIdIncludeAssistMap.put(id, isAssistEntryIncludeAssistList(assistEntryDynObjCollection, assistIdInfoMap));
        }

        //基于科目会计核算维度，反算各使用组织内科目在该核算维度下的取值
        Map<Long, Map<String, Boolean>> resultMap = new HashMap<>(8);
        for(Map.Entry<Long, OrgAccOwnershipVO> orgAccShipEntry : orgAccNumberShip.entrySet()){
            long useOrgId = orgAccShipEntry.getKey();
            OrgAccOwnershipVO shipVO = orgAccShipEntry.getValue();
            Map<String, Boolean> numResults = resultMap.computeIfAbsent(useOrgId, key -> new HashMap<>(2));
            for(String accNum : shipVO.getAllAccNums()){
                //只有该会计科目所有版本都完全包含，则认为该科目包含所有核算维度
                numResults.put(accNum, shipVO.getOrNewAccInfo(accNum).getVersionIds()
                        .stream()
                        .allMatch(x -> Boolean.TRUE.equals(accIdIncludeAssistMap.get(x)))
                );
            }
        }
        return resultMap;
    }

    /**
     *  判断科目的核算项目分录集是否包含，另一组核算项目的内容
     *  另一组核算项目仅作为参照使用
     * @param assistEntryDynObjCollection
     * @param assistIdInfoMap
     * @return
     */
    public static boolean isAssistEntryIncludeAssistList(DynamicObjectCollection assistEntryDynObjCollection, Map<Long, AssistEntryVO> assistIdInfoMap){
        // If the account has fewer assist entries than requested items, it cannot contain all of
        // them, so the comparison stops early.
        if(assistEntryDynObjCollection.size() < assistIdInfoMap.size()){
            //科目所有核算维度数小于要査的核算维度数，返回false
            return false;
        }
        // Account entries are keyed by assist item id; with duplicate items the later entry
        // replaces the earlier.
        Map<Long, DynamicObject> assistIdEntryDynObjMap = assistEntryDynObjCollection.stream()
                .collect(Collectors.toMap(x -> x.getLong("asstactitem.id"), x -> x, (oldVal, newVal) -> newVal));
        //只有核算项目全部一致才返回True
        int includeCount = 0;
        for(Map.Entry<Long, AssistEntryVO> assistInfoEntry : assistIdInfoMap.entrySet()){
            // Each requested item must be present on the account; a missing one returns false at
            // once.
            DynamicObject assistEntryDynObj = assistIdEntryDynObjMap.remove(assistInfoEntry.getKey());
            if(assistEntryDynObj != null){
                boolean isMustInput = assistEntryDynObj.getBoolean("isrequire");
                //科目里的核算项目必录未勾选，而查询的核算项目必录勾选，返回False，此时不包含
                if(!isMustInput && assistInfoEntry.getValue().isMustInput()){
                    return false;
                }
                boolean isLeaf = assistEntryDynObj.getBoolean("isdetail");
                //科目里的核算项目叶子节点未勾选，而查询的核算项目叶子节点勾选，返回False
                if(!isLeaf && assistInfoEntry.getValue().isLeaf()){
                    return false;
                }
                boolean isAc = assistEntryDynObj.getBoolean("enaccheck");
                //科目里的核算项目辅助核算未勾选，而查询的核算项目辅助核算勾选，返回False
                if(!isAc && assistInfoEntry.getValue().isAc()){
                    return false;
                }
                includeCount++;
                // True is returned only after every requested item has matched. An empty request
                // map never enters the loop and ends with false.
                if (includeCount == assistIdInfoMap.size()) {
                    //所有核算项目与查询的所有核算项目完全一致，返回True
                    return true;
                }
            }else{
                return false;
            }
        }
        return false;
    }

    public static String buildOperationResultFailedMsg(OperationResult operationResult, boolean isOnlyValidateMsg){
        String errorMsg = "";
        //拼接系统运行异常
        if(!isOnlyValidateMsg && !CollectionUtils.isEmpty(operationResult.getAllErrorInfo())){
            errorMsg = operationResult.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
        }
        // Validation messages are joined with commas and appended with no separator after the
        // system errors, for example "E1\nE2" followed by "V1,V2" gives "E1\nE2V1,V2".
        String validateFailedMsg = operationResult.getValidateResult()
                .getValidateErrors()
                .stream()
                .filter(x -> !CollectionUtils.isEmpty(x.getAllErrorInfo()))
                .flatMap(x -> x.getAllErrorInfo().stream().map(OperateInfo::getMessage))
                .collect(Collectors.joining(","));
        if(StringUtils.isNotBlank(validateFailedMsg)){
            errorMsg += validateFailedMsg;
        }
        return errorMsg;
    }

    /**
     * 构造方法异常信息
     * @param e
     * @return
     */
    public static String buildExceptionMsg(Exception e, int stackLimit, boolean isSimple){
        /**
         * 只打印 kd.fi包下的堆栈
         */
        List<String> stackMsgs = Arrays.stream(e.getStackTrace()).filter(ele -> Objects.nonNull(ele.getClassName()) && ele.getClassName().startsWith("kd.fi"))
                .map(ele -> isSimple?String.format("%s:%s", ele.getFileName(), ele.getLineNumber()):ele.toString()).collect(Collectors.toList());
        // A positive stackLimit keeps at most that many frames; zero or a negative value keeps
        // all. The result is "message,frame,frame", and with no matching frames it ends in a bare
        // comma.
        if(stackLimit > 0){
            stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
        }
        return String.format("%s,%s", e.getMessage(), String.join(",", stackMsgs));
    }

    /**
     * 将存在不同Id的DynamicObject，拆分成按ID维度执行
     * @param accDynList
     * @return
     */
    public static List<List<DynamicObject>> getGroupByDiffIdAccDynList(List<DynamicObject> accDynList){
        //不同版本批量按id分组后再结算，按可能存在多个版本id的数量排序
        Map<Long, List<DynamicObject>> accDynListGroupByIdMap = accDynList.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));
        List<List<DynamicObject>> accDynListGroupByIdList = accDynListGroupByIdMap.values().stream()
                .sorted(Comparator.comparing(List::size))
                .collect(Collectors.toList());
        //可能一个批次存在两个同id
        int maxSize = accDynListGroupByIdList.get(accDynListGroupByIdList.size() - 1).size();
        List<List<DynamicObject>> result = new ArrayList<>(maxSize);
        for (int i=0; i<maxSize; i++){
            List<DynamicObject> batchAccDynList = new ArrayList<>(accDynListGroupByIdList.size());
            for(List<DynamicObject> sameIdAccDynList : accDynListGroupByIdList){
                //每个批次只取同id分组中对应位置的数据
                if(sameIdAccDynList.size() > i){
                    batchAccDynList.add(sameIdAccDynList.get(i));
                }
            }
            result.add(batchAccDynList);
        }
        return result;
    }


    public static String printDataSet(DataSet ds) {
        StringBuilder sb = new StringBuilder();
        sb.append("START====================").append("\n");
        // Iterates a copy so the caller's DataSet is not consumed by printing.
        DataSet copy = ds.copy();
        sb.append(copy.getRowMeta().toString()).append("\n");
        while (copy.hasNext()) {
            Row next = copy.next();
            sb.append(next).append("\n");
        }
        sb.append("END====================").append("\n");
        return sb.toString();
    }

    public static boolean checkArgumentNonNull(Object ...arguments){
        // A null varargs array, as from a bare null argument, counts as passing; any null element
        // fails.
        if(arguments == null){
            return true;
        }
        for(Object argument : arguments){
            if(argument == null){
                return false;
            }
        }
        return true;
    }

    @SdkDeprecated
    public static List<String> getDataSetCols(DataSet ds) {
        // Field names come from the row metadata, so no rows are consumed.
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<>(fields.length);
        for (Field field : fields) {
            list.add(field.getName());
        }
        return list;
    }

    /**
     * 根据组织id集合获取各个组织下某账簿类型下的账簿信息
     *
     * @param orgSet 组织id集合
     * @param bookType 账簿类型
     * @return list
     */
    @SdkDeprecated
    public static List<AccountBookInfo> getBookFromAccSys(Set<Long> orgSet, long bookType) {
        List<AccountBookInfo> result = new ArrayList<AccountBookInfo>();
        // This local column list hides the class-level selectFields.
        String selectFields = "id,org,bookstype,bookstype.number,basecurrency,periodtype,startperiod,curperiod,exratetable,accounttable,cashinitperiod,isendinit,enable,isbizunit,accountingsys,yearprofitacct";
        QFilter orgFilter = new QFilter("org", "in", orgSet);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookType);
        try (DataSet ds = QueryServiceHelper.queryDataSet("AccsysUtil.getAccountbooks",
                "gl_accountbook", selectFields,
                new QFilter[]{orgFilter, bookTypeFilter}, null)) {
            // One AccountBookInfo is built per matching book, copying each selected column into
            // the matching setter.
            for (Row row : ds) {
                AccountBookInfo book = new AccountBookInfo();
                book.setId(row.getLong("id"));
                book.setOrg(row.getLong("org"));
                book.setBookstype(row.getLong("bookstype"));
                book.setBookstypeNum(row.getString("bookstype.number"));
                book.setAccounttable(row.getLong("accounttable"));
                book.setBasecurrency(row.getLong("basecurrency"));
                book.setPeriodtype(row.getLong("periodtype"));
                book.setStartperiod(row.getLong("startperiod"));
                book.setCurPeriodId(row.getLong("curperiod"));
                book.setExratetable(row.getLong("exratetable"));
                book.setCashinitperiod(row.getLong("cashinitperiod"));
                book.setAccountingsys(row.getLong("accountingsys"));
                book.setIsbizunit(row.getBoolean("isbizunit"));
                book.setIsendinit(row.getBoolean("isendinit"));
                book.setEnable(row.getString("enable"));
                book.setYearprofitacct(row.getLong("yearprofitacct"));
                result.add(book);
            }
        }
        return result;
    }

    /**
     * 获取列表界面会计核算组织下拉数据，使用组织、分配组织、共享/引出的使用组织
     */
    public static List<Long> getAcctOrgPkList(String entityId, PermissonType permType) {

        String appId = AppMetadataCache.getAppInfo("gl").getId();

        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, entityId, permType.getPermId());
        Set<Long> orgSet = new LinkedHashSet<>();
        // Collects the organisations owning at least one book flagged isbizunit. The LinkedHashSet
        // drops repeated orgs and keeps query order.
        QFilter[] bookFilters = new QFilter[] { new QFilter("isbizunit", "=", "1") };
        try (DataSet bookDataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName() + ".getMainViewOrgBTMap#getBook",
                "gl_accountbook", "org", bookFilters, null)) {
            while (bookDataSet.hasNext()) {
                Row row = bookDataSet.next();
                orgSet.add(row.getLong("org"));
            }
        }

        List<Long> permOrgs = new ArrayList<Long>();
        // Without permission on all orgs, the list is cut down to the orgs the user is permitted
        // for this entity and permission type.
        if (!permOrgRs.hasAllOrgPerm()) {
            permOrgs = permOrgRs.getHasPermOrgs();
            orgSet.retainAll(permOrgs);
        }

        return new ArrayList<Long>(orgSet);
    }







    /**
     * 科目手工录入时的错误信息
     */
    public static class AccountManualInfo{

        /**
         * Holder for an account's id, number, validity dates, and use and create org ids and
         * names, all kept as text except the id. toString renders every field and is what
         * printManual returns.
         */
        private long id;
        private String number;
        private String startDate;
        private String endDate;
        private String useOrgId;
        private String useOrgName;
        private String createOrgId;
        private String createOrgName;

        public AccountManualInfo(long id, String number, String startDate, String endDate, String useOrgId, String useOrgName, String createOrgId, String createOrgName) {
            this.id = id;
            this.number = number;
            this.startDate = startDate;
            this.endDate = endDate;
            this.useOrgId = useOrgId;
            this.useOrgName = useOrgName;
            this.createOrgId = createOrgId;
            this.createOrgName = createOrgName;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getUseOrgId() {
            return useOrgId;
        }

        public void setUseOrgId(String useOrgId) {
            this.useOrgId = useOrgId;
        }

        public String getUseOrgName() {
            return useOrgName;
        }

        public void setUseOrgName(String useOrgName) {
            this.useOrgName = useOrgName;
        }

        public String getCreateOrgId() {
            return createOrgId;
        }

        public void setCreateOrgId(String createOrgId) {
            this.createOrgId = createOrgId;
        }

        public String getCreateOrgName() {
            return createOrgName;
        }

        public void setCreateOrgName(String createOrgName) {
            this.createOrgName = createOrgName;
        }

        @Override
        public String toString() {
            return "AccountManualInfo{" +
                    "id=" + id +
                    ", number='" + number + '\'' +
                    ", startDate='" + startDate + '\'' +
                    ", endDate='" + endDate + '\'' +
                    ", useOrgId='" + useOrgId + '\'' +
                    ", useOrgName='" + useOrgName + '\'' +
                    ", createOrgId='" + createOrgId + '\'' +
                    ", createOrgName='" + createOrgName + '\'' +
                    '}';
        }
    }

    public static String printManual(long accountId){
        // Without a use org, the printout shows "-" for the use-org id and name.
        return printManual(accountId, Optional.empty());
    }

    public static String printManual(DynamicObject account){
        // Uses the account's own id and its useorg_id value as the use org.
        return printManual(account.getLong("id"), Optional.ofNullable(account.getLong("useorg_id")));
    }

    public static String printManual(long accountId, Optional<Long> useOrgId){

        // Reads the account's number, dates and create org, then looks up org names for the create
        // org and, when given, the use org.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "number,startdate,enddate,createorg", new QFilter("id", "=", accountId).toArray());
        long creatorOrgId = account.getLong("createorg");
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(creatorOrgId);
        if(useOrgId.isPresent()){
            orgIds.add(useOrgId.get());
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,name", new QFilter("id", "in", orgIds).toArray());
        Map<Long, String> idNameMap = new HashMap<>(2);
        // Org names are keyed by id. An org missing from bos_org leaves its name null in the
        // printout.
        orgs.forEach(x -> {
            String s = idNameMap.put(x.getLong("id"), x.getString("name"));
        });

        // Dates are formatted as yyyy-MM-dd, and a missing use org is shown as "-" for both its id
        // and its name.
        return new AccountManualInfo(accountId,
                account.getString("number"),
                DateUtils.formatString(account.getDate("startdate"), "yyyy-MM-dd"),
                DateUtils.formatString(account.getDate("enddate"), "yyyy-MM-dd"),
                (useOrgId.isPresent()?String.valueOf(useOrgId.get()):"-"),
                (useOrgId.isPresent()?idNameMap.get(useOrgId.get()):"-"),
                String.valueOf(account.getLong("createorg")),
                idNameMap.get(account.getLong("createorg"))
        ).toString();
    }

    /**
     * 根据科目主键，获取该科目的使用组织信息
     */
    public static Set<Long> getAccountUseOrgs(long accountId){

        // DISTINCT removes repeated use orgs for this single account id; the set would also remove
        // them.
        String sql = "SELECT distinct u.fuseorgid FROM t_bd_account_u AS u  " +
                "INNER JOIN t_bd_account AS a ON a.fid = u.fdataid  " +
                "WHERE a.fid = ? ";
        Set<Long> orgs = new HashSet<>(8);
        try (DataSet dataSet = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sql, new Object[]{accountId})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                orgs.add(row.getLong("fuseorgid"));
            }
        }
        return orgs;
    }


    public static boolean dateInRange(Date date, Date startDate, Date endDate){
        // Half-open range: startDate is included and endDate is excluded. With start 1 and end 10,
        // date 1 is inside and date 10 is outside.
        return date.compareTo(startDate) >= 0 && date.compareTo(endDate) < 0;
    }

    /**
     * 获取当前组织第一版本的masterId
     * @param rootAccountId         根科目id
     * @param rootOrgId             根组织id
     * @param accountTableId        科目表
     * @param rootAccountNumber     当前科目编号
     * @return
     */
    public static long getCurrOrgFirstMasterId(long rootAccountId, long rootOrgId, long accountTableId, String rootAccountNumber){
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select TOP 1 fmasterid from t_bd_account a inner join t_bd_account_u b on a.fid = b.fdataid where ");
        sqlBuilder.append(" a.fnumber = ? ", rootAccountNumber);
        sqlBuilder.append(" and a.faccounttableid = ? ", accountTableId);
        sqlBuilder.append(" and b.fuseorgid = ? ", rootOrgId);
        // Orders the versions this use org holds by start date, so TOP 1 yields the master id of
        // its earliest version.
        sqlBuilder.append("order by a.fstartdate asc; ");
        long masterId = DB.query(DBRoute.of("gl"), sqlBuilder, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet resultSet) throws Exception {
                if(resultSet.next()){
                    return resultSet.getLong("fmasterid");
                }
                /**
                 * 当前组织没有第一版本, 则说明第一版本是在上级组织的下级组织被引出了
                 * 本次版本的masterId即为第一版本
                 */
                return rootAccountId;
            }
        });
        return masterId;
    }

    /**
     * Maps every element and collects into a set, so values that map to the same result collapse.
     */
    public static <T, U> Set<T> extractToSet(Collection<U> collection, Function<U, T> mapper){
        return collection.stream().map(mapper).collect(Collectors.toSet());
    }

    public static <T, U> List<T> extractToList(Collection<U> collection, Function<U, T> mapper){
        return collection.stream().map(mapper).collect(Collectors.toList());
    }

    /**
     * 取出大 Map 中的部分数据到新的Map，并修改原数据
     * @param map
     * @param predicate
     * @param <K>
     * @param <V>
     * @return
     */
    public static <K, V> Map<K, V> popFromMap(Map<K, V> map, Predicate<Map.Entry<K, V>> predicate) {
        // Moves matching entries out of map into a new HashMap. Removal goes through the iterator,
        // so map must support iterator removal.
        Map<K, V> result = new HashMap<>(2);
        Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<K, V> nextEntry = iterator.next();
            if(!predicate.test(nextEntry)){
                continue;
            }
            result.put(nextEntry.getKey(), nextEntry.getValue());
            iterator.remove();
        }
        return result;
    }


    public static void loadMissId(List<ComboItem> comboItems, String defVal){
        // Adds a combo item for defVal when no existing item carries that value. defVal must parse
        // as a long org id, and nothing is added when the org cannot be loaded.
        Set<String> ids = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
        if(!ids.contains(defVal)){
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(defVal), "bos_org", "id,name");
            if(org != null){
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(org.getString("id"));
                comboItem.setCaption(new LocaleString(org.getLocaleString("name").getLocaleValue()));
                comboItems.add(comboItem);
            }
        }
    }

    public static List<Long> getCustomFilterIds(IFormView view, String fieldName) {
        // The view is cast to IListView, so this works only for list views.
        IListView listView = (IListView) view;
        ControlFilters controlFilters = listView.getControlFilters();
        if (controlFilters == null) {
            // With no control filters, the shared immutable empty list is returned.
            return Collections.EMPTY_LIST;
        }

        List<Object> result = controlFilters.getFilter(fieldName);
        List<Long> ids = new ArrayList<>(result.size());

        for (Object v : result) {
            // Empty filter values are skipped; every other value must be a numeric string.
            if (!"".equals(v.toString())) {
                ids.add(Long.valueOf(v.toString()));
            }
        }
        return ids;
    }


    /**
     *  获取所有财务核算组织
     * @return
     */
    public static Set<Long> getAllAccountingOrgs(){
        // Cached for the thread: ids of every bos_org marked as a financial accounting org,
        // converted from their primary-key objects through toString.
        return ThreadCache.get("fi.bd.BDUtil.getAllAccountingOrgs_"+10, () -> {
            QFilter orgFilter = new QFilter("fisaccounting", "=", "1");
            List<Object> accountingOrgs = QueryServiceHelper.queryPrimaryKeys("bos_org", orgFilter.toArray(), null, -1);
            return accountingOrgs.stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
        });
    }

    /**
     * 获取有效的财务核算组织
     * -- 创建财务主体时、引入财务核算组织参照时，未冻结和未禁用的组织得作为背景账套组织之一
     * @return
     */
    public static Set<Long> getValidAccountingOrgs(){
        return ThreadCache.get("fi.bd.BDUtil.getValidAccountingOrgs_"+10, () -> {
            Set<Long> enableOrgs = new HashSet<>(8);
            // Cached for the thread: orgs in view 10 that are not frozen and are enabled. The
            // cached set is returned directly to every caller.
            QFilter filter = new QFilter("view", "=", 10)
                    .and(new QFilter("isfreeze", "=", "0"))
                    .and(new QFilter("org.enable","=","1"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("BDUtil#getValidAccountingOrgs", "bos_org_structure", "org", filter.toArray(), null);
            try{
                while(dataSet.hasNext()){
                    enableOrgs.add(dataSet.next().getLong("org"));
                }
            }finally {
                dataSet.close();
            }
            return enableOrgs;
        });
    }

    /**
     * Moves every element that satisfies the predicate into a new list, removing it from col
     * through the iterator, and keeps encounter order.
     */
    public static <T, C extends Collection<T>> List<T> popFromCollection(C col, Predicate<T> predicate){
        List<T> result = new ArrayList<>(2);
        Iterator<T> iterator = col.iterator();
        T next;
        while (iterator.hasNext()){
            if(predicate.test(next = iterator.next())){
                result.add(next);
                iterator.remove();
            }
        }
        return result;
    }


    /**
     *  判断目标日期与生效日期所在期间的关系
     * @param periodMap     期间缓存（key=期间类型-日期）
     * @param periodTypeIds 期间类型id集合
     * @param curDate   目标日期
     * @param startDate 生效日期
     * @return  ALL_SAME: 全部在同一期间；ALL_NO: 全部不在同一期间；BOTH: 两种都有
     */
    public static PeriodStateEnum getCurVersionState(Map<String, List<DynamicObject>> periodMap, Set<Long> periodTypeIds , Date curDate, Date startDate){
        // Identical dates return ALL_SAME before the null checks, so null maps are accepted in
        // that case.
        if(AccountVersionUtil.compareDate(curDate, startDate) == 0){
            return PeriodStateEnum.ALL_SAME;
        }
        if(periodMap == null || periodTypeIds == null){
            throw new KDBizException("period or periodtype is null");
        }
        boolean logEnable = DebugTrace.enable();
        if(logEnable){
            LOGGER.info("periodTypeId:{}",periodTypeIds);
        }
        int sum = 0;
        int noNum = 0;
        for (Long periodTypeId : periodTypeIds) {
            // The cache key is the period type and curDate in milliseconds joined by '-';
            // periodMap is filled here and reused by later calls that pass the same map.
            String periodTypeDatePeriodMapkey = StringUtils.join(new Object[]{periodTypeId, curDate.getTime()}, '-');
            List<DynamicObject> periodLists = periodMap.get(periodTypeDatePeriodMapkey);
            if (periodLists == null) {
                // Finds periods of this type containing curDate, with the begin date inclusive and
                // the end date exclusive.
                QFilter qdate = new QFilter("begindate", "<=", curDate).and(new QFilter("enddate", ">", curDate));
                DynamicObjectCollection periodDyos = QueryServiceHelper.query("bd_period", "begindate,enddate", new QFilter[]{new QFilter("periodtype", "=", periodTypeId), qdate}, "id desc");
                periodLists = new ArrayList<>(periodDyos);
                periodMap.put(periodTypeDatePeriodMapkey, periodLists);
            }
            sum += periodLists.size();
            for (final DynamicObject period : periodLists) {
                // startDate counts as outside a period when it falls before its begin date or
                // after its end date, so a startDate equal to either bound counts as inside.
                if (startDate.before(period.getDate("begindate")) || startDate.after(period.getDate("enddate"))){
                    if(logEnable){
                        LOGGER.info("in_two_period,curdate:{},startdate:{},periodTypeId:{}", curDate, startDate, periodTypeId);
                    }
                    noNum++;
                }
            }
        }
        if(logEnable){
            LOGGER.info("sum:{},noNum:{}", sum, noNum);
        }
        // If all periods found are outside, including the case where none are found, the result is
        // ALL_NO. If none are outside, it is ALL_SAME. Otherwise it is BOTH: with two periods, one
        // containing startDate and one not, sum is 2 and noNum is 1, giving BOTH.
        if (sum == noNum) {
            //一个都没有
            return PeriodStateEnum.ALL_NO;
        }else{
            if(noNum == 0){
                //全有
                return PeriodStateEnum.ALL_SAME;
            }
        }
        //两边都有
        return PeriodStateEnum.BOTH;
    }

    public static Set<Long> getPeriodType() {
        // Period type ids of every account book, without duplicates.
        DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook", "periodtype",
               null, null);
        return bookColl.stream().map(x -> x.getLong("periodtype")).collect(Collectors.toSet());
    }

    public static String toJsonStr(Object obj){
        try {
            // Any serialisation failure is logged and rethrown as a KDException with the system
            // error code.
            return JSONUtils.toString(obj);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDException(BosErrorCode.systemError,
                    new Object[] {e});
        }
    }

    /**
     * 打印异常信息(包含嵌套异常信息)
     * @param t
     * @return
     */
    public static String printError(Throwable t)
    {
        // Causes are printed first, deepest first, each followed by a newline, and then this
        // throwable's own stack trace; a null argument returns null.
        if (null == t) return null;
        StringBuilder upper = new StringBuilder();
        if (null != t.getCause() && null != t.getCause().getStackTrace())
        {
            upper.append(printError(t.getCause())).append("\n");
        }
        StringWriter sW = new StringWriter();
        try(PrintWriter writer = new PrintWriter(sW)) {
            t.printStackTrace(writer);
            writer.flush();
        }catch (Exception e){
        }
        return upper.append(sW.toString()).toString();
    }


    /**
     * 开单查询单据维度限流配置最大值以及配置key
     *
     * @param entryKey
     * @param opKey
     * @return
     */
    public static Tuple<String, Integer> getRateLimitConfigMax4Bill(String entryKey, String opKey) {
        // Returns only the first enabled config row as (identifier, max), closing the DataSet
        // before returning; no rows gives null.
        DataSet dataSet = getRateLimitConfigDataSet("queryLimitConfig4Bill", entryKey, opKey);
        if (dataSet == null) {
            return null;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String identifier = row.getString("fidentifier");
            Integer maxValue = row.getInteger("fbillrealityvalue");
            dataSet.close();
            return new Tuple<>(identifier, maxValue);
        }
        dataSet.close();
        return null;
    }

    /**
     * 开单查询单据维度限流配置最大值以及配置key
     *
     * @param entryKey
     * @param opKey
     * @return
     */
    public static List<Tuple<String, Integer>> getRateLimitConfigMaxList4Bill(String entryKey, String opKey) {
        // Returns every enabled config row for the entity and operation; the list is empty when no
        // rows match.
        DataSet dataSet = getRateLimitConfigDataSet("getRateLimitConfigMaxList4Bill", entryKey, opKey);
        if (dataSet == null) {
            return null;
        }
        List<Tuple<String, Integer>> result = new ArrayList<>(4);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String identifier = row.getString("fidentifier");
            Integer maxValue = row.getInteger("fbillrealityvalue");
            result.add(new Tuple<>(identifier, maxValue));
        }
        dataSet.close();
        return result;
    }

    /**
     * 报表查询单据维度限流配置最大值以及配置key
     *
     * @param entryKey
     * @return
     */
    public static Map<String, Integer> getRateLimitConfigMax4Rpt(String entryKey) {
        // Maps identifier to max; a repeated identifier keeps the last row's value, and no rows
        // give an empty map.
        DataSet dataSet = getRateLimitConfigDataSet("queryLimitConfig4Rpt", entryKey, null);
        Map<String, Integer> identifier2Max = new HashMap<>(4);
        if (dataSet == null) {
            return identifier2Max;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String identifier = row.getString("fidentifier");
            Integer maxValue = row.getInteger("fbillrealityvalue");
            identifier2Max.put(identifier, maxValue);
        }
        dataSet.close();
        return identifier2Max;
    }

    /**
     * 报表限流校验
     *
     * @param entityId
     * @param filter
     */
    public static void checkRptRateLimit(String entityId, FilterInfo filter) {
        Map<String, Integer> rateLimitConfigMax4Rpt = getRateLimitConfigMax4Rpt(entityId);
        if (rateLimitConfigMax4Rpt.isEmpty()) {
            return;
        }
        rateLimitConfigMax4Rpt.forEach((field, max) -> {
            // A missing or non-positive max disables the check for that field; return inside the
            // lambda moves on to the next field.
            if (max == null || max <= 0) {
                return;
            }
            DynamicObjectCollection collection;
            try {
                // A field that cannot be read from the filter is logged as a config problem and
                // skipped instead of failing the report.
                collection = filter.getDynamicObjectCollection(field);
                if (collection == null) {
                    return;
                }
            } catch (Exception e) {
                LOGGER.error(String.format("报表对象标识：%s，限流字段标识：%s 配置有问题，请检查配置，该配置不生效。", entityId, field));
                return;
            }
            // Selecting more values than allowed throws; with max 100 and 150 selected, the
            // message is filled with 150 and 100.
            if (collection.size() > max) {
                throw new KDBizException(String.format(getRateLimitMsg(), collection.size(), max));
            }
        });
    }

    public static String getRateLimitMsg() {
        // Localized message pattern; %1$s takes the selected count and %2$s the limit.
        return ResManager.loadKDString("执行数量“%1$s”超出限制数量“%2$s”。", "BDUtil_1", "fi-bd-common");
    }

    private static DataSet getRateLimitConfigDataSet(String algoKey, String entryKey, String opKey) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Enabled rate-limit rows for the entity on the "fa" route, narrowed to one operation when
        // opKey is given; the caller must close the returned DataSet.
        sqlBuilder.append("select fidentifier, fbillrealityvalue from t_bd_rate_limit_entry where fentity = ?", entryKey);
        if (opKey != null) {
            sqlBuilder.append(" and foperation = ?", opKey);
        }
        sqlBuilder.append(" and fenable = '1'");
        DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fa"), sqlBuilder);
        return dataSet;
    }

}
