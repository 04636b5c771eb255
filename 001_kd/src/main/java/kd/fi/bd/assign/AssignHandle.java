/*
 * Assigns accounts from a starting organization down its organization tree, under a distributed
 * lock keyed by the account table. handle first checks, for the starting org, that each account's
 * creating org is that org or one of its ancestors. doAssign then walks the tree level by level:
 * each child org runs an assigner chain on a ThreadService worker against its parent's context,
 * the level waits on a latch, and recursion continues only while no error is recorded. Errors
 * gather in the shared ctx message set, which decides the result, goes to the operation log and is
 * posted to the page cache.
 */
package kd.fi.bd.assign;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * 分配的核心逻辑
 *
 */
public class AssignHandle {

    private final static Log logger = LogFactory.getLog(AssignHandle.class);

    /**
     * Shared by handle, every recursion level and every worker thread; its error message set is
     * the one signal that stops descent and turns the result into failed.
     */
    private AssignCtx ctx;

    private IFormView view;

    /**
     * Child org ids whose worker task threw; doAssign skips recursing into them. Written from
     * worker threads.
     */
    private Set<Long> doNotAssignOrgs;

    public AssignHandle(AssignCtx ctx, IFormView view) {

        this.ctx = ctx;
        this.view = view;
        this.doNotAssignOrgs = new HashSet<>(10);
        // The page cache entry, keyed by page id plus a fixed suffix, holds the JSON of the data
        // ids being assigned; with a null view nothing is cached.
        if (view != null) {
            // 已分配的数据
            view.getPageCache().put(view.getPageId() + "asignedDatas", SerializationUtils.toJsonString(ctx.getDataIDs()));
        }
    }

    /**
     * Returns success, failed (account check errors, with their messages) or locking (the lock is
     * held elsewhere, with its description). Any other exception is logged, written to the
     * operation log with its stack trace and rethrown as KDBizException. refreshBaseDataUseRange
     * runs in every case, after try-with-resources has released the lock.
     */
    public AssignResult handle() {


        AssignResult assignResult = new AssignResult(AssignResult.ResultType.success);
        String lockMsg = String.format(ResManager.loadKDString("用户“%s”正在分配或取消分配中，请等待操作结束再进行分配",
                "AssignHandle_22", "fi-bd-common"), RequestContext.get().getUserName());

        // One lock per account table, so two assignments on the same table cannot overlap;
        // try-with-resources releases it when the block exits.
        String lockKey = "assignlock" + ctx.getAccountTableId();
        try (DLock dLock = DLock.create(lockKey, lockMsg);) {


            // tryLock does not wait: a held lock yields a locking result at once.
            if (dLock.tryLock()) {

                // The operation log is initialised here, before any entry is added and before any
                // persistLog call on the paths below.
                AccountOperationLogUtil.initRawOperationLog(ctx.getUseOrgid(), AccountOperationType.ASSIGN,
                        ctx.getAccountTableId(), new HashSet<Long>(ctx.getDataIDs()));
                AccountOperationLogUtil.setOperationLog(operationLog -> operationLog.setOrgIds(new HashSet<Long>(ctx.getOrgIds())));

                // 检查父组织的核算组织是否包含开始分配的组织
                OrgSingleAssignCtx pAssignCtx = buildAssignCtx(ctx.getUseOrgid());
                Map<String, OrgAcctParent> oapopMap = pAssignCtx.getOapopMap();
                // Throws on the first account whose creating org is outside the starting org's
                // ancestor chain, so at most one such message is reported; the catch below
                // persists the log and converts the exception.
                for (Map.Entry<String, OrgAcctParent> entry : oapopMap.entrySet()) {
                    OrgAcctParent oapop = entry.getValue();
                    if (!parentTreeContainsAssignOrg(oapop, pAssignCtx)) {
                        String useOrgName = BDUtil.getOrgById(ctx.getUseOrgid()).getString("name");
                        String tip = String.format(ResManager.loadKDString("%1$s科目：公司'%2$s'的%3$s科目的创建组织不再是现有核算组织的上级组织，请先对'%4$s'的%5$s科目进行版本化，然后再分配该科目。",
                                "MakeAssignExcuter_1", "fi-bd-formplugin"), oapop.getAcctNum(), useOrgName, oapop.getAcctNum(), useOrgName, oapop.getAcctNum());
                        OperationLogEntry entity = new OperationLogEntry(ctx.getUseOrgid(), oapop.getAcctId(),
                                AccountOperationType.ASSIGN, Boolean.FALSE);
                        entity.setLog(tip);
                        AccountOperationLogUtil.addLogEntryRow(entity);
                        ctx.getAcctCheckErrMsg().add(tip);
                        throw new Exception(tip);
                    }
                }
                // 开始分配
                doAssign(ctx.getUseOrgid());

                // 账号检查失败的情况
                if (ctx.getAcctCheckErrMsg().size() > 0) {

                    AccountOperationLogUtil.persistLog(ResManager.loadKDString("失败",
                            "UnAssignHandle_8", "fi-bd-common"));
                    assignResult.getMsgs().addAll(ctx.getAcctCheckErrMsg());
                    assignResult.setResultType(AssignResult.ResultType.failed);
                    return assignResult;

                }

                AccountOperationLogUtil.persistLog("");
            } else {

                assignResult.getMsgs().add(DLock.getLockInfo(lockKey).getDesc());
                assignResult.setResultType(AssignResult.ResultType.locking);
            }


        } catch (Exception e) {
            logger.error(e);
            AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(new ErrorCode("common", "%s"), e.getMessage());
        } finally {

            refreshBaseDataUseRange();
        }

        return assignResult;
    }

