/*
 * Validates each pairing of a cash flow item tree node with an org tree node before the assist
 * dimensions are added. isValidBeforeExecution runs its checks in a fixed order against maps and
 * tables prepared in CfitemAssistAddingContext. The first check that trips returns a MessageVO,
 * which validateBeforeExecution turns into a failed, skipped or delayed result. An empty Optional
 * means execute should run, and execute only wraps the pair in a success result. Delayed pairs are
 * linked to an ancestor dependency node that handles the same item for the proxy org.
 */
package kd.fi.bd.cfversion.addassist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.ITaskService;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.CashflowBizCheckUtil;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.CashflowItemOrgVo;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.MessageVO;
import kd.fi.bd.vo.OrgCfitemOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class CfitemAddingAssistValidateTaskImpl implements ITaskService<TaskExecutionResult<CashflowItemOrgVo>, CfitemContext> {
    private static final Log LOG = LogFactory.getLog(CfitemAddingAssistValidateTaskImpl.class);

    protected RequestContext requestContext = RequestContext.get();

    @Override
    public TaskExecutionResult<CashflowItemOrgVo> buildExceptionResult(final CfitemContext taskContext, final Exception e) {
        Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();

        String accNumber = accOrgInfo.item1.getId();
        long orgId = accOrgInfo.item2.getId();
        CashflowItemOrgVo pairVO = new CashflowItemOrgVo(accNumber, orgId);
        // The message joins a short exception text with the current request's trace id, and the
        // result code is "E004".
        return TaskExecutionResult.failed(pairVO, BDCommonResource.getMessageConstantsE006Text(BDUtil.buildExceptionMsg(e, 20, true), RequestContext.get().getTraceId()), "E004");
    }

    @Override
    public TaskExecutionResult<CashflowItemOrgVo> buildFastFailResult(final CfitemContext taskContext) {
        Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        String accNumber = accOrgInfo.item1.getId();
        long orgId = accOrgInfo.item2.getId();
        CashflowItemOrgVo pairVO = new CashflowItemOrgVo(accNumber, orgId);
        LOG.info(String.format("AccOrgNodeRecursiveTask execute auto-failed: acc: %s,  org: %s", accNumber, orgId));
        return TaskExecutionResult.fastFail(pairVO, BDCommonResource.getMessageConstantsE003Text(), "E003");
    }

    @Override
    public Optional<TaskExecutionResult<CashflowItemOrgVo>> validateBeforeExecution(final CfitemContext taskContext) {
        Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> data = taskContext.getData();
        BiTreeNode<String, CashflowItemVo> itemNode = data.item1;
        BiTreeNode<Long, OrgVO> orgNode = data.item2;

        CfitemAssistAddingContext context = taskContext.getAssistAddingContext();
        Optional<MessageVO> validateMsg = isValidBeforeExecution(itemNode, orgNode, context);
        // A present message means a check stopped the pair, and its type picks the result kind.
        boolean flag = validateMsg.isPresent();
        if(flag){
            LOG.info(String.format("ItemOrgNodeRecursiveTask org : %s, cfitem ：%s, validate msg is : %s", orgNode.getId(), itemNode.getId(), validateMsg.get()));
            if (validateMsg.get().getType() == MessageVO.Type.FAILED) {
                return Optional.of(TaskExecutionResult.failed(new CashflowItemOrgVo(itemNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            }

            if(validateMsg.get().getType() == MessageVO.Type.SKIP){
                return Optional.of(TaskExecutionResult.skipped(new CashflowItemOrgVo(itemNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            }

            if (validateMsg.get().getType() == MessageVO.Type.DELAY) {
                // 延迟到上级组织执行，如果上级组织与某条执行记录相同，则看作上级组织的一份子
                DependBiTreeNode<CfitemContext> curNode = (DependBiTreeNode<CfitemContext>)(taskContext.getBindNode());
                // Walks up from the bound node and stops at the nearest ancestor that has the same
                // item id and the proxy org id. For a chain A > B > C where C is delayed to proxy
                // A, B is passed over and A becomes C's proxy node. If no ancestor matches, no
                // proxy is set, but the result is still a delay.
                while (Objects.nonNull(curNode.getParent())){
                    curNode = (DependBiTreeNode<CfitemContext>) curNode.getParent();
                    if(itemNode.getId().equals(curNode.getData().getAccountNumber()) && validateMsg.get().getProxyOrgId().longValue() == curNode.getData().getOrgId()){
                        ((DependBiTreeNode<CfitemContext>)taskContext.getBindNode()).setProxyNode(curNode);
                        break;
                    }
                }
                return Optional.of(TaskExecutionResult.delay(new CashflowItemOrgVo(itemNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            }
            // Any message type not handled above is reported as failed.
            return Optional.of(TaskExecutionResult.failed(new CashflowItemOrgVo(itemNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
        }

        LOG.info(String.format("ItemOrgNodeRecursiveTask org : %s, account ：%s, validate success", orgNode.getId(), itemNode.getId()));
        return Optional.empty();
    }

    @Override
    public TaskExecutionResult<CashflowItemOrgVo> execute(final CfitemContext taskContext) {
        Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> data = taskContext.getData();
        BiTreeNode<String, CashflowItemVo> cfNode = data.item1;
        BiTreeNode<Long, OrgVO> orgNode = data.item2;

        // All checks are in validateBeforeExecution, so reaching here means the pair passed and
        // only the success result is built.
        return new TaskExecutionResult<>(new CashflowItemOrgVo(cfNode.getId(), orgNode.getId()));
    }

    private Optional<MessageVO> isValidBeforeExecution(BiTreeNode<String, CashflowItemVo> node,
                                                       BiTreeNode<Long, OrgVO> dataNode,
                                                       CfitemAssistAddingContext context) {
        // The root-item-on-root-org skip applies only when the runtime class is a subclass. An
        // instance of this exact class goes on to validate the root pair as well.
        if (getClass() != CfitemAddingAssistValidateTaskImpl.class) {
            // 根组织的根现金流量项目不进行处理
            if (node.getParent() == null && dataNode.getParent() == null) {
                return Optional.of(MessageVO.of("S006", BDCommonResource.getMeesageConstantsS006Text(), MessageVO.Type.SKIP));
            }
        }

        Date versionDate = context.getVersionDate();
        CashflowItemVo cfitem = node.getData();
        String cfNumber = cfitem.getNumber();
        long orgId = dataNode.getId();
        OrgVO org = dataNode.getData();

        // The item is resolved per org by number, because each using org can hold its own latest
        // version with a different id.
        Optional<DynamicObject> itemDyn = getCurrentCfitemObj(cfNumber, orgId, context);

        if (!itemDyn.isPresent()) {
            return Optional.of(MessageVO.of("S001", String.format(ResManager.loadKDString("组织“%1$s”不存在编码为“%2$s”的现金流量项目", "CfitemAddingAssistValidateTaskImpl_0", "fi-bd-common"), org.getName(), cfNumber), MessageVO.Type.SKIP));
        }

        long itemId = itemDyn.get().getLong("id");

        // 是否包含目标维度
        boolean isIncludeAssist = isIncludeAssist(orgId, cfNumber, context.getOrgIdCfitemIncudeAssistMap());
        if (isIncludeAssist) {
            return Optional.of(MessageVO.of("S002", String.format(ResManager.loadKDString("组织“%1$s”编码“%2$s”的现金流量项目已经完全包含本次要添加的维度信息。", "CfitemAddingAssistValidateTaskImpl_1", "fi-bd-common"), org.getName(), cfNumber), MessageVO.Type.SKIP));
        }

        // 判断当前版本是否允许进行修改
        PeriodStateEnum stateEnum = BDUtil.getCurVersionState(context.getPeriodMap(), context.getPeriodTypeIds(), versionDate, itemDyn.get().getDate("startdate"));
        if (PeriodStateEnum.BOTH == stateEnum) {
            // 当前版本状态不允许修改，不处理
            return Optional.of(MessageVO.of("E005", BDCommonResource.getMessageConstantsE005Text(), MessageVO.Type.FAILED));
        }

        // 生效日期是否满足
        if (PeriodStateEnum.ALL_NO == stateEnum) {
            // Equality counts as "after": a start date equal to the version date fails with E001.
            boolean isVersionedAfterDate = isVersionAferDate(itemDyn.get(), versionDate);
            if (isVersionedAfterDate) {
                // 现金流量项目的版本生效日期大于或等于版本日期
                return Optional.of(MessageVO.of("E001", BDCommonResource.getMessageConstantsE001Text(), MessageVO.Type.FAILED));
            }
        }

        // 是否已存在业务数据
        Optional<String> isAfterDateExistsBiz = isBizAfterDate(orgId, itemDyn.get().getLong("id"), context);
        if (isAfterDateExistsBiz.isPresent()) {
            return Optional.of(MessageVO.of("E002", BDCommonResource.getMessageConstantsE002Text() + isAfterDateExistsBiz.get(), MessageVO.Type.FAILED));
        }

        // Only the item's creating org passes straight through. Any other org must first be
        // checked against using ancestors that could run the personalised add for it.
        boolean isCreateOrgId = isCreateOrgId(itemDyn.get(), orgId);
        if (!isCreateOrgId) {
            // 不是现金流量项目创建组织，判断上级组织是否执行了该组织的个性化新增，如果被执行了，那么本次延迟到上级组织执行
            long callPersonalizeOpOrgId = getCallPersonalizeOpOrgId(dataNode, itemId, context);
            // The org record is looked up before the comparison but is only used for its name in
            // the delay message.
            DynamicObject orgDyn = context.getOrgIdDynObjMap().get(callPersonalizeOpOrgId);
            if (callPersonalizeOpOrgId != orgId) {
                return Optional.of(MessageVO.ofDelay("S004", String.format(ResManager.loadKDString("组织“%1$s”编码为“%2$s”的现金流量项目由上级组织“%3$s”执行个性化新增，该组织不进行处理。","CfitemAddingAssistValidateTaskImpl_2", "fi-bd-common"), org.getName(), cfNumber, orgDyn.getString("name")), callPersonalizeOpOrgId));
            }
        }
        return Optional.empty();
    }

    /**
     * Optional.of requires the context to hold a loaded object for any id it returns; a missing
     * entry throws NullPointerException here.
     */
    protected Optional<DynamicObject> getCurrentCfitemObj(String number, Long orgId, CfitemAssistAddingContext context) {
        Optional<Long> itemId = context.tryGetCfitemIdByOrgAndCfNum(orgId, number);
        if (!itemId.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(context.getItemId2DynMap().get(itemId.get()));
    }

    /**
     * A missing org entry or number counts as not included, so the pair continues to the next
     * checks.
     */
    private boolean isIncludeAssist(long orgId, String number, Map<Long, Map<String, Boolean>> orgIdCfitemIncudeAssistMap) {
        Map<String, Boolean> numberResultMap = orgIdCfitemIncudeAssistMap.get(orgId);
        if (numberResultMap == null) {
            return false;
        }
        return numberResultMap.getOrDefault(number, Boolean.FALSE);
    }

    private boolean isVersionAferDate(DynamicObject itemDynObj, Date versionDate) {
        return itemDynObj.getDate("startdate").compareTo(versionDate) >= 0;
    }

    /**
     * A null or zero table entry means no business data. A positive value is split by
     * BizType.withTypes into types whose descriptions are joined with a full-width comma.
     */
    private Optional<String> isBizAfterDate(long orgId, long itemId, CfitemAssistAddingContext context) {
        Integer bizType = context.getOrgIditemIdBizTable().get(orgId, itemId);
        if (bizType != null && bizType > 0) {
            return Optional.of(CashflowBizCheckUtil.BizType.withTypes(bizType)
                    .stream()
                    .map(CashflowBizCheckUtil.BizType::getDesc)
                    .collect(Collectors.joining("，")));
        }
        return Optional.empty();
    }

    private boolean isCreateOrgId(DynamicObject itemDynObj, long useOrgId) {
        return itemDynObj.getLong("createorg_id") == useOrgId;
    }

    /**
     * The ids of using ancestors are gathered nearest first, and the last one is returned. For C
     * under B under A where both B and A use the item, the list is [B, A] and A is returned.
     */
    private long getCallPersonalizeOpOrgId(BiTreeNode<Long, OrgVO> dataNode, long accountId, CfitemAssistAddingContext context) {
        List<Long> parentUseOrgIdList = new ArrayList<>(10);
        this.getParentUseOrgIdList(dataNode, accountId, context, parentUseOrgIdList);
        if (parentUseOrgIdList.isEmpty()) {
            return dataNode.getId();
        }

        return parentUseOrgIdList.get(parentUseOrgIdList.size() - 1);
    }

    /**
     * Recursion stops at the first ancestor that cannot use the item, so the list only ever holds
     * an unbroken chain of using ancestors.
     */
    private void getParentUseOrgIdList(BiTreeNode<Long, OrgVO> sonNode, long cfitemId, CfitemAssistAddingContext context, List<Long> parentUseOrgIdList) {
        final BiTreeNode<Long, OrgVO> parent = sonNode.getParent();
        if (Objects.isNull(parent)) {
            return;
        }

        boolean accountUseableOnOrg = isCfitemUseableOnOrg(cfitemId, parent.getId(), context);
        if (!accountUseableOnOrg) {
            return;
        }

        parentUseOrgIdList.add(parent.getId());

        getParentUseOrgIdList(parent, cfitemId, context, parentUseOrgIdList);
    }

    /**
     * An org can use the item when the item id appears among its latest number-to-id versions. An
     * org with no ownership entry cannot use it. The method is protected so subclasses can change
     * the rule.
     */
    protected boolean isCfitemUseableOnOrg(long itemId, long useOrgId, CfitemAssistAddingContext contex) {
        OrgCfitemOwnershipVO ownershipVO = contex.getOrgCfitemNumberShip().get(useOrgId);
        if (Objects.isNull(ownershipVO)) {
            return false;
        }

        final Map<String, Long> numberIdMap = ownershipVO.getNumberLatestCfId();
        return numberIdMap.containsValue(itemId);
    }
}
