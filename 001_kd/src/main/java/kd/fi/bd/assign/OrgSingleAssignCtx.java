/*
 * Holds the state of one assignment unit, such as the overall or the group level, for one using
 * org. The AssignCtx constructor creates the working maps and an empty oapopMap sized by the
 * shared context's account numbers. Callers then set useOrgid and dataIDs, call
 * initUseOrgsAndAccts to load the accounts and the org from cache, and fill the other maps through
 * setters or the mutable collections the getters return. getPorgId looks up an org's parent in the
 * org structure and remembers the answer, storing a miss as 0. Assignment steps reach a current
 * and a parent instance through the assigner and change them in place.
 */
package kd.fi.bd.assign;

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

/**
 * 每个处理单元的ctx，
 * 总级ctx
 * 组级ctx
 * ...
 */
public class OrgSingleAssignCtx implements Serializable {
    private static final long serialVersionUID = 3274997516848077643L;
    /**
     * 使用组织id
     */
    private Long useOrgid;
    /**
     * assignCtx
     */
    private AssignCtx assignCtx;
    /**
     * org
     */
    private Map<Object, DynamicObject> bosOrgMap;
    /**
     * dataIDs
     */
    private List<Long> dataIDs;

    /**
     * 会计科目和会计科目元数据map
     */
    private Map<Object, DynamicObject> accountMap;

    /**
     * 会计科目元数据ID 与 会计科目编码
     */
    private Map<Long, String> numIDMap;

    /**
     * 预处理后与会计科目编码相关的会计科目
     */
    private Map<String, OrgAcctParent> oapopMap;
    /**
     * org 与 会计科目
     */
    private Map<Object, DynamicObject> opAccountMap;


    /**
     * refservicepram
     */
    private Map<String, AccountTableRefServiceParam> refServiceParamMap;

    /**
     * refservicepram
     */
    private Map<String, AccountTableRefServiceParam> refServiceParamMapTemp;

    /**
     * 关联组织与对应父级组织的映射
     */
    private Map<Long, Long> orgPorgs;


    /**
     * 指定id的dataMap
     */
    private Map<Long, DynamicObject> iddataDynMap;


    // 末级科目与上级的映射
    private Map<Long, DynamicObject> acctLeafParent;

    /**
     * Created in the AssignCtx constructor and exposed only through its getter, so callers add to
     * this set directly.
     */
    private Set<Long> transParentIdatas;

    /**
     * These lists are package-private and created at their declarations, so unlike the maps they
     * exist even after the no-arg constructor. The capacity of 1 only sets their starting size.
     */
    List<Object[]> useRegParam = new ArrayList<>(1);
    List<Object[]> excParams = new ArrayList<>(1);

    /**
     * Initializes nothing, so every map and set except the two param lists stays null until a
     * setter assigns it.
     */
    public OrgSingleAssignCtx() {
    }

    /**
     * assignCtx has to be assigned before initOapopMap runs, because that method reads it.
     */
    public OrgSingleAssignCtx(AssignCtx assignCtx) {
        this.assignCtx = assignCtx;
        this.orgPorgs = new HashMap<>(16);
        this.refServiceParamMap = new HashMap<>(16);
        this.refServiceParamMapTemp = new HashMap<>(16);
        this.iddataDynMap = new HashMap<>(16);
        this.acctLeafParent = new HashMap<>(16);
        this.transParentIdatas = new HashSet<>(16);
        this.initOapopMap();
    }

    /**
     * 加载科目和当前使用组织
     */
    public void initUseOrgsAndAccts() {
        //按dataIDs加载科目
        this.accountMap = BusinessDataServiceHelper.loadFromCache(dataIDs.toArray(new Long[]{}), EntityMetadataCache.getDataEntityType("bd_accountview"));
        //查询当前组织
        this.bosOrgMap = BusinessDataServiceHelper.loadFromCache(new Long[]{useOrgid}, EntityMetadataCache.getDataEntityType("bos_org"));
    }

    public Map<Long, Long> getOrgPorgs() {
        return orgPorgs;
    }

    /**
     * Only sizes the map, so entries are added later through getOapopMap or the whole map is
     * replaced with setOapopMap. It needs assignCtx and its tree-node map to be non-null.
     */
    private void initOapopMap() {
        Set<String> accountNums = assignCtx.getAssignAcctountNumTreeNodeMap().keySet();
        oapopMap = new HashMap<>(accountNums.size());
    }

    /**
     * 获取父级orgid，查不到时为0
     */
    public long getPorgId(long orgId) {
        // Checks the cache first. A hit, including a cached 0 for an org with no parent, skips the
        // query.
        Long porgId = this.orgPorgs.get(orgId);
        if (porgId == null) {
            // Filters the org-structure rows to view value 10 and to this org.
            QFilter f2 = new QFilter("view", "=", 10);
            QFilter f3 = new QFilter("org", "=", orgId);

            DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure", "org,parent", new QFilter[]{f2, f3}, null);
            Throwable primaryError = null;
            try {
                // If several rows match, each one overwrites porgId, so the last row read wins;
                // when no rows match, porgId stays null.
                for (Row row : dt) {
                    porgId = row.getLong("parent");
                }
            } catch (Throwable queryError) {
                // Keeps the query error so that a failure in close can be attached to it as a
                // suppressed exception instead of replacing it.
                primaryError = queryError;
                throw queryError;
            } finally {
                if (dt != null) {
                    if (primaryError != null) {
                        try {
                            dt.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        dt.close();
                    }
                }

            }

            // A miss is stored as 0, so the same org is not queried again and the return never
            // unboxes a null.
            if (porgId == null) {
                porgId = 0L;
            }
            this.orgPorgs.put(orgId, porgId);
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

    /**
     * Keyed by account number; the check steps compare this map with the parent context's map
     * using that key.
     */
    public Map<String, OrgAcctParent> getOapopMap() {
        return oapopMap;
    }

    public void setOapopMap(Map<String, OrgAcctParent> oapopMap) {
        this.oapopMap = oapopMap;
    }

    public Map<Long, DynamicObject> getIddataDynMap() {
        return iddataDynMap;
    }

    public List<Object[]> getUseRegParam() {
        return useRegParam;
    }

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
