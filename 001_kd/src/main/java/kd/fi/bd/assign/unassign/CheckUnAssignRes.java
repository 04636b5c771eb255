/*
 * Checks whether accounts about to be unassigned from use organizations have already had business,
 * and marks those that must stay assigned. For each use org in the context, it queries
 * use-registration rows for that org's account codes and asks BizHappenUtils whether business
 * happened for each registered account. A used code is marked referenced in its own org, along
 * with every code in that org contained in it. It is then marked up the org tree through parent
 * orgs. A message is set on the account info and appended to the context's error list. The
 * OrgAccountInfo maps in the context are changed in place, and the caller reads the outcome from
 * them.
 */
package kd.fi.bd.assign.unassign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * Description: 取消分配检查
 *
 */
public class CheckUnAssignRes {

	/**
	 * Used only by isAccountUsed, to log an account id that has no bd_accountview row.
	 */
	private static final Log LOGGER = LogFactory.getLog(CheckUnAssignRes.class);

	/**
	 * 步骤：
	 * 1、检查分配引用数据
	 * @param assignCtx
	 * @return
	 */
	public boolean process(UnAssignCtx assignCtx) {
		// Always returns true. Blocked accounts are reported only through setRef, setMsg and
		// ctx.getAcctCheckErrMsg, or by the exception thrown when a use org no longer exists.
		checkRef(assignCtx);
		return true;
	}

	/**
	 * Description: 检查组织科目使用后就不能删除分配
	 */
	private void checkRef(UnAssignCtx ctx) {
		// The outer key is the use org id and the inner key is the account code, so each org's
		// codes are checked with one query.
		Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = ctx.getOrgAndDatas();
		//遍历组织，检查取消分配
		for (Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDatasEntry : orgAndDatas.entrySet()) {
			long useOrgId = orgAndDatasEntry.getKey();
			//机构和分配数据集合
            Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
            Set<String> numbers = datasMap.keySet();
            // An empty code set would leave the SQL IN list with no placeholders, so such orgs are
            // skipped before querying.
            if (null == numbers || numbers.size() == 0) {
				continue;
			}
			//定义使用登记数据
			Map<String, List<Object[]>> newParamsMap =
					getUseRegDataByAcctAndOrg(ctx, numbers, useOrgId);
			//遍历使用登记数据集合的数据
            for (Map.Entry<String, List<Object[]>> newParamsEntry : newParamsMap.entrySet()) {
                String number = newParamsEntry.getKey();
                List<Object[]> newParamsE = newParamsEntry.getValue();
                // Only codes returned by the query are in newParamsMap, so a code with no
                // use-registration rows for this org is never marked.
                if (isAccountUsed(newParamsE)) {
                    //若本级科目已经在使用，不能取消分配
                    unDisParentAndSelfAcct(datasMap, number);
                    // The current org's codes are marked first, and then the same code is marked
                    // in each ancestor org.
                    unDisParentAndSelfOrgAcct(ctx, datasMap, number, useOrgId);
                    // The org is loaded only to put its name in the message. A missing org stops
                    // the whole check with an exception instead of a per-account message.
                    DynamicObject targetOrg = BusinessDataServiceHelper.loadSingleFromCache(useOrgId,
                            "bos_org", "id,number,name");
                    if (null == targetOrg) {
                        throw new KDBizException(
                                String.format(
                                        ResManager.loadKDString("核算组织（ID=%s）已经不存在，要先清除脏数据才能继续操作。",
                                                "UnAssignHandle_11", "fi-bd-common",
                                                new Object[0]),
                                        useOrgId));
                    }
                    String msg = String.format(
                            ResManager.loadKDString("组织“%1$s ”的科目“%2$s ”已经发生业务，不允许取消分配。",
                                    "CheckUnAssignRes_0", "fi-bd-common", new Object[0]),
                            targetOrg.getString("name"), number);
                    // The code came from the query's fnumber column, which is restricted to this
                    // org's keys, so the lookup finds an entry.
                    OrgAccountInfo orgAccountInfo = datasMap.get(number);
                    orgAccountInfo.setMsg(msg);
                    ctx.getAcctCheckErrMsg().add(msg);
                }
            }
		}
	}

