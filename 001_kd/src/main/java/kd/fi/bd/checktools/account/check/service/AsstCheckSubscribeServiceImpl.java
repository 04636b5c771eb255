/*
 * Runs the accounting-dimension subscription check over a cached organisation tree in two phases.
 * In the first phase, starting at the top org and going one tree level at a time, each org's own
 * view is built and checked, and then all of its descendants are checked against that view in
 * parallel tasks. In the second phase, every org in the tree cache is checked on its own, also in
 * parallel. Both phases wait on a CountDownLatch for up to 7200 seconds. An error in the first
 * phase is logged and stored in the page cache under "msg", so the second phase still runs.
 */
package kd.fi.bd.checktools.account.check.service;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.checktools.account.check.asst.AccountChecker;
import kd.fi.bd.checktools.account.check.asst.BuildDatas;
import kd.fi.bd.checktools.account.check.asst.CheckSubscribeWithOwnExcuter;
import kd.fi.bd.checktools.account.check.asst.CheckSubscribeWithSupOrgExcuter;
import kd.fi.bd.checktools.account.check.asst.IsChildCreate;
import kd.fi.bd.checktools.account.check.asst.OrgSingleAccountCtx;
import kd.fi.bd.vo.AssignOrgTreeNode;

public class AsstCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    private Log logger = LogFactory.getLog(AsstCheckSubscribeServiceImpl.class);

    public AsstCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        // The tree cache has to be filled here because every getOrgTreeNode lookup in process and
        // its helpers reads from it.
        super(ctx);
        // 构造组织树缓存数据
        ctx.buildOrgNodes();
    }

    @Override
    protected boolean process() {
        // 先检查主会计的各级子组织
        try {
            // The top org is checked directly and also seeds the level walk, so its direct
            // children form the first level.
            Set<Long> topOrgIdSet = new HashSet<>(1);
            topOrgIdSet.add(ctx.getTopOrgId());
            doCheckSupOrg(ctx.getTopOrgId());
            checkSupOrgFunc(topOrgIdSet);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The message is stored only when a view is attached; process returns true whether or
            // not either phase failed.
            if (ctx.getView() != null) {
                ctx.getView().getPageCache().put("msg", e.getMessage());
            }
        }

        try {
            doCheckOwn();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (ctx.getView() != null) {
                ctx.getView().getPageCache().put("msg", e.getMessage());
            }
        }
        return true;
    }

    /**
     * Work set shared across recursive calls of checkSupOrgFunc. Each call clears it, so the
     * recursion gets a copy of its contents; otherwise the next call would clear the very set it
     * is iterating.
     */
    private Set<Long> childIds = new HashSet<>(1000);
    /**
     * Gathers the direct children of all orgs in orgIds, runs doCheckSupOrg on each child, then
     * recurses with that child set. Example: top 1 has children {2,3} and 2 has child {4}. The
     * first call checks 2 and 3, and the second call checks 4. Every id must be a key in the tree
     * cache, because the lookup result is cast and used without a check.
     */
    private void checkSupOrgFunc(Set<Long> orgIds) throws Exception {
        childIds.clear();
        for (Long orgId : orgIds) {
            childIds.addAll(((AssignOrgTreeNode) ctx.getOrgTreeNode().get(orgId)).getChildIds());
        }
        if (childIds.size() == 0)
            return;
        for (Long childId : childIds) {
            if (childId == null)
                continue;
            doCheckSupOrg(childId);
        }
        checkSupOrgFunc(new HashSet<>(childIds));
    }

    /**
     * Checks the org's own view (flag true), then checks every descendant at any depth, not only
     * direct children, against that view.
     */
    private void doCheckSupOrg(Long orgId) throws Exception {
        // 构造上级组织的核算维度核算视角
        OrgSingleAccountCtx parentCtx = new OrgSingleAccountCtx(orgId, ctx, true);
        AccountChecker parentChecker = new AccountChecker(parentCtx, null);
        parentChecker.addAccountChecks(new BuildDatas());
        parentChecker.check();

        // 查询需要核对的组织列表
        Set<Long> childIds = new HashSet<>(1000);
        collectAllOrgIds(childIds, orgId);
        // The latch count equals the number of tasks, so an org with no descendants gives a count
        // of zero and await returns at once.
        final CountDownLatch cdl = new CountDownLatch(childIds.size());
        for (Long childId : childIds) {
            ThreadService.execute(() -> {
                try {
                    // 构造当前组织的核算维度核算视角
                    OrgSingleAccountCtx orgSingleAccountCtx = new OrgSingleAccountCtx(childId, ctx, false);
                    AccountChecker accountChecker = new AccountChecker(orgSingleAccountCtx, parentCtx);
                    accountChecker
                            .addAccountChecks(new BuildDatas())
                            .addAccountChecks(new IsChildCreate())
                            .addAccountChecks(new CheckSubscribeWithSupOrgExcuter());
                    accountChecker.check();
                } catch (Exception ex) {
                    logger.error(ex);
                    throw new KDBizException(new ErrorCode("common", "%s"), ex.getMessage());
                } finally {
                    // Counting down in finally means a task that fails still releases the wait.
                    cdl.countDown();
                }
            }, TaskType.FIBD_ACCOUNT_ASST_CHECK_SUBSCRIBE_TASK);
        }
        try {
            // A timeout is only logged, and the method then returns without waiting any longer.
            boolean await = cdl.await(7200, TimeUnit.SECONDS);
            if (!await) {
                logger.error("AsstCheckSubscribeServiceImpl_doCheckSupOrg_timeOut");
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            // An interruption becomes a KDBizException, which process catches and logs.
            throw new KDBizException(new ErrorCode("common", "%s"), e.getMessage());
        }
    }

    /**
     * Depth-first collection that adds an org's children before recursing into each of them. The
     * starting org itself is not added, and the set drops ids reached twice. Example: 1→{2,3},
     * 2→{4} gives {2,3,4}.
     */
    private void collectAllOrgIds(Set<Long> allOrgIds, Long orgId) {
        if (orgId == null)
            return;
        Set<Long> childIds = ((AssignOrgTreeNode) ctx.getOrgTreeNode().get(orgId)).getChildIds();
        if (childIds == null || childIds.size() == 0)
            return;
        allOrgIds.addAll(childIds);
        for (Long childId : childIds) {
            collectAllOrgIds(allOrgIds, childId);
        }
    }

    private void doCheckOwn() throws KDBizException {
        // Every key in the tree cache gets one task, including the top org, and no parent view is
        // passed to the checker.
        Set<Long> allOrgIds = ctx.getOrgTreeNode().keySet();
        final CountDownLatch cdl = new CountDownLatch(allOrgIds.size());
        for (Long childId : allOrgIds) {
            ThreadService.execute(() -> {
                try {
                    // 构造当前组织的核算维度核算视角
                    OrgSingleAccountCtx orgSingleAccountCtx = new OrgSingleAccountCtx(childId, ctx, false);
                    AccountChecker accountChecker = new AccountChecker(orgSingleAccountCtx, null);
                    accountChecker
                            .addAccountChecks(new BuildDatas())
                            .addAccountChecks(new CheckSubscribeWithOwnExcuter());
                    accountChecker.check();
                } catch (Exception ex) {
                    logger.error(ex);
                    throw new KDBizException(new ErrorCode("common", "%s"), ex.getMessage());
                } finally {
                    cdl.countDown();
                }
            }, TaskType.FIBD_ACCOUNT_ASST_CHECK_SUBSCRIBE_TASK);
        }
        try {
            boolean await = cdl.await(7200, TimeUnit.SECONDS);
            if (!await) {
                logger.error("AsstCheckSubscribeServiceImpl_doCheckOwn_timeOut");
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            throw new KDBizException(new ErrorCode("common", "%s"), e.getMessage());
        }
    }
}
