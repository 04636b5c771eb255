/*
 * Loads every version of the selected accounts in one account table for the current use
 * organization and records them in the context's account-parent map, keyed by account number. The
 * selected ids come from the organization's entry in the unassign context, or from the context's
 * data ids when that entry is absent or empty. Three queries run in order on the gl route:
 * accounts the organization created, accounts registered for its use, then its exception rows.
 * Each adds record ids to the matching map entry, and only the first two create entries.
 */
package kd.fi.bd.assign.unassign;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

public class BuildOrgAcctParentAndOtherParents extends AbstractUnAssign {


    @Override
    protected boolean process(UnAssignEvent unAssignEvent) {
        OrgSingleAssignCtx ctx = unAssignEvent.getUnAssigner().getCtx();
        UnAssignCtx assignCtx = ctx.getAssignCtx();
        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        Long useOrgid = ctx.getUseOrgid();
        // Filled from the per-organization data below, or replaced by the context's data id set
        // when no such data exists.
        Set<Long> accountIds = new HashSet<>(100);

        Map<String, OrgAccountInfo> orgAccountInfoMap = (Map) assignCtx.getOrgAndDatas().get(useOrgid);
        if (orgAccountInfoMap != null && orgAccountInfoMap.size() != 0) {
            for (Map.Entry<String, OrgAccountInfo> orgAccountInfoEntry : orgAccountInfoMap.entrySet()) {
                // Union across all entries of this organization, so an id listed under several
                // keys is queried once.
                accountIds.addAll(orgAccountInfoEntry.getValue().getAccountIds());
            }

        } else {
            accountIds = assignCtx.getDataIDs();
        }

        List<Object> acctountSqlParams = new ArrayList<>(10);
        StringBuilder acctountSql = new StringBuilder();
        acctountSql.append(" select a.fid,a.fmasterid,a.fparentid, a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname ");
        acctountSql.append(" from  t_bd_account a");
        // Self-join on master id: ms matches the selected ids and a returns every account sharing
        // their master id, so all versions of each selected account are loaded.
        acctountSql.append(" inner join t_bd_account ms on ms.fmasterid = a.fmasterid ");
        // Inner join, so an account without a name row in the request locale is left out of this
        // result.
        acctountSql.append(" inner join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ");
        // Locale key is language and country joined by an underscore, for example zh_CN.
        String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_" + RequestContext.get().getLang().getLocale().getCountry();
        acctountSqlParams.add(lang);
        acctountSql.append(" where a.faccounttableid= ?  ");
        acctountSqlParams.add(assignCtx.getAccountTableId());
        acctountSql.append(" and a.fcreateorgid = ? ");
        acctountSqlParams.add(useOrgid);
        acctountSql.append(" and ms.fid in ( ");
        // One placeholder per selected id, with the trailing comma removed before the list is
        // closed. The ids are appended to the parameters in the same set iteration order.
        accountIds.forEach(k -> {
            acctountSql.append("?,");
        });
        acctountSqlParams.addAll(accountIds);
        acctountSql.deleteCharAt(acctountSql.length() - 1).append(" ) ");
        List<Map<String, Object>> acctountSqlResult = BDUtil.DBquery(DBRoute.of("gl"), acctountSql.toString(), acctountSqlParams.toArray(), (rs) -> {
            List<Map<String, Object>> returnObjs = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, Object> returnObj = new HashMap<>(16);
                returnObj.put("fnumber", rs.getString("fnumber"));
                returnObj.put("fid", rs.getLong("fid"));
                returnObj.put("fmasterid", rs.getLong("fmasterid"));
                returnObj.put("fparentid", rs.getLong("fparentid"));
                returnObj.put("fctrlstrategy", rs.getString("fctrlstrategy"));
                returnObj.put("fcreateorgid", rs.getLong("fcreateorgid"));
                returnObj.put("fname", rs.getString("fname"));
                returnObj.put("fenddate", rs.getDate("fenddate"));
                returnObj.put("faccounttableid", rs.getLong("faccounttableid"));
                returnObjs.add(returnObj);
            }
            return returnObjs;
        });
        for (Map<String, Object> acctountObj : acctountSqlResult) {
            String fnumber = (String) acctountObj.get("fnumber");
            // Versions that share one number build up on one entry, and an entry already in the
            // map is reused rather than replaced.
            OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
            if (null == orgAcctParam) {
                orgAcctParam = new OrgAcctParent();
                oapopMap.put(fnumber, orgAcctParam);
                orgAcctParam.setOrgId(useOrgid);
                orgAcctParam.setAcctNum(fnumber);
            }

            // Set only for numbers found among accounts the organization created; the
            // use-registration loop below does not set it.
            orgAcctParam.setVerison(true);
            Date fenddate = (Date) acctountObj.get("fenddate");
            Long id = (Long) acctountObj.get("fid");
            // Only the version whose end date equals AccountVersionUtil.getEndDate() supplies
            // master id, table, name, control strategy and creating organization. Example: if
            // versions 11 and 12 share a number and only 12 has that end date, the entry takes
            // master data from 12 and lists both ids.
            if (fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
                Long masterid = (Long) acctountObj.get("fmasterid");
                orgAcctParam.setAcctMasterId(masterid);
                orgAcctParam.setAcctTableId((Long) acctountObj.get("faccounttableid"));
                orgAcctParam.setAcctName((String) acctountObj.get("fname"));
                orgAcctParam.setCtrlstrategy((String) acctountObj.get("fctrlstrategy"));
                orgAcctParam.setCreateOrgId((Long) acctountObj.get("fcreateorgid"));
            }
            // Each created version id goes into the version, use-registration and exception id
            // lists, and its end date is kept per id.
            orgAcctParam.getVersionIds().add(id);
            orgAcctParam.getVersionAcctIDEndDateMap().put(id, fenddate);
            orgAcctParam.getUseregIds().add(id);
            orgAcctParam.getExcIds().add(id);
        }