	/**
	 * Description: 本级科目在使用后，要禁用上级组织的组织科目
	 *
	 * @param ctx
	 * @param datasMap :子组织下的科目Map集合：number，组织科目大类信息orgAccountInfo
	 * @param number       ：本级科目编码
	 * @param useOrgId ：子组织id
	 */
    private void unDisParentAndSelfOrgAcct(UnAssignCtx ctx, Map<String, OrgAccountInfo> datasMap,
                                           String number, long useOrgId) {
        //获取组织id和组织树节点
		Map<Long, AssignOrgTreeNode> treeMap = ctx.getAssignOrgTreeNodeMap();
		//获取所有组织科目
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = ctx.getOrgAndDatas();
		//禁用上级组织科目,递归到所有组织
        setParentOrgAcctRef(number, useOrgId, treeMap, orgAndDatas);

	}

	/**
	 * Description: 上级组织科目表不能取消分配
	 *
	 * @param number       : 本级科目编码
	 * @param useOrgId ：id
	 * @param treeMap      ：组织id和组织树节点
	 * @param orgAndDatas  ：所有组织科目集合
	 */
    private void setParentOrgAcctRef(String number, long useOrgId,
                                     Map<Long, AssignOrgTreeNode> treeMap,
                                     Map<Long, Map<String, OrgAccountInfo>> orgAndDatas) {
        //获取当前组织的树节点
		AssignOrgTreeNode treeNode = treeMap.get(useOrgId);
        // An org missing from the tree ends the upward walk; the same happens when the walk
        // reaches an org with no node.
        if (treeNode == null) {
            return;
		}
		//得到上级组织索引
        Long parentOrgId = treeNode.getParentId();
        //只有上级组织大于0才有上级组织
        if (null != parentOrgId && Long.compare(parentOrgId, 0L) > 0) {
            //获取上级组织的所有科目
            Map<String, OrgAccountInfo> orgAccount = orgAndDatas.get(parentOrgId);
            // The walk stops at the first ancestor with no account map. For example, with org 30
            // under 20 under 10, the code is marked in 20 and then 10 only if 20 has a map.
            if (null != orgAccount) {
				//设置上级组织科目被本级科目使用
                orgAccount.get(number).setRef(true);
				//不能取消分配
                unDisParentAndSelfAcct(orgAccount, number);
				//递归设置上级组织
                setParentOrgAcctRef(number, parentOrgId, treeMap, orgAndDatas);
			}
		}
	}

	/**
	 * Description: 本级科目不能取消分配
	 *
	 * @param datasMap ：子组织下的科目Map集合：number，组织科目大类信息orgAccountInfo
	 * @param number           ：子组织的科目编码
	 */
    private void unDisParentAndSelfAcct(Map<String, OrgAccountInfo> datasMap, String number) {
        //同一层级科目禁用上级科目和本级科目
        for (Map.Entry<String, OrgAccountInfo> datasEntry : datasMap.entrySet()) {
            String acctNum = datasEntry.getKey();
            // This is a substring test, not an equality test. For number "100201", the keys "1002"
            // and "100201" are marked, but "10020101" is not.
            if (number.contains(acctNum)) {
                OrgAccountInfo parentAndSelfAccountInfo = datasMap.get(acctNum);
                //设置科目被本级科目使用
                parentAndSelfAccountInfo.setRef(true);
			}
		}
	}