    /**
     * Runs a two-step assigner chain for orgId with no parent context and returns the filled
     * context; handle reads its oapop map and doAssign passes it to each child as the parent
     * context.
     */
    private OrgSingleAssignCtx buildAssignCtx(Long orgId) throws Exception {

        OrgSingleAssignCtx curAssignCtx = new OrgSingleAssignCtx(ctx);
        curAssignCtx.setUseOrgid(orgId);
        AccountAssigner accountAssigner = new AccountAssigner(curAssignCtx, null);
        IAccountAssign accountAssign = new BuildOrgAcctParentAndOtherParentsAssign();

        accountAssign.setNextAssigner(new BuildOrgAcctParents());
        accountAssigner.setAccountAssign(accountAssign);
        accountAssigner.assign();

        return curAssignCtx;
    }

    /**
     * Runs the assigner chain for every child of orgId in parallel, waits for all of them, then
     * recurses into each child in turn. An org with no children gives a zero-count latch, so await
     * returns at once and recursion ends. orgId must be a key of the tree map, or getChildIds
     * throws a NullPointerException.
     */
    private void doAssign(Long orgId) throws Exception {

        OrgSingleAssignCtx pAssignCtx = buildAssignCtx(orgId);
        Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = ctx.getAssignOrgTreeNodeMap();
        // 开始分配
        AssignOrgTreeNode assignOrgTreeNode = assignOrgTreeNodeMap.get(orgId);
        final Set<Long> childIds = assignOrgTreeNode.getChildIds();
        final CountDownLatch cdl = new CountDownLatch(childIds.size());
        // Besides logging, this fills ctx's org name map; it runs again at each recursion level.
        processExplain(assignOrgTreeNodeMap, orgId);
        // 继续分配

        String requestId = RequestContext.getOrCreate().getRequestId();

        for (final Long childId : childIds) {

            ThreadService.execute(() -> {

                try {
                    RequestContext.getOrCreate().setRequestId(requestId);
                    final OrgSingleAssignCtx childSingleAssignCtx = new OrgSingleAssignCtx(ctx);
                    childSingleAssignCtx.setUseOrgid(childId);
                    IAccountAssign accountAssign = new BuildOrgAcctParentAndOtherParentsAssign();

                    accountAssign.setNextAssigner(new BuildOrgAcctParents())
                            .setNextAssigner(new RemoveAlreadyAssignAcctId())
                            .setNextAssigner(new CheckOpAcctVersioned())
                            .setNextAssigner(new CheckOorgCreateSameAcctByNum())
                            .setNextAssigner(new MakeAssignExcuter());
                    // The child context is built fresh for childId, while pAssignCtx, built once
                    // for orgId, is passed to every child task at this level.
                    AccountAssigner accountAssigner = new AccountAssigner(childSingleAssignCtx, pAssignCtx);
                    accountAssigner.setAccountAssign(accountAssign);
                    accountAssigner.assign();

                } catch (Exception e) {

                    // A failing child is recorded rather than rethrown, so the other tasks and the
                    // latch still complete.
                    logger.error(e);
                    ctx.getAcctCheckErrMsg().add(e.getMessage());
                    logger.error(e.getMessage());

                    doNotAssignOrgs.add(childId);
                } finally {

                    // Counting down in finally makes await return even when a task throws.
                    cdl.countDown();
                }
            }, TaskType.FIBD_ACCOUNT_ASSIGN_TASK);
        }

        try {

            // Blocks until every child task has counted down; with three children the latch goes
            // 3, 2, 1, 0 in whatever order the tasks finish.
            cdl.await();
        } catch (InterruptedException e) {

            ctx.getAcctCheckErrMsg().add(e.getMessage());
            logger.error(e.getMessage());
            throw new KDBizException(new ErrorCode("common", "%s"), e.getMessage());
        }

        // The set is shared by the whole run, so an error recorded under an earlier sibling's
        // subtree also stops descent here, though this level's tasks have already run.
        if (ctx.getAcctCheckErrMsg().size() > 0) {

            //分配异常，本级停止往下级分配
            return;
        }

        // Depth-first: the first child's whole subtree is handled before the second child's level
        // starts.
        for (Long childId : childIds) {
            if (!doNotAssignOrgs.contains(childId))
                doAssign(childId);
        }

    }

