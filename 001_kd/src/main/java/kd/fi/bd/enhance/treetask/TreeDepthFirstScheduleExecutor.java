/*
 * Runs a dependency task tree level by level, from the deepest level up to the root, and stores
 * each result on the node's context. Within a level, a node first fails fast if any child or
 * dependency failed, and is then validated. Only nodes still without a result go to the service in
 * one batch. Children and dependencies must sit on deeper levels, because their results are read
 * without a null check.
 */
package kd.fi.bd.enhance.treetask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.BiTreeNode;

/**
 * 深度优先任务调度执行器
 */
public class TreeDepthFirstScheduleExecutor<T extends ITaskContext> {
    private static final Log LOG = LogFactory.getLog(TreeDepthFirstScheduleExecutor.class);
    private final DependBiTreeNode<T> taskRootTreeNode;

    public TreeDepthFirstScheduleExecutor(DependBiTreeNode<T> taskRootTreeNode) {
        this.taskRootTreeNode = taskRootTreeNode;
        LOG.info("start_to_execute_TreeDepthFirstScheduleExecutor with: " + taskRootTreeNode.showFormatTree("\n"));
    }

    /**
     * 本执行器把树展开成层级模型 从最深层级开始逐层执行
     * 整颗树会在内存中展开一次
     */
    public <V extends ITaskResult> void execute(ITaskService<V, T> opService) {
        long executeTick = System.currentTimeMillis();

        // No callback is needed; only the level grouping is used.
        ListMultimap<Integer, DependBiTreeNode<T>> levelNodeMap = (ListMultimap<Integer, DependBiTreeNode<T>>) (ListMultimap) taskRootTreeNode.tagNodeWithLevel(null);
        int maxLevel = Collections.max(levelNodeMap.keySet());
        // 第一层 maxLevel 深度最深
        int seq = 0;
        for (int level = maxLevel; level > 0; level--) {
            final List<DependBiTreeNode<T>> nodes = levelNodeMap.get(level);
            // Every level from 1 to the deepest must hold at least one node.
            Preconditions.checkState(!CollectionUtils.isEmpty(nodes) , "logic error");
            // The deepest level gets sequence 1, and the root level gets the highest.
            seq ++;
            for (DependBiTreeNode<T> node : nodes) {
                node.setScheduleSeq(seq);
            }

            // fast failed
            // 构建失败结果
            nodes.stream().filter(
                    // 依赖节点或子节点中有失败的
                    x ->    ( ! CollectionUtils.isEmpty(x.getDependencies()) && x.getDependencies().stream().anyMatch(dt -> !dt.getData().getExecutionResult().isSuccessful()) )
                            ||
                            ( ! CollectionUtils.isEmpty(x.getChild()) && x.getChild().stream().anyMatch(dt -> !dt.getData().getExecutionResult().isSuccessful()) )
            ).forEach(n -> {
                n.getData().setExecutionResult(opService.buildFastFailResult(n.getData()));
            });

            // 前置校验 快速失败
            // 不可执行的点，直接产生结果
            List<BiTreeNode<String, T>> needValidateNodes = nodes.stream().filter(x -> Objects.isNull(x.getData().getExecutionResult())).collect(Collectors.toList());

            // An empty Optional leaves the node for execution; an exception fails only that node.
            needValidateNodes.stream().forEach(
                    x -> {
                        try {
                            Optional<V> validateResult = opService.validateBeforeExecution(x.getData());
                            if(validateResult.isPresent()){
                                x.getData().setExecutionResult(validateResult.get());
                            }
                        } catch (Exception e) {
                            x.getData().setExecutionResult(opService.buildExceptionResult(x.getData(), e));
                        }
                    });

            // Nodes that got no result from fast failure or validation.
            List<BiTreeNode<String, T>> needOperateNodes = nodes.stream().filter(x -> Objects.isNull(x.getData().getExecutionResult())).collect(Collectors.toList());

            if(!needOperateNodes.isEmpty()){
                // Times this batch alone; the time is logged with the batch size.
                long tick = System.currentTimeMillis();
                try {
                    List<V> nodeResults = opService.batchExecute(needOperateNodes.stream().map(x -> x.getData()).collect(Collectors.toList()));
                    LOG.info(String.format("batchExecute count: %s, cost: %s", needOperateNodes.size(), +System.currentTimeMillis() - tick));
                    // Results are matched to nodes by position, so a count mismatch fails the
                    // whole batch.
                    Preconditions.checkState(needOperateNodes.size() == nodeResults.size(), "logic error, result size not match feeds");
                    for(int i = 0; i < needOperateNodes.size(); i ++){
                        needOperateNodes.get(i).getData().setExecutionResult(nodeResults.get(i));
                    }
                } catch (Exception e) {
                    // Any failure, including the size check, gives every node in the batch an
                    // exception result and replaces any result already assigned. The stack trace
                    // is persisted, and shallower levels then fail fast on these nodes.
                    for(int i = 0; i < needOperateNodes.size(); i ++){
                        BiTreeNode<String, T> node = needOperateNodes.get(i);
                        node.getData().setExecutionResult(opService.buildExceptionResult(node.getData(), e));
                    }
                    AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
        LOG.info(String.format("%s tree_execute cost: %s", getClass().getName(), System.currentTimeMillis() - executeTick));
    }
}
