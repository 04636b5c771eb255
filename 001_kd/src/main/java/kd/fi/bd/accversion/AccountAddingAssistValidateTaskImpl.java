/*
 * Checks one account-node and org-node pair in a tree-driven batch that adds assist items to
 * accounts. execute runs validateBeforeExecution, which maps the first hit among the checks in
 * isValidBeforeExecution to a failed, skipped or delayed result; with no hit, execute returns a
 * success result for the pair. All checks read data already loaded into the task's
 * AssistAddingContext: account and org objects, assist inclusion, periods, later business, and org
 * ownership. A delayed result also links the bound tree node, as a proxy, to the ancestor task
 * that handles the same account at the organization that must act first. Subclasses change the
 * lookups by overriding getCurrentAccountDynObj and isAccountUseableOnOrg, and they skip the root
 * pair.
 */
package kd.fi.bd.accversion;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.AccountContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.ITaskService;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.util.AccountBizCheckUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.MessageVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

/**
 * 批量新增辅助核算项-递归树校验任务
 *
 */
public class AccountAddingAssistValidateTaskImpl
    implements ITaskService<TaskExecutionResult<AccountOrgPairVO>, AccountContext> {

    private static final Log LOG = LogFactory.getLog(AccountAddingAssistValidateTaskImpl.class);

    protected RequestContext requestContext;

    {
        // The instance initializer captures the request context of the thread that builds the
        // task. buildExceptionResult instead reads RequestContext.get() at the moment it runs.
        requestContext = RequestContext.get();
    }

    @Override
    public TaskExecutionResult<AccountOrgPairVO> buildExceptionResult(AccountContext taskContext, Exception e) {
        // item1 is the account tree node keyed by account number, and item2 is the org tree node
        // keyed by org id; every result identifies the pair by those two keys.
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        String accNumber = accOrgInfo.item1.getId();
        long orgId = accOrgInfo.item2.getId();
        AccountOrgPairVO pairVO = new AccountOrgPairVO(accNumber, orgId);
        // The failure text combines the formatted exception with the current request's trace id
        // and is reported under code E004.
        return TaskExecutionResult.failed(pairVO, BDCommonResource
            .getMessageConstantsE006Text(BDUtil.buildExceptionMsg(e, 20, true), RequestContext.get().getTraceId()),
            "E004");
    }

    @Override
    public TaskExecutionResult<AccountOrgPairVO> buildFastFailResult(AccountContext taskContext) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        String accNumber = accOrgInfo.item1.getId();
        long orgId = accOrgInfo.item2.getId();
        AccountOrgPairVO pairVO = new AccountOrgPairVO(accNumber, orgId);
        LOG.info(String.format("AccOrgNodeRecursiveTask execute auto-failed: acc: %s,  org: %s", accNumber, orgId));
        // No checks run here; the pair is reported as fast-failed with code E003, as the log line
        // records.
        return TaskExecutionResult.fastFail(pairVO, BDCommonResource.getMessageConstantsE003Text(), "E003");
    }

    /**
     * 对核算项和组织节点数对执行逻辑校验
     * @param taskContext 任务上下文
     * @return 校验不通过时的执行结果，通过时为空
     */
    @Override
    public Optional<TaskExecutionResult<AccountOrgPairVO>> validateBeforeExecution(AccountContext taskContext) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> data = taskContext.getData();
        BiTreeNode<String, AccountVO> accountNode = data.item1;
        BiTreeNode<Long, OrgVO> orgNode = data.item2;
        AssistAddingContext context = taskContext.getAssistAddingContext();

        Optional<MessageVO> validateMsg = isValidBeforeExecution(accountNode, orgNode, context);
        // A present message means some check stopped this pair, and its type chooses which kind of
        // result is returned.
        if (validateMsg.isPresent()) {
            LOG.info(String.format("AccOrgNodeRecursiveTask org : %s, account ：%s, validate msg is : %s",
                orgNode.getId(), accountNode.getId(), validateMsg.get()));
            if (validateMsg.get().getType() == MessageVO.Type.FAILED) {// 校验失败结果
                return Optional.of(TaskExecutionResult.failed(
                    new AccountOrgPairVO(accountNode.getId(), orgNode.getId().longValue()), validateMsg.get().getName(),
                    validateMsg.get().getCode()));

            } else if (validateMsg.get().getType() == MessageVO.Type.SKIP) {// 跳过结果
                return Optional.of(TaskExecutionResult.skipped(
                    new AccountOrgPairVO(accountNode.getId(), orgNode.getId().longValue()), validateMsg.get().getName(),
                    validateMsg.get().getCode()));

            } else if (validateMsg.get().getType() == MessageVO.Type.DELAY) {// 延迟结果
                // The walk goes up the dependency tree from the bound node and takes the nearest
                // ancestor whose account number matches and whose org is the proxy org. For
                // example, with bound node (1001, org 30) and ancestors (1001, 20) and (1001, 10),
                // a proxy org of 10 passes 20 and links to 10. If no ancestor matches, no proxy is
                // set, but the delay result is still returned.
                DependBiTreeNode<AccountContext> curNode = (DependBiTreeNode<AccountContext>)taskContext.getBindNode();
                // 使当前节点代理具备相同核算项和组织的父节点
                while (Objects.nonNull(curNode.getParent())) {
                    curNode = (DependBiTreeNode<AccountContext>)curNode.getParent();
                    if (accountNode.getId().equals(curNode.getData().getAccountNumber()) && validateMsg.get().getProxyOrgId().longValue() == curNode.getData().getOrgId()) {
                        ((DependBiTreeNode)taskContext.getBindNode()).setProxyNode(curNode);
                        break;
                    }
                }
                return Optional.of(TaskExecutionResult.delay(
                    new AccountOrgPairVO(accountNode.getId(), orgNode.getId().longValue()), validateMsg.get().getName(),
                    validateMsg.get().getCode()));

            } else {
                // Any other message type is reported as a failure, with the message's own name and
                // code.
                return Optional.of(TaskExecutionResult.failed(
                    new AccountOrgPairVO(accountNode.getId(), orgNode.getId().longValue()), validateMsg.get().getName(),
                    validateMsg.get().getCode()));
            }

        } else {
            LOG.info(String.format("AccOrgNodeRecursiveTask org : %s, account ：%s, validate success", orgNode.getId(),
                accountNode.getId()));
            return Optional.empty();
        }
    }

    @Override
    public TaskExecutionResult<AccountOrgPairVO> execute(AccountContext taskContext) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> data = taskContext.getData();

        // The success result is built lazily, only when validation returned empty.
        return validateBeforeExecution(taskContext).orElseGet(() -> {
            BiTreeNode<String, AccountVO> accountNode = data.item1;
            BiTreeNode<Long, OrgVO> orgNode = data.item2;
            return new TaskExecutionResult<>(new AccountOrgPairVO(accountNode.getId(), orgNode.getId().longValue()));
        });
    }

    /**
     * 是否可以继续为当前核算项+组织下进行新增辅助核算项操作
     * @param accountNode 核算项节点
     * @param orgNode 组织节点
     * @param context 数据缓存
     * @return 错误信息VO
     */
    private Optional<MessageVO> isValidBeforeExecution(BiTreeNode<String, AccountVO> accountNode,
        BiTreeNode<Long, OrgVO> orgNode, AssistAddingContext context) {

        // 子类任务中，核算项节点与组织节点均为根节点时跳过
        if (getClass() != AccountAddingAssistValidateTaskImpl.class
            && accountNode.getParent() == null && orgNode.getParent() == null) {
            // getClass is compared exactly, so only subclass instances skip when both nodes are
            // roots; the base class validates the root pair too.
            return Optional.of(MessageVO.of("S006", BDCommonResource.getMeesageConstantsS006Text(), MessageVO.Type.SKIP));
        }

        // Checks run in a fixed order: account exists, assist already present, period state, later
        // business, then creating org. The first hit decides the result, so reordering changes
        // which code a pair reports.
        Date versionDate = context.getVersionDate();
        AccountVO account = accountNode.getData();
        String accountNumber = account.getNumber();
        long orgId = orgNode.getId().longValue();
        OrgVO org = orgNode.getData();

        // 是否存在当前核算项并查询获取？
        Optional<DynamicObject> accDyn = getCurrentAccountDynObj(accountNumber, orgId, context);
        // With no account for this number in this org, the pair is skipped (S001) rather than
        // failed.
        if (!accDyn.isPresent()) {
            return Optional
                .of(MessageVO.of("S001",
                    String.format(BDCommonResource.getMessageConstantsS001Text(), org.getName(), accountNumber),
                    MessageVO.Type.SKIP));
        }
        // Every later check keys on this account id and this dynamic object, not on the number.
        long accountId = accDyn.get().getLong("id");

        // 该核算项+组织是否为组织自行新增？
        boolean isCreateOrgId = isCreateOrgId(accDyn.get(), orgId);

        // 该核算项+组织已包含辅助资料，跳过
        boolean isIncludeAssist = isIncludeAssist(orgId, accountNumber, context.getOrgIdAccountIncudeAssistMap());
        // When the account in this org already has the assist items, the pair is skipped with
        // S002.
        if (isIncludeAssist) {
            return Optional
                .of(MessageVO.of("S002",
                    String.format(BDCommonResource.getMessageConstantsS002Text(), org.getName(), accountNumber),
                    MessageVO.Type.SKIP));
        }

        // 获取起始日期到版本日期间的期间状态
        PeriodStateEnum stateEnum = BDUtil.getCurVersionState(context.getPeriodMap(), context.getPeriodTypeIds(),
            versionDate, accDyn.get().getDate("startdate"));
        // 期间状态为BOTH，失败
        if (PeriodStateEnum.BOTH == stateEnum) {
            // The period state is computed from the account's start date up to the version date,
            // and BOTH fails the pair with E005.
            return Optional
                .of(MessageVO.of("E005", BDCommonResource.getMessageConstantsE005Text(), MessageVO.Type.FAILED));
        }
        // 期间状态为ALL_NO时，需校验核算项是否在版本日期后新增或变更
        if (PeriodStateEnum.ALL_NO == stateEnum) {
            // Only under ALL_NO is the start date compared, and a start date equal to the version
            // date already fails with E001.
            boolean isVersionedAfterDate = isVersionAferDate(accDyn.get(), versionDate);
            if (isVersionedAfterDate) {
                return Optional.of(
                    MessageVO.of("E001", BDCommonResource.getMessageConstantsE001Text(), MessageVO.Type.FAILED));
            }
        }

        // 当前核算项+组织是否有业务发生在版本数据后？失败
        Optional<String> isAfterDateExistsBiz = isBizAfterDate(orgId, accDyn.get().getLong("id"), context);
        // Any recorded business type fails the pair with E002, with the business descriptions
        // appended to the message.
        if (isAfterDateExistsBiz.isPresent()) {

            return Optional
                .of(MessageVO.of("E002",
                    BDCommonResource.getMessageConstantsE002Text() + isAfterDateExistsBiz.get(),
                    MessageVO.Type.FAILED));
        }

        // 当前组织不是核算项的创建组织，且个性化管理调用所在的祖先组织不是当前组织时，延迟并等待该祖先组织
        if (!isCreateOrgId) {
            // Example: org chain 10 → 20 → 30, with the current org 30 not the creating org, and
            // the account usable on 20 and 10. The chain is [20, 10], so 10 is returned; since 10
            // ≠ 30, the pair is delayed with S004 and proxy org 10.
            long callPersonalizeOpOrgId = getCallPersonalizeOpOrgId(orgNode, accountId, context);
            // The org object is fetched only to put its name into the delay message.
            DynamicObject orgDyn = context.getOrgIdDynObjMap().get(callPersonalizeOpOrgId);
            if (callPersonalizeOpOrgId != orgId) {
                return Optional.of(MessageVO
                    .ofDelay("S004",
                        String.format(BDCommonResource.getMessageConstantsS004Text(), org.getName(),
                            accountNumber, orgDyn.getString("name")),
                        callPersonalizeOpOrgId));
            }
        }

        // Empty means the pair passed every check, and execute turns that into a success result.
        return Optional.empty();
    }

    // 子类可重写的方法
    /**
     * 获取当前核算项
     * @param accountNumber 核算项编码
     * @param orgId 组织id
     * @param context 数据缓存
     * @return 当前核算项动态对象。空表示不存在当前核算项
     */
    protected Optional<DynamicObject> getCurrentAccountDynObj(String accountNumber, Long orgId, AssistAddingContext context) {
        // The lookup takes two steps: org id and number give the account id, then the id gives the
        // preloaded dynamic object.
        Optional<Long> accountId = context.tryGetAccountIdByOrgAndAccNum(orgId, accountNumber);
        if (!accountId.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(context.getAccountIdDynObjMap().get(accountId.get()));
    }

    // 辅助方法
    /**
     * 当前组织下核算项是否包含辅助资料
     * @param orgId 组织id
     * @param accountNumber 核算项编码
     * @return 是否包含辅助资料
     */
    private boolean isIncludeAssist(long orgId, String accountNumber,
        Map<Long, Map<String, Boolean>> orgIdAccountIncudeAssistMap) {
        // An org with no entry, or a number missing from that org's map, both count as not
        // including the assist items.
        Map<String, Boolean> numberResultMap = orgIdAccountIncudeAssistMap.get(orgId);
        if (numberResultMap == null) {
            return false;
        }
        return numberResultMap.getOrDefault(accountNumber, false);
    }

    /**
     * 核算项是否在版本日期后新增或变更
     * 只比较起始日期
     * @param accountDynObj 核算项动态对象
     * @param versionDate 版本日期
     * @return 核算项是否在版本日期之后变更
     */
    private boolean isVersionAferDate(DynamicObject accountDynObj, Date versionDate) {
        // The comparison is >= 0, so a start date on the version date itself counts as after.
        return accountDynObj.getDate("startdate").compareTo(versionDate) >= 0;
    }

    /**
     * 当前组织+核算项下是否有发生在指定日期后的业务
     * @param orgId 组织id
     * @param accountId 核算项id
     * @return 业务描述
     */
    private Optional<String> isBizAfterDate(final long orgId, final long accountId, AssistAddingContext context) {
        // Rows of the Guava table are org ids and columns are account ids. Null or non-positive
        // means no later business; a positive code is expanded by BizType.withTypes into
        // descriptions joined with a full-width comma.
        Integer bizType = context.getOrgIdAccountIdBizTable().get(orgId, accountId);
        if (bizType != null && bizType > 0) {
            return Optional.of(AccountBizCheckUtil.BizType.withTypes(bizType).stream().map(AccountBizCheckUtil.BizType::getDesc).collect(Collectors.joining("，")));
        }
        return Optional.empty();
    }

    /**
     * 当前核算项+组织在创建时原始组织是否与当前组织一致
     * @param accountDynObj 核算项动态对象
     * @param useOrgId 使用组织id
     * @return  true-创建组织与当前组织一致
     */
    private boolean isCreateOrgId(DynamicObject accountDynObj, long useOrgId) {
        // The account counts as created by this org only when its createorg_id equals the use org
        // id.
        return accountDynObj.getLong("createorg_id") == useOrgId;
    }

    /**
     * 获取核算项个性化管理调用所在组织
     * 即可使用该核算项的最上层连续祖先组织，没有时为当前组织
     * @param orgNode 组织节点
     * @param accountId 核算项id
     * @return 调用所在组织id
     */
    private long getCallPersonalizeOpOrgId(BiTreeNode<Long, OrgVO> orgNode, long accountId,
        AssistAddingContext context) {
        // The chain is filled from the nearest parent upward, so its last element is the topmost
        // org in the unbroken run.
        List<Long> parentUseOrgIdList = new ArrayList<>(10);

        getParentUseOrgIdList(orgNode, accountId, context, parentUseOrgIdList);
        if (parentUseOrgIdList.isEmpty()) {
            return orgNode.getId();
        } else {
            // With no usable parent, the current org itself is the calling org, so the caller does
            // not delay.
            return parentUseOrgIdList.get(parentUseOrgIdList.size() - 1);
        }
    }

    /**
     * 获取可使用该核算项的连续祖先组织链
     * @param sonNode 当前组织节点
     * @param accountId 对应核算项id
     * @param parentUseOrgIdList 可使用该核算项的祖先组织，自当前组织向上排列
     */
    private void getParentUseOrgIdList(BiTreeNode<Long, OrgVO> sonNode, long accountId, AssistAddingContext context,
        List<Long> parentUseOrgIdList) {
        // The recursion ends at the root or at the first parent that cannot use the account. A
        // usable grandparent above an unusable parent is therefore never added, which keeps the
        // chain unbroken.
        BiTreeNode<Long, OrgVO> parent = sonNode.getParent();
        if (parent != null) {
            boolean accountUseableOnOrg = isAccountUseableOnOrg(accountId, parent.getId(), context);
            if (!accountUseableOnOrg) { // 父组织中无法使用当前核算项，则不再向上查找
                return;
            }
            parentUseOrgIdList.add(parent.getId());
            getParentUseOrgIdList(parent, accountId, context, parentUseOrgIdList);
        }
    }

    protected boolean isAccountUseableOnOrg(long accountId, long orgId, AssistAddingContext context){
        // An org missing from the ownership map counts as unable to use the account.
        OrgAccOwnershipVO ownershipVO = context.getOrgAccNumberShip().get(orgId);
        if (Objects.isNull(ownershipVO)) {
            return false;
        }
        // 检查核算项id是否在该组织各编码的最新核算项id中
        Map<String, Long> accountNumberIdMap = ownershipVO.getNumberLatestAccId();
        // containsValue scans all numbers of the org, so the account is usable if it is the latest
        // account id for any of them.
        return accountNumberIdMap.containsValue(accountId);
    }

}
