/*
 * Cancels the assignment of accounts of one account table from organizations. At construction, the
 * context's map of org to account number is widened. For each org, it looks up the use
 * registrations of the requested numbers, then recursively follows registrations that this org
 * assigned, to add lower orgs and their account ids. handle() runs a check and keeps a per-org
 * copy of the map. It then unassigns level by level, starting from the leaf orgs of the assignment
 * tree: each level runs on pool threads and is awaited before moving to the parents. Finally it
 * writes one operation-log entry per org and account. All workers share the one UnAssignCtx, and
 * the page cache is always given the error list and a finish mark.
 */
package kd.fi.bd.assign.unassign;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * description: 取消分配组织处理类
 *
 */
public class UnAssignHandle {

    private static final Log logger = LogFactory.getLog(UnAssignHandle.class);

    private IFormView view;
    /**
     * Passed into every per-org OrgSingleAssignCtx, so worker threads read and write the same
     * context.
     */
    private UnAssignCtx assignCtx;


    /**
     * Discovery failures are logged and their message joins the check errors the view is given;
     * the handler is still built, with whatever part of the org-to-account map was filled before
     * the error.
     */
    public UnAssignHandle(UnAssignCtx assignCtx, IFormView view) {
        this.assignCtx = assignCtx;
        this.view = view;
        try {
            // The org-to-account map is widened before assignCtx.init() is called.
            buildUnAssignDatas();
            assignCtx.init();
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("分配组织报错，报错信息：%s", "UnAssignHandle_9", "fi-bd-common"), e.getMessage());
            assignCtx.getAcctCheckErrMsg().add(msg);
            // Puts the finish marker and the check errors, this one among them, into the page
            // cache even when setup fails, so the view is not left waiting.
            refreshBaseDataUseRange();
            logger.error(msg, e);
        }
    }


    private void buildUnAssignDatas() {
        findAllAssign();
    }

    /**
     * 构建 要取消分配的 账号与组织
     */
    private void findAllAssign() {
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
        for (Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDatasEntry : orgAndDatas.entrySet()) {
            Long orgId = orgAndDatasEntry.getKey();
            Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
            findAllAssignByOrg(orgId, datasMap);
        }
    }

    /**
     * 根据组织id和取消分配的账号，递归查找所有要取消分配的组织【下级组织】
     *
     * @param orgId    父组织id
     * @param datasMap 组织取消账号和账号集合
     */
    private void findAllAssignByOrg(Long orgId, Map<String, OrgAccountInfo> datasMap) {
        Set<String> numbers = datasMap.keySet();
        // An empty number set returns early, which also keeps an empty IN list out of the SQL.
        if (null == numbers || numbers.size() == 0) {
            return;
        }

        long accountTableId = assignCtx.getAccountTableId();
        List<Object> ups = new ArrayList<>(10);
        StringBuilder useRegSqlByNumber = new StringBuilder();
        useRegSqlByNumber.append(" select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid, acct.fnumber ");
        useRegSqlByNumber.append(" from T_BD_AccountUseReg reg ");
        useRegSqlByNumber.append(" left join t_bd_account acct on reg.FDATAID = acct.fid ");
        useRegSqlByNumber.append(" where acct.faccounttableid = ? ");
        // Parameters are added in placeholder order: table id, org id, then the numbers in the
        // same key-set order used to write the "?" marks.
        ups.add(accountTableId);

        useRegSqlByNumber.append(" and reg.fuseorgid = ? ");
        ups.add(orgId);

        useRegSqlByNumber.append(" and acct.fnumber in ( ");
        numbers.forEach(k -> useRegSqlByNumber.append("?,"));
        ups.addAll(numbers);
        // With numbers {1001, 1002} the text becomes "in ( ?,?," and then "in ( ?,?)".
        useRegSqlByNumber.deleteCharAt(useRegSqlByNumber.length() - 1).append(")");// 去除最后一个逗号
        // Groups the matching rows by account number; one number can match several rows, so the
        // ids are gathered in a set.
        Map<String, Set<Long>> queryRs = DB.query(DBRoute.of("fi"), useRegSqlByNumber.toString(), ups.toArray(), (ResultSet rs) -> {
            Map<String, Set<Long>> datas = new HashMap<>(16);
            while (rs.next()) {
                long fdataid = rs.getLong("fdataid");
                String fnumber = rs.getString("fnumber");
                datas.computeIfAbsent(fnumber, k -> new HashSet<>(16)).add(fdataid);
            }
            return datas;
        });


        for (Map.Entry<String, Set<Long>> queryRsEntry : queryRs.entrySet()) {
            String number = queryRsEntry.getKey();
            Set<Long> dataIds = queryRsEntry.getValue();
            // The org name is loaded from bos_org only the first time an org id is seen, then
            // reused from the shared use-org map.
            String orgName = assignCtx.getUseOrgs().computeIfAbsent(orgId, (id) ->
                    BusinessDataServiceHelper.loadSingle(id, "bos_org").getString("name"));
            OrgAccountInfo orgAccountInfo = datasMap.computeIfAbsent(number, (k) ->
                    new OrgAccountInfo(orgId, orgName, k));
            // Ids are added to the entry already in the map for that number; a new entry is made
            // only if the number is absent.
            orgAccountInfo.getAccountIds().addAll(dataIds);
        }

        /**
         *  根据当前组织取消的账号，查找所有下级组织的同名账号
         */
        Set<Long> dataIds = new HashSet<>(10);
        // Unions the ids of every number of this org, including ids that were already in the
        // entries before the query.
        for (Map.Entry<String, OrgAccountInfo> datasMapEntry : datasMap.entrySet()) {
            OrgAccountInfo value = datasMapEntry.getValue();
            dataIds.addAll(value.getAccountIds());
        }
        recursiveDatas(orgId, dataIds);
    }

    /**
     * Finds the registrations that orgId made for the given account ids, meaning the orgs it
     * assigned them to. Each using org and number is added to the shared map, and the search then
     * recurses into each such org. Example: A assigned account 10 to B, and B assigned it to C.
     * recursiveDatas(A,{10}) adds B, then recursiveDatas(B,{10}) adds C, and the search under C
     * finds nothing.
     */
    private void recursiveDatas(Long orgId, Set<Long> dataIds) {
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
        List<Object> params = new ArrayList<>(10);
        StringBuilder sql = new StringBuilder();
        sql.append(" select reg.fdataid,reg.fuseorgid,reg.fassignorgid,a.fnumber ");
        sql.append(" from T_BD_AccountUseReg reg");
        sql.append(" left join T_BD_Account a on a.fid=reg.fdataid ");
        sql.append(" where reg.fassignorgid = ? ");
        params.add(orgId);
        sql.append(" and reg.fdataid in ( ");
        dataIds.forEach(k -> sql.append("?,"));
        sql.deleteCharAt(sql.length() - 1).append(" ) ");// 去除最后一个逗号
        params.addAll(dataIds);
        Map<Long, Map<String, Set<Long>>> assignOrgDataSetRs = DB.query(DBRoute.of("fi"), sql.toString(), params.toArray(), (resultSet) -> {
            Map<Long, Map<String, Set<Long>>> assignOrgDatas = new HashMap<>(16);
            while (resultSet.next()) {
                long fdataid = resultSet.getLong("fdataid");
                long fuseorgid = resultSet.getLong("fuseorgid");
                String fnumber = resultSet.getString("fnumber");
                assignOrgDatas.computeIfAbsent(fuseorgid, (k) -> new HashMap<>(16))
                        .computeIfAbsent(fnumber, (k) -> new HashSet<>(10)).add(fdataid);
            }
            return assignOrgDatas;
        });


        // No further assignments below this org, so the recursion stops here.
        if (null == assignOrgDataSetRs || assignOrgDataSetRs.size() == 0) {
            return;
        }
        for (Map.Entry<Long, Map<String, Set<Long>>> assignOrgDataSetRsEntry : assignOrgDataSetRs.entrySet()) {
            Long nOrgId = assignOrgDataSetRsEntry.getKey();
            Map<String, Set<Long>> assigDatasMap = assignOrgDataSetRsEntry.getValue();
            for (Map.Entry<String, Set<Long>> assigDatasMapEntry : assigDatasMap.entrySet()) {
                String aNumber = assigDatasMapEntry.getKey();
                Set<Long> ADataIds = assigDatasMapEntry.getValue();
                for (Long aDataId : ADataIds) {
                    String orgName = assignCtx.getUseOrgs().computeIfAbsent(nOrgId, (id) ->
                            BusinessDataServiceHelper.loadSingle(id, "bos_org").getString("name"));
                    // Lower orgs are keyed by the using org, so an org reached through two parents
                    // collects ids under one entry per number.
                    OrgAccountInfo orgAccountInfo = orgAndDatas.computeIfAbsent(nOrgId, (k) ->
                            new HashMap<>(16)).computeIfAbsent(aNumber, (k) ->
                            new OrgAccountInfo(nOrgId, orgName, aNumber));
                    orgAccountInfo.getAccountIds().add(aDataId);
                }
            }
        }

        for (Map.Entry<Long, Map<String, Set<Long>>> assignOrgDataSetRsEntry : assignOrgDataSetRs.entrySet()) {
            Long aOrgId = assignOrgDataSetRsEntry.getKey();
            Map<String, Set<Long>> aDatas = assignOrgDataSetRsEntry.getValue();
            Set<Long> aDataIds = new HashSet<>(10);
            for (Map.Entry<String, Set<Long>> aDatasEntry : aDatas.entrySet()) {
                aDataIds.addAll(aDatasEntry.getValue());
            }
            // 死循环，退出条件
            if (aOrgId.compareTo(orgId) == 0) {
                continue;
            }
            recursiveDatas(aOrgId, aDataIds);
        }
    }


    public void handle() {
        try {
            //构建取消日志上下文
            AccountOperationLogUtil.setOperationLog(operationLog -> operationLog.setOrgIds(assignCtx.getOrgIds()));
            // 1、取消分配校验
            new CheckUnAssignRes()
                    .process(assignCtx);

            // 2、 取消分配，先取组织树中的末级组织
            Map<Long, AssignOrgTreeNode> orgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
            // Leaves are nodes with no child ids; unassigning starts from them so that lower orgs
            // are handled before their parents.
            List<Long> orgIds = orgTreeNodeMap
                    .entrySet()
                    .stream()
                    // 过滤组织树中的末级树，只剩组织树中的末层
                    .filter(e -> e.getValue().getChildIds().size() == 0)
                    // 获取末层的组织id
                    .map(x -> x.getValue().getId())
                    // 将末层id映射到一个list
                    .collect(() -> new ArrayList<>(10), (r, x) -> r.add(x), (left, right) -> left.addAll(right));

            // The context's use org is not treated as a leaf, and doUnAssign also stops climbing
            // when it reaches it.
            orgIds.remove(assignCtx.getUseOrgid());

            // 2.1、存储每个组织要取消分配的账号信息
            for (Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDataEntry : assignCtx.getOrgAndDatas().entrySet()) {
                Long key = orgAndDataEntry.getKey();
                Map<String, OrgAccountInfo> value = orgAndDataEntry.getValue();
                // new HashMap copies only the inner map. The OrgAccountInfo objects stay shared,
                // so any message set on them is seen when the log is written.
                assignCtx.getDataInfoMap().put(key, new HashMap<>(value));
            }

            // 3、 开启多线程,开始取消分配
            doUnAssign(orgIds);

            // 4、 记录取消日志
            /// 记录取消失败账号，取消成功账号
            AccountOperationLogUtil.setOperationLog(operationLog -> {
                List<OperationLogEntry> entryEntity = operationLog.getEntryEntity();
                boolean success = true;
                for (Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDataEntry : assignCtx.getDataInfoMap().entrySet()) {
                    Long orgId = orgAndDataEntry.getKey();
                    for (Map.Entry<String, OrgAccountInfo> accountInfoEntry : orgAndDataEntry.getValue().entrySet()) {
                        OrgAccountInfo accountInfo = accountInfoEntry.getValue();
                        Long accountId = 0L;
                        for (Long dataId : assignCtx.getDataIDs()) {
                            if (accountInfo.getAccountIds().contains(dataId)) {
                                accountId = dataId;
                                break;
                            }
                        }
                        OperationLogEntry entry = new OperationLogEntry(orgId, accountId, AccountOperationType.UNASSIGN, StringUtils.isEmpty(accountInfo.getMsg()));
                        entry.setLog(accountInfo.getMsg());
                        entryEntity.add(entry);
                        if (success && StringUtils.isNotEmpty(accountInfo.getMsg())) {
                            success = false;
                        }
                    }
                }
                operationLog.setLog(success ? ResManager.loadKDString("成功", "UnAssignHandle_7", "fi-bd-common") :
                        ResManager.loadKDString("失败", "UnAssignHandle_8", "fi-bd-common"));
            });
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("分配组织报错，报错信息：%s", "UnAssignHandle_9", "fi-bd-common"), e.getMessage());
            logger.error(msg, e);
        } finally {
            // Runs on success and on failure, so the view always gets the finish mark.
            refreshBaseDataUseRange();
        }
    }


    /**
     * 根据组织id并行取消分配，完成后再逐级处理其上级组织
     *
     * @param orgIds 组织id
     */
    public void doUnAssign(List<Long> orgIds) {
        // An empty level ends the upward climb.
        if (null == orgIds || orgIds.size() == 0) {
            return;
        }
        Set<Long> parentOrgIds = new HashSet<>(10);
        // One count per org. countDown sits in finally, so await returns even when an org's task
        // throws.
        CountDownLatch cdl = new CountDownLatch(orgIds.size());
        // The request id is read on the calling thread and set on each worker, so pool threads
        // carry the same request id.
        String requestId = RequestContext.getOrCreate().getRequestId();
        for (Long orgId : orgIds) {
            ThreadService.execute(() -> {
                        RequestContext.getOrCreate().setRequestId(requestId);
                        try {
                            doUnAssign(orgId);
                        } catch (Exception e) {
                            // A failing org is logged with its name and stack trace and is not
                            // rethrown; the other orgs of the level still run.
                            String printError = ExceptionUtils.getExceptionStackTraceMessage(e);
                            String msg = String.format(
                                    ResManager.loadKDString("分配组织报错，组织名称：%1$s,报错信息：%2$s",
                                            "UnAssignHandle_10", "fi-bd-common"), assignCtx.getUseOrgs().get(orgId), e.getMessage());
                            logger.error(msg + printError);
                        } finally {
                            cdl.countDown();
                        }
                    },
                    TaskType.FIBD_ACCOUNT_UNASSIGN_TASK
            );

        }
        try {
            cdl.await();
        } catch (InterruptedException e) {
            String msg = String.format(ResManager.loadKDString("分配组织报错，报错信息：%s", "UnAssignHandle_9", "fi-bd-common"), e.getMessage());
            logger.error(msg, e);
        }

        Map<Long, AssignOrgTreeNode> orgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();

        // Parents go into a set, so a parent shared by several children is processed once. Null
        // parents and the use org itself are left out. Example: leaves C1 and C2 with parent B,
        // whose parent is the use org: the levels are {C1, C2}, then {B}, then empty.
        for (Long orgId : orgIds) {
            AssignOrgTreeNode assignOrgTreeNode = orgTreeNodeMap.get(orgId);
            if (null == assignOrgTreeNode) {
                continue;
            }

            Long parentId = assignOrgTreeNode.getParentId();
            if (parentId == null || parentId.longValue() == assignCtx.getUseOrgid().longValue()) {
                continue;
            }
            parentOrgIds.add(parentId);
        }


        // Recursion moves one tree level up per call, and each level waits for the one below to
        // finish.
        doUnAssign(new ArrayList<>(parentOrgIds));
    }

    public void doUnAssign(Long orgId) {
        // Each org gets its own OrgSingleAssignCtx wrapped around the shared context.
        OrgSingleAssignCtx orgSingleAssignCtx = new OrgSingleAssignCtx(assignCtx, orgId);

        ///0.构建业务组织和核算账簿关系
        IUnAssign unAssign = new BuildOrgAcctParentAndOtherParents();

        ///1. 构建业务组织和核算账簿的上级关系
        unAssign.setNextUnAssign(new BuildOrgAcctParents())

                ///2.执行取消分配
                .setNextUnAssign(new UnAssignExcuter());


        // The runner starts the chain at its head: first the org and book relations, then their
        // parents, then the unassign itself.
        UnAssigner unAssigner = new UnAssigner(orgSingleAssignCtx);
        unAssigner.setUnAssign(unAssign);
        unAssigner.doUnAssign();
    }

    // 刷新基础资料的使用范围
    private void refreshBaseDataUseRange() {
        // Only when the rebuild property is on: for each org, the filter cache of bd_accountview
        // is cleared and its use range refreshed. This is done one org at a time, reusing a single
        // one-element list.
        if (AccountVersionUtil.isRebuildDataUseRangeSystemProperty()) {
            Set<Long> orgIds = assignCtx.getOrgIds();
            List<Long> singletonList = new ArrayList<>(1);

            BaseDataService baseDataService = new BaseDataService();
            for (Long orgId : orgIds) {
                singletonList.clear();
                singletonList.add(orgId);
                baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
                BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
            }
        }

        Set<String> acctCheckErrMsg = assignCtx.getAcctCheckErrMsg();
        // "msg" holds the check errors as a JSON array, or null when there are none. "mark" is
        // written after it.
        view.getPageCache().put("msg", acctCheckErrMsg.size() > 0 ? JSONObject.toJSONString(acctCheckErrMsg) : null);
        view.getPageCache().put("mark", "finish");
    }
}
