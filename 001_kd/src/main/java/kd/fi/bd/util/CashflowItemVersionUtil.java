/*
 * Cash-flow item version helpers: they parse the fixed version dates, compare assist-accounting
 * entries between two versions of an item, and work out which use organizations see which item ids
 * and versions. Most query methods first call isNewModel and then take one of two paths. The
 * new-model path reads organization relations through BaseDataOrgRelExtService and
 * assignQueryByData. The old-model path reads the t_gl_cashflowitem_u use table and
 * CashflowRelationFactory. Results from getAllSubLatestCfitemInfoInUseOrgRange feed
 * isCfitemIncludeAssist. assignAllOldVersionItems builds use-registration and exclusion rows and
 * hands them to doAssign, which writes them and then clears the lists.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.ext.version.BaseDataOrgRelExtService;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgCfitemOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class CashflowItemVersionUtil {

	private static Log log = LogFactory.getLog(CashflowItemVersionUtil.class);
	/**
	 * End date carried by the current latest version of an item; code below tells the latest
	 * version from older ones by comparing fenddate with getEndDate(), which parses this constant.
	 */
	public static final String LATEST_VERSION_DATE = "2999-12-31";
	/**
	 * Start date parsed by getBeginDate; it has the same yyyy-MM-dd layout as dt.
	 */
	public static final String INIT_VERSION_DATE = "1900-01-01";
	private static final Log LOGGER = LogFactory.getLog(CashflowItemVersionUtil.class);

	// 版本日期的起末日期
	private static volatile Date enddate;
	/**
	 * Both date fields are null until their getter first runs, then hold the parsed constant;
	 * volatile makes a value set by one thread visible to others, and two threads racing on the
	 * first call both parse the same constant.
	 */
	private static volatile Date initBegindate;
	public static final String ISPERSONALIZEDATE = "isPersonalizeData";
	public static final String ISADDINGASSIST = "isaddingassist";
	/**
	 * SimpleDateFormat is not thread-safe, so getEndDate, getBeginDate and getCurDate lock this
	 * shared instance while they use it.
	 */
	private static final SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Control-strategy codes that isShareCtrlStrategy counts as shared; a null or other code gives
	 * false.
	 */
	public static final Set<String> CTRL_SHARE_STRATEGY = new HashSet<>(Arrays.asList("5", "6"));

	/**
	 * Reads ctrlstrategy as a string and tests it against CTRL_SHARE_STRATEGY; a null string is
	 * not contained, so it returns false.
	 */
	public static boolean isShareCtrlStrategy(DynamicObject account) {
		String controlStrategy = account.getString("ctrlstrategy");
		return CTRL_SHARE_STRATEGY.contains(controlStrategy);
	}

	/**
	 * True only for the codes "1" and "2"; null or any other code returns false.
	 */
	public static boolean isAssignCtrlStrategy(DynamicObject itemDyn) {
		String controlStrategy = itemDyn.getString("ctrlstrategy");
		return "1".equals(controlStrategy) || "2".equals(controlStrategy);
	}

	/**
	 * @return 返回现金流项目最新版本日期2999-12-31
	 */
	public static Date getEndDate() {
		// Fast path after the first call; later calls return the cached Date without locking.
		if (enddate != null) {
			return enddate;
		}
		try {
			// Parsing happens under the dt lock because the SimpleDateFormat instance is shared
			// with the other getters.
			synchronized (dt) {
				enddate = dt.parse(LATEST_VERSION_DATE);
			}
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期解析异常", "CashflowItemVersionUtil_0", "fi-bd-common", new Object[0]));
		}
		return enddate;
	}

	/**
	 * @return 返回现金流项目初始版本日期1900-01-01
	 */
	public static Date getBeginDate() {
		if (initBegindate != null) {
			return initBegindate;
		}
		try {
			synchronized (dt) {
				initBegindate = dt.parse(INIT_VERSION_DATE);
			}
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期解析异常", "CashflowItemVersionUtil_0", "fi-bd-common", new Object[0]));

		}
		return initBegindate;
	}

	/**
	 * @return 返回当前日期（不含时分秒）
	 */
	public static Date getCurDate() {
		try {
			synchronized (dt) {
				// Formatting and reparsing with a pattern that has no time part drops the time of
				// day, so a current time of 14:30 comes back as 00:00 of the same day in the
				// default time zone.
				return dt.parse(dt.format(new Date()));
			}
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期解析异常", "CashflowItemVersionUtil_0", "fi-bd-common", new Object[0]));
		}
	}

	/**
	 * True when some other row has the same masterid but a different id and a different createorg;
	 * an id that matches no row returns false.
	 */
	public static Boolean isPersonalized(long itemId) {
		DynamicObject item = QueryServiceHelper.queryOne("gl_cashflowitem", "masterid,createorg",
				new QFilter("id", "=", itemId).toArray());
		if (null == item) {
			return false;
		}
		QFilter filters = new QFilter("id", "!=", itemId);
		filters.and(new QFilter("masterid", "=", item.getLong("masterid")));
		filters.and(new QFilter("createorg", "!=", item.getLong("createorg")));
		return QueryServiceHelper.exists("gl_cashflowitem", filters.toArray());
	}

	/**
	 * 只比较是否必录和是否末级两个属性
	 *
	 * @param cashflowItem 新版现金流项目
	 * @param dbItem       DB中现金流项目
	 * @return 新增辅助核算
	 */
	public static List<AssistEntryVO> getAddingAssistList(DynamicObject cashflowItem, DynamicObject dbItem) {
		// Only entries whose type is new or whose isrequire or isdetail flag moved from false to
		// true are reported; entries dropped from the new version are ignored.
		DynamicObjectCollection newCollection = cashflowItem.getDynamicObjectCollection("assistentry");
		DynamicObjectCollection dbCollection = dbItem.getDynamicObjectCollection("assistentry");

		// Collectors.toMap has no merge function here, so each collection must hold distinct
		// asstypeid ids, otherwise an IllegalStateException is thrown.
		Map<Long, DynamicObject> newAssistIdEntryMap = newCollection.stream()
				.collect(Collectors.toMap(x -> x.getLong("asstypeid.id"), x -> x));

		Map<Long, DynamicObject> dbAssistIdEntryMap = dbCollection.stream()
				.collect(Collectors.toMap(x -> x.getLong("asstypeid.id"), x -> x));

		List<AssistEntryVO> addingAssistList = new ArrayList<>(newAssistIdEntryMap.size());
		for (Map.Entry<Long, DynamicObject> newEntry : newAssistIdEntryMap.entrySet()) {
			Long newId = newEntry.getKey();
			DynamicObject newAssistEntry = newEntry.getValue();
			boolean newMustInput = newAssistEntry.getBoolean("isrequire");
			boolean newIsLeaf = newAssistEntry.getBoolean("isdetail");
			DynamicObject dbAssistEntry = dbAssistIdEntryMap.get(newId);
			if (dbAssistEntry == null) {
				// 新增的辅助核算
				addingAssistList.add(new AssistEntryVO(newId, newMustInput, newIsLeaf, false));
				continue;
			}
			boolean dbMustInput = dbAssistEntry.getBoolean("isrequire");
			boolean dbIsLeaf = dbAssistEntry.getBoolean("isdetail");
			// Example: db isrequire=false, new isrequire=true gives true, so the entry is added;
			// db true and new false, or both unchanged, gives false and the entry is skipped.
			boolean noToYes = (!dbMustInput && newMustInput) || (!dbIsLeaf && newIsLeaf);
			if (noToYes) {
				// 由不必录或非末级变成了必录或末级，也算新增
				addingAssistList.add(new AssistEntryVO(newId, newMustInput, newIsLeaf, false));
			}
		}
		return addingAssistList;
	}

	/**
	 * @param cashflowItem 现金流项目
	 * @return 返回现金流项目所有辅助核算
	 */
	public static List<AssistEntryVO> getAllAssistList(DynamicObject cashflowItem) {
		// Returns one AssistEntryVO per distinct asstypeid in entry order; when a type repeats,
		// the first entry's flags win.
		DynamicObjectCollection newCollection = cashflowItem.getDynamicObjectCollection("assistentry");
		Set<Long> existAssists = new HashSet<>(newCollection.size());
		List<AssistEntryVO> assistList = new ArrayList<>(newCollection.size());
		for (DynamicObject newAssistEntry : newCollection) {
			Long newId = newAssistEntry.getLong("asstypeid.id");
			// Later duplicates of an assist type are skipped so each type id appears once in the
			// result.
			if (existAssists.contains(newId)) {
				continue;
			}
			existAssists.add(newId);
			boolean newMustInput = newAssistEntry.getBoolean("isrequire");
			boolean newIsLeaf = newAssistEntry.getBoolean("isdetail");
			assistList.add(new AssistEntryVO(newId, newMustInput, newIsLeaf, false));
		}
		return assistList;
	}

	/**
	 * Builds a map from item id to the use organizations of that item, limited to the organization
	 * subtree under useOrgId; ids found through creation, use records or assignment all merge into
	 * the same sets.
	 */
	public static Map<Long, Set<Long>> item2UserOrgRelation(long masterId, long useOrgId) {
		Map<Long, Set<Long>> accOrgRelation = new HashMap<>(8);
		// 增加新模型对应的取数方式
		if (isNewModel("gl_cashflowitem")) {
			// 获取核算组织及下级组织并转换为集合
			BiTreeNode<Long, OrgVO> useOrgTree = BDUtil
					.buildSubTreeByOrgId(10, Optional.of(useOrgId));
			// The ids of every node in the subtree are the domain that every org set below is cut
			// down to.
			List<Long> useOrgDomain = new ArrayList<>(useOrgTree.collect(BiTreeNode::getId));

			// 获取现金流项目的组织关系
			BaseDataOrgRelExtService service = new BaseDataOrgRelExtService("gl_cashflowitem");
			Map<Long, Set<Long>> dataOrgRelation = service.getDataOrgRelation(Collections.singletonList(masterId));
			// The relation map is used only when it has an entry for masterId; when it does, every
			// entry is narrowed to the domain in place with retainAll before merging.
			if (dataOrgRelation.get(masterId) != null) {
				for (Map.Entry<Long, Set<Long>> entry : dataOrgRelation.entrySet()) {
					entry.getValue().retainAll(useOrgDomain);
					accOrgRelation.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).addAll(entry.getValue());
				}
			}

			// 获取现金流项目在范围内各创建组织下的数据
			DynamicObject cfitem = QueryServiceHelper.queryOne("gl_cashflowitem", "number,masterid",
					new QFilter("id", "=", masterId).toArray());
			Map<Long, List<Long>> orgToIds = new HashMap<>(16);
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append(" select fid,fmasterid,fparentid,fnumber,fcreateOrgId,fctrlstrategy,fenddate ");
			sqlBuilder.append(" from t_gl_cashflowitem ");
			// Only rows created by an org inside the domain, with the same number and masterid,
			// are grouped by create org.
			sqlBuilder.appendIn(" where fcreateorgid", new ArrayList<>(useOrgDomain));
			sqlBuilder.append(" and fnumber = ? ", cfitem.getString("number"));
			sqlBuilder.append(" and fmasterid = ? ", cfitem.getLong("masterid"));
			try (DataSet dataSet = DB.queryDataSet("AssignUtil.findCashFlowItemsByCreateOrgId", DBRoute.of("gl"),
					sqlBuilder)) {
				for (Row row : dataSet) {
					orgToIds.computeIfAbsent(row.getLong("fcreateOrgId"), k -> new ArrayList<>())
							.add(row.getLong("fid"));
				}
			}

			// 遍历各创建组织
			for (Map.Entry<Long, List<Long>> entry : orgToIds.entrySet()) {
				List<Long> cfitemIds = entry.getValue();
				// A create org inside the domain uses its own data, so each of its item ids gets
				// that org added.
				if (useOrgDomain.contains(entry.getKey())) {
					// 创建组织在使用组织范围内时，创建组织本身即为使用组织
					for (Long cfitemId : cfitemIds) {
						accOrgRelation.computeIfAbsent(cfitemId, k -> new HashSet<>()).add(entry.getKey());
					}
				}

				// 获取当前创建组织下数据的分配组织
				AssignQueryResponse queryResponse = BaseDataServiceHelper.assignQueryByData(cfitemIds,
						"gl_cashflowitem", entry.getKey(), "gl");
				if (queryResponse.isSuccess()) {
					// 取分配组织与使用组织范围的交集
					for (Long cfitemId : cfitemIds) {
						List<Long> assignOrgs = queryResponse.getData().get(cfitemId);
						if (assignOrgs != null && assignOrgs.size() > 0) {
							// The returned list is cut to the domain in place, and only a
							// non-empty remainder is merged.
							assignOrgs.retainAll(useOrgDomain);
							if (assignOrgs.size() > 0) {
								accOrgRelation.computeIfAbsent(cfitemId, k -> new HashSet<>()).addAll(assignOrgs);
							}
						}
					}
				}
			}
		} else {
			BiTreeNode<Long, OrgVO> useOrgTree = BDUtil
					.buildSubTreeByOrgId(10, Optional.of(useOrgId));
			// 之后都以下级核算组织的id集合作为使用范围
			List<Object> useOrgDomain = new ArrayList<>(useOrgTree.collect(BiTreeNode::getId));
			SqlBuilder sql = new SqlBuilder();

			// Each joined row pairs an item version of this master with one use org inside the
			// domain.
			sql.append("SELECT u.fdataid id, u.fuseorgid FROM t_gl_cashflowitem_u AS u "
					+ "INNER JOIN t_gl_cashflowitem AS c ON u.fdataid = c.fid WHERE ");
			sql.append(" c.fmasterid = ?", masterId);
			sql.appendIn(" AND u.fuseorgid ", useOrgDomain);
			try (DataSet dataSet = DB.queryDataSet(CashflowItemVersionUtil.class.getName(), DBRoute.of("gl"), sql)) {
				for (Row row : dataSet) {
					long accId = row.getLong("id");
					long orgId = row.getLong("fuseorgid");
					if (null == accOrgRelation.get(accId)) {
						accOrgRelation.put(accId, new HashSet<>(8));
					}
					accOrgRelation.get(accId).add(orgId);
				}
			}
			// 合并分配关系
			Map<Long, Set<Long>> map = CashflowRelationFactory.get().queryAssignRelationByMid(masterId, useOrgDomain);
			// Assignment relations from the factory are merged into the same sets, so an org found
			// both ways appears once.
			map.forEach((id, orgs) -> accOrgRelation.computeIfAbsent(id, k -> new HashSet<>()).addAll(orgs));
		}
		return accOrgRelation;
	}

	/**
	 * @param cfnumber     现金流项目编码
	 * @param longnumber   现金流项目长编码
	 * @param useOrgIdList 账簿对应的使用组织列表 存在为null的情形
	 * @return 生成当前现金流项目及其下级数据的树
	 */
	public static BiTreeNode<String, CashflowItemVo> buildSubTreeByCfitemNumber(String cfnumber, String longnumber,
			List<Long> useOrgIdList) {
		// 共享的项目与使用组织范围内的项目合并后按层级构建树，仅取编码和名称
		Map<String, BiTreeNode<String, CashflowItemVo>> cfNumberIndexMap = new HashMap<>(8);
		// Stays null when no row with number cfnumber is found, so callers can get a null tree.
		BiTreeNode<String, CashflowItemVo> rootNode = null;
		// 性能采集
		long tick = System.currentTimeMillis();
		QFBuilder globalBuilder = new QFBuilder();
		QFBuilder orgBuilder = new QFBuilder();
		// Both queries keep only latest versions whose long number starts with longnumber; the
		// prefix also matches longer numbers that merely begin with the same text, which the tree
		// loop drops because their parent is never attached.
		QFilter endDateFilter = new QFilter("enddate", "=", getEndDate());
		QFilter longnumberFilter = new QFilter("longnumber", "like", longnumber + "%");
		globalBuilder.add(endDateFilter);
		globalBuilder.add(longnumberFilter);
		orgBuilder.add(endDateFilter);
		orgBuilder.add(longnumberFilter);
		// With use orgs given, the global query keeps only strategy "5" rows and the org query
		// keeps rows tied to those orgs; with a null or empty list both queries are identical and
		// duplicates fall to the number check below.
		if (useOrgIdList != null && !useOrgIdList.isEmpty()) {
			globalBuilder.add(new QFilter("ctrlstrategy", "=", "5"));
			if (!isNewModel("gl_cashflowitem")) {
				// Old model: the org ids are joined straight into a subquery on the use table.
				orgBuilder.add(QFilter.sqlExpress("id", "in",
						" ( select distinct fdataid from t_gl_cashflowitem_u where fuseorgid in ("
								+ StringUtils.join(useOrgIdList.toArray(), ",") + " ))"));
			} else {
				// New model: non-"5" latest rows under the prefix are grouped by create org and
				// then filtered by ownership or assignment.
				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append("select fid,fcreateorgid from t_gl_cashflowitem where flongnumber like ?",
						longnumber + "%");
				sqlBuilder.append("and fenddate = ?", getEndDate());
				sqlBuilder.append("and fctrlstrategy != '5'");
				Map<Long, List<Long>> orgAndItemIds = new HashMap<>(16);
				try (DataSet dataSet = DB.queryDataSet("buildSubTreeByCfitemNumber", DBRoute.of("gl"), sqlBuilder)) {
					for (Row row : dataSet) {
						orgAndItemIds.computeIfAbsent(row.getLong("fcreateorgid"), k -> new ArrayList<>())
								.add(row.getLong("fid"));
					}
				}

				List<Long> ids = new ArrayList<>(10);
				for (Map.Entry<Long, List<Long>> entry : orgAndItemIds.entrySet()) {
					Long createOrgId = entry.getKey();
					List<Long> itemIds = entry.getValue();
					// Items created by one of the use orgs are kept without an assignment query.
					if (useOrgIdList.contains(createOrgId)) {
						ids.addAll(itemIds);
						continue;
					}
					AssignQueryResponse queryResponse = BaseDataServiceHelper.assignQueryByData(itemIds,
							"gl_cashflowitem", createOrgId, "gl");
					if (queryResponse.isSuccess()) {
						for (Long id : itemIds) {
							List<Long> assignOrgs = queryResponse.getData().get(id);
							// Kept when its assigned orgs share at least one id with useOrgIdList;
							// a null list or a failed response keeps nothing.
							if (assignOrgs != null && !Collections.disjoint(useOrgIdList, assignOrgs)) {
								ids.add(id);
							}
						}
					}
				}
				orgBuilder.add(new QFilter("id", "in", ids));
			}
		}
		// 显示现金流项目，名称
		DataSet globalDataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "gl_cashflowitem",
				"id, number, name, parent.number parentnumber,level", globalBuilder.toArray(), null);
		DataSet orgDataSet = QueryServiceHelper.queryDataSet(BDUtil.class.getName(), "gl_cashflowitem",
				"id, number, name, parent.number parentnumber,level", orgBuilder.toArray(), null);
		// 合并查询结果并按层级升序
		DataSet dataSet = globalDataSet.union(orgDataSet).select("id, number, name, parentnumber, level")
				.orderBy(new String[] {"level asc"});

		for (Row row : dataSet) {
			String number = row.getString("number");
			String name = row.getString("name");
			// 去除重复
			if (Objects.nonNull(cfNumberIndexMap.get(number))) {
				continue;
			}
			// Rows before the root is found are skipped, so levels above the root never enter the
			// tree.
			if (Objects.isNull(rootNode)) {
				// 先找到根节点
				if (cfnumber.equals(number)) {
					rootNode = new BiTreeNode<>(number, new CashflowItemVo(number, name));
					cfNumberIndexMap.put(number, rootNode);
				}
			} else {
				String parentNumber = row.getString("parentnumber");
				// Rows whose parent is not already in the tree are dropped, which keeps the tree
				// limited to descendants of cfnumber.
				if (Objects.nonNull(parentNumber) && cfNumberIndexMap.containsKey(parentNumber)) {
					BiTreeNode<String, CashflowItemVo> parentNode = cfNumberIndexMap.get(parentNumber);
					Preconditions.checkState(Objects.nonNull(parentNode));
					BiTreeNode<String, CashflowItemVo> accountNode = new BiTreeNode<>(number,
							new CashflowItemVo(number, name));
					cfNumberIndexMap.put(number, accountNode);
					// Linking the new node to its parent is what puts it into rootNode's tree; the
					// index map only serves parent lookups.
					accountNode.setParent(parentNode);
				}
			}
		}
		LOGGER.info("CashflowItemVersionUtil#buildSubTreeByCfitemNumber cost " + (System.currentTimeMillis() - tick));
		return rootNode;
	}

	/**
	 * 获取使用组织范围内根项目及其下级现金流项目的版本信息
	 *
	 * @param rootCfitemId         现金流项目主键Id
	 * @param unmodifiedUseOrgIds  使用组织，为null或空时返回空结果
	 * @param versionDate          操作日期，为null时取当前日期
	 * @return 使用组织id与其现金流项目版本信息的映射
	 */
	public static Map<Long, OrgCfitemOwnershipVO> getAllSubLatestCfitemInfoInUseOrgRange(long rootCfitemId,
			List<Long> unmodifiedUseOrgIds, Date versionDate) {
		// Returns use org id mapped to OrgCfitemOwnershipVO, where each item number holds one
		// latest version id and a list of older version ids still in effect after versionDate.
		if (unmodifiedUseOrgIds == null || unmodifiedUseOrgIds.isEmpty()) {
			return Collections.emptyMap();
		}
		// Copies the list because the retainAll calls below narrow it and the caller's list must
		// stay unchanged.
		List<Long> useOrgIdList = new ArrayList<>(unmodifiedUseOrgIds);
		if (Objects.isNull(versionDate)) {
			versionDate = CashflowItemVersionUtil.getCurDate();
		}
		Optional<DynamicObject> cfitemDynObj =
				getCfitemDynObj(rootCfitemId, "number", "longnumber", "masterid", "ctrlstrategy");
		// An absent item yields an empty map.
		if (!cfitemDynObj.isPresent()) {
			return Collections.emptyMap();
		}
		DynamicObject cfitem = cfitemDynObj.get();
		String number = cfitem.getString("number");
		String longnumber = cfitem.getString("longnumber");
		String globalShareStrategy = "5";
		Map<Long, OrgCfitemOwnershipVO> orgCfitemOwnershipMap = new HashMap<>(16);
		if (isNewModel("gl_cashflowitem")) {
			BaseDataOrgRelExtService service = new BaseDataOrgRelExtService("gl_cashflowitem");
			// Non-shared root: the use orgs of every row with the root's number and masterid are
			// gathered, and the requested orgs are cut to them; a shared root skips this check.
			if (!globalShareStrategy.equals(cfitem.getString("ctrlstrategy"))) {
				// 非共享机制需要判断根项目是否属于使用组织范围内
				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append("select fid from t_gl_cashflowitem where fnumber = ?", number);
				sqlBuilder.append("and fmasterid = ?", cfitem.getLong("masterid"));
				Set<Long> ids = new HashSet<>(10);
				try (DataSet dataSet = DB.queryDataSet("queryDataId", DBRoute.of("gl"), sqlBuilder)) {
					for (Row row : dataSet) {
						ids.add(row.getLong("fid"));
					}
				}
				Map<Long, Set<Long>> dataOrgRelation = new HashMap<>(ids.size());
				// Ids go to getDataOrgRelation in batches of at most 500.
				Lists.partition(new ArrayList<>(ids), 500)
						.forEach(itemIds -> dataOrgRelation.putAll(service.getDataOrgRelation(itemIds)));
				Set<Long> itemUseOrgRange = dataOrgRelation.entrySet().stream().flatMap(entry -> entry.getValue().stream())
						.collect(Collectors.toSet());
				useOrgIdList.retainAll(itemUseOrgRange);
			}
			if (useOrgIdList.isEmpty()) {
				return Collections.emptyMap();
			}
			// 查询根项目下所有项目中截止日期晚于操作日期的版本
			SqlBuilder sqlBuilder = new SqlBuilder();
			// Matches the root and its descendants, with '@' as the long-number separator: for
			// "1001" it matches "1001" and "1001@01" but not "10011".
			sqlBuilder.append("select fid,fnumber,fenddate from t_gl_cashflowitem where (flongnumber = ? or flongnumber LIKE ?)",
					longnumber, longnumber + "@%");
			// versionDate is reduced to midnight first, so only versions ending after the
			// operation day are read.
			sqlBuilder.append(" and fenddate > ?",
					DateUtils.stringToDate(DateUtils.formatString(versionDate, "yyyy-MM-dd"), "yyyy-MM-dd"));
			Map<Long, Tuple<String, Date>> idAndNumberDates = new HashMap<>(16);
			try (DataSet dataSet = DB.queryDataSet("queryDataId", DBRoute.of("gl"), sqlBuilder)) {
				for (Row row : dataSet) {
					idAndNumberDates.put(row.getLong("fid"),
							new Tuple<>(row.getString("fnumber"), row.getDate("fenddate")));
				}
			}
			Map<Long, Set<Long>> dataOrgRelation = new HashMap<>(16);
			Lists.partition(new ArrayList<>(idAndNumberDates.keySet()), 500)
					.forEach(itemIds -> dataOrgRelation.putAll(service.getDataOrgRelation(itemIds)));
			// Each version adds to the info of every requested org that uses it; a version is the
			// latest when its end date equals getEndDate(), otherwise it joins the older list.
			for (Map.Entry<Long, Set<Long>> entry : dataOrgRelation.entrySet()) {
				for (Long useOrgId : entry.getValue()) {
					if (useOrgIdList.contains(useOrgId)) {
						OrgCfitemOwnershipVO ownershipVO = orgCfitemOwnershipMap.computeIfAbsent(useOrgId,
								k -> new OrgCfitemOwnershipVO(useOrgId));
						OrgCfitemOwnershipVO.CfItemInfo cfInfo =
								ownershipVO.getOrNewCfInfo(idAndNumberDates.get(entry.getKey()).item1);
						if (getEndDate().equals(idAndNumberDates.get(entry.getKey()).item2)) {
							cfInfo.setLatestVersionId(entry.getKey());
						} else {
							cfInfo.getVersionIds().add(entry.getKey());
						}
					}
				}
			}
		} else {
			if (!globalShareStrategy.equals(cfitem.getString("ctrlstrategy"))) {
				// 非共享机制时，项目不在使用组织范围内则直接返回空
				long masterId = cfitem.getLong("masterid");
				Set<Long> itemUseOrgRange = getCfitemUseOrgRange(masterId, number);
				useOrgIdList.retainAll(itemUseOrgRange);
			}
			if (useOrgIdList.isEmpty()) {
				return Collections.emptyMap();
			}
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append(
					"SELECT a.fid,a.fnumber,a.fctrlstrategy,u.fuseorgid,a.fenddate FROM t_gl_cashflowitem AS a LEFT JOIN "
							+ "t_gl_cashflowitem_u AS u ");
			// The use-org filter sits in the ON clause of a LEFT JOIN, so every matching item row
			// is returned, with a null fuseorgid when no requested org uses it.
			sqlBuilder.appendIn("ON u.fdataid = a.fid AND u.fuseorgid ", new ArrayList<>(useOrgIdList));
			sqlBuilder.append(" where a.fenddate > ?",
					DateUtils.stringToDate(DateUtils.formatString(versionDate, "yyyy-MM-dd"), "yyyy-MM-dd"));
			sqlBuilder.append(" AND (a.flongnumber = ? OR a.flongnumber LIKE ?)", longnumber, longnumber + "@%");
			try (DataSet dataSet = DB.queryDataSet(
					BDUtil.class.getName() + "#getAllSubLatestCfitemInfoInUseOrgRange", DBRoute.of("fi"), sqlBuilder)) {
				for (Row row : dataSet) {
					String ctrlStrategy = row.getString("fctrlstrategy");
					String cfnum = row.getString("fnumber");
					Long cfid = row.getLong("fid");
					// 共享机制
					if (globalShareStrategy.equals(ctrlStrategy)) {
						for (long useOrgId : useOrgIdList) {
							OrgCfitemOwnershipVO ownershipVO = orgCfitemOwnershipMap.computeIfAbsent(useOrgId,
									k -> new OrgCfitemOwnershipVO(useOrgId));
							OrgCfitemOwnershipVO.CfItemInfo cfInfo = ownershipVO.getOrNewCfInfo(cfnum);
							cfInfo.setLatestVersionId(cfid);
						}
						continue;
					}
					Long useOrgId = row.getLong("fuseorgid");
					// Rows without a requested use org, seen as null or 0, are skipped.
					if (useOrgId == null || useOrgId == 0) {
						continue;
					}
					OrgCfitemOwnershipVO ownershipVO = orgCfitemOwnershipMap.computeIfAbsent(useOrgId,
							k -> new OrgCfitemOwnershipVO(useOrgId));
					OrgCfitemOwnershipVO.CfItemInfo cfInfo = ownershipVO.getOrNewCfInfo(cfnum);
					if (getEndDate().equals(row.getDate("fenddate"))) {
						cfInfo.setLatestVersionId(cfid);
					} else {
						cfInfo.getVersionIds().add(cfid);
					}
				}
			}
		}
		return orgCfitemOwnershipMap;
	}

	/**
	 * 查询现金流项目的使用组织
	 *
	 * @param masterId 现金流项目主数据id
	 * @param number   项目编码
	 */
	public static Set<Long> getCfitemUseOrgRange(long masterId, String number) {
		// Returns every use org of the rows with this masterid and number; an empty set when there
		// are none.
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT u.fuseorgid FROM t_gl_cashflowitem_u AS u inner join t_gl_cashflowitem"
				+ " AS a ON a.fid = u.fdataid WHERE ");
		sql.append(" a.fmasterid =?", masterId);
		sql.append(" and a.fnumber=?", number);
		return DB.query(DBRoute.of("gl"), sql, rs -> {
			Set<Long> useOrgSet = new HashSet<>(16);
			while (rs.next()) {
				useOrgSet.add(rs.getLong("fuseorgid"));
			}
			return useOrgSet;
		});
	}

	/**
	 * For each use org and item number, true only when every older version id of that number,
	 * still enabled, has all the assist entries in assistList with at least the required flags; an
	 * empty map is returned when either input or the collected id set is empty.
	 */
	public static Map<Long, Map<String, Boolean>> isCfitemIncludeAssist(
			Map<Long, OrgCfitemOwnershipVO> orgCfitemNumberShip,
			List<AssistEntryVO> assistList) {
		if (CollectionUtils.isEmpty(orgCfitemNumberShip)) {
			return Collections.emptyMap();
		}
		if (CollectionUtils.isEmpty(assistList)) {
			return Collections.emptyMap();
		}

		Set<Long> cfItemIdSet = orgCfitemNumberShip.values().stream()
				.flatMap(x -> x.getAllCfIds().stream())
				.collect(Collectors.toSet());
		if (cfItemIdSet.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<Long, AssistEntryVO> assistIdInfoMap = assistList.stream()
				.collect(Collectors.toMap(AssistEntryVO::getId, x -> x, (oldVal, newVal) -> newVal));
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", "in", cfItemIdSet);
		// Disabled versions are not loaded, so they are missing from cfIdIncludeAssistMap and
		// count as false.
		qfBuilder.add("enable", "=", Boolean.TRUE);

		Map<Long, Boolean> cfIdIncludeAssistMap = new HashMap<>(cfItemIdSet.size());
		DynamicObject[] cfDynObjs = BusinessDataServiceHelper.load("gl_cashflowitem",
				"id, assistentry.asstypeid, assistentry.isrequire, assistentry.isdetail",
				qfBuilder.toArray());
		for (DynamicObject obj : cfDynObjs) {
			long id = obj.getLong("id");
			DynamicObjectCollection assistEntryDynObjCollection = obj.getDynamicObjectCollection("assistentry");
			cfIdIncludeAssistMap.put(id, isAssistEntryIncludeAssistList(assistEntryDynObjCollection, assistIdInfoMap));
		}
		Map<Long, Map<String, Boolean>> resultMap = new HashMap<>(8);
		for (Map.Entry<Long, OrgCfitemOwnershipVO> orgAccShipEntry : orgCfitemNumberShip.entrySet()) {
			long useOrgId = orgAccShipEntry.getKey();
			OrgCfitemOwnershipVO shipVO = orgAccShipEntry.getValue();
			Map<String, Boolean> numResults = resultMap.computeIfAbsent(useOrgId, k -> new HashMap<>(2));
			for (String accNum : shipVO.getAllCfNums()) {
				// Only the older version ids are tested, not the latest id; with no older versions
				// allMatch over an empty stream returns true.
				numResults.put(accNum, shipVO.getOrNewCfInfo(accNum)
						.getVersionIds().stream()
						.allMatch(x -> Boolean.TRUE.equals(cfIdIncludeAssistMap.get(x))));
			}
		}
		return resultMap;
	}

	public static boolean isAssistEntryIncludeAssistList(DynamicObjectCollection assistEntryDynObjCollection,
			Map<Long, AssistEntryVO> assistIdInfoMap) {
		// Fast reject: fewer entries than required types can never cover them all.
		if (assistEntryDynObjCollection.size() < assistIdInfoMap.size()) {
			return false;
		}
		Map<Long, DynamicObject> assistIdEntryDynObjMap = assistEntryDynObjCollection.stream()
				.collect(Collectors.toMap(x -> x.getLong("asstypeid.id"), x -> x, (oldVal, newVal) -> newVal));
		int includeCount = 0;
		for (Map.Entry<Long, AssistEntryVO> assistInfoEntry : assistIdInfoMap.entrySet()) {
			// Remove takes each required type out of the entry map; a missing type fails at once.
			DynamicObject assistEntryDynObj = assistIdEntryDynObjMap.remove(assistInfoEntry.getKey());
			if (assistEntryDynObj == null) {
				return false;
			}
			boolean isMustInput = assistEntryDynObj.getBoolean("isrequire");
			// Fails when the required flag is set but the entry has it off; the isdetail check
			// works the same way, and an entry with extra flags still passes.
			if (!isMustInput && assistInfoEntry.getValue().isMustInput()) {
				return false;
			}
			boolean isLeaf = assistEntryDynObj.getBoolean("isdetail");
			if (!isLeaf && assistInfoEntry.getValue().isLeaf()) {
				return false;
			}
			// Returns true as soon as every required type has matched; with an empty
			// assistIdInfoMap the loop never runs and the method returns false.
			if (++includeCount == assistIdInfoMap.size()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param rootItemtId 现金流项目主键
	 * @param rootOrgId   操作组织
	 * @return 按组织和编码查询现金流项目，取生效日最早一条的masterId，查不到时返回rootItemtId
	 */
	public static long getCurrOrgFirstMasterId(long rootItemtId, long rootOrgId, String rootItemNumber) {
		// Filters by the org's base-data visibility and the number, orders by startdate ascending
		// and reads one row, so the earliest version's masterid is returned.
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", rootOrgId);
		QFilter fnumber = new QFilter("number", "=", rootItemNumber);
		// 查不到时默认取传入的id
		long masterId = rootItemtId;
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.bd.util.CashflowItemVersionUtil.getCurrOrgFirstMasterId",
						"gl_cashflowitem", "masterid", new QFilter[] {filter, fnumber}, "startdate asc", 1)) {
			if (dataSet.hasNext()) {
				masterId = dataSet.next().getLong("masterid");
			}
		}
		return masterId;
	}

	/**
	 * @param itemId 现金流项目id
	 * @param fields 查询字段，为空时加载全部字段
	 * @return 当前查询的现金流项目Dy
	 */
	public static Optional<DynamicObject> getCfitemDynObj(long itemId, String... fields) {
		// Null or zero fields load the full object; otherwise the names are joined with commas
		// into one select list.
		boolean noFields = fields == null || fields.length < 1;
		if (noFields) {
			return Optional.of(BusinessDataServiceHelper.loadSingleFromCache(itemId, "gl_cashflowitem"));
		}
		return Optional.of(BusinessDataServiceHelper.loadSingleFromCache(itemId, "gl_cashflowitem",
				String.join(",", fields)));
	}

	/**
	 * 查找上一个版本的现金流项目
	 *
	 * @param curOrgId 组织
	 * @param item     现金流项目Dy
	 */
	public static Optional<DynamicObject> findPreVersion(DynamicObject item, long curOrgId) {
		// The earlier version shares masterid, create org and number, and its end date equals this
		// item's start date; the id check excludes the item itself.
		QFilter lastAccFilter = new QFilter("masterid", "=", item.getLong("masterid"));// 主数据标识
		lastAccFilter.and("createorg", "=", curOrgId);// 创建组织
		lastAccFilter.and("number", "=", item.getString("number"));// 编码
		lastAccFilter.and("enddate", "=", item.getDate("startdate"));// 截止日期
		lastAccFilter.and("id", "!=", item.getLong("id"));
		DynamicObject lastVersion = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
				lastAccFilter.toArray());
		if (Objects.isNull(lastVersion)) {
			// 本组织下查不到时，按编码查找上一版本
			String number = item.getString("number");
			// When the org has no such row, lookup falls back to the factory by org and number.
			return CashflowRelationFactory.get().findPreVersion(curOrgId, number);
		}
		return Optional.ofNullable(lastVersion);
	}

	/**
	 * 写入排除关系和使用登记关系
	 */
	public static void doAssign(List<Object[]> excParams, List<Object[]> useRegParams) {
		// Both lists are cleared after writing; useRegParams must not be null, while a null
		// excParams is allowed.
		CashflowRelationFactory.get().writeUseRange(excParams, useRegParams);
		useRegParams.clear();
		if (excParams != null) {
			excParams.clear();
		}
	}

	/**
	 * 将分配组织上号段内的现金流项目各版本分配给使用组织
	 *
	 * @param itemId            分配的现金流项目id
	 * @param assignorgId       分配组织
	 * @param useOrgId          使用组织
	 * @param orgAndParentOrgs  组织与上级组织的映射
	 */
	public static void assignAllOldVersionItems(Long itemId, Long assignorgId, Long useOrgId,
			Map<Long, Long> orgAndParentOrgs) {
		// Returns without doing anything when any org maps to itself as its own parent.
		if (orgAndParentOrgs != null && orgAndParentOrgs.entrySet().stream().anyMatch(x -> x.getKey().equals(x.getValue()))) {
			return;
		}
		if (orgAndParentOrgs == null) {
			orgAndParentOrgs = new HashMap<>(1);
		}
		Set<Long> useOrgIds = new HashSet<>();
		// Only when the caller gave no parent for the use org is it read from bos_org_structure;
		// the result is put into orgAndParentOrgs, which may be the caller's map.
		if (orgAndParentOrgs.get(useOrgId) == null) {
			useOrgIds.add(useOrgId);
		}
		QFilter f2 = new QFilter("view", "=", 10);
		if (!useOrgIds.isEmpty()) {
			QFilter f3 = new QFilter("org", "in", useOrgIds);
			try (DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure",
					"org,parent", new QFilter[] {f2, f3}, null)) {
				for (Row row : dt) {
					orgAndParentOrgs.put(row.getLong("org"), row.getLong("parent"));
				}
			}
		}

		//先获取当前分配的现金流项目的长编码
		DynamicObject assignCashFlowItem = BusinessDataServiceHelper.loadSingleFromCache(itemId, "gl_cashflowitem",
				"longnumber");
		String longNumber = assignCashFlowItem.getString("longnumber");
		// Splitting the long number on '@' gives one number per level, e.g. "1001@01@02" gives
		// ["1001", "01", "02"], and every lookup below is limited to these numbers.
		String[] numbers = longNumber.split("@");
		//分配组织在号段内的现金流项目，key-现金流项目编码，value-id
		Map<String, Set<Long>> assignOrgUseregDatas = new HashMap<>(16);
		//先放入当前分配的现金流项目
		assignOrgUseregDatas.computeIfAbsent(assignCashFlowItem.getString("number"), k -> new HashSet<>())
				.add(itemId);
		// 加入分配组织创建的现金流项目
		assignOrgUseregDatas.putAll(CashflowRelationFactory.get().queryDataCreateByOrg(assignorgId, numbers));
		//分配组织使用登记的现金流项目
		CashflowRelationFactory.get().queryAssignDataId(assignorgId, numbers)
				.forEach((k, v) -> assignOrgUseregDatas.computeIfAbsent(k, x -> new HashSet<>()).addAll(v));
		//按编码补充分配组织的现金流项目
		try (DataSet dataSet = CashflowRelationFactory.get()
				.queryDataInfoByNumber(assignorgId, Arrays.asList(numbers), "number,id")) {
			for (Row row : dataSet) {
				assignOrgUseregDatas.computeIfAbsent(row.getString("number"), k -> new HashSet<>())
						.add(row.getLong("id"));
			}
		}
		//分配组织被排除的现金流项目
		Map<String, Set<Long>> assignOrgExcdatas = CashflowRelationFactory.get().queryExcDataId(assignorgId, numbers);
		// 使用组织创建的现金流项目
		Map<String, Set<Long>> useOrgCreateItems = CashflowRelationFactory.get().queryDataCreateByOrg(useOrgId,
				numbers);
		//使用组织使用登记的现金流项目，按编码分组
		Map<String, Set<Long>> useOrgUseregDatas = CashflowRelationFactory.get().queryAssignDataId(useOrgId, numbers);
		//按编码补充使用组织的现金流项目
		try (DataSet dataSet = CashflowRelationFactory.get()
				.queryDataInfoByNumber(useOrgId, Arrays.asList(numbers), "number,id")) {
			for (Row row : dataSet) {
				useOrgUseregDatas.computeIfAbsent(row.getString("number"), k -> new HashSet<>())
						.add(row.getLong("id"));
			}
		}
		//被排除的现金流项目
		Map<String, Set<Long>> useOrgExcdatas = CashflowRelationFactory.get().queryExcDataId(useOrgId, numbers);
		// 收集所有现金流项目数据ID
		List<Long> dataIds =
				assignOrgUseregDatas.entrySet().stream().map(x -> x.getValue()).flatMap(x -> x.stream()).collect(
						Collectors.toList());
		//获取数据对象
		Map<Object, DynamicObject> cashFlowItems = BusinessDataServiceHelper.loadFromCache(dataIds.toArray(),
				EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
		Map<String, Object[]> useRegParams = new HashMap<>(16);
		Map<String, Object[]> excParams = new HashMap<>(16);
		//遍历号段内的现金流项目编码，为使用组织从分配组织上进行数据分配
		for (String number : numbers) {
			//分配组织上此编码的各版本
			Set<Long> assignOrgUseregDataIds = assignOrgUseregDatas.get(number);
			// A number with no data on the assigning org gets nothing written.
			if (assignOrgUseregDataIds == null) {
				log.info("assignAllOldVersionAccts_useOrgUseregDataIds_is_null");
				continue;
			}
			//使用组织已经存在的此编码版本，要移除掉
			Set<Long> useOrgUseregDataIds = useOrgUseregDatas.get(number);
			if (useOrgUseregDataIds != null) {
				// Versions the use org already has are removed from the set so they are not
				// registered twice.
				assignOrgUseregDataIds.removeIf(dataid -> useOrgUseregDataIds.contains(dataid));
			}

			//使用组织已创建相同编码的项目时，仅旧模型写入使用登记和排除关系
			if (useOrgCreateItems.containsKey(number)) {
				if (!isNewModel("gl_cashflowitem")) {
					for (Long assignOrgUseregDataId : assignOrgUseregDataIds) {
						DynamicObject cashFlowItem = cashFlowItems.get(assignOrgUseregDataId);
						String ctrlstrategy = cashFlowItem.getString("ctrlstrategy");
						Long createOrgId = cashFlowItem.getLong("createorg_id");
						Object[] uparam;
						// For strategies other than "1" and "3" the create org is the assigning
						// org; otherwise the use org's parent is used, falling back to the create
						// org when no parent is known.
						if (!"1".equals(ctrlstrategy) && !"3".equals(ctrlstrategy)) {
							//以创建组织为分配组织
							uparam = new Object[] {useOrgId, assignOrgUseregDataId,
									createOrgId, createOrgId, ctrlstrategy, "1", createOrgId};
						} else {
							Long assignOrgId = orgAndParentOrgs.get(useOrgId);
							//优先取使用组织的上级组织为分配组织
							uparam = new Object[] {useOrgId, assignOrgUseregDataId,
									createOrgId, createOrgId, ctrlstrategy, "1",
									assignOrgId == null ? createOrgId : assignOrgId};
						}
						// Keys of the form "dataId-useOrgId", e.g. "123-456", make putIfAbsent
						// keep one row per pair; the array order is positional and passes
						// unchanged to writeUseRange.
						useRegParams.putIfAbsent(StringUtils.join(new Object[] {assignOrgUseregDataId, useOrgId}, "-"),
								uparam);
						Object[] exeParam = new Object[] {assignOrgUseregDataId, createOrgId, useOrgId};
						excParams.putIfAbsent(
								StringUtils.join(new Object[] {assignOrgUseregDataId, useOrgId}, "-"), exeParam);
					}
				}
			} else {
				for (Long assignOrgUseregDataId : assignOrgUseregDataIds) {
					DynamicObject cashFlowItem = cashFlowItems.get(assignOrgUseregDataId);
					String ctrlstrategy = cashFlowItem.getString("ctrlstrategy");
					Long createOrgId = cashFlowItem.getLong("createorg_id");
					Object[] uparam;
					if (!"1".equals(ctrlstrategy) && !"3".equals(ctrlstrategy)) {
						//以创建组织为分配组织
						uparam = new Object[] {useOrgId, cashFlowItem.getLong("id"), createOrgId,
								createOrgId, ctrlstrategy, "1", createOrgId};
					} else {
						Long assignOrgId = orgAndParentOrgs.get(useOrgId);
						//优先取使用组织的上级组织为分配组织
						uparam = new Object[] {useOrgId, cashFlowItem.getLong("id"), createOrgId,
								createOrgId, ctrlstrategy, "1",
								assignOrgId == null ? createOrgId : assignOrgId};
					}
					useRegParams.putIfAbsent(StringUtils.join(new Object[] {assignOrgUseregDataId, useOrgId}, "-"),
							uparam);
				}
				//分配组织被排除的数据，去除已排除的部分后写入排除关系
				Set<Long> assignOrgExcDataIds = assignOrgExcdatas.get(number);
				Set<Long> useOrgExcdataIds = useOrgExcdatas.get(number);
				// Exclusions the use org already has are taken out of the assigning org's set
				// before new exclusion rows are built.
				if (useOrgExcdataIds != null && assignOrgExcDataIds != null) {
					assignOrgExcDataIds.removeIf(dataid -> useOrgExcdataIds.contains(dataid));
				}
				if (assignOrgExcDataIds != null) {
					for (Long assignOrgExcDataId : assignOrgExcDataIds) {
						DynamicObject cashFlowItem = cashFlowItems.get(assignOrgExcDataId);
						Long createOrgId = cashFlowItem.getLong("createorg_id");
						Object[] exeParam = new Object[] {assignOrgExcDataId, createOrgId, useOrgId};
						excParams.putIfAbsent(
								StringUtils.join(new Object[] {assignOrgExcDataId, useOrgId}, "-"), exeParam);
					}
				}
			}
		}
		//写关系
		doAssign(new ArrayList<>(excParams.values()), new ArrayList<>(useRegParams.values()));
	}

	/**
	 * 新模型下还需同时启用新模型的多版本参数
	 *
	 * @return 返回现金流项目是否启用多版本
	 */
	public static boolean isEnableVersion() {
		// In the new model both parameters must be true; in the old model only the first is read.
		boolean isEnable = BillParamUtil.getBooleanValue("83bfebc8000017ac","fi.gl.cashlowitem.enableversion", false);
		if (isEnable && isNewModel("gl_cashflowitem")) {
			isEnable = BillParamUtil.getBooleanValue("83bfebc8000017ac","fi.gl.cashlowitem.newmodelenableversion", false);
		}
		return isEnable;
	}

	/**
	 * True when no other row besides dataId shares this create org, master and number.
	 */
	public static boolean personalize(Long orgId, Long masterId, Long dataId, String number) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("createorg", "=", orgId));
		qfBuilder.add(new QFilter("masterid", "=", masterId));
		qfBuilder.add(new QFilter("id", "!=", dataId));
		qfBuilder.add(new QFilter("number", "=", number));
		return !QueryServiceHelper.exists("gl_cashflowitem", qfBuilder.toArray());
	}

	/**
	 * Resolves the entity type id from the form config and reads its strategy record; a missing
	 * config or missing record gives false.
	 */
	public static boolean isNewModel(String entity) {
		FormConfig config = FormMetadataCache.getFormConfig(entity);
		if (null == config) {
			return false;
		}
		// 查询数据
		entity = config.getEntityTypeId();
		QFilter[] filters = new QFilter[] {new QFilter("basedataid", "=", entity)};
		String selectFields = "upgradestatus, checkstatus";
		DynamicObject strategyConfig = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy",
				selectFields, filters);
		if (null == strategyConfig) {
			return false;
		}
		// upgradestatus为2时视为新模型
		return "2".equals(strategyConfig.getString("upgradestatus"));
	}
}