	/**
	 * Description: 按科目编码和使用组织查询科目使用登记数据，按科目编码分组
	 *
	 * @param ctx
	 * @param numbers      :科目编码
	 * @param orgId ：子组织id
	 * @return
	 */
    protected Map<String, List<Object[]>> getUseRegDataByAcctAndOrg(UnAssignCtx ctx,
                                                                    Set<String> numbers, Long orgId) {
        // The parameters are added in placeholder order: org id, account table id, then the codes.
        // Both the placeholders and the code values iterate the same set, so their orders match.
        List<Object> useregSqlParams = new ArrayList<>(10);
        StringBuilder useRegSqlByNumber = new StringBuilder();
		useRegSqlByNumber.append(
				" select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid, acct.fnumber ");
		useRegSqlByNumber.append(" from T_BD_AccountUseReg reg ");
		useRegSqlByNumber.append(" left join t_bd_account acct on reg.FDATAID = acct.fid ");
		useRegSqlByNumber.append(" where reg.fuseorgid = ? ");
		useregSqlParams.add(orgId);
		useRegSqlByNumber.append(" and acct.faccounttableid = ? ");
		useregSqlParams.add(ctx.getAccountTableId());
		useRegSqlByNumber.append(" and acct.fnumber in( ");
        numbers.forEach(k -> useRegSqlByNumber.append("?,"));
		useregSqlParams.addAll(numbers);
		// Drops the trailing comma of the placeholder list. With three codes, "?,?,?," becomes
		// "?,?,?".
		useRegSqlByNumber.deleteCharAt(useRegSqlByNumber.length() - 1).append(" ) ");
        // Runs on the "gl" route. Rows are grouped by account code, because one code can have
        // several registered account ids for the org.
        Map<String, List<Object[]>> params =
                (Map<String, List<Object[]>>) DB.query(DBRoute.of("gl"),
                useRegSqlByNumber.toString(), useregSqlParams.toArray(), rs -> {
                    Map<String, List<Object[]>> rsParams = new HashMap<>(16);
                    while (rs.next()) {
                        Object[] paramsNew = new Object[3];
                        Long fdataid = rs.getLong("fdataid");
                        Long fuseorgid = rs.getLong("fuseorgid");
                        String fnumber = rs.getString("fnumber");
                        paramsNew[0] = fdataid;
                        paramsNew[1] = fuseorgid;
                        paramsNew[2] = fnumber;
                        // Each value is {data id, use org id, code}; isAccountUsed reads index 0
                        // and 1.
                        rsParams.computeIfAbsent(fnumber, k -> new ArrayList<>(10))
                                .add(paramsNew);
                    }
                    return rsParams;
                });
		return params;

	}
    /**
     * Loads start dates for all registered ids in one query. It returns true at the first row for
     * which BizHappenUtils reports business for that id and use org, and false if none does.
     */
    private boolean isAccountUsed(List<Object[]> newParamsE) {
        Set<Long> accIds =
                newParamsE.stream().map(x -> (Long) x[0]).collect(Collectors.toSet());
        DynamicObjectCollection accounts =
                QueryServiceHelper.query("bd_accountview", "id,startdate", new QFilter("id", "in", accIds).toArray());
        Map<Long, Date> idDateMap = accounts.stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getDate("startdate")));
        for (Object[] objects : newParamsE) {
            long accId = (Long) objects[0];
            if (idDateMap.get(accId) == null) {
                // A missing view row is only logged; the business check below then gets a null
                // start date for that id.
                LOGGER.error("failed to find account:" + accId);
            }
            if (BizHappenUtils.existOnLaterPeriods(accId,
                    Collections.singleton((Long) objects[1]), idDateMap.get(accId))) {
                return true;
            }
        }
        return false;
    }

	@SuppressWarnings("unused")
	private void checkTableEnable(UnAssignCtx ctx) {
		Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = ctx.getOrgAndDatas();
		for (Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDatasEntry : orgAndDatas.entrySet()) {
			long useOrgId = orgAndDatasEntry.getKey();
            Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
			List<Long> dataIds = new ArrayList<>(10);
            for (Map.Entry<String, OrgAccountInfo> datasEntry : datasMap.entrySet()) {
                dataIds.addAll(datasEntry.getValue().getAccountIds());
			}
			//获取科目表是否启用科目对照
            Map<Long, Boolean> isEnableMap = AccountRefUtils.isAccountTableRefEnabled(useOrgId, dataIds);
            for (Map.Entry<Long, Boolean> isEnableEntry : isEnableMap.entrySet()) {
                if (isEnableEntry.getValue()) {
                    DynamicObject accountObj = BusinessDataServiceHelper.loadSingleFromCache(
                            isEnableEntry.getKey(), "bd_accountview", "number");
                    if (accountObj != null
                            && datasMap.containsKey(accountObj.getString("number"))) {
                        String number = accountObj.getString("number");
						OrgAccountInfo orgAccountInfo = datasMap.get(number);
						//设置科目被主数据使用
                        orgAccountInfo.setRef(true);
						String msg = String.format(
								ResManager.loadKDString("编码为“%1$s”的科目在组织“%2$s”已经做了科目对照，不允许取消分配。", "CheckUnAssignRes_6",
										"fi-bd-common", new Object[0]),
								number, orgAccountInfo.getOrgName());
						orgAccountInfo.setMsg(msg);
						ctx.getAcctCheckErrMsg().add(msg);
					}
				}
			}
		}
	}
}
