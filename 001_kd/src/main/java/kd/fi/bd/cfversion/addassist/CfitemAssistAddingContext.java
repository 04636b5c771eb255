/*
 * Gathers, once per add-assist run, everything needed to add assist dimensions to a cash flow item
 * across an organization tree. The constructor reads the root item's number, long number and
 * control strategy through the service. It resolves the master id for the root org and builds the
 * org subtree and the item subtree by number. It then calls initContext to bulk-load item, org and
 * assist objects, inclusion flags and business-data hits. initRootTask must be called afterwards
 * to build the task tree from the two subtrees, and getRootTask returns null until then. Later
 * steps read the preloaded maps through the getters instead of querying again.
 */
package kd.fi.bd.cfversion.addassist;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.enhance.treetask.CashflowAddingAssistAdapter;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgCfitemOwnershipVO;
import kd.fi.bd.vo.OrgVO;

/**
 * 现金流量项目加辅型维度上下文
 */
public class CfitemAssistAddingContext {
   private static final Log LOG = LogFactory.getLog(CfitemAssistAddingContext.class);

   /**
    * Data access used by the constructor and by initContext for every load; kept so that
    * initContext can be run again.
    */
   private final CfitemAddingAssistService addingAssistService;
   /**
    * 发起加辅型的组织
    */
   private final BiTreeNode<Long, OrgVO> rootOrg;
   /**
    * 发起业务现金流量项目
    */
   private final long rootItemId;
   /**
    * 业务现金流量项目树
    */
   private final BiTreeNode<String, CashflowItemVo> rootCfItem;
   /**
    * 依赖树任务根节点
    */
   private DependBiTreeNode<CfitemContext> rootTask;
   /**
    * 发起加辅型根现金流量项目的number
    */
   private final String rootItemNumber;
   /**
    * 启用日期
    */
   private final Date versionDate;
   /**
    * 新增的辅助节点信息
    */
   private final List<AssistEntryVO> addingAssitList;
   /**
    * 受影响的所有组织，如果为共享控制策略，则只有本身
    */
   private List<Long> useOrgIdList;
   /**
    * 各组织下的现金流量项目信息，单个组织，各个层级id集合
    */
   private Map<Long, OrgCfitemOwnershipVO> orgCfitemNumberShip;
   /**
    * 各组织下现金流量项目编码是否已包含新增的辅助
    */
   private Map<Long, Map<String, Boolean>> orgIdCfitemIncudeAssistMap;
   /**
    * 所有涉及的现金流量项目id，方便后续判断，避免查库
    */
   private Set<Long> allCfitemIdSet;
   /**
    * Ids from allCfitemIdSet whose loaded object has a create org inside useOrgIdList; filled by
    * initContext.
    */
   private Set<Long> allCreateOrgCfitemIdSet;

   /**
    * Item id to loaded object for every id in allCfitemIdSet.
    */
   private Map<Long, DynamicObject> itemId2DynMap;
   /**
    * 组织Id到数据对象的映射关系，方便取值输出
    */
   private Map<Long, DynamicObject> orgIdDynObjMap;
   /**
    * 辅助Id到数据对象映射关系，方便取值输出
    */
   private Map<Long, DynamicObject> assistIdDynObjMap;
   /**
    * 批量判断启用日期之后各组织下现金流量项目是否有业务数据
    */
   private Table<Long, Long, Integer> orgIditemIdBizTable;
   /**
    * 会计期间相关的缓存信息
    */
   private Map<String, List<DynamicObject>> periodMap;
   /**
    * 包含的期间类型Ids
    */
   private Set<Long> periodTypeIds;

