/*
 * Fills in the parent account's name, number and master id on each entry of the current context's
 * OrgAcctParent map that names a parent account. It first gathers the distinct parent ids that are
 * neither null nor zero, and stops early if there are none. It then runs one parameterised query
 * on the gl route against the account table left-joined to its localized name rows. Finally it
 * copies each returned row onto the entries that point at that parent. The method returns true on
 * every path.
 */
package kd.fi.bd.assign;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 1.获取OrgAcctParent中包含的parentId 组装查询语句获取Id相关的Map集合
 * 2.组织OrgAcctParent中的信息
 * 3.返回
 */
public class BuildOrgAcctParents extends AbstractAccountAssign {
    private static final Log logger = LogFactory.getLog(BuildOrgAcctParents.class);

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process start");
        OrgSingleAssignCtx ctx = accountAssignEvent.getAccountAssigner().getCtx();

        ctx.getAssignCtx();
        //组级参数
        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        // A set, so that several entries sharing one parent put its id into the query only once.
        Set<Long> parentId = new HashSet<>(10);
        //查询所有oapops的上级科目
        for (Map.Entry<String, OrgAcctParent> oapopEntry : oapopMap.entrySet()) {
            Long pAcctId = oapopEntry.getValue().getpAcctId();
            if (null != pAcctId && pAcctId != 0) {
                parentId.add(pAcctId);
            }
        }

        // With no parent ids the IN list would be empty, so the query is skipped and every entry
        // keeps its current parent fields.
        if (null == parentId || parentId.size() == 0) {
            logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " null == parentId||parentId.size()  return");
            return true;
        }

        //根据id获取上级科目的编码-名称-id 并且将其存入OAPOPMap中
        //构建查询相关的参数
        List<Object> acctountSqlParams = new ArrayList<>(10);

        StringBuilder acctountSql = new StringBuilder();
        acctountSql.append(" select a.fid,a.fmasterid,a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,l.fname ");
        acctountSql.append(" from  t_bd_account a");
        acctountSql.append(" left join t_bd_account_l l on a.fid=l.fid ");


        //获取当前语言
        //将当前语言赋值
        //添加对应参数
        acctountSql.append(" and l.flocaleid =? ");
        // The locale condition is appended before the WHERE, so it becomes part of the left join's
        // ON clause. An account with no name row in this language still comes back, with a null
        // fname. The tag is language, underscore and country: for example, zh and CN give zh_CN.
        String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_" + RequestContext.get().getLang().getLocale().getCountry();
        // The language value goes first because its placeholder comes before the id placeholders
        // in the SQL text.
        acctountSqlParams.add(lang);

        //foreach添加对应参数
        acctountSql.append(" where a.fid in ( ");
        // Adds one placeholder per id. The ids themselves are bound by the addAll below, so only
        // the count has to match.
        parentId.forEach(k -> {
            acctountSql.append("?,");
        });
        acctountSqlParams.addAll(parentId);
        // Drops the trailing comma, so three ids give ?,?,? followed by the closing bracket.
        acctountSql.deleteCharAt(acctountSql.length() - 1).append(" ) ");


//        查询全部科目的上级科目{id,number,name}
        Map<Long, Map<String, Object>> acctountSqlResult = DB.query(DBRoute.of("gl"), acctountSql.toString(), acctountSqlParams.toArray(), new ResultSetHandler<Map<Long, Map<String, Object>>>() {

            @Override
            public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                // Keyed by fid, so a later row with the same fid replaces an earlier one.
                Map<Long, Map<String, Object>> returnObjs = new HashMap<>(16);
                while (rs.next()) {
                    Map<String, Object> returnObj = new HashMap<>(16);
                    long fid = rs.getLong("fid");
                    returnObj.put("fnumber", rs.getString("fnumber"));
                    returnObj.put("fid", fid);
                    returnObj.put("fmasterid", rs.getLong("fmasterid"));
                    returnObj.put("fctrlstrategy", rs.getString("fctrlstrategy"));
                    returnObj.put("fcreateorgid", rs.getLong("fcreateorgid"));
                    returnObj.put("fname", rs.getString("fname"));
                    returnObjs.put(fid, returnObj);
                }
                return returnObjs;
            }


        });


        for (Map.Entry<String, OrgAcctParent> oapopEntry : oapopMap.entrySet()) {
            OrgAcctParent oap = oapopEntry.getValue();

            Long pAcctId = oap.getpAcctId();
            if (null != pAcctId && pAcctId != 0) {
                // A parent id that the query did not return leaves that entry's parent fields
                // untouched.
                Map<String, Object> accountInfo = acctountSqlResult.get(pAcctId);
                if (accountInfo == null) {
                    continue;
                }
                oap.setpAcctName((String) accountInfo.get("fname"));
                oap.setpAcctNum((String) accountInfo.get("fnumber"));
                oap.setpAcctMasterId((Long) accountInfo.get("fmasterid"));
            }
        }


        logger.info("orgid : " + accountAssignEvent.getAccountAssigner().getCtx().getUseOrgid() + " process end");
        return true;
    }
}