        List<Object> useregSqlParams = new ArrayList<>(10);
        StringBuilder useregSql = new StringBuilder();
        useregSql.append(" select a.fid,a.fmasterid,a.fparentid,a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname, ");
        useregSql.append(" reg.fuseorgid,reg.FCREATEORGID,reg.FADMINORGID,reg.FCTRLSTRATEGY,reg.FISASSIGN,reg.FASSIGNORGID ");
        useregSql.append(" from  t_bd_accountusereg reg ");
        useregSql.append(" inner join t_bd_account a ON reg.fdataid=a.fid ");
        useregSql.append(" inner join t_bd_account ms on ms.fmasterid = a.fmasterid ");
        // Left join here, so registrations without a name in the request locale are still
        // returned, with a null name.
        useregSql.append(" left join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ");
        useregSqlParams.add(lang);
        useregSql.append(" where a.faccounttableid= ? ");
        useregSqlParams.add(assignCtx.getAccountTableId());
        // Filters by the organization that uses the account rather than the one that created it.
        useregSql.append(" and reg.FUSEORGID = ? ");
        useregSqlParams.add(useOrgid);
        useregSql.append(" and ms.fid in ( ");
        accountIds.forEach(k -> {
            useregSql.append("?,");
        });
        useregSqlParams.addAll(accountIds);
        useregSql.deleteCharAt(useregSql.length() - 1).append(" ) ");
        List<Map<String, Object>> useregSqlResult = BDUtil.DBquery(DBRoute.of("gl"), useregSql.toString(), useregSqlParams.toArray(), (rs) -> {
            List<Map<String, Object>> returnObjs = new ArrayList<>(10);
            while (rs.next()) {
                long fuseorgid = rs.getLong("fuseorgid");
                long fcreateorgid = rs.getLong("fcreateorgid");
                Map<String, Object> returnObj = new HashMap<>(16);
                returnObj.put("fnumber", rs.getString("fnumber"));
                returnObj.put("fid", rs.getLong("fid"));
                returnObj.put("fmasterid", rs.getLong("fmasterid"));
                returnObj.put("fparentid", rs.getLong("fparentid"));
                returnObj.put("fctrlstrategy", rs.getString("fctrlstrategy"));
                returnObj.put("fcreateorgid", rs.getLong("fcreateorgid"));
                returnObj.put("fname", rs.getString("fname"));
                returnObj.put("fenddate", rs.getDate("fenddate"));
                returnObj.put("faccounttableid", rs.getLong("faccounttableid"));
                // "0" when the use organization read from the row equals the creating
                // organization, otherwise "1".
                returnObj.put("fisassign", fuseorgid == fcreateorgid ? "0" : "1");
                returnObj.put("fassignorgid", rs.getLong("fassignorgid"));
                returnObjs.add(returnObj);
            }
            return returnObjs;
        });
        for (Map<String, Object> acctountObj : useregSqlResult) {
            String fnumber = (String) acctountObj.get("fnumber");
            OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
            // An entry first seen here gets its number and organization, plus master data if this
            // row carries the end date from AccountVersionUtil.getEndDate(). An existing entry
            // keeps the master data it already has.
            if (null == orgAcctParam) {
                orgAcctParam = new OrgAcctParent();
                oapopMap.put(fnumber, orgAcctParam);
                orgAcctParam.setOrgId(useOrgid);
                orgAcctParam.setAcctNum(fnumber);
                Date fenddate = (Date) acctountObj.get("fenddate");
                if (fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
                    Long masterid = (Long) acctountObj.get("fmasterid");
                    orgAcctParam.setAcctMasterId(masterid);
                    orgAcctParam.setAcctTableId((Long) acctountObj.get("faccounttableid"));
                    orgAcctParam.setAcctName((String) acctountObj.get("fname"));
                    orgAcctParam.setCtrlstrategy((String) acctountObj.get("fctrlstrategy"));
                    orgAcctParam.setCreateOrgId((Long) acctountObj.get("fcreateorgid"));
                }


            }
            // Only the use-registration and exception lists grow here; version ids and end dates
            // come only from the created-account query.
            orgAcctParam.getUseregIds().add((Long) acctountObj.get("fid"));
            orgAcctParam.getExcIds().add((Long) acctountObj.get("fid"));
        }

