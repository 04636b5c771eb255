/*
 * Holds, per thread, the database data needed to validate one batch of accounts, so checks read it
 * from memory rather than querying per account. init loads parent accounts, stored copies of
 * existing accounts, their exception orgs, account types per table and, unless the operation
 * assigns, superior-org accounts with the batch numbers, then binds the context to the thread.
 * getContext reads it back, and remove must run when the batch is done. initOrgRelated and
 * initTableOrgPaccts fill further maps on demand and keep them. initTableOrgPaccts only loads
 * sub-org accounts for orgs that initOrgRelated has already recorded.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

/**
 * 科目保存校验的上下文：按线程保存本批次科目校验所需的数据库数据（上级科目、库中科目、科目类型、
 * 上级组织科目、下级组织科目、例外组织等）
 */
public class AccountOpContext {

	/**
	 * Bound by init and cleared only by remove; on a reused thread, a missed remove leaves the
	 * previous batch's data visible.
	 */
	private static final ThreadLocal<AccountOpContext> CONTEXT = new ThreadLocal<>();

	private static final String ENTITY = "bd_accountview";

	/** 本批次科目的编码 */
	private final Set<String> numbers = new HashSet<>(8);

	/** 上级科目：科目id -> 科目 */
	private final Map<Object, DynamicObject> parentAccounts = new HashMap<>(8);

	/** 已存在于数据库的科目：科目id -> 库中科目 */
	private final Map<Object, DynamicObject> dbDyos = new HashMap<>(8);

	/** 科目表 -> 科目类型id */
	private final Map<Long, Set<Long>> tableIdTypeIds = new HashMap<>(4);

	/** 科目表 -> 组织 -> 编码 -> 上级组织创建的同编码科目id */
	private final Map<Long, Map<Long, Map<String, Set<Long>>>> atOrgAccounts = new HashMap<>(4);

	/** 科目表+创建组织 -> 已有科目编码 */
	private final Map<String, Set<String>> accountNumbers = new HashMap<>(4);

	/** 组织 -> 直接上级组织（无上级时为0） */
	private final Map<Long, Long> orgPorgs = new HashMap<>(4);

	/** 科目表 -> 上级组织 -> 编码 -> 上级组织及其各上级组织的同编码科目 */
	private final Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgPAccts = new HashMap<>(4);

	/** 科目表 -> 使用组织 -> 编码 -> 下级组织的同编码科目 */
	private final Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgSubAccts = new HashMap<>(4);

	/** 科目id -> 排除了该科目的组织 */
	private final Map<Long, Set<Long>> excAcctidOrgIds = new HashMap<>(8);

	/** 组织id -> 组织（编码、名称） */
	private final Map<Long, DynamicObject> orgInfos = new HashMap<>(8);

