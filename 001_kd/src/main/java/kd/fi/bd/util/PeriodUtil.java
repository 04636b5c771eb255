/*
 * Reads accounting periods from the bd_period entity by id, by date, by date range or as a
 * neighbour of a known period, and packs or unpacks the long period ids that getPkId composes from
 * type, year, period number and adjust flag. Neighbour lookups treat ascending id within one
 * period type as period order, which matches the digit layout getPkId builds. isReferenced reads
 * reference metadata from t_meta_objecttyperef, turns it into one existence query per referencing
 * table and returns the display name of a referencing entity. The period-list methods build id
 * lists with a 0 or MAX_PERIOD boundary value appended, then narrow them for balance or cash flow
 * queries.
 */
package kd.fi.bd.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class PeriodUtil {

    private static final Log LOG = LogFactory.getLog(PeriodUtil.class);

    public static final String ENTITY_OUTLINE = "bd_periodoutline_tree";
    public static final String GENERATETYPE_CUS = "4";
    public static final String PERIOD_ENTRY = "period_entry";
    public static final String PERIODTYPE = "group";
    public static final String GENERATETYPE = "generatetype";
    public static final String ADJUST_TYPE = "adjusttype";
    public static final String PERIOD_YEAR = "periodyear";
    public static final String PERIOD_YEAR1 = "periodyear1";
    public static final String OUTLINE_BEGIN = "outlinebegindate";
    public static final String OUTLINE_BEGIN1 = "outlinebegindate1";
    public static final String OUTLINE_END = "outlineenddate";
    public static final String PERIOD_NUMBER = "periodnumber";
    public static final String PERIOD_NUMBER2 = "periodnumber2";
    public static final String PERIOD_BEGINDATE = "begindate";
    public static final String PERIOD_ENDDATE = "enddate";
    public static final String PERIOD_NAME = "periodname";
    public static final String PERIOD_QUARTER = "periodquarter";
    public static final String PERIOD_ISADJUSTPERIOD = "isadjustperiod";
    public static final String PERIOD = "period";
    public static final String PERIOD_OUTLINE_QUARTER = "periodoutlinequarter";
    public static final String TIMES = "times";
    public static final String INSERTADJUST = "insertadjust";
    public static final String DELETEADJUST = "deleteadjust";
    public static final String GENPERIOD = "generateperiod_btn";

    /**
     * Templates filled by String.format: the first gets one "?" per referenced type name, the
     * second gets a primary key column and a table name, and the third gets one column and a
     * quoted id list from getSqlBySet.
     */
    private static final String SQL_ReadObjectTypeRef =
            "select FObjectTypeId, FTableName, FFieldName from t_meta_objecttyperef where FRefObjectTypeId in (%s) ";
    private static final String SQL_EXISTED_BILL = "select %s from %s where ";
    private static final String SQL_FILTER = "%s in (%s)";

    /**
     * 根据期间id获取期间
     *
     * @param periodid bd_period id
     * @param propertys selectFields
     * @return
     */
    public static DynamicObject getPeriodByPeriodId(final long periodid, final String propertys) {
        // Goes through the cache and loads only the listed properties, so callers must name every
        // field they later read.
        return BusinessDataServiceHelper.loadSingleFromCache(periodid, "bd_period", propertys);
    }

    /**
     * 根据已知期间获取下一条period
     * 
     * @param curPeriodId
     * @return
     */
    public static DynamicObject getNextPeriod(Object curPeriodId) {
        // Passing true leaves the adjust flag unfiltered, so adjust periods can be returned as the
        // next period.
        return getNextPeriod(curPeriodId, true);
    }

    /**
     * 根据已知期间获取下一条period
     * 
     * @param curPeriodId 当前期间
     * @param isAdjustPeriod 是否包含调整期间
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getNextPeriod(Object curPeriodId, boolean isAdjustPeriod) {
        DynamicObject nextPeriod = null;
        // A null or empty id skips all queries and yields null.
        if (!ObjectUtils.isEmpty(curPeriodId)) {
            String entityName = "bd_period";
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);
            Object periodtypeid = currPeriod.get("periodtype_id");
            // The next period is the row with the smallest id greater than the current one within
            // the same period type, taken with an ascending id sort and a limit of 1.
            QFilter filterDate = new QFilter("id", ">", curPeriodId);
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

            DynamicObjectCollection coll = null;
            // True adds no adjust filter, so adjust periods are included; false adds
            // isadjustperiod = false and skips them.
            if (isAdjustPeriod) {
                coll = QueryServiceHelper.query(entityName, selector, new QFilter[] {filterDate, filterType}, "id",
                    1);
            } else {
                QFilter filterAdjustPeriod = new QFilter("isadjustperiod", "=", isAdjustPeriod);
                coll = QueryServiceHelper.query(entityName, selector,
                    new QFilter[] {filterDate, filterType, filterAdjustPeriod}, "id", 1);
            }

            // Null when the current period is the last one of its type.
            if (coll != null && !coll.isEmpty()) {
                nextPeriod = (DynamicObject)coll.get(0);
            }
        }

        return nextPeriod;
    }

    /**
     * 根据已知期间获取从当前期间起算的第future条period（含当前期间）
     * 
     * @param curPeriodId 当前期间
     * @param future 从当前期间起算的条数
     * @param isAdjustPeriod 是否包含调整期间
     * @return
     */
    public static DynamicObject getFuturePeriod(Object curPeriodId, int future, boolean isAdjustPeriod) {
        DynamicObject nextPeriod = null;
        if (!ObjectUtils.isEmpty(curPeriodId)) {
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            DynamicObject currPeriod =
                BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, "bd_period", "periodtype");
            // Only the periodtype property is loaded from cache, which is all that is needed to
            // build the type filter.
            Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
            // The ">=" makes the current period the first row, so future = 1 returns the current
            // period itself.
            QFilter filterDate = new QFilter("id", ">=", curPeriodId);
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

            DynamicObjectCollection coll = null;
            if (isAdjustPeriod) {
                coll = QueryServiceHelper.query("bd_period", selector, new QFilter[] {filterDate, filterType}, "id",
                    future);
            } else {
                QFilter filterAdjustPeriod = new QFilter("isadjustperiod", "=", isAdjustPeriod);
                coll = QueryServiceHelper.query("bd_period", selector,
                    new QFilter[] {filterDate, filterType, filterAdjustPeriod}, "id", future);
            }

            // With future = 3 the query returns at most three rows (current, next, the one after)
            // and index 2 is taken; if fewer than three exist, null is returned rather than the
            // last row found.
            if (coll != null && !coll.isEmpty() && coll.size() >= future) {
                nextPeriod = (DynamicObject)coll.get(future - 1);
            }
        }

        return nextPeriod;
    }

    /**
     * 根据已知期根据id获取上一期间
     *
     * @param curPeriodId
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getPreviousPeriod(Object curPeriodId) {
        // Only null is rejected here, unlike getNextPeriod, which also treats empty values as
        // absent.
        if (curPeriodId == null) {
            return null;
        }
        String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, "bd_period");
        Object periodtypeid = currPeriod.get("periodtype_id");
        // The previous period is the largest id below the current one in the same type, taken with
        // "id desc" and a limit of 1; adjust periods are not excluded.
        QFilter filterDate = new QFilter("id", "<", curPeriodId);
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", selector,
            new QFilter[] {filterDate, filterType}, "id desc", 1);

        if (coll != null && !coll.isEmpty()) {
            return (DynamicObject)coll.get(0);
        }

        return null;
    }

    /**
     * 根据已知期根据id获取上一期间
     *
     * @param curPeriodId 当前期间
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getPreviousPeriod(Object curPeriodId, boolean isAdjustPeriod) {
        if (curPeriodId == null) {
            return null;
        }

        QFilter filter = new QFilter("id", "=", curPeriodId);
        String property = "periodtype.id";
        // Stays 0 when no bd_period row has the given id, in which case the later filter looks for
        // period type 0.
        Long periodTypeId = Long.valueOf(0L);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PeriodUtil.class.getName(), "bd_period", property,
            filter.toArray(), null)) {
            // Filtering on one id gives at most one row, so the loop just copies that row's type.
            for (Row row : dataSet) {
                periodTypeId = Long.valueOf(row.getLong(property));
            }
        }

        QFilter filterDate = new QFilter("id", "<", curPeriodId);
        QFilter filterType = new QFilter(property, "=", periodTypeId);
        DynamicObjectCollection coll;
        if (isAdjustPeriod) {
            // Only the id is selected, so the returned object carries no other period fields.
            coll = QueryServiceHelper.query("bd_period", "id", new QFilter[] {filterDate, filterType}, "id desc", 1);
        } else {
            QFilter filterAdjustPeriod = new QFilter("isadjustperiod", "=", isAdjustPeriod);
            coll = QueryServiceHelper.query("bd_period", "id", new QFilter[] {filterDate, filterType, filterAdjustPeriod},
                "id desc", 1);
        }
        if (coll != null && !coll.isEmpty()) {
            return (DynamicObject)coll.get(0);
        }
        return null;
    }

    /**
     * 判断会计期间是否被引用
     *
     * @param entitykey
     * @return
     */
    public static String isReferenced(List<Object> ids, String entitykey) {// 10001 收款单

        // An empty list returns "" without any query; a null list would throw on this call.
        if (ids.isEmpty()) {
            return "";
        }
        // The cast requires entitykey to name a base data entity; any other entity type fails with
        // ClassCastException.
        BasedataEntityType baseEntityType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entitykey);
        List<BaseDataRefenceKey> reflist = new ArrayList<BaseDataRefenceKey>();
        List<String> bdEntityNumbers = new ArrayList<>();
        bdEntityNumbers.add(entitykey);
        reflist.addAll(loadObjectTypeRefs(baseEntityType, bdEntityNumbers));
        Map<String, Set<String>> tableFieldMap = new HashMap<String, Set<String>>(reflist.size());
        Map<String, String> tableKeyMap = new HashMap<String, String>(reflist.size());

        for (BaseDataRefenceKey refencekey : reflist) {
            // References through flex properties are left out and are never checked.
            if (refencekey.isRefFlexProperty()) {
                continue;
            }

            String reftable = refencekey.getRefTable(); // 单据表t_ar_receivebill
            String refCol = refencekey.getRefCol();// 会计期间字段fk_chf_period
            String refEntityKey = refencekey.getRefEntityKey(); //10001 收款单
            // Groups every referencing column under its table, so a table that refers to the
            // entity through two columns is checked with one query.
            Set<String> set = tableFieldMap.get(reftable);
            if (set == null) {
                set = new HashSet<>();
            }
            set.add(refCol);
            tableFieldMap.put(reftable, set);
            // If several entities share one table, the later reference overwrites the entity key,
            // and that entity supplies the primary key name, route and display name.
            tableKeyMap.put(reftable ,refEntityKey);
        }
        // The set removes duplicate ids before they are quoted into the IN list.
        Set<Object> idSets = new HashSet<>();
        idSets.addAll(ids);
        String idString = getSqlBySet(idSets);
        // HashMap iteration order is not fixed, so when several tables hold references, which
        // entity name is returned can vary; only the first table with a hit is reported.
        Iterator<Map.Entry<String, String>> iterator = tableKeyMap.entrySet().iterator();
        while (iterator.hasNext()){
            try {
                Map.Entry<String, String> next = iterator.next();
                //某个业务模块单据中
                String tableNum = next.getKey(); //表名 , 如材料入库单表名，t_sm_invbill, 查询条件与此关联
                String entityNum = next.getValue(); //实体名 ，如材料领料单实体名，sm_invbill,和查询条件无关，查询返回提示信息使用
                //需要获取主键字段名称，需要使用加载方式
                MainEntityType dt = null;
                // Entity metadata supplies the DB route and the primary key alias, since the
                // reference row gives only the table and column.
                dt = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityNum);
                String DBRoutekty = dt.getDBRouteKey(); //实体DBRoutekty
                String pkfield = dt.getPrimaryKey().getAlias();//主键名，需要有实体支持
                Set<String> fieldSet = tableFieldMap.get(tableNum);
                // For pk fid, table t_x, columns fa and fb and ids 1 and 2 this builds "select fid
                // from t_x where fa in ('1','2') or fb in ('1','2')".
                String sql = rebuildSql(String.format(SQL_EXISTED_BILL, pkfield, tableNum), idString, fieldSet);
                String name = getRefName(DBRoutekty, sql, dt);
                if (name == null) {
                    continue;
                }
                return name;
            }catch (Exception e){
                // Any failure in metadata lookup or the query is rethrown unchanged and ends the
                // whole check.
                throw e;
            }
        }

        return "";
    }


	/**
	 * Only checks whether the query returns any row; it returns null when none exist, otherwise
	 * the entity's display name in the current locale, read after the data set is closed.
	 */
	private static String getRefName(String DBRoutekty, String sql,MainEntityType dt) {
		try (DataSet dataset = DB.queryDataSet("fi.bd.PeriodUtil", DBRoute.of(DBRoutekty), sql);) {
			if (!dataset.hasNext()) {
				return null;
			}
		}
		return dt.getDisplayName().getLocaleValue();
	}

    /**
     * The parameter holds the already formatted "select ... where " prefix; each column adds an
     * "in" clause and the clauses are joined with " or ", so any one matching column counts as a
     * reference.
     */
    private static String rebuildSql(String SQL_EXISTED_BILL, String ids, Set<String> fieldSet) {
        StringBuilder sb = new StringBuilder(SQL_EXISTED_BILL);
        StringBuilder sb1 = new StringBuilder();
        for (String field : fieldSet) {
            if (sb1.length() != 0) {
                sb1.append(" or ");
            }
            sb1.append(String.format(SQL_FILTER, field,ids));
        }
        return sb.append(sb1).toString();
    }

    // 将set集合转换成sql in 条件用的字符串 "'1','2','3'"
    public static String getSqlBySet(Set<Object> set) {
        StringBuilder s = new StringBuilder();
        for (Object id : set) {
            if (s.length() != 0) {
                s.append(',');
            }
            s.append('\'');
            s.append(String.valueOf(id).replace("'", "''"));
            s.append('\'');
        }
        return s.toString();
    }

    /**
     * 批量加载指定引用类型的BaseDataRefenceKey, 并将这些引用以BaseDataRefenceKey描述并返回
     *
     * @param refBDTypeNames 引用类型名集合
     * @return
     */
    private static List<BaseDataRefenceKey> loadObjectTypeRefs(BasedataEntityType baseEntityType,
        List<String> refBDTypeNames) {

        // Each type name becomes a VARCHAR parameter named FRefObjectTypeId0, FRefObjectTypeId1
        // and so on, with a matching "?" joined by commas into the IN list.
        List<String> strParams = new ArrayList<>(refBDTypeNames.size());
        SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
        for (int i = 0; i < refBDTypeNames.size(); i++) {
            selectParams[i] = new SqlParameter("FRefObjectTypeId" + String.valueOf(i),
                java.sql.Types.VARCHAR, refBDTypeNames.get(i));
            strParams.add("?");
        }

        String sql = String.format(SQL_ReadObjectTypeRef, StringUtils.join(strParams.toArray(), ","));
        try {
            return DB.query(DBRoute.meta, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>() {
                @SuppressWarnings("rawtypes")
                @Override
                public List<BaseDataRefenceKey> handle(ResultSet rs) throws Exception {

                    List<BaseDataRefenceKey> refs = new ArrayList<>(50);
                    while (rs.next()) {
                        // Each metadata row becomes one reference key bound to the given entity
                        // type, carrying the referencing entity id, table name and column name.
                        BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
                        ref.setRefEntityKey(rs.getString("FObjectTypeId"));
                        ref.setRefTable(rs.getString("FTableName"));
                        ref.setRefCol(rs.getString("FFieldName"));
                        refs.add(ref);
                    }
                    return refs;
                }
            });
        } catch (Exception exp) {
            // Query errors are rethrown unchanged rather than wrapped.
            throw exp;
        }
    }

    /**
     * 存会计期间ID的时候，需要根据期间类型ID，年，期数，调整期标识，取一个标准的id 一年最多 999 期
     */

    // 最大期id
    public static final Long MAX_PERIOD = 99999999999L;

    // 期间类型最低数位分隔 8位
    public static final Long TYPE_PERIOD_L = 100000000L;

    // 年份最低数位分隔 4位
    public static final Long YEAR_PERIOD_L = 10000L;

    // 期数最低数位分隔 1位
    public static final Long NUM_PERIOD_L = 10L;

    /**
     * Alternative balance tables; getAcctBalEndPeriodIdsInRealTime picks one from module
     * parameters.
     */
    private static final String T_ACCT_BALANCE = "t_gl_acctbalance";
    private static final String T_BALANCE = "t_gl_balance";

    /**
     * 组合成会计期间id 规则为 期类型id，年4位，期数3位，调整期1位
     *
     * @return
     */
    public static long getPkId(long typeId, int year, int periodNum, boolean isAdjust) {
        // Type 3, year 2024, period 5, not adjust gives 3*100000000 + 2024*10000 + 5*10 =
        // 320240050; the adjust version ends in 1 (320240051), so the year needs at most 4 digits
        // and the period number at most 3.
        long pk = typeId * TYPE_PERIOD_L + year * YEAR_PERIOD_L + periodNum * NUM_PERIOD_L;
        if (isAdjust) {
            pk += 1L;
        }
        return pk;
    }

    /**
     * 取会计期间中的 期间类型
     *
     * @param period
     * @return
     */
    public static long retainPeriodType(long period) {
        // Clears every digit below the type, so 320240050 becomes 300000000.
        return (period / TYPE_PERIOD_L) * TYPE_PERIOD_L;
    }

    /**
     * 取会计期间中的年
     * 
     * @param period
     * @return
     */
    public static long retainPeriodYear(long period) {
        // Clears the period number and adjust digits, so 320240050 becomes 320240000 with type and
        // year kept.
        return ((period / YEAR_PERIOD_L) * YEAR_PERIOD_L);
    }

    /**
     * 获取会计期间中的期数
     * 
     * @param period
     * @return
     */
    public static long getPeriodNumber(long period) {
        // Drops the adjust digit and keeps three digits, so both 320240050 and 320240051 give 5.
        return (period / NUM_PERIOD_L) % 1000L;
    }

    /**
     * 取会计期间id中的type 编码
     * 
     * @param periodid
     * @return
     */
    public static long getTypeid(long periodid) {
        // Integer division drops year, period and adjust digits, so 320240050 gives 3.
        return periodid / TYPE_PERIOD_L;
    }

    /**
     * 取会计期间 id 中的 年
     * 
     * @param periodid
     * @return
     */
    public static long getYear(long periodid) {
        // Takes type and year as one number and subtracts the type scaled to that position:
        // 320240050 gives 32024 - 30000 = 2024.
        return periodid / YEAR_PERIOD_L - (periodid / TYPE_PERIOD_L) * TYPE_PERIOD_L / YEAR_PERIOD_L;
    }

    /**
     * 查询某个会计主体下使用到的会计期间类型
     * 
     * @param orgId 组织ID
     * @return
     */
    public static Set<Long> getPeriodType(Long orgId) {
        Set<Long> periodTypes = new HashSet<>(10);
        // Reads every account book of the organization; the set keeps each period type once,
        // however many books share it.
        try (DataSet ds =
            QueryServiceHelper.queryDataSet(PeriodUtil.class.getName(), "gl_accountbook", "org,periodtype",
                new QFilter[] {new QFilter("org", "=", orgId)}, null);) {
            for (Row row : ds) {
                periodTypes.add(row.getLong("periodtype"));
            }
        }
        return periodTypes;
    }

    /**
     * 根据日期，会计期间类型查找对应的会计期间（包括调整期间）
     *
     * @param date
     * @param periodType
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, long periodType) {
        // Boolean.TRUE includes adjust periods.
        return getPeriodByDate(date, periodType, Boolean.TRUE);
    }

    /**
     * 根据日期，会计期间类型查找对应的会计期间
     *
     * @param date
     * @param periodType
     * @param includeAdjust
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, long periodType, Boolean includeAdjust) {

        String selectField =
            "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";

        // Takes the first row of a result sorted by id descending, so when several periods cover
        // the date, the one with the highest id is returned.
        DynamicObjectCollection period = getPeriodByDate(date, selectField, periodType, includeAdjust);
        if (!period.isEmpty()) {
            return period.get(0);
        }
        return null;
    }

    /**
     * 根据日期，会计期间类型查找对应的会计期间
     *
     * @param date
     * @param selectField
     * @param periodType
     * @param includeAdjust
     *            true包括调整期间
     * @return
     */
    @SdkDeprecated
    public static DynamicObjectCollection getPeriodByDate(Date date, String selectField, long periodType,
        Boolean includeAdjust) {
        Calendar c = Calendar.getInstance();

        // A null date is rejected with a localized message before any query.
        if (Objects.isNull(date)) {
            throw new IllegalArgumentException(ResManager.loadKDString("日期不能为空。", "PeriodUtil_0", "fi-bd-common"));
        }

        c.setTime(date);
        // Moving the time to 23:59:59 of the same day in the JVM's default time zone lets a period
        // whose begin date falls later on that day still match the begindate filter.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);

        QFilter f = new QFilter("begindate", QCP.less_equals, c.getTime());
        QFilter g = new QFilter("enddate", QCP.large_equals, c.getTime());
        QFilter t = new QFilter("periodtype", QCP.equals, periodType);
        // A null includeAdjust throws on unboxing; false adds isadjustperiod = false to the type
        // filter.
        if (!includeAdjust) {
            t = t.and(new QFilter("isadjustperiod", QCP.equals, includeAdjust));
        }
        // Periods of the given type whose begin is on or before and end is on or after the
        // adjusted time, highest id first.
        return QueryServiceHelper.query("bd_period", selectField, new QFilter[] {f, g, t}, "id desc");
    }

    /**
     * 根据开始日期、结束日期 计算涉及到的所有会计期间ID
     *
     * @param beginDate
     * @param endDate
     * @return
     */
    public static Set<Long> getPeriodIdSet(Date beginDate, Date endDate) {
        // Two ranges overlap when each starts no later than the other ends, so any period touching
        // the range is found; no period type filter is applied, so periods of every type are
        // returned.
        QFilter beginDateFilter = new QFilter("begindate", QCP.less_equals, endDate);
        QFilter endDateFilter = new QFilter("enddate", QCP.large_equals, beginDate);
        DynamicObjectCollection coll =
            QueryServiceHelper.query("bd_period", "id", new QFilter[] {beginDateFilter, endDateFilter});
        Set<Long> pdIdSet = new HashSet();
        for (DynamicObject pd : coll) {
            pdIdSet.add(pd.getLong("id"));
        }
        return pdIdSet;
    }

    /**
     * 获取与end同一期间类型下，id在begin到end之间的会计期间id
     *
     * @param begin
     * @param end
     * @return
     */
    @SdkDeprecated
    public static List<Long> getPeriodIds(Long begin, Long end) {
        // An end of 0 returns a list holding only 0 without a query; a null end throws on
        // unboxing.
        if (end == 0) {
            List<Long> ids = new ArrayList<Long>();
            ids.add(0L);
            return ids;
        } else {
            List<Long> result = new ArrayList<Long>();
            // The period type comes from end by integer division, for example 320240050 /
            // 100000000 = 3, so begin is assumed to be of the same type.
            QFilter periodTypeF = new QFilter("periodtype", "=", end / PeriodUtil.TYPE_PERIOD_L);
            QFilter beginFilter = new QFilter("id", ">=", begin);
            QFilter endFilter = new QFilter("id", "<=", end);
            try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds",
                "bd_period", "id", new QFilter[] {periodTypeF, beginFilter, endFilter},
                null)) {
                while (rs.hasNext()) {
                    Row r = rs.next();
                    result.add(r.getLong(0));
                }
            }
            return result;
        }
    }

    /**
     * Returns ids of the same period type that compare to period with the given operator, which
     * goes straight into the filter; 0 yields [0] without querying.
     */
    public static List<Long> getPeriodIds(String compare, Long period) {
        if (period == 0) {
            List<Long> ids = new ArrayList<Long>();
            ids.add(0L);
            return ids;
        } else {
            QFilter periodTypeF = new QFilter("periodtype", "=", period / PeriodUtil.TYPE_PERIOD_L);
            QFilter periodFilter = new QFilter("id", compare, period);
            List<Long> result = new ArrayList<Long>();
            try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds", "bd_period", "id",
                new QFilter[] {periodTypeF, periodFilter}, null)) {
                while (rs.hasNext()) {
                    Row r = rs.next();
                    result.add(r.getLong(0));
                }
            }
            // A boundary value is appended after the query: 0 for "<" and "<=", MAX_PERIOD for ">"
            // and ">=", nothing for other operators.
            if (compare.equalsIgnoreCase("<") || compare.equalsIgnoreCase("<=")) {
                result.add(0L);
            } else if (compare.equalsIgnoreCase(">") || compare.equalsIgnoreCase(">=")) {
                result.add(PeriodUtil.MAX_PERIOD);
            }
            return result;
        }
    }

    /**
     * 根据已知期根据id获取获取一年中的第一期间
     *
     * @param curPeriodId 当前期间
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getCurYearMinPeriod(Object curPeriodId) {

        // Null yields null; otherwise the full period is loaded and its type, year and number
        // drive the query.
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.get("periodyear"));
        // Limiting to numbers up to the current one and sorting by number ascending puts the
        // year's lowest-numbered period first; adjust periods are not excluded.
        QFilter filterNum = new QFilter("periodnumber", "<=", currPeriod.get("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);

        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] {filterType, pfilter},
            "periodnumber");
        if (cols.size() > 0) {
            // The query returns only ids, so the first row is reloaded to return the full period
            // object.
            return BusinessDataServiceHelper
                .loadSingle(Long.valueOf(((DynamicObject)cols.get(0)).getLong("id")), type);
        }
        return null;
    }

    /**
     * 获取所选期间及以前的各期末期间；根据参数来进行切换表用。
     * 
     * @param compare
     * @param period
     * @param orgIds
     * @return
     */
    @SdkDeprecated
    public static List<Long> getAvailableEndPeriodIds(String compare, Long period, Long[] orgIds) {
        // The result is cached in ThreadCache under a key built from compare, period and the org
        // id list, so repeat calls with equal arguments reuse the first list.
        return (List<Long>)ThreadCache.get(
            String.format("PeriodUtil#getAvailableEndPeriodIds{%s, %s, %s}", compare, period, Arrays.asList(orgIds)),
            () -> getAcctBalEndPeriodIdsInRealTime(compare, period, orgIds), true);
    }

    public static List<Long> getAcctBalEndPeriodIdsInRealTime(String compare, Long period, Long[] orgIds) {
        String balanceTable = T_BALANCE;
        // Both module parameters are read with the defaults given, and the account balance table
        // is used only when the first is true and the second is not false; otherwise t_gl_balance
        // stays.
        boolean enableAccBalTable = BillParamUtil.getBooleanValue("83bfebc8000017ac", // 核算模块
            "fi.gl.balance.enableacctbalquery", false);
        boolean enableAccBalEndPeriodQuery = BillParamUtil.getBooleanValue("83bfebc8000017ac", // 核算模块
            "fi.gl.balance.enableAccbalEndPeriodQuery", true);
        if (enableAccBalTable && enableAccBalEndPeriodQuery) {
            balanceTable = T_ACCT_BALANCE;
        }

        // Copied into a final local because the lambda below may capture only effectively final
        // variables.
        final String finalBalanceTable = balanceTable;
        // The raw list already includes the 0 or MAX_PERIOD boundary from getPeriodIds.
        List<Long> rawPeriods = getPeriodIds(compare, period);
        // BalancePeriodQueryOptimizer.getBizHappenPeriods runs inside PerformanceMonitor.watch,
        // labelled with the org ids and raw periods.
        return PerformanceMonitor.watch(() -> BalancePeriodQueryOptimizer
            .getBizHappenPeriods(finalBalanceTable, orgIds, rawPeriods),
            1000, Arrays.asList(orgIds) + ";" + rawPeriods);
    }

    /**
     * Same as the real-time variant but always uses t_gl_acctbalance, with no parameter lookup and
     * no thread cache.
     */
    public static List<Long> getAcctBalEndPeriodIds(String compare, Long period, Long[] orgIds) {
        List<Long> rawPeriods = getPeriodIds(compare, period);
        return PerformanceMonitor.watch(
            () -> BalancePeriodQueryOptimizer.getBizHappenPeriods(T_ACCT_BALANCE, orgIds,
                rawPeriods),
            1000, Arrays.asList(orgIds) + ";" + rawPeriods);
    }
    
    public static List<Long> getCashflowAvailableEndPeriodIds(String compare, Long period, Long[] orgIds) {
        List<Long> availablePeriodids =PeriodUtil.getCashflowAvailableEndPeriodIds(orgIds,PeriodUtil.getPeriodIds(compare, period));
        // An empty result is replaced by a list holding only MAX_PERIOD, so callers always get at
        // least one id.
        if(availablePeriodids.size()==0) {
            availablePeriodids.add(PeriodUtil.MAX_PERIOD);
        }
            
        return availablePeriodids;
    }
    
    public static List<Long> getCashflowAvailableEndPeriodIds(Long[] orgIds , List<Long> periodid) {
        // With no org ids the input list itself is returned unfiltered, boundary values included.
        if (orgIds==null|| orgIds.length==0) {
            return periodid;
        }
            
        else {
            List<Long> availablePeriodids=new ArrayList<>(periodid.size());
            SqlBuilder sql = new SqlBuilder();      
            // Keeps only listed period ids for which some account book of the given orgs has a
            // cash flow row ending in that period; the last append closes both nested exists
            // clauses.
            sql.appendIn("select p.fid from t_bd_period p where p.fid ", periodid.toArray());
            sql.appendIn("and exists (select 1 from t_bd_accountbooks b where b.forgid ",orgIds);
            sql.append("and exists (select 1 from t_gl_cashflow where forgid = b.forgid and fendperiodid = p.fid))");
            try(DataSet ds = DB.queryDataSet("PeriodUtil.getAvailablePeriod", DBRoute.of("fi"), sql)){
                while (ds.hasNext()) {
                    Row row = ds.next();
                    availablePeriodids.add(row.getLong("fid"));
                }
            }
            // MAX_PERIOD has no cash flow rows, so it is added back when the input held it; a 0
            // boundary is kept only if the query returns it.
            if (periodid.contains(PeriodUtil.MAX_PERIOD)) {
                availablePeriodids.add(PeriodUtil.MAX_PERIOD);
            }               
            return availablePeriodids;
        }
    }

    /**
     * 获取指定的bd_period实体的数据
     * 
     * @param periodId 期间id
     * @param field bd_period中的字段
     * @return
     */
    public static DynamicObject getPeriod(Long periodId, String field) {
        // Loads the single bd_period row with this id, reading only the fields given in field.
        QFilter filter = new QFilter("id", "=", periodId);
        return BusinessDataServiceHelper.loadSingle("bd_period", field, filter.toArray());
    }

}
