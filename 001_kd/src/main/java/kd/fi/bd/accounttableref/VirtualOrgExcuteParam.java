/*
 * Builds and holds the run parameters for applying an account table (the versioned records sharing
 * one master id) to an organization tree. The `create` path starts from the root org plus every
 * org the records were assigned to, read by SQL. The `createRestoreParam` path starts from a saved
 * record and either its org alone or the orgs enabled for it. Both wrap those orgs in an
 * `OrgStructure` and put one `SingleOrgExcuteParam` per tree org into `orgParams`, keyed by org
 * id. Callers then read those params and collect per-org outcomes in `orgResults`.
 */
package kd.fi.bd.accounttableref;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.QFBuilder;

public class VirtualOrgExcuteParam implements Serializable {

	private static final long serialVersionUID = 1092446025882725315L;
	private static final String FI = "fi";
	private static final String FUSEORGID = "fuseorgid";
	/**
	 * `%s` receives a comma-joined list of record ids, and only rows flagged `fisassign = '1'` are
	 * returned.
	 */
	private static final String ASSIGN_SQL = "select fuseorgid from T_BD_ACCOUNTTABLEREFUSEREG u where fisassign = '1' and fdataid in (%s)";
	// 使用组织
	private long rootOrgId;
	// 生效日期
	private Date excuteDate;
	// 科目表主档id
	private long accountTableRefMasterId;
	// 组织对应树形
	private OrgStructure orgStructure;
	// 使用组织对应数据
	private Map<Long, SingleOrgExcuteParam> orgParams = new HashMap<>(16);
	// 操作结果
	private Map<Long, SingleOrgExcuteResult> orgResults = new HashMap<>(16);
	// 禁用参数
	private DisableParam disableParam;
	/**
	 * Set to an empty string when built through the shorter `create` overloads.
	 */
	private String taskId;

	/**
	 * Private so that instances come only from the factory methods, which fill the org tree and
	 * params.
	 */
	private VirtualOrgExcuteParam() {
	}

	/**
	 * Same as the full overload with a null disable parameter and an empty task id.
	 */
	protected static VirtualOrgExcuteParam create(long rootOrgId, Date excuteDate, long accountTableRefMasterId) {
		return create(rootOrgId, excuteDate, accountTableRefMasterId, null);
	}

	protected static VirtualOrgExcuteParam create(long rootOrgId, Date excuteDate, long accountTableRefMasterId,
			DisableParam disableParam) {
		return create(rootOrgId, excuteDate, accountTableRefMasterId, disableParam, "");
	}