   public CfitemAssistAddingContext(long rootCfitemId, long rootOrgId, Date versionDate,
                                    List<AssistEntryVO> addingAssitList, CfitemAddingAssistService addingAssistService) {
      // Start time for the cost that is logged at the end of the constructor.
      long tick = System.currentTimeMillis();
      this.addingAssistService = addingAssistService;
      // 查询根现金流量项目的编码、长编码和控制策略
      DynamicObject cfitemObj = addingAssistService.queryCfitemObj(rootCfitemId, "number", "longnumber", "ctrlstrategy");
      boolean isShareCtrlStrategy = AccountVersionUtil.isShareCtrlStrategy(cfitemObj);
      this.rootItemNumber = cfitemObj.getString("number");
      // The master id is resolved from the id, the org and the number. It becomes rootItemId, so
      // initContext works from it and not from the rootCfitemId that was passed in.
      long masterId = CashflowItemVersionUtil.getCurrOrgFirstMasterId(rootCfitemId, rootOrgId, this.rootItemNumber);
      this.rootItemId = masterId;
      this.versionDate = versionDate;
      // This is a read-only view over the caller's list, so later changes the caller makes to its
      // own list still show through it.
      this.addingAssitList = Collections.unmodifiableList(addingAssitList);
      // 查出组织树结构
      this.rootOrg = addingAssistService.buildSubTreeByOrgId(10, rootOrgId);
      // Under the shared control strategy only the root org is affected, so the list holds that
      // single id and the org tree is cut down to the root.
      if (isShareCtrlStrategy) {
         // 如果是共享控制，只看rootOrgId对应的通用的
         this.useOrgIdList = new ArrayList<>(10);
         this.useOrgIdList.add(rootOrgId);
         List<BiTreeNode<Long, OrgVO>> childs = this.rootOrg.getChild();
         if (!childs.isEmpty()) {
            // Walks from the last child to the first, so that if detaching removes the node from
            // this same child list, no index is skipped.
            int len = childs.size() - 1;
            for (int i = len; i >= 0; i--) {
               BiTreeNode<Long, OrgVO> node = childs.get(i);
               node.disconnectParent();
            }
         }
      } else {
         // 收集组织树中所有组织id
         this.useOrgIdList = Collections.unmodifiableList(new ArrayList<>(this.rootOrg.collect(BiTreeNode::getId)));
      }
      // 按编码构建现金流量项目树
      this.rootCfItem = addingAssistService.buildSubTreeByCfitemNumber(this.rootItemNumber, cfitemObj.getString("longnumber"), this.useOrgIdList);
      initContext();
      LOG.info(String.format("assist_adding_context initialization on org: %s, account id: %s cost: %s", rootOrgId, rootCfitemId, System.currentTimeMillis() - tick));
   }

