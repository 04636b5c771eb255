/*
 * Builds and holds the shared context for assigning bd_accountview accounts to organizations. The
 * constructor does all loading in a fixed order. initOp reads the account table from the first
 * data id. buildOrgNodes builds a parent-linked node map for the target orgs from
 * bos_org_structure rows, and buildOrgNodesToTop climbs from the using org to its ancestors.
 * buildAccountNumNodes builds a tree keyed by account number, filling in ancestors through
 * fixAcctTreeDataComplete and chaining accounts that share a masterid by longnumber length.
 * Callers then read the maps and the message set through getters, which return the live
 * collections.
 */
package kd.fi.bd.assign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.vo.AssignOrgTreeNode;

public class AssignCtx implements Serializable {
    private static final long serialVersionUID = -4687126589577748334L;

    private Long useOrgid;

    private List<Long> orgIds;

    private List<Long> dataIDs;

    private String ctrlstrategy;

    /**
     * Starts empty; the getter returns this live set, so messages added through it accumulate here
     * and an identical message is kept once.
     */
    private Set<String> acctCheckErrMsg;

    private Long accountTableId;

    /**
     * Keyed by account number, not id; each node carries its parent number and its child numbers.
     */
    private Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap; //科目树缓存

    private Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap;//组织树缓存

    /**
     * Holds the nodes reached by climbing from useOrgid, plus every entry of assignOrgTreeNodeMap
     * copied in afterwards.
     */
    private  Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMapToTopOrg;//前组织到上组织树缓存

    //缓存组织名称
    private  Map<Long,String> orgNameMap = new HashMap<>(10);

    public Map<Long, String> getOrgNameMap() {
        return orgNameMap;
    }

    public AssignCtx(Long useOrgid,  List<Long> orgIds, List<Long> dataIDs, String ctrlstrategy) {
        this.useOrgid = useOrgid;
        this.orgIds = orgIds;
        // Copied into a new list, so later changes to the caller's list do not reach this context;
        // it must be non-empty because initOp reads element 0.
        this.dataIDs = new ArrayList<>(dataIDs);
        this.ctrlstrategy = ctrlstrategy;

        assignOrgTreeNodeMap=new HashMap<Long, AssignOrgTreeNode>(orgIds.size());
        assignAcctountNumTreeNodeMap=new HashMap<String, AssignAccountNumTreeNode>(dataIDs.size());
        acctCheckErrMsg=new HashSet<String>(10);
        assignOrgTreeNodeMapToTopOrg=new HashMap<>(10);

        // Order matters: initOp sets accountTableId, which buildAccountNumNodes uses in its
        // queries, and buildOrgNodes must fill assignOrgTreeNodeMap before buildOrgNodesToTop,
        // whose climb starts only from nodes already in that map.
        initOp();
        buildOrgNodes(orgIds);
        buildOrgNodesToTop(useOrgid);
        buildAccountNumNodes();
    }

    private void buildOrgNodesToTop(Long useOrgid) {
        recuBuildAssignOrgTreeNodeMapToTopOrg(useOrgid);
        // The climb writes into assignOrgTreeNodeMap itself, so copying it afterwards brings both
        // the assigned orgs and the ancestors found into the to-top map.
        assignOrgTreeNodeMapToTopOrg.putAll(assignOrgTreeNodeMap);
    }

