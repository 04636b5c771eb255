// Stand-in for the host platform: base data control (use ranges, control views, control orgs), answered from stored data and H2 use-org tables.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {

    private static final DBRoute FI = DBRoute.of("fi");

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), false);
    }

    /**
     * The rows the orgs (with their subordinates in view "10" when includeChildren) may use: those
     * they created, the shared ones (ctrlstrategy 5) of their superior orgs in view "10", and those
     * assigned to them in the entity's use-org table (see useTable).
     */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeChildren) {
        List<Long> orgs = includeChildren ? OrgUnitServiceHelper.getAllSubordinateOrgs("10", orgIds, true) : orgIds;
        Map<Long, List<Long>> superiorsByOrg = OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgs);
        Set<Long> superiors = new HashSet<>();
        for (Long org : orgs) {
            superiors.addAll(superiorsByOrg.get(org));
        }
        QFilter filter = new QFilter("createorg_id", "in", orgs)
                .or(new QFilter("createorg_id", "in", superiors).and("ctrlstrategy", "=", "5"));
        String useTable = useTable(entityName);
        if (useTable != null && !orgs.isEmpty()) {
            SqlBuilder join = new SqlBuilder().append("inner join " + useTable + " u on u.fdataid = " + entityName
                    + ".fid and").appendIn("u.fuseorgid", orgs);
            filter.or(QFilter.joinSQL(entityName, join.getSQL(), join.getParams()));
        }
        return filter;
    }

    /**
     * The H2 table of the entity's use-org assignments (fdataid, fuseorgid): the entity's table, as
     * t_meta_entityinfo (fid, ftablename) names it or else "t_" + entity name, with "_u"; null when absent.
     */
    private static String useTable(String entityName) {
        String table = "t_" + entityName;
        if (DB.exitsTable(FI, "t_meta_entityinfo")) {
            String named = DB.query(FI, "select ftablename from t_meta_entityinfo where fid = ?", new Object[] {entityName},
                    rs -> rs.next() ? rs.getString(1) : null);
            table = named == null ? table : named.trim();
        }
        return DB.exitsTable(FI, table + "_u") ? table + "_u" : null;
    }

    /** The control view stored for the entity in "bd_basedataview" (basedata, ctrlview); null when none is configured. */
    public static DynamicObject getCtrlview(String entityName) {
        DynamicObject[] views = BusinessDataServiceHelper.load("bd_basedataview", "ctrlview",
                new QFilter[] {new QFilter("basedata", "=", entityName)});
        return views.length == 0 ? null : views[0].getDynamicObject("ctrlview");
    }

    public static void refreshBaseDataUseRange(String entityName, List<Long> orgIds) {
    }

    /** The orgs each data id is assigned to in the entity's use-org table (ids without any are left out). */
    public static AssignQueryResponse assignQueryByData(List<Long> dataIds, String entityName, Long createOrgId, String appId) {
        Map<Long, List<Long>> orgsById = new HashMap<>();
        String useTable = useTable(entityName);
        if (useTable != null && !dataIds.isEmpty()) {
            DB.query(FI, new SqlBuilder().append("select fdataid, fuseorgid from " + useTable + " where")
                    .appendIn("fdataid", dataIds), rs -> {
                        while (rs.next()) {
                            orgsById.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>()).add(rs.getLong(2));
                        }
                        return null;
                    });
        }
        return new AssignQueryResponse(true, orgsById);
    }

    /** Whether another stored row of the entity (not id) has all these field values. */
    public static Boolean chectDuplicate(String entityName, Map<String, String> fieldValues, long createOrgId, long id) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, String> e : fieldValues.entrySet()) {
            filters.add(new QFilter(e.getKey(), "=", e.getValue()));
        }
        filters.add(new QFilter("id", "!=", id));
        return QueryServiceHelper.exists(entityName, filters.toArray(new QFilter[0]));
    }

    public static boolean isEnableIndirectRateConversion() {
        return false;
    }

    /**
     * Base currency and exchange rate table ("baseCurrencyID", "exchangeRateTableID") of the
     * "bd_accountingsys_base" row (baseacctorg, basecurrrency, exratetable) of the org or of its
     * nearest superior in view "10" that has one; empty when none has.
     */
    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        Map<String, Long> info = new HashMap<>();
        List<Long> orgs = new ArrayList<>(Collections.singletonList(orgId));
        orgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgId));
        for (Long org : orgs) {
            DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrrency,exratetable",
                    new QFilter[] {new QFilter("baseacctorg", "=", org)});
            if (base != null) {
                info.put("baseCurrencyID", base.getLong("basecurrrency"));
                info.put("exchangeRateTableID", base.getLong("exratetable"));
                break;
            }
        }
        return info;
    }

    /** The control units (isctrlunit) of the org structure view that controls the entity (getCtrlview); empty when none is set. */
    public static List<Long> getBdCtrlOrgs(String entityName) {
        List<Long> orgIds = new ArrayList<>();
        DynamicObject view = getCtrlview(entityName);
        if (view != null) {
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {
                    new QFilter("view", "=", view.getPkValue()), new QFilter("isctrlunit", "=", true)})) {
                orgIds.add(row.getLong("org"));
            }
        }
        return orgIds;
    }

    /** No org functions are kept here, so every stored org may create the entity's base data. */
    public static List<Long> getCreateOrgList(String entityName, String appId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
