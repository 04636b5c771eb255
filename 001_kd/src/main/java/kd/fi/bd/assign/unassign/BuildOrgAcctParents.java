/*
 * Unassign step that writes, into each OrgAcctParent of the context map, the number and localized
 * name of its account's parent. It gathers non-zero master ids, runs one parameterized query on
 * the gl route, and writes rows back by matching the child account number against the map key.
 */
package kd.fi.bd.assign.unassign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

/**
 * 1.取OrgAcctParent中科目当前版本的上级科目
 * 2.将上级科目的编码、名称写回OrgAcctParent
 */
public class BuildOrgAcctParents extends AbstractUnAssign {

    /**
     * Always returns true; entries without a master id or without a parent account keep empty
     * parent fields.
     */
    @Override
    protected boolean process(UnAssignEvent unAssignEvent) {
        OrgSingleAssignCtx ctx = unAssignEvent.getUnAssigner().getCtx();
        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        Set<Long> masterIds = new HashSet<>(16);
        for (OrgAcctParent oap : oapopMap.values()) {
            if (null != oap.getAcctMasterId() && oap.getAcctMasterId() != 0) {
                masterIds.add(oap.getAcctMasterId());
            }
        }
        // With no ids the IN list built below would be empty, so the step ends here.
        if (masterIds.isEmpty()) {
            return true;
        }

        List<Object> sqlParams = new ArrayList<>(10);
        StringBuilder sql = new StringBuilder();
        sql.append(" select a.fnumber,p.fnumber pnumber,l.fname pname ");
        sql.append(" from t_bd_account a ");
        // The inner join drops accounts that have no parent row. The left join keeps a parent even
        // when it has no name for the locale, which leaves pname null.
        sql.append(" inner join t_bd_account p on a.fparentid = p.fid ");
        sql.append(" left join t_bd_account_l l on p.fid = l.fid and l.flocaleid = ? ");
        // The locale key is the language and country joined by an underscore, for example zh_CN.
        String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_" + RequestContext.get().getLang().getLocale().getCountry();
        sqlParams.add(lang);
        // Limits rows to the end date that AccountVersionUtil.getEndDate returns, so each master
        // id matches only its version carrying that date.
        sql.append(" where a.fenddate = ? ");
        sqlParams.add(AccountVersionUtil.getEndDate());
        sql.append(" and a.fmasterid in ( ");
        // One placeholder per id is appended, and the ids are added in the same set iteration
        // order, so placeholders and values line up. Removing the last comma turns "?,?,?," into
        // "?,?,?" before the closing parenthesis.
        masterIds.forEach(k -> sql.append("?,"));
        sqlParams.addAll(masterIds);
        sql.deleteCharAt(sql.length() - 1).append(" ) ");
        List<Map<String, Object>> parents = BDUtil.DBquery(DBRoute.of("gl"), sql.toString(), sqlParams.toArray(), (rs) -> {
            List<Map<String, Object>> returnObjs = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, Object> returnObj = new HashMap<>(4);
                returnObj.put("fnumber", rs.getString("fnumber"));
                returnObj.put("pnumber", rs.getString("pnumber"));
                returnObj.put("pname", rs.getString("pname"));
                returnObjs.add(returnObj);
            }
            return returnObjs;
        });
        for (Map<String, Object> parent : parents) {
            // Rows are matched back by child number, so the map has to be keyed by account number;
            // a row whose number has no entry is skipped.
            OrgAcctParent oap = oapopMap.get((String) parent.get("fnumber"));
            if (null == oap) {
                continue;
            }
            oap.setpAcctNum((String) parent.get("pnumber"));
            oap.setpAcctName((String) parent.get("pname"));
        }
        return true;
    }
}