    /**
     * True when the account has no creating org, or when that org is the context's use org or one
     * of its ancestors in the to-top-org tree map. The ctx parameter hides the field of the same
     * name.
     */
    private boolean parentTreeContainsAssignOrg(OrgAcctParent oapop, OrgSingleAssignCtx ctx) {

        Long useOrgId = ctx.getUseOrgid();
        Long assignOrgId = oapop.getCreateOrgId();
        logger.info("useOrgId:" + useOrgId + ",assignOrgId:" + oapop.toString());
        if (null == assignOrgId)
            return true;
        Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMapToTopOrg = ctx.getAssignCtx().getAssignOrgTreeNodeMapToTopOrg();

        return rescuMatch(assignOrgId, useOrgId, assignOrgTreeNodeMapToTopOrg);

    }

    /**
     * Walks upward one parent at a time. Example: chain 300 → 200 → 100 with creating org 100
     * compares 300, then 200, then 100 and returns true; with creating org 50 it reaches 100,
     * whose parent is null, and returns false.
     */
    private boolean rescuMatch(Long assignOrgId, Long useOrgId, Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMapToTopOrg) {

        if (assignOrgId.compareTo(useOrgId) == 0)
            return true;

        // 往上找的时候，是根据ctx上的数据来找的上级链， 如果不从业务库里获取数据，就会找不全 ，所以可能会出现根节点无父节点，但是还没有到核算组织的情况
        if (assignOrgTreeNodeMapToTopOrg.get(useOrgId) == null)
            return false;

        if (assignOrgTreeNodeMapToTopOrg.get(useOrgId).getParentId() == null) {
            return false;
        }

        Long parentOrgId = assignOrgTreeNodeMapToTopOrg.get(useOrgId).getParentId();

        return rescuMatch(assignOrgId, parentOrgId, assignOrgTreeNodeMapToTopOrg);
    }

