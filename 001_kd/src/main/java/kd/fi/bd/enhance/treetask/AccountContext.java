/*
 * Holds one account and organization pair as a task in the dependency tree, and keeps its result
 * for later readers. The tree builder binds the context to its task node when that node is
 * created. Later the executor stores a result through setExecutionResult, which also raises a
 * progress counter in the distributed cache. The counter key comes from the page id in the thread
 * cache, so progress is tracked per page.
 */
package kd.fi.bd.enhance.treetask;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.OrgVO;

/**
 * @description: 任务指令上下文
 */
public class AccountContext
    implements ITaskContext<Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>>, TaskExecutionResult<AccountOrgPairVO>>, Serializable {

    /**
     * Adding-assist cache module; the progress counter is stored there as a decimal string.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.addingassit);
    private BiTreeNode<String, AccountContext> bindNode;
    private static final ReentrantLock FINISHED_COUNT_LOCK = new ReentrantLock();

    public AccountContext(AssistAddingContext assistAddingContext,
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accountOrgInfo) {
        this.assistAddingContext = assistAddingContext;
        this.accountOrgInfo = accountOrgInfo;
    }

    public String getAccountNumber() {
        return accountOrgInfo.item1.getId();
    }

    public long getOrgId() {
        return accountOrgInfo.item2.getId();
    }

    private final Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accountOrgInfo;

    private final AssistAddingContext assistAddingContext;

    /**
     * Null until a result is set; the executor reads it on children and dependencies to decide
     * fast failure.
     */
    private TaskExecutionResult executionResult;

    @Override
    public Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> getData() {
        return accountOrgInfo;
    }

    @Override
    public <T extends ITaskContext<Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>>, TaskExecutionResult<AccountOrgPairVO>>> void bindNode(
        BiTreeNode<String, T> bindNode) {
        // Unchecked cast: the builder passes the task node it created with this context as data.
        this.bindNode = (BiTreeNode<String, AccountContext>)bindNode;
    }

    @Override
    public BiTreeNode<String, AccountContext> getBindNode() {
        return bindNode;
    }

    @Override
    public TaskExecutionResult<AccountOrgPairVO> getExecutionResult() {
        return executionResult;
    }

    @Override
    public void setExecutionResult(TaskExecutionResult<AccountOrgPairVO> executionResult) {
        // The lock covers the read-increment-write of the shared finished counter, so two tasks on
        // any context in this process cannot both read the same value and lose a count.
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

    public AssistAddingContext getAssistAddingContext() {
        return assistAddingContext;
    }

    @Override
    public String toString() {
        return "TaskContext{" + "executionResult=" + executionResult + '}';
    }
}
