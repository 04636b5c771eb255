/*
 * Fills the use organization's shared map of account-number entries, kept in OrgSingleAssignCtx
 * and keyed by number, for every number in the assign context's tree-node map. It runs three
 * queries on the "gl" route, each limited to the assign context's account table and to those
 * numbers. The first reads the accounts this organization created itself, the second reads the
 * accounts that reach it through the use-register table, and the third reads its exclusion
 * records. Each query appends account ids to an entry's lists. Detail fields come only from a row
 * whose end date equals AccountVersionUtil.getEndDate().
 */
package kd.fi.bd.assign;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

/**
 * Works only through process, which changes the context it is given and returns nothing else of
 * use.
 */
public class BuildOrgAcctParentAndOtherParents extends AbstractAccountAssign {
    private static final Log logger = LogFactory.getLog(BuildOrgAcctParentAndOtherParents.class);

    public BuildOrgAcctParentAndOtherParents() {
    }

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process start");

        OrgSingleAssignCtx ctx = accountAssignEvent.getAccountAssigner().getCtx();
        AssignCtx assignCtx = ctx.getAssignCtx();
        // The map belongs to the context, so every entry added or changed below stays visible to
        // whatever reads this context later.
        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        // 查询除分配过来的本币账簿业务核算组织创建多级科目（T_BD_ACCOUNT）
        List<Object> acctountSqlParams = new ArrayList<>(10);
        StringBuilder acctountSql = new StringBuilder();
        acctountSql.append(" select a.fid,a.fmasterid,a.fparentid, a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname ");
        acctountSql.append(" from  t_bd_account a");
        // The inner join drops any account that has no name row in the request locale, so such an
        // account never reaches the map.
        acctountSql.append(" inner join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ");
        // Builds the locale key as language, underscore, country; for example, a zh/CN locale
        // gives "zh_CN".
        String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_"
                + RequestContext.get().getLang().getLocale().getCountry();
        acctountSqlParams.add(lang);
        acctountSql.append(" where a.faccounttableid= ?  ");
        acctountSqlParams.add(assignCtx.getAccountTableId());
        acctountSql.append(" and a.fcreateorgid = ? ");
        acctountSqlParams.add(ctx.getUseOrgid());
        acctountSql.append(" and a.fnumber in ( ");
        // The same key set is walked to write the placeholders and then added as values, so each
        // "?" lines up with its number. Parameter order is locale, table id, org id, then the
        // numbers.
        Set<String> accountNums = assignCtx.getAssignAcctountNumTreeNodeMap().keySet();
        accountNums.forEach(k -> acctountSql.append("?,"));
        acctountSqlParams.addAll(accountNums);
        // Drops the trailing comma; for three numbers, "?,?,?," becomes "?,?,?" and the list is
        // then closed.
        acctountSql.deleteCharAt(acctountSql.length() - 1).append(" ) ");
        // The handler copies each row into a plain map, so the rows can be used after the query
        // returns.
        List<Map<String, Object>> acctountSqlResult = BDUtil.DBquery(DBRoute.of("gl"), acctountSql.toString(), acctountSqlParams.toArray(), rs -> {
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
            OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
            // An entry is created only for a number not yet in the map; an existing entry is
            // reused and gets its flags overwritten just below.
            if (null == orgAcctParam) {
                orgAcctParam = new OrgAcctParent();
                oapopMap.put(fnumber, orgAcctParam);
                orgAcctParam.setOrgId(ctx.getUseOrgid());
                orgAcctParam.setAcctNum(fnumber);
            }

            // Every number the organization created itself has both flags cleared, whether or not
            // its entry existed before.
            orgAcctParam.setNeedDeal(false);
            orgAcctParam.setNeedVerison(false);

            Date fenddate = (Date) acctountObj.get("fenddate");
            Long id = (Long) acctountObj.get("fid");
            // Several versions of one number can come back. Only the row whose end date matches
            // the version end date sets the detail fields; the other versions add only their id
            // below.
            if (fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
                Long masterid = (Long) acctountObj.get("fmasterid");
                Long parentId = (Long) acctountObj.get("fparentid");
                orgAcctParam.setAcctId(id);
                orgAcctParam.setAcctMasterId(masterid);
                orgAcctParam.setAcctTableId((Long) acctountObj.get("faccounttableid"));
                orgAcctParam.setpAcctId(parentId);
                orgAcctParam.setAcctName((String) acctountObj.get("fname"));
                orgAcctParam.setCtrlstrategy((String) acctountObj.get("fctrlstrategy"));
                orgAcctParam.setCreateOrgId((Long) acctountObj.get("fcreateorgid"));
            }
            // Every returned version's id is added, whatever its end date.
            orgAcctParam.getUseregIds().add(id);
        }

        // 查询非创建核算组织的分配的多级科目
        List<Object> useregSqlParams = new ArrayList<>(10);
        // Joins the use register to the account rows and filters on the register's use
        // organization, so accounts created elsewhere but used here are found.
        StringBuilder useregSql = new StringBuilder();
        useregSql.append(" select a.fid,a.fmasterid,a.fparentid,a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname, ");
        useregSql.append(" reg.fuseorgid,reg.FCREATEORGID,reg.FADMINORGID,reg.FCTRLSTRATEGY,reg.FISASSIGN,reg.FASSIGNORGID ");
        useregSql.append(" from  t_bd_accountusereg reg ");
        useregSql.append(" left join t_bd_account a ON reg.fdataid=a.fid ");
        useregSql.append(" inner join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ");
        useregSqlParams.add(lang);
        useregSql.append(" where a.faccounttableid= ? ");
        useregSqlParams.add(assignCtx.getAccountTableId());
        useregSql.append(" and reg.FUSEORGID = ? ");
        useregSqlParams.add(ctx.getUseOrgid());
        useregSql.append(" and fnumber in ( ");
        accountNums.forEach(k -> useregSql.append("?,"));
        useregSqlParams.addAll(accountNums);
        useregSql.deleteCharAt(useregSql.length() - 1).append(" ) ");
        List<Map<String, Object>> useregSqlResult = BDUtil.DBquery(DBRoute.of("gl"), useregSql.toString(), useregSqlParams.toArray(), rs -> {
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
                // This flag is computed by comparing the use org with the create org, "0" when
                // they are equal and "1" otherwise, instead of taking the selected FISASSIGN
                // column.
                returnObj.put("fisassign", fuseorgid == fcreateorgid ? "0" : "1");
                returnObj.put("fassignorgid", rs.getLong("fassignorgid"));
                returnObjs.add(returnObj);
            }
            return returnObjs;
        });
        // Holds the numbers whose entries are created in the loop below. It is checked on later
        // rows of the same number too, not only on the row that created the entry.
        Set<String> useregNewNums = new HashSet<>();
        for (Map<String, Object> acctountObj : useregSqlResult) {
            String fnumber = (String) acctountObj.get("fnumber");
            OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
            // Unlike the first loop, this does not touch the needDeal or needVersion flags. An
            // entry created in the first loop keeps its detail fields; here they are filled only
            // for a number whose entry was created in this loop.
            if (null == orgAcctParam) {
                orgAcctParam = new OrgAcctParent();
                oapopMap.put(fnumber, orgAcctParam);
                orgAcctParam.setOrgId(ctx.getUseOrgid());
                orgAcctParam.setAcctNum(fnumber);
                useregNewNums.add(fnumber);
            }
            // When several rows share a new number, each current-version row writes the detail
            // fields again, so the last one read wins.
            if (useregNewNums.contains(fnumber)) {
                Date fenddate = (Date) acctountObj.get("fenddate");
                if (fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
                    Long id = (Long) acctountObj.get("fid");
                    Long masterid = (Long) acctountObj.get("fmasterid");
                    Long parentId = (Long) acctountObj.get("fparentid");
                    orgAcctParam.setAcctId(id);
                    orgAcctParam.setAcctMasterId(masterid);
                    orgAcctParam.setAcctTableId((Long) acctountObj.get("faccounttableid"));
                    orgAcctParam.setpAcctId(parentId);
                    orgAcctParam.setAcctName((String) acctountObj.get("fname"));
                    orgAcctParam.setCtrlstrategy((String) acctountObj.get("fctrlstrategy"));
                    orgAcctParam.setCreateOrgId((Long) acctountObj.get("fcreateorgid"));
                }
            }
            // As in the first loop, every row's account id is added to the use-register ids.
            orgAcctParam.getUseregIds().add((Long) acctountObj.get("fid"));
        }

