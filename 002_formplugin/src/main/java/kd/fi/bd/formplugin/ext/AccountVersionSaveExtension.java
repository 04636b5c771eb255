/*
 * Runs the batch adding of accounting dimensions to an account across the organization task tree
 * of an AssistAddingContext. Both entry points create the root task on the context if it is
 * missing, then let TreeDepthFirstScheduleExecutor walk the tree depth-first with a task
 * implementation. Validation uses AccountAddingAssistValidateTaskImpl; execution uses the nested
 * subclass, which also edits and saves each org's account. collectResults walks the tree in
 * pre-order to gather each node's result, taking the proxy's status for delayed nodes. The shared
 * context supplies the dimensions to add, their loaded objects and the version date.
 */
package kd.fi.bd.formplugin.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.accversion.AccountAddingAssistValidateTaskImpl;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.enhance.treetask.AccountContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.TreeDepthFirstScheduleExecutor;
import kd.fi.bd.formplugin.consts.FormpluginResource;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AssistEntryVO;

/**
 * 科目版本化保存扩展：按科目-组织任务树校验及执行下级组织科目的批量新增核算维度
 */
public class AccountVersionSaveExtension {

    private AccountVersionSaveExtension() {
    }

    /**
     * 只做校验：按任务树逐层校验各组织的科目能否新增核算维度
     *
     * @param context 新增核算维度上下文
     * @return 各科目-组织的校验结果
     */
    public static List<TaskExecutionResult<AccountOrgPairVO>> executeValidateAssistOp(AssistAddingContext context) {
        // The root task is created only when missing, so a second call on the same context reuses
        // the tree built before.
        if (Objects.isNull(context.getRootTask())) {
            context.initRootTask();
        }
        DependBiTreeNode<AccountContext> rootTask = context.getRootTask();
        new TreeDepthFirstScheduleExecutor<>(rootTask).execute(new AccountAddingAssistValidateTaskImpl());
        // false returns every node that has a result, whether it succeeded or failed.
        return collectResults(rootTask, false);
    }

    /**
     * 执行新增：根科目在根组织的任务跳过，由调用方自行保存
     *
     * @param context 新增核算维度上下文，已初始化根任务
     * @return 已执行的任务树根节点
     */
    public static DependBiTreeNode<AccountContext> executeAddAssistOp(AssistAddingContext context) {
        if (Objects.isNull(context.getRootTask())) {
            context.initRootTask();
        }
        DependBiTreeNode<AccountContext> rootTask = context.getRootTask();
        // Returns the tree rather than a result list, so the caller can apply collectResults with
        // whichever filter it needs.
        new TreeDepthFirstScheduleExecutor<>(rootTask).execute(new AccountAddingAssistTaskImpl());
        return rootTask;
    }

    /**
     * 按任务树先序收集执行结果；延迟的任务取其代理任务的执行状态
     *
     * @param rootTask   任务树根节点
     * @param onlyFailed 是否只返回失败结果
     * @return 执行结果
     */
    public static List<TaskExecutionResult<AccountOrgPairVO>> collectResults(DependBiTreeNode<AccountContext> rootTask,
            boolean onlyFailed) {
        List<TaskExecutionResult<AccountOrgPairVO>> results = new ArrayList<>(8);
        rootTask.preTravel(x -> {
            DependBiTreeNode<AccountContext> node = (DependBiTreeNode<AccountContext>) x;
            TaskExecutionResult<AccountOrgPairVO> result = node.getData().getExecutionResult();
            // Nodes without a result are left out.
            if (Objects.isNull(result)) {
                return;
            }
            DependBiTreeNode<AccountContext> proxyNode = node.getProxyNode();
            // For a delayed node whose proxy has a result, the result is replaced by cloneStatus
            // on the proxy's result, passing this node's data, message code and failed message. If
            // the proxy has no result, the delay result is kept.
            if (TaskExecutionResult.Status.delay == result.getStatus() && Objects.nonNull(proxyNode)
                    && Objects.nonNull(proxyNode.getData().getExecutionResult())) {
                result = proxyNode.getData().getExecutionResult().cloneStatus(result.getData(), result.getMsgCode(),
                        result.getFailedMsg());
            }
            // The sequence is set on whichever result is kept, which for a delayed node is the
            // cloned object.
            result.setScheduleSeq(node.getScheduleSeq());
            if (!onlyFailed || !result.isSuccessful()) {
                results.add(result);
            }
        });
        return results;
    }