	/**
	 * 按本批次的科目建立当前线程的上下文
	 */
	public static void init(ExtendedDataEntity[] dataEntities, OperateOption option) {
		// All maps are filled on this local object and bound to the thread only at the end, so a
		// failed load leaves whatever was bound before.
		AccountOpContext ctx = new AccountOpContext();
		Set<Object> parentIds = new HashSet<>(8);
		Set<Object> dbIds = new HashSet<>(8);
		Set<Long> tableIds = new HashSet<>(4);
		// 新增科目：科目表 -> 创建组织
		Map<Long, Set<Long>> newTableOrgs = new HashMap<>(4);
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject account = entity.getDataEntity();
			long tableId = account.getLong("accounttable_id");
			tableIds.add(tableId);
			ctx.numbers.add(account.getString("number"));
			long parentId = account.getLong("parent_id");
			// A parent id of 0 means a top-level account, with no parent to load.
			if (parentId != 0) {
				parentIds.add(parentId);
			}
			// Existing accounts get their stored copy and exception orgs; only new ones register
			// their create org for the superior-org check.
			if (account.getDataEntityState().getFromDatabase()) {
				dbIds.add(account.getPkValue());
			} else {
				newTableOrgs.computeIfAbsent(tableId, k -> new HashSet<>(4)).add(account.getLong("createorg_id"));
			}
		}
		if (!parentIds.isEmpty()) {
			// Keyed by primary key, so callers look up by parent_id or pk.
			ctx.parentAccounts.putAll(BusinessDataServiceHelper.loadFromCache(parentIds.toArray(), ENTITY));
		}
		if (!dbIds.isEmpty()) {
			ctx.dbDyos.putAll(BusinessDataServiceHelper.loadFromCache(dbIds.toArray(), ENTITY));
			ctx.loadExcOrgIds(dbIds);
		}
		// Runs for every table of the batch, even when no account in it is stored yet.
		ctx.loadTypeIds(tableIds);
		// 下放（分配）操作不校验上级组织的同编码科目
		if (!option.containsVariable("isassign")) {
			ctx.loadAtOrgAccounts(newTableOrgs);
		}
		CONTEXT.set(ctx);
	}

	/**
	 * Returns null when init has not run on this thread or remove already ran.
	 */
	public static AccountOpContext getContext() {
		return CONTEXT.get();
	}

	/**
	 * 移除当前线程的上下文，本批次校验结束时调用
	 */
	public static void remove() {
		CONTEXT.remove();
	}

	/**
	 * 记录组织的直接上级组织
	 */
	public static void initOrgRelated(AccountOpContext ctx, long useorgId) {
		// Each org is resolved once per batch.
		if (ctx.orgPorgs.containsKey(useorgId)) {
			return;
		}
		// 由近及远的各上级组织，第一个即直接上级
		List<Long> porgIds = BDUtil.getAllSuperiorOrgIds(useorgId, false);
		// Superiors come nearest first, so [A, B] stores A; a top org stores 0.
		ctx.orgPorgs.put(useorgId, porgIds.isEmpty() ? 0L : porgIds.get(0));
	}

	/**
	 * 加载科目表中上级组织（含其各上级组织）的同编码科目，以及以该组织为上级的使用组织在下级组织中的同编码科目
	 */
	public static void initTableOrgPaccts(AccountOpContext ctx, long tableId, Long porgId, String number) {
		// Kept per table, superior org and number; the superior set is built once, and later calls
		// only add sub-org entries.
		Map<String, Set<DynamicObject>> orgPaccts = ctx.tableOrgPAccts.computeIfAbsent(tableId, k -> new HashMap<>(4))
				.computeIfAbsent(porgId, k -> new HashMap<>(8));
		if (!orgPaccts.containsKey(number)) {
			Set<DynamicObject> paccts = new LinkedHashSet<>(4);
			// A null or 0 superior keeps an empty set, so it is not looked up again.
			if (porgId != null && porgId != 0L) {
				List<Long> orgIds = new ArrayList<>(4);
				orgIds.add(porgId);
				// The superior itself comes first, then its own superiors, nearest first.
				orgIds.addAll(BDUtil.getAllSuperiorOrgIds(porgId, false));
				paccts.addAll(loadLatestAccounts(tableId, number, orgIds));
			}
			orgPaccts.put(number, paccts);
		}
		// Only orgs already recorded by initOrgRelated whose direct superior is porgId are
		// visited, and each loads its sub-org accounts once per number.
		for (Map.Entry<Long, Long> orgPorg : ctx.orgPorgs.entrySet()) {
			if (!Objects.equals(orgPorg.getValue(), porgId)) {
				continue;
			}
			Map<String, Set<DynamicObject>> orgSubAccts = ctx.tableOrgSubAccts
					.computeIfAbsent(tableId, k -> new HashMap<>(4)).computeIfAbsent(orgPorg.getKey(), k -> new HashMap<>(8));
			if (!orgSubAccts.containsKey(number)) {
				Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(orgPorg.getKey(), false);
				orgSubAccts.put(number, new LinkedHashSet<>(loadLatestAccounts(tableId, number, childOrgIds)));
			}
		}
	}

	/**
	 * 查询科目表中指定组织创建的指定编码的最新版本科目
	 */
	private static List<DynamicObject> loadLatestAccounts(long tableId, String number, Collection<Long> createOrgIds) {
		// Skips the query when no org is given, such as an org without children.
		if (createOrgIds.isEmpty()) {
			return Collections.emptyList();
		}
		// Only rows whose end date equals AccountVersionUtil.getEndDate are taken.
		QFilter[] filters = {new QFilter("accounttable", "=", tableId), new QFilter("number", "=", number),
				new QFilter("createorg", "in", createOrgIds), new QFilter("enddate", "=", AccountVersionUtil.getEndDate())};
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY, filters, null, -1);
		if (ids.isEmpty()) {
			return Collections.emptyList();
		}
		return Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ENTITY)));
	}

	/**
	 * Every table of the batch gets a set, empty if the table has no types, so a lookup by a batch
	 * table never returns null.
	 */
	private void loadTypeIds(Set<Long> tableIds) {
		for (Long tableId : tableIds) {
			tableIdTypeIds.put(tableId, new HashSet<>(16));
		}
		if (tableIds.isEmpty()) {
			return;
		}
		for (DynamicObject type : QueryServiceHelper.query("bd_accounttype", "id,accounttableid",
				new QFilter[]{new QFilter("accounttableid", "in", tableIds)})) {
			tableIdTypeIds.computeIfAbsent(type.getLong("accounttableid"), k -> new HashSet<>(16)).add(type.getLong("id"));
		}
	}

	/**
	 * 新增科目时，各创建组织的上级组织已有的本批次编码的最新版本科目
	 */
	private void loadAtOrgAccounts(Map<Long, Set<Long>> newTableOrgs) {
		// One query per table and create org; a top org keeps an empty map.
		for (Map.Entry<Long, Set<Long>> tableOrgs : newTableOrgs.entrySet()) {
			Long tableId = tableOrgs.getKey();
			Map<Long, Map<String, Set<Long>>> orgAccounts = atOrgAccounts.computeIfAbsent(tableId, k -> new HashMap<>(4));
			for (Long orgId : tableOrgs.getValue()) {
				Map<String, Set<Long>> accounts = orgAccounts.computeIfAbsent(orgId, k -> new HashMap<>(8));
				List<Long> porgIds = BDUtil.getAllSuperiorOrgIds(orgId, false);
				if (porgIds.isEmpty()) {
					continue;
				}
				// Matches the numbers of the whole batch, not only those of this org's accounts.
				QFilter[] filters = {new QFilter("accounttable", "=", tableId), new QFilter("createorg", "in", porgIds),
						new QFilter("number", "in", numbers), new QFilter("enddate", "=", AccountVersionUtil.getEndDate())};
				for (DynamicObject acct : QueryServiceHelper.query(ENTITY, "id,number", filters)) {
					accounts.computeIfAbsent(acct.getString("number"), k -> new HashSet<>(2)).add(acct.getLong("id"));
				}
			}
		}
	}

	/**
	 * Reads exception rows from t_bd_accountexc on the gl route with one IN over all stored
	 * account ids.
	 */
	private void loadExcOrgIds(Set<Object> accIds) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fdataid, fuseorgid from t_bd_accountexc where ", new Object[0]);
		sql.appendIn("fdataid", accIds.toArray());
		try (DataSet dataSet = DB.queryDataSet(AccountOpContext.class.getName(), DBRoute.of("gl"), sql)) {
			for (Row row : dataSet) {
				excAcctidOrgIds.computeIfAbsent(row.getLong("fdataid"), k -> new HashSet<>(4)).add(row.getLong("fuseorgid"));
			}
		}
	}

	private DynamicObject getOrgInfo(long orgId) {
		// HashMap.computeIfAbsent stores nothing when getOrgById returns null, so an unknown org
		// is fetched again on each call.
		return orgInfos.computeIfAbsent(orgId, BDUtil::getOrgById);
	}

	public Map<Object, DynamicObject> getParentAccounts() {
		return parentAccounts;
	}

	public Map<Object, DynamicObject> getDbDyos() {
		return dbDyos;
	}

	public Map<Long, Set<Long>> getTableIdTypeIds() {
		return tableIdTypeIds;
	}

	public Map<Long, Map<Long, Map<String, Set<Long>>>> getAtOrgAccounts() {
		return atOrgAccounts;
	}

	/**
	 * 科目表中创建组织已有的（本批次）科目编码
	 */
	public Set<String> getAccountNumbers(long tableId, long createOrgId) {
		// Cached under the table and org joined by an underscore, such as 5_11; with no batch
		// numbers, an empty set is cached without a query. There is no end date filter, so numbers
		// of any version count.
		return accountNumbers.computeIfAbsent(tableId + "_" + createOrgId, k -> {
			Set<String> result = new HashSet<>(8);
			if (numbers.isEmpty()) {
				return result;
			}
			QFilter[] filters = {new QFilter("accounttable", "=", tableId), new QFilter("createorg", "=", createOrgId),
					new QFilter("number", "in", numbers)};
			for (DynamicObject acct : QueryServiceHelper.query(ENTITY, "number", filters)) {
				result.add(acct.getString("number"));
			}
			return result;
		});
	}

	public Map<Long, Long> getOrgPorgs() {
		return orgPorgs;
	}

	public Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> getTableOrgPAccts() {
		return tableOrgPAccts;
	}

	public Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> getTableOrgSubAccts() {
		return tableOrgSubAccts;
	}

	public Map<Long, Set<Long>> getExcAcctidOrgIds() {
		return excAcctidOrgIds;
	}

	public String getOrgNum(long orgId) {
		DynamicObject org = getOrgInfo(orgId);
		// An unknown org falls back to its id as text.
		return org == null ? String.valueOf(orgId) : org.getString("number");
	}

	public String getOrgNumAndName(long orgId) {
		DynamicObject org = getOrgInfo(orgId);
		return org == null ? String.valueOf(orgId) : org.getString("number") + " " + org.getString("name");
	}
}
