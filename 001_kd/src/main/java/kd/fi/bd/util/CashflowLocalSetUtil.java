/*
 * Tells whether an org has localset switched on in its account books, either by a given date or at
 * all. isLocalSet and isLocalSetEnabled query gl_accountbook directly. cacheLocalSet and
 * isLocalSetThread share a per-thread map under the key localSet, holding a flag and a date per
 * org built by getLocalSetInfo. Calling cacheLocalSet first lets later lookups for those orgs skip
 * queries; otherwise the first lookup caches only its own org and later misses are merged in.
 */
package kd.fi.bd.util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CashflowLocalSetUtil {

    //ThreadCache存储的key
    private static final String LOCAL_SET = "localSet";

    //根据组织和日期查找此组织是否已启用localset
    public static boolean isLocalSet(long orgid, Date date) {
        QFilter orgf = new QFilter("org", QCP.equals, orgid);
        QFilter localSetF = new QFilter("localset", QCP.equals, true);
        // A book qualifies only if its localsetdate is on or before the given date; any one
        // qualifying book of the org makes the result true.
        QFilter loaclSetDateF = new QFilter("localsetdate", QCP.less_equals, date);
        return QueryServiceHelper.exists("gl_accountbook", new QFilter[] {orgf, localSetF, loaclSetDateF});
    }

    public static boolean isLocalSetEnabled(long orgId) {
        // Same test without the date bound, so a book whose localsetdate is still ahead also
        // counts.
        return QueryServiceHelper.exists("gl_accountbook",
            new QFilter("org", QCP.equals, orgId).and("localset", QCP.equals, true).toArray());
    }

    //根据组织缓存信息
    public static void cacheLocalSet(Set<Long> orgids) {
        Map<Long, Tuple<Boolean, Date>> localSetCur = getLocalSetInfo(orgids);
        ThreadCache.put(LOCAL_SET, localSetCur);
    }

    //根据组织从缓存中读取是否已启用localset
    public static boolean isLocalSetThread(long orgid, Date date) {
        Map<Long, Tuple<Boolean, Date>> localSetCache =
            ThreadCache.get(LOCAL_SET, () -> getLocalSetInfo(CashflowLocalSetUtil.longToSet(orgid)));
        //从ThreadCache中取, 取不到 则查询之后放进ThreadCache(兼容没有调用该类初始化接口的方法)
        Tuple<Boolean, Date> curLocalSetInfo = localSetCache.get(orgid);
        if (curLocalSetInfo == null) {
            Map<Long, Tuple<Boolean, Date>> localSetCur =
                getLocalSetInfo(CashflowLocalSetUtil.longToSet(orgid));
            curLocalSetInfo = localSetCur.get(orgid);
            // Merging keeps later calls for this org on the cache; an org with no books stays null
            // and is queried each time.
            localSetCache.putAll(localSetCur);
        }
        if(curLocalSetInfo == null){
            return false;
        }
        if(curLocalSetInfo.item1){
            // Example: a localsetdate equal to date gives true; one a millisecond later gives
            // false.
            return (curLocalSetInfo.item2).getTime() <= date.getTime(); //localset日期需不晚于当前日期
        }
        return false;
    }

    public static Set<Long> longToSet(long value) {
        Set<Long> setValue = new HashSet<>(1);
        setValue.add(value);
        return setValue;
    }

    //从数据库中查询
    public static Map<Long, Tuple<Boolean, Date>> getLocalSetInfo(Set<Long> orgids) {
        // For an org with several books, a book with localset on keeps the earliest localsetdate,
        // so the result matches whether any book of the org has localset on by a given date.
        Map<Long, Tuple<Boolean, Date>> localSetDate = new HashMap<>(1);
        QFilter orgf = new QFilter("org", QCP.in, orgids);
        Map<Object, DynamicObject> books =
            BusinessDataServiceHelper.loadFromCache("gl_accountbook", "org,localset,localsetdate", new QFilter[] {orgf}, "org");
        for (Map.Entry<Object, DynamicObject> bookEntry : books.entrySet()) {
            DynamicObject book = bookEntry.getValue();
            localSetDate.compute(book.getLong("org_id"), (k, v) -> {
                if (v == null) {
                    // The first book seen is taken as is, even with localset off; a later book
                    // replaces it only when it has localset on with a date. Example: books (off),
                    // (on, D2), (on, D1 before D2) end as (on, D1).
                    v = new Tuple<>(book.getBoolean("localset"), book.getDate("localsetdate"));
                } else if (book.getBoolean("localset") && book.getDate("localsetdate") != null
                    && (!v.item1 || v.item2 == null || book.getDate("localsetdate").before(v.item2))) {
                    v = new Tuple<>(true, book.getDate("localsetdate"));
                }
                return v;
            });
        }
        return localSetDate;
    }

}