    /**
     * 新增核算维度任务：校验通过后为该组织的科目补充核算维度并保存
     */
    private static class AccountAddingAssistTaskImpl extends AccountAddingAssistValidateTaskImpl {

        @Override
        public TaskExecutionResult<AccountOrgPairVO> execute(AccountContext taskContext) {
            // Validation from the parent class runs first. A present result is returned as is, and
            // nothing is saved.
            Optional<TaskExecutionResult<AccountOrgPairVO>> validateResult = validateBeforeExecution(taskContext);
            if (validateResult.isPresent()) {
                return validateResult.get();
            }
            AssistAddingContext context = taskContext.getAssistAddingContext();
            String accountNumber = taskContext.getAccountNumber();
            long orgId = taskContext.getOrgId();
            AccountOrgPairVO pairVO = new AccountOrgPairVO(accountNumber, orgId);
            // Optional.get throws NoSuchElementException if no current account exists for this
            // number and org.
            DynamicObject account = getCurrentAccountDynObj(accountNumber, orgId, context).get();
            addAssistEntries(account, context);
            account.set("startdate", context.getVersionDate());

            // The flags mark this save as a versioning save that adds dimensions in batch for
            // orgId.
            OperateOption option = OperateOption.create();
            AccountVersionOpVars.setVersioning(option, true);
            AccountVersionOpVars.setAddingAssist(option, true);
            AccountVersionOpVars.setIsBatchAddingAssist(option, true);
            AccountVersionOpVars.setUseOrgId(option, orgId);
            OperationResult rs = OperationServiceHelper.executeOperate("save", "bd_accountview",
                    new DynamicObject[]{account}, option);
            boolean success = rs.isSuccess();
            // A log row is written on both success and failure. On failure it carries the message
            // built from the operation result.
            OperationLogEntry entry = new OperationLogEntry(orgId, account.getLong("id"),
                    AccountOperationType.VERSION_ADD_ASSIST, success);
            if (!success) {
                String failedMsg = BDUtil.buildOperationResultFailedMsg(rs, false);
                entry.setLog(failedMsg);
                AccountOperationLogUtil.addLogEntryRow(entry);
                return TaskExecutionResult.failed(pairVO, failedMsg);
            }
            AccountOperationLogUtil.addLogEntryRow(entry);
            return TaskExecutionResult.succeed(pairVO, FormpluginResource.getExecuteSuccessText());
        }

        /**
         * 未有的核算维度新增分录行；已有的只把必录、明细、往来核算由否改为是
         */
        private void addAssistEntries(DynamicObject account, AssistAddingContext context) {
            DynamicObjectCollection entries = account.getDynamicObjectCollection("checkitementry");
            // Existing rows are indexed by dimension id, so each dimension to add either updates
            // its row or gets a new one.
            Map<Long, DynamicObject> existRows = new HashMap<>(entries.size());
            for (DynamicObject row : entries) {
                DynamicObject item = row.getDynamicObject("asstactitem");
                if (Objects.nonNull(item)) {
                    existRows.put(item.getLong("id"), row);
                }
            }
            for (AssistEntryVO assist : context.getAddingAssitList()) {
                DynamicObject row = existRows.get(assist.getId());
                if (Objects.isNull(row)) {
                    row = new DynamicObject(entries.getDynamicObjectType());
                    row.set("asstactitem", context.getAssistIdDynObjMap().get(assist.getId()));
                    // A new row continues the sequence; with 3 existing rows it gets 4.
                    row.set("seq", entries.size() + 1);
                    entries.add(row);
                }
                // OR-ing only ever turns these flags from false to true, never back; existing true
                // values stay.
                row.set("isrequire", row.getBoolean("isrequire") || assist.isMustInput());
                row.set("isdetail", row.getBoolean("isdetail") || assist.isLeaf());
                row.set("enaccheck", row.getBoolean("enaccheck") || assist.isAc());
                // Any added dimension with isAc sets the account-level accheck to true. It is
                // never cleared here.
                if (assist.isAc()) {
                    account.set("accheck", true);
                }
            }
            // true whenever the account has at least one check item after the additions.
            account.set("isassist", !entries.isEmpty());
        }
    }
}