   /**
    * Loads all cached lookups, and the order matters. orgCfitemNumberShip feeds allCfitemIdSet,
    * the inclusion map and the business-data check, and itemId2DynMap feeds
    * allCreateOrgCfitemIdSet. Calling it again reloads everything from the current rootItemId,
    * useOrgIdList and versionDate, and resets periodMap to empty.
    */
   public final void initContext() {
      this.orgCfitemNumberShip = addingAssistService.getAllSubLatestCfitemInfoInUseOrgRange(this.rootItemId, this.useOrgIdList, this.versionDate);
      LOG.info(String.format("org_acc_number_ship init is : %s", orgCfitemNumberShip.values().stream().map(x -> x.getLogStr()).collect(Collectors.joining("\n"))));
      this.allCfitemIdSet = orgCfitemNumberShip.values().stream().flatMap(x -> x.getAllCfIds().stream()).collect(Collectors.toSet());
      this.itemId2DynMap = addingAssistService.loadCfitemIdDynObjMap(allCfitemIdSet);
      // 创建组织在使用组织范围内的现金流量项目id
      this.allCreateOrgCfitemIdSet = itemId2DynMap.values().stream().filter(x -> useOrgIdList.contains(x.getLong("createorg_id"))).map(x -> x.getLong("id")).collect(Collectors.toSet());
      this.orgIdDynObjMap = addingAssistService.loadOrgIdDynObjMap(useOrgIdList);
      Set<Long> assistIdSet = addingAssitList.stream().map(AssistEntryVO::getId).collect(Collectors.toSet());
      this.assistIdDynObjMap = addingAssistService.loadAssistIdDynObjMap(assistIdSet);
      this.orgIdCfitemIncudeAssistMap = addingAssistService.isCfitemIncludeAssist(orgCfitemNumberShip, addingAssitList);
      // 各组织下最新版本的现金流量项目id
      Map<Long, Set<Long>> orgAccountMap = orgCfitemNumberShip.entrySet()
              .stream().collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getLatestCfIds()));
      // Only the latest item ids of each org are checked for business data after versionDate.
      this.orgIditemIdBizTable = addingAssistService.batchCheckAfterSpecificDate(orgAccountMap, this.versionDate);
      // Starts empty on every initContext call; nothing in this class fills it.
      this.periodMap = new HashMap<>(8);
      this.periodTypeIds = BDUtil.getPeriodType();
   }

   /**
    * Must run after construction. It builds the dependency task tree from rootOrg and rootCfItem
    * and passes this context along, so the tasks can read the preloaded data. It replaces any
    * earlier root task.
    */
   public final void initRootTask() {
      CashflowAddingAssistAdapter adapter = new CashflowAddingAssistAdapter();
      DependBiTreeNode<CfitemContext> rootTask = adapter.buildAccOrgTree(this.rootOrg, this.rootCfItem
              , this);
      this.rootTask = rootTask;
   }

   /**
    * 尝试查询组织下指定现金流量项目编码对应的最新现金流量项目id
    *
    * @param orgId  组织id
    * @param number 现金流量项目编码
    * @return 现金流量项目id，查询不到时为空
    */
   public Optional<Long> tryGetCfitemIdByOrgAndCfNum(long orgId, String number) {
      // Uses the org's map from number to latest id. An org outside the loaded range and a number
      // with no entry both give empty. Example: if org 5 maps "1001" to 88, then (5, "1001") gives
      // 88 and (5, "1002") gives empty.
      OrgCfitemOwnershipVO ownershipVO = getOrgCfitemNumberShip().get(orgId);
      if (Objects.isNull(ownershipVO)) {
         return Optional.empty();
      } else {
         Map<String, Long> cfitemNumberIdMap = ownershipVO.getNumberLatestCfId();
         Long itemId = cfitemNumberIdMap.get(number);
         if (Objects.isNull(itemId)) {
            return Optional.empty();
         }
         return Optional.of(itemId);
      }
   }

   /**
    * 发起加辅型的根组织主键
    */
   public Long getRootOrgId() {
      return this.rootOrg.getId();
   }

   public Long getRootItemId() {
      return rootItemId;
   }

   public String getRootItemNumber() {
      return rootItemNumber;
   }

   public Date getVersionDate() {
      return versionDate;
   }

   public List<AssistEntryVO> getAddingAssitList() {
      return addingAssitList;
   }

   public List<Long> getUseOrgIdList() {
      return useOrgIdList;
   }

   /**
    * Replacing the list does not re-run initContext, so the loaded maps keep covering the previous
    * orgs until it is called again.
    */
   public void setUseOrgIdList(List<Long> useOrgIdList) {
      this.useOrgIdList = useOrgIdList;
   }

   public BiTreeNode<Long, OrgVO> getRootOrg() {
      return rootOrg;
   }

   public BiTreeNode<String, CashflowItemVo> getRootCfItem() {
      return rootCfItem;
   }

   public Map<Long, OrgCfitemOwnershipVO> getOrgCfitemNumberShip() {
      return orgCfitemNumberShip;
   }

   public Set<Long> getAllCfitemIdSet() {
      return allCfitemIdSet;
   }

   public Set<Long> getAllCreateOrgCfitemIdSet() {
      return allCreateOrgCfitemIdSet;
   }

   public Map<Long, Map<String, Boolean>> getOrgIdCfitemIncudeAssistMap() {
      return orgIdCfitemIncudeAssistMap;
   }

   public Map<Long, DynamicObject> getItemId2DynMap() {
      return itemId2DynMap;
   }

   public Map<Long, DynamicObject> getOrgIdDynObjMap() {
      return orgIdDynObjMap;
   }

   public Map<Long, DynamicObject> getAssistIdDynObjMap() {
      return assistIdDynObjMap;
   }

   public Table<Long, Long, Integer> getOrgIditemIdBizTable() {
      return orgIditemIdBizTable;
   }

   public DependBiTreeNode<CfitemContext> getRootTask() {
      return rootTask;
   }

   public Map<String, List<DynamicObject>> getPeriodMap() {
      return periodMap;
   }

   public void setPeriodMap(Map<String, List<DynamicObject>> periodMap) {
      this.periodMap = periodMap;
   }

   public Set<Long> getPeriodTypeIds() {
      return periodTypeIds;
   }

   public void setPeriodTypeIds(Set<Long> periodTypeIds) {
      this.periodTypeIds = periodTypeIds;
   }

}