    /**
     * Logs the org tree under rootId and the account number tree, and stores org names into ctx as
     * a side effect.
     */
    private void processExplain(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap, Long rootId) {

        orgTreeStructureExplain(assignOrgTreeNodeMap, rootId);
        acctTreeStructureExplain();
    }

    /**
     * 科目分配树，展示分配的科目情况
     */
    private void acctTreeStructureExplain() {

        Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = ctx.getAssignAcctountNumTreeNodeMap();


        // Top-level accounts are those with an empty parent number; they are logged first, then
        // each parent's children level by level.
        List<String> acctNumbers = accountNumTreeNodeMap.entrySet().stream()
                .filter(e -> StringUtils.isEmpty(e.getValue().getPnumber()))
                .map(x -> x.getValue().getNumber())
                .collect(() -> new ArrayList<>(10), (r, x) -> r.add(x), (left, right) -> left.addAll(right));

        explainTopAccts(acctNumbers);
        recuExplainChild(acctNumbers, accountNumTreeNodeMap);
    }

    /**
     * Logs one line for each account in acctNumbers with its children before descending into any
     * of them; each number must be a key of the map.
     */
    private void recuExplainChild(Collection<String> acctNumbers,
                                  Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap) {

        for (String acctNumber : acctNumbers) {

            AssignAccountNumTreeNode acctNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
            Set<String> childNumbers = acctNumTreeNode.getChildNumbers();
            explainAcctAndSubAccts(acctNumber, childNumbers);
        }

        for (String acctNumber : acctNumbers) {
            AssignAccountNumTreeNode acctNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
            Set<String> childNumbers = acctNumTreeNode.getChildNumbers();
            recuExplainChild(childNumbers, accountNumTreeNodeMap);
        }
    }

    private void explainTopAccts(List<String> acctNumbers) {

        // An empty parent marks the line as the top-level list.
        explainAcctAndSubAccts("", acctNumbers);
    }

    /**
     * Builds one log line. Example: parent 1001 with children 100101 and 100102 gives "pacctnumber
     * : 1001;acctNumber : 100101,acctNumber : 100102;" once the trailing comma becomes a
     * semicolon; a null or empty collection gives "no child".
     */
    private void explainAcctAndSubAccts(String parentAcct, Collection<String> acctNumbers) {

        StringBuilder acctNumExplainBuilder = new StringBuilder();
        if (StringUtils.isEmpty(parentAcct))
            acctNumExplainBuilder.append("top level acct : ");
        else {
            acctNumExplainBuilder.append("pacctnumber : ").append(parentAcct).append(";");
        }

        if (null != acctNumbers && !acctNumbers.isEmpty()) {

            for (String acctNum : acctNumbers) {
                acctNumExplainBuilder.append("acctNumber : ").append(acctNum).append(",");
            }

            if (acctNumExplainBuilder.length() > 0)
                acctNumExplainBuilder.deleteCharAt(acctNumExplainBuilder.length() - 1).append(";");
        } else {
            acctNumExplainBuilder.append("no child");
        }

        logger.info(acctNumExplainBuilder.toString());

    }

    /**
     * 组织分配树，展示分配的组织情况
     *
     * @param assignOrgTreeNodeMap 分配组织树
     */
    private void orgTreeStructureExplain(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap, Long orgId) {

        Map<Long, String> orgNameMap = new HashMap<>(assignOrgTreeNodeMap.size());
        // 一次从数据库捞取组织id，name，再Map解析
        buildOrgIdNameMap(assignOrgTreeNodeMap, orgNameMap);
        // The root is logged with parent id 0, since it has no parent in this walk.
        buildOrgExplainInfo(true, orgId, Long.parseLong("0"), orgNameMap);
        recuExplainChild(orgId, orgNameMap, assignOrgTreeNodeMap);
        // Names are kept in ctx; later calls add to or overwrite these entries.
        ctx.getOrgNameMap().putAll(orgNameMap);
    }

