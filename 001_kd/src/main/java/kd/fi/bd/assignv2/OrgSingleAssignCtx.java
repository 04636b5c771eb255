/*
 * Holds the state for assigning accounts to one organization, linking back to the top-level
 * AssignCtx and keeping per-organization lookups and caches. The AssignCtx constructor creates the
 * working maps and presizes oapopMap from the number of account numbers held in that context.
 * initUseOrgsAndAccts loads the account and organization records from cache and needs setDataIDs
 * and setUseOrgid to have been called first. getPorgId queries an organization's parent once and
 * keeps the answer in orgPorgs. Most other maps are exposed as live references that callers fill
 * and read.
 */
package kd.fi.bd.assignv2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.assign.AssignCtx;

/**
 * 单个使用组织的分配上下文
 */
public class OrgSingleAssignCtx implements Serializable {

	private static final long serialVersionUID = 3274997516848077643L;
	/**
	 * 最上层的上下文
	 */
	private AssignCtx assignCtx;

	/**
	 * 当前处理的组织
	 */
	private Long useOrgid;

	/**
	 * 对应的bos组织
	 */
	private Map<Object, DynamicObject> bosOrgMap;

	/**
	 * 数据ID
	 */
	private List<Long> dataIDs;

	/**
	 * 对应的账户信息
	 */
	private Map<Object, DynamicObject> accountMap;

	/**
	 * 账户ID，num的Map
	 */
	private Map<Long, String> numIDMap;

	/**
	 * ID，orgAcctParent
	 */
	private Map<String, OrgAcctParent> oapopMap;

	/**
	 * 原有的账户数据
	 */
	private Map<Object, DynamicObject> opAccountMap;

	/**
	 * 模板 分组名称的服务参数
	 */
	private Map<String, AccountTableRefServiceParam> refServiceParamMap;

	/**
	 * 匹配结果的服务参数
	 */
	private Map<String, AccountTableRefServiceParam> refServiceParamMapTemp;

	/**
	 * Memo of organization id to parent id written by getPorgId, where 0 records that no parent
	 * row was found.
	 */
	private Map<Long, Long> orgPorgs;

	/**
	 * Created empty by the AssignCtx constructor with only a getter, so callers fill it through
	 * the returned map.
	 */
	private Map<Long, DynamicObject> iddataDynMap;

	/**
	 * Created empty by the AssignCtx constructor and filled by callers through getAcctLeafParent.
	 */
	private Map<Long, DynamicObject> acctLeafParent;

    /**
     * Created empty by the AssignCtx constructor and filled by callers through
     * getTransParentIdatas.
     */
    private Set<Long> transParentIdatas;

	/**
	 * 辅助分账核算分配范围
	 */
	List<Object[]> useRegParam = new ArrayList<>(1);
	/**
	 * 辅助分账核算分配范围除外
	 */
	List<Object[]> excParams = new ArrayList<>(1);

	/**
	 * Leaves every map null and skips initOapopMap, so getters other than the two list getters
	 * return null until setters run.
	 */
	public OrgSingleAssignCtx() {
	}

	/**
	 * assignCtx must be non-null, because initOapopMap dereferences it during construction.
	 */
	public OrgSingleAssignCtx(AssignCtx assignCtx) {
		this.assignCtx = assignCtx;
		this.orgPorgs = new HashMap<>(16);
		this.refServiceParamMap = new HashMap<>(16);
		this.refServiceParamMapTemp = new HashMap<>(16);
		this.iddataDynMap = new HashMap<>(16);
		this.acctLeafParent = new HashMap<>(16);
        this.transParentIdatas = new HashSet<>(16);
        // Must come after assignCtx is assigned, since it reads the account-number map from it.
        initOapopMap();
	}

