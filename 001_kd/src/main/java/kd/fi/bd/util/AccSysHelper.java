/*
 * Reads accounting-system data through QueryServiceHelper. Two methods return the
 * business-organization entries of one accounting system, filtered either by accounting org or by
 * business org. The third returns the view schemes of a system with their main-view flag. Each
 * method runs its own queries and keeps no state.
 */
package kd.fi.bd.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccSysHelper {
    public static final String BD_ACCOUNTINGSYS = "bd_accountingsys";
    public static final String BD_ACCOUNTINGSYS_BASE = "bd_accountingsys_base";
    public static final String BD_ACCOUNTINGSYSVIEWSCH = "bd_accountingsysviewsch";

    /**
     * Returns the rows of the bizorgentry entries of system acctSysId whose bizacctorg is in
     * acctorgs, ordered by id. Each row holds the system id and the entry's bizorg and bizacctorg.
     */
    public static DynamicObjectCollection getAccountingSysBizOrg(Long acctSysId, Long[] acctorgs) {
        String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
        QFilter acctQf = new QFilter("id", "=", acctSysId);
        QFilter orgqf = new QFilter("bizorgentry.bizacctorg", "in", acctorgs);
        DynamicObjectCollection bizColl = QueryServiceHelper.query(BD_ACCOUNTINGSYS, selectFields, new QFilter[]{acctQf, orgqf}, "id");
        return bizColl;
    }

    /**
     * Same query as getAccountingSysBizOrg, except that the array is matched against
     * bizorgentry.bizorg instead of bizacctorg.
     */
    public static DynamicObjectCollection getAccountingSysAcctOrg(Long acctSysId, Long[] bizacctorgs) {
        String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
        QFilter acctQf = new QFilter("id", "=", acctSysId);
        QFilter orgqf = new QFilter("bizorgentry.bizorg", "in", bizacctorgs);
        DynamicObjectCollection bizColl = QueryServiceHelper.query(BD_ACCOUNTINGSYS, selectFields, new QFilter[]{acctQf, orgqf}, "id");
        return bizColl;
    }


    /**
     * 根据核算体系ID获取视图 <br/>
     * 返回值key:视图id value:是否为主视图
     */
    public static Map<String, String> getAccountingSysView(Long acctSysId) {
        // The first query collects the ids of the view schemes whose accountingsys is acctSysId;
        // the second reads ismainview for those ids.
        String selectFields = "id";
        QFilter acctQf = new QFilter("accountingsys", "=", acctSysId);
        DynamicObjectCollection bizColl = QueryServiceHelper.query(BD_ACCOUNTINGSYSVIEWSCH, selectFields, new QFilter[]{acctQf}, "id");
        Map<String, String> viewIds = new HashMap<>();
        if (bizColl != null) {
            Set<Long> viewSet = new HashSet<>();
            bizColl.forEach(v -> viewSet.add(v.getLong("id")));
            DynamicObjectCollection viewColl = QueryServiceHelper.query(BD_ACCOUNTINGSYSVIEWSCH, "id,ismainview", new QFilter("id", "in", viewSet).toArray(), "id");
            if (viewColl != null) {
                // Keys are the ids read as strings, and values are the ismainview field read as a
                // string.
                viewColl.forEach(v -> viewIds.put(v.getString("id"), v.getString("ismainview")));
                return viewIds;
            }
        }
        // An empty map comes back when either query returns null.
        return viewIds;
    }
}