    /**
     * One bos_org query covers every org in the tree map, not only the subtree under the current
     * org.
     */
    private void buildOrgIdNameMap(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap, Map<Long, String> orgNameMap) {
        final Set<Long> orgExcuteOrgid = buildExcuteOrgIdSets(assignOrgTreeNodeMap);
        QFilter orgFilter = new QFilter("id", "in", orgExcuteOrgid);
        DynamicObject[] orgNames = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[]{orgFilter});

        for (DynamicObject orgName : orgNames) {

            orgNameMap.put(orgName.getLong("id"), orgName.getString("name"));
        }
    }

    /**
     * 递归解析组织分配树
     *
     * @param orgId                组织id
     * @param orgNameMap           组织id-name映射关系
     * @param assignOrgTreeNodeMap 组织树对象
     */
    private void recuExplainChild(Long orgId, Map<Long, String> orgNameMap, Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {

        AssignOrgTreeNode assignOrgTreeNode = assignOrgTreeNodeMap.get(orgId);
        Set<Long> childTreeNodes = assignOrgTreeNode.getChildIds();

        for (Long treeID : childTreeNodes) {

            buildOrgExplainInfo(false, treeID, orgId, orgNameMap);
        }

        for (Long childNode : childTreeNodes) {

            recuExplainChild(childNode, orgNameMap, assignOrgTreeNodeMap);
        }
    }

    /**
     * A name missing from orgNameMap prints as null.
     */
    private void buildOrgExplainInfo(boolean isroot, Long orgId, Long parentId, Map<Long, String> orgNameMap) {

        StringBuilder strBuild = new StringBuilder();
        if (isroot)
            strBuild.append("assignOrgTreeNodeMap root : ");
        else
            strBuild.append("assignOrgTreeNodeMap node : ");

        strBuild.append("parentId : ").append(parentId).append(";")
                .append("parentname : ").append(orgNameMap.get(parentId)).append(";")
                .append("id : ").append(orgId).append(";")
                .append("name : ").append(orgNameMap.get(orgId)).append(";");

        logger.info(strBuild.toString());
    }

    /**
     * Copies the tree map's keys into a new set for the id filter.
     */
    private Set<Long> buildExcuteOrgIdSets(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {

        final Set<Long> orgExcuteOrgid = new HashSet<>(assignOrgTreeNodeMap.size());
        for (Map.Entry<Long, AssignOrgTreeNode> orgEntry : assignOrgTreeNodeMap.entrySet()) {

            orgExcuteOrgid.add(orgEntry.getKey());
        }

        return orgExcuteOrgid;
    }

    /**
     * Any exception is logged and swallowed, so it cannot replace the exception handle throws from
     * its catch block. When the system property check is on, each org's bd_accountview filter
     * cache is cleared and its use range refreshed one org at a time, reusing a one-element list.
     */
    private void refreshBaseDataUseRange() {

        try {
            if (AccountVersionUtil.isRebuildDataUseRangeSystemProperty()) {
                List<Long> orgIds = ctx.getOrgIds();
                List<Long> singletonList = new ArrayList<>(1);
                BaseDataService baseDataService = new BaseDataService();
                for (Long orgId : orgIds) {
                    singletonList.clear();
                    singletonList.add(orgId);
                    baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
                    BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
                }
            }

            final Set<String> acctCheckErrMsg = ctx.getAcctCheckErrMsg();

            if (view != null) {
                // The page reads msg (JSON of the error set, or null when there are none) and the
                // finish mark to learn the outcome; both are written whenever a view exists, even
                // on the locking path.
                view.getPageCache().put("msg", acctCheckErrMsg.size() > 0 ? JSONObject.toJSONString(acctCheckErrMsg) : null);
                view.getPageCache().put("mark", "finish");
            }

        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

}