    //核心的逻辑是从子组织向父组织递归
    private void recuBuildAssignOrgTreeNodeMapToTopOrg(Long useOrgid) {
        QFilter f2 = new QFilter("view", "=", 10);
        QFilter f3 = new QFilter("org", "=", useOrgid);
        // entityNumber 实体标识Id，selectProperties 要查询的字段
        try (DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams",
                "bos_org_structure", "org,parent,enable,isfreeze", new QFilter[]{f2,f3}, null)) {
            for (Row row : dt) {
               Long  orgId= row.getLong("org");
               Long  parentOrgId= row.getLong("parent");

                AssignOrgTreeNode curorgNode = assignOrgTreeNodeMap.get(orgId);
                // The climb goes on only from an org that already has a node; computeIfAbsent
                // below creates the parent node, so the recursive call finds it, fills its parent,
                // enable and isfreeze, and goes up again until an org has no row in this view.
                if(null!=curorgNode) {
                    curorgNode.setParentId(row.getLong("parent"));
                    curorgNode.setEnable(row.getBoolean("enable"));
                    curorgNode.setIsfreeze(row.getBoolean("isfreeze"));
                    assignOrgTreeNodeMap.put(orgId, curorgNode);
                    AssignOrgTreeNode parentOrgNode = assignOrgTreeNodeMap.computeIfAbsent(parentOrgId, k -> new AssignOrgTreeNode(k));
                    parentOrgNode.getChildIds().add(orgId);

                    //向上递归
                    this.recuBuildAssignOrgTreeNodeMapToTopOrg(parentOrgId);
                }
            }
        }
    }

    //使用父组织的机制构建树
    private void buildOrgNodes(List<Long> orgIds) {
        // Fails at once with a localized business error when no target org is given.
        if(null==orgIds || orgIds.size()==0)
            throw new KDBizException(new ErrorCode("common", "%s"), ResManager.loadKDString("分配组织为空","AssignCtx_0", "fi-bd-common"));

        QFilter f2 = new QFilter("view", "=", 10);
        // entityNumber 实体标识Id，selectProperties 要查询的字段
        try (DataSet dt = BatchProcessUtil.batchQueryDataSet(orgIds,
                k->QueryServiceHelper.queryDataSet("getUseregParams",
                "bos_org_structure", "org,parent,enable,isfreeze", new QFilter[]{f2,new QFilter("org", "in", k)}, null))) {
            for (Row row : dt) {
                Long  orgId= row.getLong("org");

                AssignOrgTreeNode curorgNode = assignOrgTreeNodeMap.get(orgId);
                // Only the first row seen for an org creates its node; later rows for the same org
                // are ignored.
                if(null==curorgNode) {
                    curorgNode = new AssignOrgTreeNode(orgId);
                    curorgNode.setParentId(row.getLong("parent"));
                    curorgNode.setEnable(row.getBoolean("enable"));
                    curorgNode.setIsfreeze(row.getBoolean("isfreeze"));
                    assignOrgTreeNodeMap.put(orgId, curorgNode);
                }
            }
        }

        //将每个组织挂到其上级节点下
        Set<Long> assignOrgIds=assignOrgTreeNodeMap.keySet();
        // Iterates a copy because computeIfAbsent below adds parent nodes to the map during the
        // loop; parents created here have no parent, enable or isfreeze values and are not linked
        // further up in this pass.
        assignOrgIds=new HashSet<>(assignOrgIds);
        for(Long assignOrgId:assignOrgIds) {
            AssignOrgTreeNode curOrgNode = assignOrgTreeNodeMap.get(assignOrgId);
            Long parentOrgId=curOrgNode.getParentId();
            //如果不包含上级要是添加进去
            AssignOrgTreeNode parentOrgNode = assignOrgTreeNodeMap.computeIfAbsent(parentOrgId, k -> new AssignOrgTreeNode(k));
            parentOrgNode.getChildIds().add(assignOrgId);
        }
    }

    private void initOp() {
        // accountTableId comes from the first data id only and later scopes both account queries
        // in buildAccountNumNodes.
        DynamicObject accountObj=BusinessDataServiceHelper.loadSingle(dataIDs.get(0), "bd_accountview");
        accountTableId=accountObj.getLong("accounttable_id");
    }

    //构建科目关系树
    private void buildAccountNumNodes() {
        // pidSet holds parent account ids still to load; masteridSet collects master ids whose
        // accounts are all queried later.
        Set<Long> pidSet=new HashSet<Long>(dataIDs.size());
        Set<Long> masteridSet=new HashSet<Long>(dataIDs.size());

        DynamicObject[] accts=BusinessDataServiceHelper.load(dataIDs.toArray(),EntityMetadataCache.getDataEntityType("bd_accountview"));
        for(DynamicObject acct:accts) {
            masteridSet.add(acct.getLong("masterid"));
            String number=acct.getString("number");
            AssignAccountNumTreeNode node = assignAcctountNumTreeNodeMap.computeIfAbsent(number, k -> new AssignAccountNumTreeNode(k));
            acct.getParent();
            // A top-level account has an empty parent.number and gets no parent link or pidSet
            // entry.
            String pnumber=acct.getString("parent.number");
            if(StringUtils.isNotEmpty(pnumber))
            {
                node.setPnumber(pnumber);
                AssignAccountNumTreeNode pnode =assignAcctountNumTreeNodeMap.computeIfAbsent(pnumber, k -> new AssignAccountNumTreeNode(k));
                pnode.getChildNumbers().add(number);

                pidSet.add(acct.getLong("parent.id"));
            }
        }

        //修正
        if(pidSet.size()>0)
            fixAcctTreeDataComplete(new HashSet<>(dataIDs),pidSet,masteridSet);

        //加载科目上下文
        List<QFilter> filters=new ArrayList<>(10);
        // Looks up, within useOrgid and the account table, accounts whose number is any number now
        // in the tree, ancestors included, to widen masteridSet.
        filters.add(new QFilter("number", "in", assignAcctountNumTreeNodeMap.keySet()));
        try (DataSet ds= AccountUtils.queryAccountDataSet(useOrgid,  accountTableId, "masterid", filters)) {
            for (Row row : ds) {
                masteridSet.add(row.getLong("masterid"));
            }
        }

        filters.clear();
        filters.add(new QFilter("masterid", "in", masteridSet));
        try (DataSet ds= AccountUtils.queryAccountDataSet(useOrgid,  accountTableId, "id,number,masterid,longnumber", filters)) {
            Map<Long,Map<String,String>> demoMap=new HashMap<>(16);
            for (Row row : ds) {
                // Groups longnumber to number per masterid; two rows with the same longnumber
                // under one masterid keep the number read last.
                demoMap.computeIfAbsent(row.getLong("masterid"),k->new HashMap<>(16)).put(row.getString("longnumber"),row.getString("number"));
            }
            for(Map.Entry<Long, Map<String, String>> entry:demoMap.entrySet()) {
                Map<String, String> value = entry.getValue();
                // A masterid with several longnumbers becomes a chain sorted by length, each
                // number's parent being the one just before it: lengths 4, 7 and 10 give the first
                // without a link, the second under the first, the third under the second;
                // List.sort is stable, so equal lengths keep the map's key order.
                if (value.size() > 1) {//存在上下级
                    List<String> longNumbers = new ArrayList<>(value.keySet());
                    longNumbers.sort(Comparator.comparingInt(String::length));
                    for (int i = 0; i < longNumbers.size(); i++) {
                        String longNumberNt = longNumbers.get(i);
                        String numberNt=value.get(longNumberNt);
                        AssignAccountNumTreeNode node = assignAcctountNumTreeNodeMap.computeIfAbsent(numberNt, k -> new AssignAccountNumTreeNode(k));
                        if (i > 0) {
                            String longPnumberNt = longNumbers.get(i - 1);
                            String pnumberNt=value.get(longPnumberNt);

                            node.setPnumber(pnumberNt);
                            AssignAccountNumTreeNode pnode = assignAcctountNumTreeNodeMap.computeIfAbsent(pnumberNt, k -> new AssignAccountNumTreeNode(k));
                            pnode.getChildNumbers().add(numberNt);
                        }
                    }
                }
            }
        }

        //建立父子关系,到父亲
        Set<Map.Entry<String, AssignAccountNumTreeNode>> entries=assignAcctountNumTreeNodeMap.entrySet();
        // Second pass over all nodes adds each node's number to its parent's childNumbers,
        // covering parent links set by any earlier step.
        Iterator<Map.Entry<String, AssignAccountNumTreeNode>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AssignAccountNumTreeNode> treeNodeEntry = iterator.next();
            AssignAccountNumTreeNode node = treeNodeEntry.getValue();
            String pnumber = node.getPnumber();
            if (StringUtils.isNotEmpty(pnumber)) {
                AssignAccountNumTreeNode parentOrgNode = assignAcctountNumTreeNodeMap.computeIfAbsent(pnumber, k -> new AssignAccountNumTreeNode(k));
                parentOrgNode.getChildNumbers().add(treeNodeEntry.getKey());
            }
        }
    }

    private void fixAcctTreeDataComplete(Set<Long> dataIDs,Set<Long> pidSet,Set<Long> masteridSet) {
        // Loads the current level of parents, then clears pidSet and reuses it as the frontier for
        // the next level.
        DynamicObject[] accts = BusinessDataServiceHelper.load(pidSet.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        pidSet.clear();

        for (DynamicObject acct : accts) {
            String number = acct.getString("number");
            // dataIDs here is the copy passed in by buildAccountNumNodes, so ancestors join only
            // that set.
            dataIDs.add((Long) acct.getPkValue());

            masteridSet.add(acct.getLong("masterid"));

            // A parent.id of 0 marks a top account, so the climb stops there.
            if (acct.getLong("parent.id") != 0)
                pidSet.add(acct.getLong("parent.id"));

            // The node exists because the level below created it for this number as a parent
            // through computeIfAbsent.
            AssignAccountNumTreeNode node = assignAcctountNumTreeNodeMap.get(number);
            String pnumber = acct.getString("parent.number");
            if (StringUtils.isNotEmpty(pnumber)) {
                node.setPnumber(pnumber);
                AssignAccountNumTreeNode pnode = assignAcctountNumTreeNodeMap.computeIfAbsent(pnumber, k -> new AssignAccountNumTreeNode(k));
                pnode.getChildNumbers().add(number);
            }
        }

        // Each call climbs one level and recursion ends once no loaded account has a parent; for a
        // leaf at level three the first call loads level two, the second loads level one and
        // stops.
        if(pidSet.size()>0)
            //递归提前辈
            this.fixAcctTreeDataComplete(dataIDs, pidSet, masteridSet);
    }

    public Long getUseOrgid() {
        return useOrgid;
    }

    public void setUseOrgid(Long useOrgid) {
        this.useOrgid = useOrgid;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getDataIDs() {
        return dataIDs;
    }

    public void setDataIDs(List<Long> dataIDs) {
        this.dataIDs = dataIDs;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    /**
     * Getters return the live maps built by the constructor, so changes by callers alter this
     * shared context; setters replace a map without rebuilding the others.
     */
    public Map<Long, AssignOrgTreeNode> getAssignOrgTreeNodeMap() {
        return assignOrgTreeNodeMap;
    }

    public void setAssignOrgTreeNodeMap(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {
        this.assignOrgTreeNodeMap = assignOrgTreeNodeMap;
    }

    public Map<String, AssignAccountNumTreeNode> getAssignAcctountNumTreeNodeMap() {
        return assignAcctountNumTreeNodeMap;
    }

    public void setAssignAcctountNumTreeNodeMap(Map<String, AssignAccountNumTreeNode> assignAcctountNumTreeNodeMap) {
        this.assignAcctountNumTreeNodeMap = assignAcctountNumTreeNodeMap;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Set<String> getAcctCheckErrMsg() {
        return acctCheckErrMsg;
    }

    public void setAcctCheckErrMsg(Set<String> acctCheckErrMsg) {
        this.acctCheckErrMsg = acctCheckErrMsg;
    }

    public Map<Long, AssignOrgTreeNode> getAssignOrgTreeNodeMapToTopOrg() {
        return assignOrgTreeNodeMapToTopOrg;
    }

    public void setAssignOrgTreeNodeMapToTopOrg(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMapToTopOrg) {
        this.assignOrgTreeNodeMapToTopOrg = assignOrgTreeNodeMapToTopOrg;
    }
}
