/*
 * Holds one cash flow item and organization pair as a task in the dependency tree, and keeps its
 * result for later readers. The tree builder binds the context to its task node on creation. When
 * the executor stores a result, a per-page progress counter in the distributed cache is raised
 * under the same lock as the result assignment.
 */
package kd.fi.bd.enhance.treetask;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.CashflowItemOrgVo;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

/**
 * 现金流量项目指令上下文
 *
 */
public class CfitemContext implements
    ITaskContext<Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>>, TaskExecutionResult<CashflowItemOrgVo>>, Serializable {

    /**
     * Cash flow adding-assist cache module; the progress counter is stored there as a decimal
     * string.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GL_CFADDINGASSIT);
    private BiTreeNode<String, CfitemContext> bindNode;
    /**
     * Shared by all contexts so that progress counter updates of concurrent tasks are serialized.
     */
    private static final ReentrantLock FINISHED_COUNT_LOCK = new ReentrantLock();

    public CfitemContext(CfitemAssistAddingContext assistAddingContext,
        Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> cfOrgInfo) {
        this.assistAddingContext = assistAddingContext;
        this.cfOrgInfo = cfOrgInfo;
    }

    /**
     * Returns the item node id; the method name matches the one on the account context.
     */
    public String getAccountNumber() {
        return cfOrgInfo.item1.getId();
    }

    public long getOrgId() {
        return cfOrgInfo.item2.getId();
    }

    private final Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> cfOrgInfo;

    private final CfitemAssistAddingContext assistAddingContext;

    /**
     * Null until a result is set; the executor reads it on children and dependencies to decide
     * fast failure.
     */
    private TaskExecutionResult executionResult;

    @Override
    public Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> getData() {
        return cfOrgInfo;
    }

    @Override
    public <T extends ITaskContext<Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>>, TaskExecutionResult<CashflowItemOrgVo>>> void bindNode(
        BiTreeNode<String, T> bindNode) {
        // Unchecked cast: the builder passes the task node it created with this context as data.
        this.bindNode = (BiTreeNode<String, CfitemContext>)bindNode;
    }

    @Override
    public BiTreeNode<String, CfitemContext> getBindNode() {
        return bindNode;
    }

    @Override
    public TaskExecutionResult<CashflowItemOrgVo> getExecutionResult() {
        return executionResult;
    }

    @Override
    public void setExecutionResult(TaskExecutionResult<CashflowItemOrgVo> executionResult) {
        try {
            FINISHED_COUNT_LOCK.lock();
            this.executionResult = executionResult;
            // 更新进度缓存
            String pageId = (String)ThreadCache.get("viewPageId");
            // Example: page id "p1" gives key "p1finishedCount", and a stored "4" becomes "5".
            String finishedCountCacheKey = pageId + "finishedCount";
            // An absent key is not created, so counting happens only after a starting value has
            // been put under it.
            if (Objects.nonNull(cache.get(finishedCountCacheKey))) {
                int finishedCount = Integer.parseInt(cache.get(finishedCountCacheKey));
                cache.put(finishedCountCacheKey, String.format("%s", finishedCount + 1));
            }
        } finally {
            FINISHED_COUNT_LOCK.unlock();
        }
    }

    public CfitemAssistAddingContext getAssistAddingContext() {
        return assistAddingContext;
    }

    @Override
    public String toString() {
        return "TaskContext{" + "executionResult=" + executionResult + '}';
    }
}