	/**
	 * Collects the root and all assigned orgs, builds the tree over them and creates a param for
	 * every org in that tree. It throws `KDBizException` when no versioned record exists for the
	 * master id.
	 */
	protected static VirtualOrgExcuteParam create(long rootOrgId, Date excuteDate, long accountTableRefMasterId,
			DisableParam disableParam, String taskId) {
		VirtualOrgExcuteParam excuteParam = new VirtualOrgExcuteParam();
		excuteParam.setRootOrgId(rootOrgId);
		excuteParam.setExcuteDate(excuteDate);
		excuteParam.setAccountTableRefMasterId(accountTableRefMasterId);
		excuteParam.setDisableParam(disableParam);
		excuteParam.setTaskId(taskId);
		// 组织与组织之间可能会有交集
		Set<Long> assignOrgIds = new HashSet<>(16);
		// 添加根结点
		assignOrgIds.add(rootOrgId);
		// 根据主档id拿到科目表版本化基础资料id集合
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("masterid", "=", accountTableRefMasterId);
		List<Object> accountTableRefIds = QueryServiceHelper.queryPrimaryKeys("bd_accounttableref", qfBuilder.toArray(),
				null, -1);
		// Besides reporting deleted data, this stops the SQL below from being built with an empty
		// IN list.
		if (accountTableRefIds.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("所选科目表版本化基础资料没有对应的数据，可能被删除。", "VirtualOrgExcuteParam_0", "fi-bd-common"));
		}
		// 以科目表版本化基础资料id作为dataid，查询分配出去的指定组织
		String sql = String.format(ASSIGN_SQL, StringUtils.join(accountTableRefIds.toArray(), ","));
		// Try-with-resources closes the `DataSet` even if reading a row fails.
		try (DataSet ds = DB.queryDataSet(VirtualOrgExcuteParam.class.getName(), DBRoute.of(FI), sql)) {
			for (Row row : ds) {
				// The set removes orgs assigned from more than one version, and the root if it was
				// also assigned.
				assignOrgIds.add(row.getLong(FUSEORGID));
			}
		}
		// 获取组织树形结构
		excuteParam.setOrgStructure(new OrgStructure(rootOrgId, assignOrgIds, Collections.emptySet()));
		// 获取所有组织，根据数据参数创建参数对象
		List<OrgNode> allNodes = excuteParam.getOrgStructure().getAllNodes();
		// Each node adds its parent and its children. The `containsKey` checks keep the first
		// param made for an org, so an org that is a child in one node and a parent in another
		// gets one entry.
		for (OrgNode orgNode : allNodes) {
			long parentOrgId = orgNode.getParentOrgId();
			if (!excuteParam.getOrgParams().containsKey(parentOrgId)) {
				excuteParam.addOrgParam(
						SingleOrgExcuteParam.create(parentOrgId, excuteDate, accountTableRefMasterId, disableParam));
			}
			List<Long> childOrgIds = orgNode.getChildOrgIds();
			for (Long childOrgId : childOrgIds) {
				if (!excuteParam.getOrgParams().containsKey(childOrgId)) {
					excuteParam.addOrgParam(
							SingleOrgExcuteParam.create(childOrgId, excuteDate, accountTableRefMasterId, disableParam));
				}
			}
		}
		return excuteParam;
	}

	/**
	 * Rebuilds params from a saved versioned record for `orgId`. A null record or one with id 0 or
	 * below throws `IllegalArgumentException`. `masterid` and `enabledate` are read before the id
	 * check but are only used after it passes.
	 */
	protected static VirtualOrgExcuteParam createRestoreParam(DynamicObject saveData, long orgId,
			boolean isPersonalized) {
		if (saveData == null) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("参数不能为空。", "VirtualOrgExcuteParam_1", "fi-bd-common"));
		}
		VirtualOrgExcuteParam excuteParam = new VirtualOrgExcuteParam();
		excuteParam.setRootOrgId(orgId);
		// 生效日期
		Date excuteDate = saveData.getDate("enabledate");
		excuteParam.setExcuteDate(excuteDate);
		// 科目表版本化基础资料id
		long id = saveData.getLong("id");
		// 科目表版本化基础资料主档id
		long accountTableRefMasterId = saveData.getLong("masterid");
		if (id <= 0L) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("数据还未保存。", "VirtualOrgExcuteParam_2", "fi-bd-common"));
		}
		excuteParam.setAccountTableRefMasterId(accountTableRefMasterId);
		// 所有组织对应的禁用参数
		excuteParam.setDisableParam(DisableParam.getRealDisableParam());
		OrgStructure orgStructure;
		// A personalized record only involves `orgId`, so no other orgs are added to the tree.
		if (isPersonalized) {
			orgStructure = new OrgStructure(orgId, Collections.emptySet(), Collections.emptySet());
		} else {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("accountref", "=", id);
			// Only usage records of this version with `enablestatus` C or D count as enabled orgs.
			qfBuilder.add("enablestatus", "in", new String[] { "C", "D" });
			Set<Long> enableOrgs = BusinessDataServiceHelper.loadFromCache("bd_accttabref_record", "org", qfBuilder.toArray())
					.values().stream().map(x -> x.getLong("org_id")).collect(Collectors.toSet());
			// 根组织下的所有启用组织
			orgStructure = new OrgStructure(orgId, enableOrgs, Collections.emptySet());
		}
		excuteParam.setOrgStructure(orgStructure);
		List<OrgNode> allNodes = excuteParam.getOrgStructure().getAllNodes();
		// Same walk as in `create`, but each param also receives `saveData`.
		for (OrgNode orgNode : allNodes) {
			long parentOrgId = orgNode.getParentOrgId();
			if (!excuteParam.getOrgParams().containsKey(parentOrgId)) {
				excuteParam.addOrgParam(SingleOrgExcuteParam.create(parentOrgId, excuteDate, accountTableRefMasterId,
						DisableParam.getRealDisableParam(), saveData));
			}
			List<Long> childOrgIds = orgNode.getChildOrgIds();
			for (Long childOrgId : childOrgIds) {
				if (!excuteParam.getOrgParams().containsKey(childOrgId)) {
					excuteParam.addOrgParam(SingleOrgExcuteParam.create(childOrgId, excuteDate, accountTableRefMasterId,
							DisableParam.getRealDisableParam(), saveData));
				}
			}
		}
		return excuteParam;
	}

	protected final long getRootOrgId() {
		return rootOrgId;
	}

	protected final void setRootOrgId(long rootOrgId) {
		this.rootOrgId = rootOrgId;
	}

	protected final Date getExcuteDate() {
		return excuteDate;
	}

	protected final void setExcuteDate(Date excuteDate) {
		this.excuteDate = excuteDate;
	}

	protected final long getAccountTableRefMasterId() {
		return accountTableRefMasterId;
	}

	protected final void setAccountTableRefMasterId(long accountTableRefMasterId) {
		this.accountTableRefMasterId = accountTableRefMasterId;
	}

	protected final OrgStructure getOrgStructure() {
		return orgStructure;
	}

	protected final void setOrgStructure(OrgStructure orgStructure) {
		this.orgStructure = orgStructure;
	}

	protected final Map<Long, SingleOrgExcuteParam> getOrgParams() {
		return orgParams;
	}

	/**
	 * Replaces the whole map, and later `addOrgParam` calls write into the new map.
	 */
	protected final void setOrgParams(Map<Long, SingleOrgExcuteParam> orgParams) {
		this.orgParams = orgParams;
	}

	protected final void addOrgParam(SingleOrgExcuteParam orgParam) {
		// A second param for the same org id replaces the first.
		orgParams.put(orgParam.getOrgId(), orgParam);
	}

	/**
	 * Never returns null. An org missing from the tree gets a param built from this object's date,
	 * master id and disable parameter, and it is stored so later calls return the same instance.
	 */
	protected final SingleOrgExcuteParam getOrgParam(long orgId) {
		SingleOrgExcuteParam orgParam = getOrgParams().get(orgId);
		if (Objects.isNull(orgParam)) {
			orgParam = SingleOrgExcuteParam.create(orgId, getExcuteDate(), getAccountTableRefMasterId(), disableParam);
			addOrgParam(orgParam);
		}
		return orgParam;
	}

	protected final Map<Long, SingleOrgExcuteResult> getOrgResults() {
		return orgResults;
	}

	protected final SingleOrgExcuteResult getOrgResult(long orgId) {
		// Returns null for an org with no recorded result.
		return getOrgResults().get(orgId);
	}

	protected void setOrgResults(Map<Long, SingleOrgExcuteResult> orgResults) {
		this.orgResults = orgResults;
	}

	protected void putAllOrgResults(Map<Long, SingleOrgExcuteResult> orgResults) {
		// Merges into the current map, overwriting results for org ids already present.
		this.orgResults.putAll(orgResults);
	}

	protected void addOrgResult(long orgId, SingleOrgExcuteResult result) {
		orgResults.put(orgId, result);
	}

	protected DisableParam getDisableParam() {
		return disableParam;
	}

	protected void setDisableParam(DisableParam disableParam) {
		this.disableParam = disableParam;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

}
