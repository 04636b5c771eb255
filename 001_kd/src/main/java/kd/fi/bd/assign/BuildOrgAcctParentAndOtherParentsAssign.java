/*
 * Builds the same shared map of account-number entries for the use organization as its sibling
 * step, from the same three kinds of rows, but in a different order and with different rules. It
 * reads the organization's own accounts, then its exclusion records, then its use-register
 * accounts. This lets an excluded account id be skipped when an entry's detail fields are chosen.
 * Master ids of every version are collected, and rows keep a null name when no name exists in the
 * request locale. Use-register rows that are current and not excluded overwrite details taken from
 * the organization's own accounts and also set the assign org id.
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
 * Works only through process, which changes the context it is given; the other steps reading the
 * map rely on this order of queries.
 */
public class BuildOrgAcctParentAndOtherParentsAssign extends AbstractAccountAssign {
    private static final Log logger = LogFactory.getLog(BuildOrgAcctParentAndOtherParentsAssign.class);

    public BuildOrgAcctParentAndOtherParentsAssign() {
    }

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process start");

        OrgSingleAssignCtx ctx = accountAssignEvent.getAccountAssigner().getCtx();
        AssignCtx assignCtx = ctx.getAssignCtx();
        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        // 查询除分配过来的本币账簿业务核算组织创建多级科目（T_BD_ACCOUNT）
        List<Object> acctountSqlParams = new ArrayList<>(10);
        StringBuilder acctountSql = new StringBuilder();
        acctountSql.append(" select a.fid,a.fmasterid,a.fparentid, a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname ");
        acctountSql.append(" from  t_bd_account a");
        // The left join keeps accounts with no name row in the request locale; their fname is then
        // null instead of the row being dropped.
        acctountSql.append(" left join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ");
        String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_"
                + RequestContext.get().getLang().getLocale().getCountry();
        acctountSqlParams.add(lang);
        acctountSql.append(" where a.faccounttableid= ?  ");
        acctountSqlParams.add(assignCtx.getAccountTableId());
        acctountSql.append(" and a.fcreateorgid = ? ");
        acctountSqlParams.add(ctx.getUseOrgid());
        acctountSql.append(" and a.fnumber in ( ");
        // Each statement writes one placeholder per number from this set and then adds the values
        // in the same iteration order, so "?" and value stay aligned.
        Set<String> accountNums = assignCtx.getAssignAcctountNumTreeNodeMap().keySet();
        accountNums.forEach(k -> acctountSql.append("?,"));
        acctountSqlParams.addAll(accountNums);
        acctountSql.deleteCharAt(acctountSql.length() - 1).append(" ) ");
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
            // Both flags are cleared only on an entry created here; an entry that already existed
            // keeps its flags. Org id and number are not set at creation, so a new entry whose
            // rows are all old versions gets neither from this loop.
            if (null == orgAcctParam) {
                orgAcctParam = new OrgAcctParent();
                oapopMap.put(fnumber, orgAcctParam);
                orgAcctParam.setNeedDeal(false);
                orgAcctParam.setNeedVerison(false);
            }
            Date fenddate = (Date) acctountObj.get("fenddate");
            Long id = (Long) acctountObj.get("fid");
            Long masterid = (Long) acctountObj.get("fmasterid");
            // Master ids are gathered from every version of the number, not only from the current
            // one.
            orgAcctParam.getAcctMasterIds().add(masterid);
            // Only a current-version row sets the detail fields. If several rows for the number
            // are current, the last one read wins.
            if (fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
                Long parentId = (Long) acctountObj.get("fparentid");
                orgAcctParam.setAcctId(id);
                orgAcctParam.setAcctMasterId(masterid);
                orgAcctParam.setOrgId(ctx.getUseOrgid());
                orgAcctParam.setAcctNum(fnumber);
                orgAcctParam.setAcctTableId((Long) acctountObj.get("faccounttableid"));
                orgAcctParam.setpAcctId(parentId);
                orgAcctParam.setAcctName((String) acctountObj.get("fname"));
                orgAcctParam.setCtrlstrategy((String) acctountObj.get("fctrlstrategy"));
                orgAcctParam.setCreateOrgId((Long) acctountObj.get("fcreateorgid"));
            }
            // Every version's id is recorded, whatever its end date.
            orgAcctParam.getUseregIds().add(id);
        }

        // 分配的多级是多级是否存在科目不分配
        List<Object> excSqlParams = new ArrayList<>(10);
        // The exclusion query runs before the use-register query so that its ids can filter the
        // detail fields chosen there.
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
        // Holds the fdataid of every exclusion row, including rows whose number has no entry;
        // repeated ids collapse into one.
        Set<Long> excludeAcct = new HashSet<>(5);
        for (Map<String, Object> acctountObj : excSqlResult) {
            Long dataid = (Long) acctountObj.get("fdataid");
            excludeAcct.add(dataid);
        }

        // select reg query
        List<Object> useregSqlParams = new ArrayList<>(10);
        StringBuilder useregSql = new StringBuilder();
        useregSql.append(" select a.fid,a.fmasterid,a.fparentid,a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname, ");
        useregSql.append(" reg.fuseorgid,reg.FCREATEORGID,reg.FADMINORGID,reg.FCTRLSTRATEGY,reg.FISASSIGN,reg.FASSIGNORGID ");
        useregSql.append(" from  t_bd_accountusereg reg ");
        useregSql.append(" left join t_bd_account a ON reg.fdataid=a.fid ");
        // The same left join keeps rows that have no localized name.
        useregSql.append(" left join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ");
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
                returnObj.put("fisassign", fuseorgid == fcreateorgid ? "0" : "1");
                returnObj.put("fassignorgid", rs.getLong("fassignorgid"));
                returnObjs.add(returnObj);
            }
            return returnObjs;
        });
        for (Map<String, Object> acctountObj : useregSqlResult) {
            String fnumber = (String) acctountObj.get("fnumber");
            OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
            // An entry created here gets no flag values and takes org id and number only from a
            // qualifying row below.
            if (null == orgAcctParam) {
                orgAcctParam = new OrgAcctParent();
                oapopMap.put(fnumber, orgAcctParam);
            }

            Date fenddate = (Date) acctountObj.get("fenddate");
            Long masterid = (Long) acctountObj.get("fmasterid");
            orgAcctParam.getAcctMasterIds().add(masterid);
            // A current-version row is skipped for details when its account id is excluded. For
            // example, if id 100 is current but excluded, the entry keeps any details from the
            // first loop, or none. A qualifying row overwrites the fields set in the first loop.
            if (!excludeAcct.contains(acctountObj.get("fid")) && fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
                Long id = (Long) acctountObj.get("fid");
                Long parentId = (Long) acctountObj.get("fparentid");
                orgAcctParam.setOrgId(ctx.getUseOrgid());
                orgAcctParam.setAcctNum(fnumber);
                orgAcctParam.setAcctId(id);
                orgAcctParam.setAcctMasterId(masterid);
                orgAcctParam.setAcctTableId((Long) acctountObj.get("faccounttableid"));
                orgAcctParam.setpAcctId(parentId);
                orgAcctParam.setAcctName((String) acctountObj.get("fname"));
                orgAcctParam.setCtrlstrategy((String) acctountObj.get("fctrlstrategy"));
                orgAcctParam.setCreateOrgId((Long) acctountObj.get("fcreateorgid"));
                // The assign org id is set only from use-register rows.
                orgAcctParam.setAssignOrgId((Long) acctountObj.get("fassignorgid"));
            }
            // The id is added even when the row was excluded or is an old version.
            orgAcctParam.getUseregIds().add((Long) acctountObj.get("fid"));
        }

        // The exclusion rows are walked again now that the use-register entries exist, so an
        // exclusion for a number found only through the register is still recorded.
        for (Map<String, Object> acctountObj : excSqlResult) {
            String fnumber = (String) acctountObj.get("fnumber");
            OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
            // Numbers with no entry are skipped rather than given a new entry.
            if (null == orgAcctParam) {
                continue;
            }
            orgAcctParam.getExcIds().add((Long) acctountObj.get("fdataid"));
        }

        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process end");
        // Returns true on every path that finishes.
        return true;
    }

}
