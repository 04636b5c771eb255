/*
 * Enables or disables one account-table reference record across a tree of organizations, handing
 * each org's work to SingleOrgExcutor. The public enable and disable methods first check that the
 * reference master still exists and that no superior org of the root has a bd_accttabref_record
 * for it in status C. They then set a progress total and walk the OrgStructure level by level:
 * enable goes from the deepest level up, disable from level 0 down. Each OrgNode pairs a parent
 * org with its children; the children run concurrently on ThreadService, and the parent's outcome
 * either gates theirs or follows from it. Per-org results accumulate in the shared
 * VirtualOrgExcuteParam, which also carries the optional task id used for progress counts.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.QFBuilder;

/**
 * 虚拟组织科目表版本化基础资料执行器
 */
public class VirtualOrgExcutor {
    /**
     * The private constructor and the static INSTANCE make the executor a singleton; it keeps no
     * per-run state, and everything lives in the VirtualOrgExcuteParam passed in.
     */
    private VirtualOrgExcutor() {}

    private static final VirtualOrgExcutor INSTANCE = new VirtualOrgExcutor();

    public static VirtualOrgExcutor getInstance() {
        return INSTANCE;
    }

    private static final Log LOGGER = LogFactory.getLog(VirtualOrgExcutor.class);

    /**
     * 单据业务启用，需要从下级往上级的顺序执行，如果所有下级启用成功或已启用，才能启用上级
     */
    public List<SingleOrgExcuteResult> enable(VirtualOrgExcuteParam virtualOrgExcuteParam) {
        // 判断基础资料是否存在
        long accountTableRefMasterId = virtualOrgExcuteParam.getAccountTableRefMasterId();
        // Fails the whole run up front when the master id no longer exists in bd_accounttableref,
        // before any org is touched or the task total is set.
        if (!QueryServiceHelper.exists("bd_accounttableref", accountTableRefMasterId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524dID\u201c%s\u201d\u5bf9\u5e94\u7684\u79d1\u76ee\u8868\u7248\u672c\u5316\u57fa\u7840\u8d44\u6599\u5df2\u7ecf\u4e0d\u5b58\u5728\uff0c\u6570\u636e\u5df2\u88ab\u5220\u9664\u3002",
                "VirtualOrgExcutor_0", "fi-bd-common", new Object[0]), accountTableRefMasterId));
        }
        // Superior orgs of the root are looked up with "10" as the first argument; if any of them
        // already has a record for this master in status C, the root and its whole subtree are
        // refused.
        List<Long> allSuperiorOrgs =
            OrgUnitServiceHelper.getAllSuperiorOrgs("10", virtualOrgExcuteParam.getRootOrgId());
        // 已有上级启用则不能启用
        QFBuilder qfBuilder = new QFBuilder("accountref.masterid", "=", accountTableRefMasterId);
        qfBuilder.add("org", "in", allSuperiorOrgs);
        qfBuilder.add("enablestatus", "=", "C");
        if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
            throw new KDBizException(
                ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u5b58\u5728\u4e0a\u7ea7\u7ec4\u7ec7\u5df2\u542f\u7528\u8be5\u5bf9\u7167\u5173\u7cfb\uff0c\u8be5\u7ec4\u7ec7\u53ca\u5176\u4e0b\u7ea7\u4e0d\u80fd\u542f\u7528\u3002", "VirtualOrgExcutor_1", "fi-bd-common", new Object[0]));
        }
        // 设置任务总数
        setTaskTotal(virtualOrgExcuteParam);
        // 从下级往上进行处理
        OrgStructure orgStructure = virtualOrgExcuteParam.getOrgStructure();
        int maxLevel = orgStructure.getMaxLevel();
        // Deepest level first, so a child that heads a deeper node already has a result in the
        // param when its own parent is handled, and singleOrgNodeEnable reuses it. Each node's map
        // is merged into the shared results at once so the next, shallower level can see it.
        for (int i = maxLevel; i >= 0; i--) {
            List<OrgNode> nodes = orgStructure.getNodesWithLevel(i);
            for (OrgNode node : nodes) {
                virtualOrgExcuteParam.putAllOrgResults(singleOrgNodeEnable(node, virtualOrgExcuteParam));
            }
        }
        // Returns a new list built from the param's result values, one entry per org id that was
        // processed.
        Collection<SingleOrgExcuteResult> allResults = virtualOrgExcuteParam.getOrgResults().values();
        return new ArrayList<>(allResults);
    }

    /**
     * Enables one parent org after its children. A leaf node enables the parent straight away.
     * Otherwise children without a result are submitted to the pool, children with a result only
     * contribute their success flag, and the parent is enabled only if every child succeeded; one
     * failed child gives the parent a fail result without calling SingleOrgExcutor.
     */
    private Map<Long, SingleOrgExcuteResult> singleOrgNodeEnable(OrgNode node, VirtualOrgExcuteParam virtualOrgExcuteParam) {
        long parentOrgId = node.getParentOrgId();
        List<Long> childOrgIds = node.getChildOrgIds();
        // Sized for all the children plus the parent.
        Map<Long, SingleOrgExcuteResult> singleNodeResults = new HashMap<>(childOrgIds.size() + 1);
        // 先处理子组织，在处理上级组织
        SingleOrgExcuteResult parentResult;
        if (CollectionUtils.isEmpty(childOrgIds)) {
            parentResult = singleOrgExcuteEnable(virtualOrgExcuteParam.getOrgParam(parentOrgId));
        } else {
            /// 判断子组织是否都启用成功
            boolean allChildResult = true;
            // 异步调用任务
            Map<Long, Future<SingleOrgExcuteResult>> childResults = new HashMap<>(childOrgIds.size());
            for (Long childOrgId : childOrgIds) {
                SingleOrgExcuteResult childOrgResult = virtualOrgExcuteParam.getOrgResult(childOrgId);
                // A missing result means this child was not handled at a deeper level, so it is
                // enabled here; existing results are not re-run and are not counted again for
                // progress.
                if (Objects.isNull(childOrgResult)) {
                    childResults.put(childOrgId, ThreadService.submit(
                        () -> singleOrgExcuteEnable(virtualOrgExcuteParam.getOrgParam(childOrgId)), TaskType.FIBD_ACCT_TABLE_VERSION_ENABLE_TASK));
                    continue;
                }
                allChildResult &= childOrgResult.getCommonResult().isSuccess();
            }
            // 从线程池获取并处理线程结果
            for (Map.Entry<Long, Future<SingleOrgExcuteResult>> entry : childResults.entrySet()) {
                try {
                    SingleOrgExcuteResult childOrgResult = entry.getValue().get();
                    allChildResult &= childOrgResult.getCommonResult().isSuccess();
                    singleNodeResults.put(entry.getKey(), childOrgResult);
                    addOneExcutedOrg(virtualOrgExcuteParam);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new KDException(e,
                        new ErrorCode("THREAD_POOL_EXECUTION", ResManager.loadKDString("\u7ebf\u7a0b\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u5f00\u53d1\u6392\u67e5\u3002", "VirtualOrgExcutor_2", "fi-bd-common", new Object[0])));
                }
            }
            if (allChildResult) {
                parentResult = singleOrgExcuteEnable(virtualOrgExcuteParam.getOrgParam(parentOrgId));
            } else {
                parentResult = createFailResult(virtualOrgExcuteParam.getOrgParam(parentOrgId),
                    ResManager.loadKDString("\u4e0b\u7ea7\u7ec4\u7ec7\u5b58\u5728\u542f\u7528\u5931\u8d25\u3002", "VirtualOrgExcutor_3", "fi-bd-common", new Object[0]));
            }
        }
        // Counted once per parent, whether it was enabled or given a fail result. Example: a node
        // with three new children adds 3 in the loop above plus 1 here, 4 in total.
        addOneExcutedOrg(virtualOrgExcuteParam);
        singleNodeResults.put(parentOrgId, parentResult);
        return singleNodeResults;
    }

    /**
     * 单据业务反启用，需要从上级组织往下级组织执行；如果上级反启用成功才能反启用下级
     */
    public List<SingleOrgExcuteResult> disable(VirtualOrgExcuteParam virtualOrgExcuteParam) {
        // 判断基础资料是否存在
        long accountTableRefMasterId = virtualOrgExcuteParam.getAccountTableRefMasterId();
        // Same existence check as in enable, with the same message.
        if (!QueryServiceHelper.exists("bd_accounttableref", accountTableRefMasterId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524dID\u201c%s\u201d\u5bf9\u5e94\u7684\u79d1\u76ee\u8868\u7248\u672c\u5316\u57fa\u7840\u8d44\u6599\u5df2\u7ecf\u4e0d\u5b58\u5728\uff0c\u6570\u636e\u5df2\u88ab\u5220\u9664\u3002",
                "VirtualOrgExcutor_0", "fi-bd-common", new Object[0]), accountTableRefMasterId));
        }
        // Same superior query as in enable, but here a match blocks disabling, so superiors must
        // be cleared of that status before this subtree.
        List<Long> allSuperiorOrgs =
            OrgUnitServiceHelper.getAllSuperiorOrgs("10", virtualOrgExcuteParam.getRootOrgId());
        // 所有上级启用都已反启用则成功
        QFBuilder qfBuilder = new QFBuilder("accountref.masterid", "=", accountTableRefMasterId);
        qfBuilder.add("org", "in", allSuperiorOrgs);
        qfBuilder.add("enablestatus", "=", "C");
        if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
            throw new KDBizException(
                ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u5b58\u5728\u4e0a\u7ea7\u7ec4\u7ec7\u8fd8\u672a\u53cd\u542f\u7528\u8be5\u5bf9\u7167\u5173\u7cfb\uff0c\u8be5\u7ec4\u7ec7\u53ca\u5176\u4e0b\u7ea7\u4e0d\u80fd\u53cd\u542f\u7528\u3002", "VirtualOrgExcutor_4", "fi-bd-common", new Object[0]));
        }
        // 设置任务总数
        setTaskTotal(virtualOrgExcuteParam);
        // 从上级往下进行处理，没有禁用的情况下下级不禁用
        OrgStructure orgStructure = virtualOrgExcuteParam.getOrgStructure();
        int maxLevel = orgStructure.getMaxLevel();
        // Top level first, so a parent's outcome exists before its children are processed; an org
        // disabled as a child on one level is found again as the parent of its own node on the
        // next and is not re-run.
        for (int i = 0; i <= maxLevel; i++) {
            List<OrgNode> nodes = orgStructure.getNodesWithLevel(i);
            for (OrgNode node : nodes) {
                virtualOrgExcuteParam.putAllOrgResults(singleOrgNodeDisable(node, virtualOrgExcuteParam));
            }
        }
        Collection<SingleOrgExcuteResult> allResults = virtualOrgExcuteParam.getOrgResults().values();
        return new ArrayList<>(allResults);
    }

    /**
     * Disables the parent unless a result already exists from the level above. It then either
     * disables all children concurrently or, if the parent failed, gives each child a fail result
     * without calling SingleOrgExcutor. Only a newly computed parent result goes into the returned
     * map and the progress count.
     */
    private Map<Long, SingleOrgExcuteResult> singleOrgNodeDisable(OrgNode node, VirtualOrgExcuteParam virtualOrgExcuteParam) {
        long parentOrgId = node.getParentOrgId();
        List<Long> childOrgIds = node.getChildOrgIds();
        Map<Long, SingleOrgExcuteResult> singleNodeResults = new HashMap<>(childOrgIds.size() + 1);
        SingleOrgExcuteResult parentResult = virtualOrgExcuteParam.getOrgResult(parentOrgId);
        if (Objects.isNull(parentResult)) {
            parentResult = singleOrgExcuteDisable(virtualOrgExcuteParam.getOrgParam(parentOrgId));
            singleNodeResults.put(parentOrgId, parentResult);
            addOneExcutedOrg(virtualOrgExcuteParam);
        }
        if (CollectionUtils.isEmpty(childOrgIds)) {
            return singleNodeResults;
        }
        // A failed parent, whether computed here or carried over from the level above, blocks
        // every child; those children then act as failed parents on the next level and block their
        // own children in turn.
        if (!parentResult.getCommonResult().isSuccess()) {
            // 父组织反启用失败，子组织不反启用
            for (Long childOrgId : childOrgIds) {
                singleNodeResults.put(childOrgId, createFailResult(virtualOrgExcuteParam.getOrgParam(childOrgId),
                    ResManager.loadKDString("\u4e0a\u7ea7\u7ec4\u7ec7\u53cd\u542f\u7528\u5931\u8d25\u3002", "VirtualOrgExcutor_5", "fi-bd-common", new Object[0])));
                addOneExcutedOrg(virtualOrgExcuteParam);
            }
        } else {
            Map<Long, Future<SingleOrgExcuteResult>> childResults = new HashMap<>(childOrgIds.size());
            for (Long childOrgId : childOrgIds) {
                // Every child is submitted; no existing result is checked here.
                childResults.put(childOrgId, ThreadService.submit(
                    () -> singleOrgExcuteDisable(virtualOrgExcuteParam.getOrgParam(childOrgId)), TaskType.FIBD_ACCT_TABLE_VERSION_ENABLE_TASK));
            }
            // 从线程池获取并处理线程结果
            for (Map.Entry<Long, Future<SingleOrgExcuteResult>> entry : childResults.entrySet()) {
                try {
                    SingleOrgExcuteResult singleOrgExcuteResult = entry.getValue().get();
                    singleNodeResults.put(entry.getKey(), singleOrgExcuteResult);
                    addOneExcutedOrg(virtualOrgExcuteParam);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new KDException(e,
                        new ErrorCode("THREAD_POOL_EXECUTION", ResManager.loadKDString("\u7ebf\u7a0b\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u5f00\u53d1\u6392\u67e5\u3002", "VirtualOrgExcutor_2", "fi-bd-common", new Object[0])));
                }
            }
        }
        return singleNodeResults;
    }

    /**
     * Turns a KDBizException from SingleOrgExcutor into a fail result carrying its message, so one
     * org's business error only marks that org as failed. Other exception types propagate, and
     * when the call runs on the pool they surface at Future.get in the caller.
     */
    private static SingleOrgExcuteResult singleOrgExcuteDisable(SingleOrgExcuteParam excuteParam) {
        try {
            return SingleOrgExcutor.getInstance().disable(excuteParam);
        } catch (KDBizException e) {
            LOGGER.error(e);
            return createFailResult(excuteParam, e.getMessage());
        }
    }

    /**
     * Enable counterpart of singleOrgExcuteDisable, with the same error mapping.
     */
    private static SingleOrgExcuteResult singleOrgExcuteEnable(SingleOrgExcuteParam excuteParam) {
        try {
            return SingleOrgExcutor.getInstance().enable(excuteParam);
        } catch (KDBizException e) {
            LOGGER.error(e);
            return createFailResult(excuteParam, e.getMessage());
        }
    }

    /**
     * Builds a result for the given org param with success set to false and the message added. It
     * is used both for caught business errors and for orgs skipped because a child or parent
     * failed.
     */
    private static SingleOrgExcuteResult createFailResult(SingleOrgExcuteParam param, String msg) {
        SingleOrgExcuteResult excuteResult = new SingleOrgExcuteResult(param);
        excuteResult.getCommonResult().addMsg(msg);
        excuteResult.getCommonResult().setSuccess(false);
        return excuteResult;
    }

    /**
     * Progress is only tracked when a task id is present; a blank id makes this a no-op. Every
     * call happens on the calling thread after the futures resolve, one increment per org.
     */
    private static void addOneExcutedOrg(VirtualOrgExcuteParam virtualOrgExcuteParam) {
        String taskId = virtualOrgExcuteParam.getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            AccountTableRefTaskHelper.addExcutedCount(taskId, 1);
        }
    }

    /**
     * The total is the number of org params, which the per-org increments count toward; like the
     * counter, it is skipped when the task id is blank.
     */
    private static void setTaskTotal(VirtualOrgExcuteParam virtualOrgExcuteParam) {
        String taskId = virtualOrgExcuteParam.getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            AccountTableRefTaskHelper.setTotalCount(taskId, virtualOrgExcuteParam.getOrgParams().size());
        }
    }
}