	/**
	 * 从缓存加载账户和使用组织
	 */
	public void initUseOrgsAndAccts() {
		// dataIDs must already be set; a null list throws here.
		this.accountMap = BusinessDataServiceHelper.loadFromCache(dataIDs.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
		this.bosOrgMap = BusinessDataServiceHelper.loadFromCache(new Long[] {useOrgid}, EntityMetadataCache.getDataEntityType("bos_org"));
	}

	public Map<Long, Long> getOrgPorgs() {
		return orgPorgs;
	}

	/**
	 * Only presizes the map to the number of account numbers; entries are added later by callers
	 * through getOapopMap.
	 */
	private void initOapopMap() {
		Set<String> accountNums = assignCtx.getAssignAcctountNumTreeNodeMap().keySet();
		oapopMap = new HashMap<>(accountNums.size());
	}

	/**
	 * 查询组织在视图10下的上级组织，结果缓存，无上级时为0
	 */
	public long getPorgId(long orgId){
		// A cached value, including a cached 0, returns at once without querying again.
		Long porgId = this.orgPorgs.get(orgId);
		if (porgId==null){
			// Restricts the structure rows to view value 10 and to the requested organization.
			QFilter f2 = new QFilter("view", "=", 10);
			QFilter f3 = new QFilter("org", "=", orgId);
			// try-with-resources closes the DataSet even if iteration throws.
			try (DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure",
					"org,parent", new QFilter[] { f2,f3 }, null)) {
				// If several rows match, the last one's parent wins; with no rows porgId stays
				// null.
				for (Row row : dt) {
					porgId = row.getLong("parent");

				}
			}
			// Caching 0 for a missing parent stops repeat queries, so a second lookup for an org
			// with no structure row returns the cached 0.
			if (porgId==null){
				porgId=0L;
			}
			this.orgPorgs.put(orgId,porgId);
		}
		return porgId;
	}

	public AssignCtx getAssignCtx() {
		return assignCtx;
	}

	public void setAssignCtx(AssignCtx assignCtx) {
		this.assignCtx = assignCtx;
	}

	public Long getUseOrgid() {
		return useOrgid;
	}

	public void setUseOrgid(Long useOrgid) {
		this.useOrgid = useOrgid;
	}

	public Map<Object, DynamicObject> getBosOrgMap() {
		return bosOrgMap;
	}

	public void setBosOrgMap(Map<Object, DynamicObject> bosOrgMap) {
		this.bosOrgMap = bosOrgMap;
	}

	public List<Long> getDataIDs() {
		return dataIDs;
	}

	public void setDataIDs(List<Long> dataIDs) {
		this.dataIDs = dataIDs;
	}

	public Map<Object, DynamicObject> getAccountMap() {
		return accountMap;
	}

	public void setAccountMap(Map<Object, DynamicObject> accountMap) {
		this.accountMap = accountMap;
	}

	public Map<Long, String> getNumIDMap() {
		return numIDMap;
	}

	public void setNumIDMap(Map<Long, String> numIDMap) {
		this.numIDMap = numIDMap;
	}

	public Map<Object, DynamicObject> getOpAccountMap() {
		return opAccountMap;
	}

	public void setOpAccountMap(Map<Object, DynamicObject> opAccountMap) {
		this.opAccountMap = opAccountMap;
	}

	public Map<String, AccountTableRefServiceParam> getRefServiceParamMap() {
		return refServiceParamMap;
	}

	public void setRefServiceParamMap(Map<String, AccountTableRefServiceParam> refServiceParamMap) {
		this.refServiceParamMap = refServiceParamMap;
	}

	public Map<String, AccountTableRefServiceParam> getRefServiceParamMapTemp() {
		return refServiceParamMapTemp;
	}

	public void setRefServiceParamMapTemp(Map<String, AccountTableRefServiceParam> refServiceParamMapTemp) {
		this.refServiceParamMapTemp = refServiceParamMapTemp;
	}

	public Map<String, OrgAcctParent> getOapopMap() {
		return oapopMap;
	}

	public void setOapopMap(Map<String, OrgAcctParent> oapopMap) {
		this.oapopMap = oapopMap;
	}

	public Map<Long, DynamicObject> getIddataDynMap() {
		return iddataDynMap;
	}

	/**
	 * Created at field declaration, so it is non-null even after the no-arg constructor.
	 */
	public List<Object[]> getUseRegParam() {
		return useRegParam;
	}


	/**
	 * Also created at declaration and returned live, so callers add exclusion entries directly.
	 */
	public List<Object[]> getExcParams() {
		return excParams;
	}

	public Map<Long, DynamicObject> getAcctLeafParent() {
		return acctLeafParent;
	}

	public Set<Long> getTransParentIdatas() {
		return transParentIdatas;
	}
}