        // 分配的多级是多级是否存在科目不分配
        List<Object> excSqlParams = new ArrayList<>(10);
        // Reads the exclusion records of this use organization for the same numbers, taking each
        // excluded account id from FDATAID.
        StringBuilder excSql = new StringBuilder();
        excSql.append(" select a.FNUMBER, ");
        excSql.append(" exc.FDATAID,exc.FCREATEORGID,exc.FUSEORGID ");
        excSql.append(" from  t_bd_accountexc exc ");
        excSql.append(" left join t_bd_account a ON exc.fdataid=a.fid ");
        excSql.append(" where a.faccounttableid= ?  ");
        excSqlParams.add(assignCtx.getAccountTableId());
        excSql.append(" and exc.FUSEORGID = ? ");
        excSqlParams.add(ctx.getUseOrgid());
        excSql.append(" and fnumber in ( ");
        accountNums.forEach(k -> excSql.append("?,"));
        excSqlParams.addAll(accountNums);
        excSql.deleteCharAt(excSql.length() - 1).append(" ) ");
        List<Map<String, Object>> excSqlResult = BDUtil.DBquery(DBRoute.of("gl"), excSql.toString(), excSqlParams.toArray(), rs -> {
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
            // An exclusion row whose number got no entry from the two earlier queries is ignored;
            // no entry is created for it.
            if (null == orgAcctParam) {
                continue;
            }
            // Excluded ids are only recorded here, and the detail fields set above are not
            // changed.
            orgAcctParam.getExcIds().add((Long) acctountObj.get("fdataid"));
        }

        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process end");
        // Returns true on every path that finishes.
        return true;
    }

}