        List<Object> excSqlParams = new ArrayList<>(10);
        StringBuilder excSql = new StringBuilder();
        excSql.append(" select a.FNUMBER, ");
        excSql.append(" exc.FDATAID,exc.FCREATEORGID,exc.FUSEORGID ");
        excSql.append(" from  t_bd_accountexc exc ");
        excSql.append(" inner join t_bd_account a ON exc.fdataid=a.fid ");
        excSql.append(" inner join t_bd_account ms on ms.fmasterid = a.fmasterid ");
        // No locale join, since only the number and the exception row's own fields are read.
        excSql.append(" where a.faccounttableid= ?  ");
        excSqlParams.add(assignCtx.getAccountTableId());
        excSql.append(" and exc.FUSEORGID = ? ");
        excSqlParams.add(useOrgid);
        excSql.append(" and ms.fid in ( ");
        accountIds.forEach(k -> {
            excSql.append("?,");
        });
        excSqlParams.addAll(accountIds);
        excSql.deleteCharAt(excSql.length() - 1).append(" ) ");
        List<Map<String, Object>> excSqlResult = BDUtil.DBquery(DBRoute.of("gl"), excSql.toString(), excSqlParams.toArray(), (rs) -> {
            List<Map<String, Object>> returnObjs = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, Object> returnObj = new HashMap<>(16);
                returnObj.put("fnumber", rs.getString("fnumber"));
                returnObj.put("fdataid", rs.getLong("fdataid"));
                returnObj.put("fcreateorgid", rs.getLong("fcreateorgid"));
                returnObj.put("fuseorgid", rs.getLong("fuseorgid"));
                returnObjs.add(returnObj);
            }
            return returnObjs;
        });
        for (Map<String, Object> acctountObj : excSqlResult) {
            String fnumber = (String) acctountObj.get("fnumber");
            OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
            // Exception rows whose number neither earlier query found are skipped, so this query
            // never creates entries.
            if (null == orgAcctParam) {
                continue;
            }
            orgAcctParam.getExcIds().add((Long) acctountObj.get("fdataid"));
        }


        // Always true. When all three queries return nothing, the map is left unchanged and the
        // chain continues.
        return true;

    }
}
