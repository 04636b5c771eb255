/*
 * Checks the version dates of accounts in the current account table for every organization listed
 * in t_bd_accountusereg. versionDateCheck reads the distinct organization ids, resolves them all
 * in one bos_org query through getOrgMap, and passes each id with its organization to
 * versionDateCheckByOrg. That method groups the organization's account rows by number and start
 * date. test then reports a number that has no version ending at AccountVersionUtil.getEndDate(),
 * and at most one end date that does not begin another version.
 */
package kd.fi.bd.checktools.account.check.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * 科目版本化日期检查
 *
 */
public class VersionDateCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

	private Log logger = LogFactory.getLog(VersionDateCheckSubscribeServiceImpl.class);

	public VersionDateCheckSubscribeServiceImpl(final ControlCheckCtx ctx) {
		super(ctx);
	}

	@Override
	protected boolean process() {
		versionDateCheck();
		return true;
	}

	private void versionDateCheck() {
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select fuseorgid from t_bd_accountusereg group by fuseorgid ");
		DataSet dataSet = DB.queryDataSet("RelationIncompleteCheckSubscribeServiceImpl",
				AbstractCheckSubscribeService.DB_ROUTE, sb);
		try (DataSet ds = dataSet) {
			// getOrgMap receives a copy of the data set so that its own pass over the ids leaves
			// ds unread for the loop below.
			Map<Long, DynamicObject> orgMap = getOrgMap(ds.copy());
			for (Row row : ds) {
				versionDateCheckByOrg(row.getLong("fuseorgid"), orgMap.get(row.getLong("fuseorgid")));
			}
		}
	}

	/**
	 * Returns an empty map when no ids were read. Ids missing from bos_org are absent from the
	 * map, so the caller receives null for them and reports the organization as missing.
	 */
	private Map<Long, DynamicObject> getOrgMap(DataSet copy) {
		Map<Long, DynamicObject> orgMap = new HashMap<>(1);
		if (!copy.isEmpty()) {
			Iterator<Row> iterator = copy.iterator();
			List<Long> orgIds = new ArrayList<>(10);
			while (iterator.hasNext()) {
				Row row = iterator.next();
				orgIds.add(row.getLong("fuseorgid"));
			}
			QFilter idFilter = new QFilter("id", "in", orgIds);
			DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,name,number",
					new QFilter[]{idFilter});
			for (DynamicObject org : orgs) {
				orgMap.put(org.getLong("id"), org);
			}
		}
		return orgMap;
	}

	private void versionDateCheckByOrg(Long fuseorgid, DynamicObject bosOrg) {
		if (null == bosOrg) {
			AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", fuseorgid);
			ctx.addTaskExecutionResult(
					TaskExecutionResult.failed(accountOrgPairVO,
							ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2",
									"fi-bd-formplugin"),
							ResManager.loadKDString("组织不存在", "RelationIncompleteChecksServiceImpl_2",
									"fi-bd-formplugin")));
			return;
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select a.fnumber, a.fstartdate, a.fenddate  ");
		sb.append(" from T_BD_ACCOUNT_u as u ");
		sb.append(" inner join t_bd_account as a on u.fdataid=a.fid ");
		sb.append(" where u.fuseorgid = ? ", fuseorgid);
		sb.append(" and a.faccounttableid = ? ", ctx.getAccountTableId());
		// accountDate maps account number to start date to the set of end dates seen with that
		// start, so two versions sharing a start date keep both end dates.
		Map<String, Map<Date, Set<Date>>> accountDate = new HashMap<>(16);
		DataSet dataSet = DB.queryDataSet("RelationIncompleteCheckSubscribeServiceImpl",
				AbstractCheckSubscribeService.DB_ROUTE, sb);
		try (DataSet ds = dataSet) {
			for (Row row : ds) {
				accountDate.computeIfAbsent(row.getString("fnumber"), k -> new HashMap<>(10))
						.computeIfAbsent(row.getDate("fstartdate"), k -> new HashSet<>(8)).add(row.getDate("fenddate"));
			}
		}
		for (Map.Entry<String, Map<Date, Set<Date>>> entry : accountDate.entrySet()) {
			test(fuseorgid, bosOrg, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Two rules are checked for one account number. First, some version must end on
	 * AccountVersionUtil.getEndDate(); otherwise a missing-end-date result is added, and the loop
	 * below still runs.
	 */
	private void test(Long fuseorgid, DynamicObject bosOrg, String fnumber, Map<Date, Set<Date>> dateMap) {
		boolean isMaxDate = dateMap.entrySet().stream()
				.anyMatch(x -> x.getValue().contains(AccountVersionUtil.getEndDate()));
		if (!isMaxDate) {
			String resultTip = String.format(ResManager.loadKDString("组织“%1$s”的“%2$s”科目版本化日期存在问题，缺失2999-12-31。",
					"VersionDateChecksServiceImpl_1", "fi-bd-formplugin"),
					bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")", fnumber + "(" + fnumber + ")");
			AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(fnumber, fuseorgid);
			accountOrgPairVO.setOrgName(bosOrg.getString("name"));
			ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
					ResManager.loadKDString("科目版本化日期", "VersionDateChecksServiceImpl_3", "fi-bd-formplugin")));
		}

		// Second, each other end date must equal the start date of some version, so the versions
		// form a chain. Example: versions from 2020-01-01 to 2021-01-01 and from 2021-01-01 to the
		// end date pass, while a second version starting 2021-02-01 leaves 2021-01-01 unmatched
		// and is reported. The method returns after the first unmatched end date, so one number
		// gets at most one such result.
		for (Map.Entry<Date, Set<Date>> dateEntry : dateMap.entrySet()) {
			Set<Date> fenddateSet = dateEntry.getValue();
			if (CollectionUtils.isEmpty(fenddateSet)) {
				continue;
			}
			for (Date fenddate : fenddateSet) {
				if (fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
					continue;
				}
				if (dateMap.containsKey(fenddate)) {
					continue;
				}
				String resultTip = String.format(
						ResManager.loadKDString("组织“%1$s”的“%2$s”科目版本化日期存在问题，版本化日期不正确。",
								"VersionDateChecksServiceImpl_2", "fi-bd-formplugin"),
						bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")", fnumber + "(" + fnumber + ")");
				AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(fnumber, fuseorgid);
				accountOrgPairVO.setOrgName(bosOrg.getString("name"));
				ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
						ResManager.loadKDString("科目版本化日期", "VersionDateChecksServiceImpl_3", "fi-bd-formplugin")));
				return;
			}
		}
	}
}
