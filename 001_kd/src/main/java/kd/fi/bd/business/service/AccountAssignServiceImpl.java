/*
 * Assigns accounts from the bd_accountview entity to organizations and removes such assignments.
 * doAssign validates the request, takes a distributed lock per account table, and runs AssignTask
 * jobs on a thread pool starting from the children of the assigning org. It then waits until the
 * shared future queue is empty, and may refresh use-range caches afterwards. doUnAssign turns
 * per-org account numbers into ids and runs doUnAssignValidator, which starts the operation log
 * and chains checkSubAccts, checkSubOrgDis and a versioning query; it then fills an UnAssignCtx
 * and hands it to UnAssignHandle. Validators report through the shared AssignResult by adding a
 * message and setting the type to failed, and callers stop as soon as the type is no longer
 * success.
 */
package kd.fi.bd.business.service;

import static kd.fi.bd.assign.AssignResult.ResultType.failed;
import static kd.fi.bd.assign.AssignResult.ResultType.success;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.assign.AssignCtx;
import kd.fi.bd.assign.AssignResult;
import kd.fi.bd.assign.unassign.OrgAccountInfo;
import kd.fi.bd.assign.unassign.UnAssignCtx;
import kd.fi.bd.assignv2.AssignTask;
import kd.fi.bd.assignv2.unassign.UnAssignHandle;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.interfaces.service.IAccountAssignService;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BillParamUtil;

public class AccountAssignServiceImpl implements IAccountAssignService {

    private static final Log logger = LogFactory.getLog(AccountAssignServiceImpl.class);

    public static final String UNASSIGN_PERM = "80513209000000ac";

    /**
     * The result starts as success and keeps that type only if validation passes, the lock is
     * taken and every awaited task finishes; otherwise it ends as failed or locking, with messages
     * attached.
     */
    @Override
    public AssignResult doAssign(long assignOrgid, List<Long> toOrgIds, List<Long> accountIds) {

        AssignResult assignResult = new AssignResult(success);
        doAssignValidator(assignOrgid, toOrgIds, accountIds, assignResult);
        if (success != assignResult.getResultType()) {
            return assignResult;
        }
        // Only the first account is loaded, to read the control strategy for the context. This is
        // enough because doAssignValidator has already required every selected account to share
        // one strategy.
        DynamicObject accountObj = BusinessDataServiceHelper.loadSingle(
            accountIds.get(0), "bd_accountview");

        AssignCtx ctx = new AssignCtx(assignOrgid, toOrgIds, accountIds,
            accountObj.getString("ctrlstrategy"));
        String lockMsg = String.format(
                ResManager.loadKDString("用户“%s”正在分配或取消分配中，请等待操作结束再进行分配",
                        "AssignHandle_22",
                        "fi-bd-common"),
                RequestContext.get().getUserName());
        // The lock key depends only on the account table id, so two assign calls on the same table
        // exclude each other whatever orgs they target. A caller that cannot take the lock is not
        // blocked: it gets the locking type and the current holder's description instead.
        String lockKey = "assignlock" + ctx.getAccountTableId();
        try (DLock dLock = DLock.create(lockKey, lockMsg)) {
            if (dLock.tryLock()) {
                // The operation log is started before any task runs, so the tasks and the final
                // persistLog work on the same log; the target org ids are stored as a new set.
                AccountOperationLogUtil.initRawOperationLog(ctx.getUseOrgid(),
                        AccountOperationType.ASSIGN,
                        ctx.getAccountTableId(),
                        new HashSet<>(ctx.getDataIDs()));
                AccountOperationLogUtil.setOperationLog(operationLog -> operationLog.setOrgIds(new HashSet<>(ctx.getOrgIds())));
                // The same queue is passed into every AssignTask, so a task can append further
                // futures; the wait loop below drains both the initial futures and any appended
                // ones.
                Queue<Future> futures = new LinkedList<>();
                Set<Long> childIds = ctx.getAssignOrgTreeNodeMap()
                        .get(ctx.getUseOrgid())
                        .getChildIds();

                // One task is submitted per child id of the assigning org's node in the assign org
                // tree. For example, an org with children 11 and 12 starts two tasks, and any
                // deeper levels are left to those tasks.
                for (Long childId : childIds) {
                    futures.add(ThreadService.submit(
                            new AssignTask(ctx, childId, futures),
                            TaskType.FIBD_ACCOUNT_ASSIGN_TASK
                    ));
                }

                // 等待所有分配任务（包括任务中追加的任务）执行完毕
                while (futures.peek() != null) {
                    // get() blocks until that task ends and rethrows a task failure as
                    // ExecutionException. That ends the wait at once and jumps to the handler
                    // below, leaving any futures still queued unawaited.
                    futures.poll().get();
                }

                // 存在错误信息时以“失败”记录日志
                AccountOperationLogUtil.persistLog(ctx.getAcctCheckErrMsg().size() > 0 ?
                        ResManager.loadKDString("失败", "UnAssignHandle_8",
                        "fi-bd-common") : "");

            } else {
                assignResult.getMsgs().add(DLock.getLockInfo(lockKey).getDesc());
                assignResult.setResultType(AssignResult.ResultType.locking);
            }

        } catch (ExecutionException e) {
            logger.error(e);
            // 出现异常后，记录日志，并记录详细的异常信息
            AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));

            // 如果是业务异常，则设置为错误消息为业务异常描述，其他异常则直接使用异常中的消息即可
            String message = e.getMessage();
            // A task failure arrives wrapped. When its cause is a KDBizException, the cause's own
            // message replaces the wrapper's, so the caller sees the business text.
            Throwable cause = e.getCause();
            if (cause instanceof KDBizException) {
                message = cause.getMessage();
            }
            // The message is recorded both in the context's error list and in the returned result,
            // and the type becomes failed.
            ctx.getAcctCheckErrMsg().add(message);
            assignResult.getMsgs().add(message);
            assignResult.setResultType(AssignResult.ResultType.failed);
        } catch (Exception e) {
            // Any other exception is logged, and its full stack trace is persisted to the
            // operation log; its raw message is returned and the type becomes failed.
            logger.error(e);

            // 出现异常后，记录日志，并记录详细的异常信息
            AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));

            ctx.getAcctCheckErrMsg().add(e.getMessage());
            assignResult.getMsgs().add(e.getMessage());
            assignResult.setResultType(AssignResult.ResultType.failed);
        } finally {
            try {
                // This runs whether assignment succeeded, failed or never took the lock. When the
                // system property is set, each target org's account filter cache is cleared and
                // its use range is rebuilt, one org per call through the reused one-element list.
                // Errors here are only logged, so they cannot change the returned result.
                if (AccountVersionUtil.isRebuildDataUseRangeSystemProperty()) {
                    List<Long> orgIds = ctx.getOrgIds();
                    List<Long> singletonList=new ArrayList<>(1);
                    BaseDataService baseDataService = new BaseDataService();
                    for (Long orgId : orgIds) {
                        singletonList.clear();
                        singletonList.add(orgId);
                        baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
                        BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        return assignResult;
    }

    /**
     * The map's key is the org losing the accounts and its value is that org's account numbers in
     * the given table; the caller gets the validator's or the handler's outcome.
     */
    @Override
    public AssignResult doUnAssign(long excuteOrgid, long accountTableId,
            Map<Long, Set<String>> unAssignOrgAndAccountNum) {
        AssignResult assignResult = new AssignResult(success);

        //获取执行组织下满足条件的科目范围
        Set<Long> dataIDs = new HashSet<>(16);
        List<QFilter> otherFilters = new ArrayList<>(1);
        QFilter numberFilter = null;
        // Each org's numbers are resolved to ids within that org's view of the table, and the ids
        // of all orgs are merged into one set, so an id found through two orgs is kept once.
        for (Map.Entry<Long, Set<String>> entry : unAssignOrgAndAccountNum.entrySet()) {
            numberFilter = new QFilter("number", "in", entry.getValue());
            // The one-element filter list is reused for every org, so it is cleared before each
            // query.
            otherFilters.clear();
            otherFilters.add(numberFilter);
            Set<Long> ids = AccountUtils.queryAccountIds(entry.getKey(),
                    accountTableId, otherFilters);
            dataIDs.addAll(ids);
        }

        // When no selected number matches an account for its org, or the map is empty, the call
        // fails here, before the operation log is started.
        if (dataIDs.size() == 0) {
            assignResult.getMsgs().add(ResManager.loadKDString("请选择要取消分配的数据。",
                    "AssignQueryHelper_1",
                    "fi-bd-formplugin"));
            assignResult.setResultType(failed);
            return assignResult;
        }

        // 进行取消分配校验
        doUnAssignValidator(excuteOrgid, accountTableId, unAssignOrgAndAccountNum,
                dataIDs, assignResult);
        if (success != assignResult.getResultType()) {
            return assignResult;
        }

        // The context is built only after every check has passed.
        UnAssignCtx unAssignCtx = new UnAssignCtx();
        unAssignCtx.setUseOrgid(excuteOrgid);
        unAssignCtx.setAccountTableId(accountTableId);
        unAssignCtx.getDataIDs().addAll(dataIDs);

        //构造取消分配上下文信息
        for (Map.Entry<Long, Set<String>> entry : unAssignOrgAndAccountNum.entrySet()) {
            Set<String> numbers = entry.getValue();
            Long orgId = entry.getKey();

            // The org is read from the cache and its name is used both for the org-name map and
            // for each OrgAccountInfo.
            DynamicObject targetOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId,
                    "bos_org",
                    "id,number,name");
            // Map keys are distinct, so each org enters useOrgs and the orgIds list once.
            unAssignCtx.getUseOrgs().computeIfAbsent(orgId, k -> {
                return targetOrg.getString("name");
            });
            unAssignCtx.getOrgIds().add(orgId);

            for (String number : numbers) {
                OrgAccountInfo orgAccountInfo = new OrgAccountInfo(orgId,
                        targetOrg.getString("name"), number);
                // orgAndDatas is org id, then account number, then info; numbers come from a Set,
                // so each number is stored once per org.
                unAssignCtx.getOrgAndDatas()
                        .computeIfAbsent(orgId, k -> {
                            return new HashMap<>();
                        })
                        .put(number, orgAccountInfo);
            }
        }

        //执行取消分配
        AssignResult unAssignResult = new UnAssignHandle(unAssignCtx).handle();
        assignResult.setResultType(unAssignResult.getResultType());
        assignResult.getMsgs().addAll(unAssignResult.getMsgs());

        return assignResult;
    }

    /**
     * @Description: 分配前置条件校验：
     * 1.组织、科目是否为空
     * 2.科目状态、启用情况
     * 3.自由分配数据是否合法
     * 4.符合条件的数据是否包含叶子科目
     */
    private void doAssignValidator(long assignOrgid, List<Long> toOrgIds,
            List<Long> accountIds,
            AssignResult assignResult) {
        // 1.校验被分配组织
        if (toOrgIds == null || toOrgIds.size() == 0) {
            // The checks run in a fixed order and each returns on its first failure, so a failed
            // result carries exactly one message.
            assignResult.getMsgs()
                    .add(ResManager.loadKDString("被分配组织不能为空，请选择分配组织进行分配。",
                            "AccountAssignServiceImpl_0",
                            "fi-bd-common"));
            assignResult.setResultType(failed);
            return;
        }

        // 2.校验分配科目
        // 2.1科目为空
        if (accountIds == null || accountIds.size() == 0) {
            assignResult.getMsgs()
                    .add(ResManager.loadKDString("分配科目不能为空，请选择分配科目进行分配。",
                            "AccountAssignServiceImpl_1",
                            "fi-bd-common"));
            assignResult.setResultType(failed);
            return;
        }

        // 2.2 科目状态、是否启用、符合条件的数据是否包含叶子科目
        String selectFields =
                "id, ctrlstrategy, status, createorg ,enable ,number,masterid, isleaf";
        // Ids that do not exist are simply absent from dyCol, so a list of only unknown ids fails
        // with the same text as an empty list.
        QFilter idFilter = new QFilter("id", "in", accountIds);
        DynamicObjectCollection dyCol = QueryServiceHelper.query("bd_accountview",
                selectFields, new QFilter[] { idFilter });
        if (dyCol.isEmpty()) {
            assignResult.getMsgs().add(ResManager.loadKDString("分配科目不能为空，请选择分配科目进行分配。",
                    "AccountAssignServiceImpl_1",
                    "fi-bd-common"));
            assignResult.setResultType(failed);
            return;
        }

        // 校验自由分配数据是否合法
        for (DynamicObject dynamicObject : dyCol) {
            // For strategy codes "2" and "4" the assigning org must be the account's createorg;
            // the first account that breaks this ends validation, and its number is named in the
            // message.
            if (("2".equals(dynamicObject.getString("ctrlstrategy")) ||
                    "4".equals(dynamicObject.getString("ctrlstrategy")))
                    && assignOrgid != dynamicObject.getLong("createorg")) {
                assignResult.getMsgs().add(String.format(ResManager.loadKDString("分配策略为自由分配，当前组织不是“%1$s”数据的创建组织，无法分配。",
                        "AccountAssignServiceImpl_2",
                        "fi-bd-common"), dynamicObject.getString("number")));
                assignResult.setResultType(failed);
                return;
            }
        }

        // 判断当前选中的全部数据是否一致
        String ctrlstrategy = dyCol.get(0)
                .getString("ctrlstrategy");

        // 校验数据启用情况，以及控制策略是否相同
        for (int i = 0; i < dyCol.size(); i++) {
            // 是否被禁用，禁用科目不可分配
            if (!"1".equalsIgnoreCase(dyCol.get(i)
                    .getString("enable"))) {
                // The first row's strategy is the reference. Each row is checked for enable equal
                // to "1" before its strategy is compared, and the first row that fails either
                // check stops validation.
                assignResult.getMsgs().add(String.format(ResManager.loadKDString(
                        "数据已经禁用，请先启用再分配。（科目：%1$s）",
                        "AccountAssignServiceImpl_3",
                        "fi-bd-common"), dyCol.get(i)
                        .getString("number")));
                assignResult.setResultType(failed);
                return;
            }
            if (!ctrlstrategy.equals(dyCol.get(i)
                    .getString("ctrlstrategy"))) {
                assignResult.getMsgs().add(String.format(ResManager.loadKDString(
                        "“控制策略”相同的数据才能批量分配。",
                        "AccountAssignServiceImpl_4",
                        "fi-bd-common")));
                assignResult.setResultType(failed);
                return;
            }
        }

        // 是否是允许分配的数据
        String ctrlstrategy_cu_assign = "1";
        String ctrlstrategy_cu_free_assign = "2";
        String ctrlstrategy_ou_assign = "3";
        String ctrlstrategy_ou_free_assign = "4";
        // Only codes "1" to "4" may be assigned. Every row already shares the reference strategy,
        // so checking that one value covers them all.
        if (!ctrlstrategy_cu_assign.equals(ctrlstrategy)
                && !ctrlstrategy_cu_free_assign.equals(ctrlstrategy)
                && !ctrlstrategy_ou_assign.equals(ctrlstrategy)
                && !ctrlstrategy_ou_free_assign.equals(ctrlstrategy)) {
            assignResult.getMsgs().add(ResManager.loadKDString(
                    "“控制策略”为“分配”类型的数据才能分配。",
                    "AccountAssignServiceImpl_5",
                    "fi-bd-common"));
            assignResult.setResultType(failed);
            return;
        }

        // Every selected number must be a text prefix of some selected leaf number. A leaf passes
        // on its own number.
        Set<String> leafNumberSet = new HashSet<>(dyCol.size());
        Set<String> allNumberSet = new HashSet<>(dyCol.size());
        for (DynamicObject acctObj : dyCol) {
            allNumberSet.add(acctObj.getString("number"));
            if (acctObj.getBoolean("isleaf")) {
                leafNumberSet.add(acctObj.getString("number"));
            }
        }
        for (String num : allNumberSet) {
            boolean isContain = false;
            for (String leafNum : leafNumberSet) {
                // Example: with selected 1001 (not a leaf) and 100101 (a leaf), 1001 passes
                // because 100101 starts with it. If 1002 is selected alone and is not a leaf, it
                // fails and is named. The match is by text prefix only, not by parent links.
                if (leafNum.startsWith(num,0)) {
                    isContain = true;
                    break;
                }
            }
            if (!isContain) {
                assignResult.getMsgs().add(String.format(
                        ResManager.loadKDString("分配科目要包含到明细科目，当前科目%s未包含明细科目。",
                                "AccountTreeListPlugin_30",
                                "fi-bd-formplugin"), num));
                assignResult.setResultType(failed);
                return;
            }
        }
    }
    
    /**
     * 取消分配前置条件校验
     *
     * @param excuteOrgid              执行取消分配的组织
     * @param accountTableId           要取消的科目表ID
     * @param unAssignOrgAndAccountNum 取消分配的组织及科目编码
     * @param accountIds               取消分配的科目ID
     * @param assignResult             返回结果
     */
    private void doUnAssignValidator(long excuteOrgid, long accountTableId,
            Map<Long, Set<String>> unAssignOrgAndAccountNum,
            Set<Long> accountIds, AssignResult assignResult) {
        //初始化原始操作日志
        AccountOperationLogUtil.initRawOperationLog(excuteOrgid,
                AccountOperationType.UNASSIGN, 0L, new HashSet<>(8));

        // The log starts with table id 0 and empty sets; the real table id and the resolved
        // account ids are filled in right after. The checks below persist this log with their
        // failure text.
        AccountOperationLogUtil.setOperationLog(operationLog -> {
            operationLog.setOrgIds(new HashSet<>(8));
        });

        Set<Long> orgIds = unAssignOrgAndAccountNum.keySet();

        //科目提交
        AccountOperationLogUtil.setOperationLog(operationLog -> {
            operationLog.setAccountTableId(accountTableId);
            operationLog.setAccountIds(accountIds);
        });

        //1.业务校验：上级组织启用了此科目，被取消分配的组织赋权的科目必须与上级组织保持一致,如果被取消分配的组织赋权的科目比上级组织赋权多，则不能取消分配
        if (!checkSubAccts(excuteOrgid, accountTableId, unAssignOrgAndAccountNum,
            accountIds, assignResult)) {
            // The checks run in order, and the first one that fails ends validation.
            return;
        }

        //2.判断上级启用，下级存在此科目停用，不能取消分配
        if (!checkSubOrgDis(excuteOrgid, accountTableId, unAssignOrgAndAccountNum,
                accountIds, assignResult)) {
            return;
        }

        // The parameter is read as a string that defaults to "false". Equality is exact and
        // case-sensitive, so only the literal "false" turns on the version check below; "FALSE"
        // would skip it.
        String allowUnassignVersionAdd = BillParamUtil.getStringValue("P9H6JC5EVP1",
                "fi.bd.account.unassign.allowunassignversionadd", String.valueOf(false));

        //3.判断是否允许取消分配已做账版本化新增的科目(如果非第一个科目则不能进行取消新增)
        // 如果不是允许取消版本化新增科目
        if(allowUnassignVersionAdd.equals("false")) {
            // The self-join on fmasterid finds a selected account whose master also has a row at a
            // different level. top 1 is used because one row is enough to reject the request.
            SqlBuilder versionSql = new SqlBuilder();
            versionSql.append("select top 1 a.fid from t_bd_account as a ");
            versionSql.append("inner join t_bd_account as b on a.fmasterid =b.fmasterid ");
            versionSql.append("where a.flevel <> b.flevel ");
            versionSql.appendIn("and a.fid ", new ArrayList<>(accountIds));
            // Any returned row fails validation; the DataSet is closed by try-with-resources.
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), versionSql)) {
                if (dataSet.hasNext()) {
                    String description = ResManager.loadKDString("不允许取消已做账版本化新增的第一个科目。",
                            "AssignQueryHelper_8", "fi-bd-formplugin");
                    assignResult.getMsgs().add(description);
                    assignResult.setResultType(failed);
                    return;
                }
            }
        }
    }

    /**
     * 校验
     * 上级启用，下级未启用的情况。
     *
     * @param useOrgid       执行取消分配的组织
     * @param accountTableId 要取消的科目表ID
     * @param assignResult   返回结果
     */
    private boolean checkSubAccts(long useOrgid, long accountTableId,
            Map<Long, Set<String>> unAssignOrgAndAccountNum,
            Set<Long> accountIds, AssignResult assignResult) {
        // For each org, this flags account numbers that the org uses under the table, that extend
        // a selected number, and that are not themselves selected anywhere in the request.
        boolean checkResult = true;

        Set<Long> userOrgIds = unAssignOrgAndAccountNum.keySet();
        // The set merges the numbers of all orgs, so a sub-account selected for another org also
        // counts as selected and is not reported.
        Set<String> selectdAccts = new HashSet<>(50);
        for (Map.Entry<Long, Set<String>> entry : unAssignOrgAndAccountNum.entrySet()) {
            selectdAccts.addAll(entry.getValue());
        }

        Map<Long, String> orgNameMap = new HashMap<>(50);
        QFilter selectOrgIdFilter = new QFilter("id", "in", userOrgIds);
        // The org names are loaded only for the messages below.
        DynamicObject[] selectOrgInfos = BusinessDataServiceHelper.load("bos_org",
            "id,name", new QFilter[] { selectOrgIdFilter });
        for (DynamicObject orgDynObj : selectOrgInfos) {
            orgNameMap.put(orgDynObj.getLong("id"), orgDynObj.getString("name"));
        }

        Map<Long, HashSet<String>> orgUseAcctsMap = new HashMap<>();
        for (Long userOrg : userOrgIds) {
            // Each org's used numbers are collected from its account data set for the table; an
            // org with no rows gets no map entry.
            try (DataSet enabledAccounts = AccountUtils.queryAccountDataSet(userOrg,
                    accountTableId, "number", null)) {
                for (Row row : enabledAccounts) {
                    orgUseAcctsMap.computeIfAbsent(userOrg, k -> new HashSet<>(50)).add(row.getString("number"));
                }
            }
        }

        Map<Long, Map<String, HashSet<String>>> disOrgUnDisSubAcctMap = new HashMap<>();
        for (Map.Entry<Long, Set<String>> entry : unAssignOrgAndAccountNum.entrySet()) {
            Long userOrg = entry.getKey();
            Set<String> selectAccts = entry.getValue();

            // Orgs that use no accounts from the table have no entry in this map. For such an org
            // an empty set is used, so nothing is reported.
            Set<String> subOrgUseAccts = orgUseAcctsMap.getOrDefault(userOrg, new HashSet<>());
            for (String selectAcct : selectAccts) {
                for (String subOrgUseAcct : subOrgUseAccts) {
                    // Example: with 1002 selected for an org that uses 1002, 100201 and 100202,
                    // and with 100201 also in the request, only 100202 is reported under 1002. The
                    // length test excludes the selected account itself.
                    if (subOrgUseAcct.startsWith(selectAcct) && subOrgUseAcct.length() > selectAcct.length()
                        && !selectdAccts.contains(subOrgUseAcct)) {
                        disOrgUnDisSubAcctMap.computeIfAbsent(userOrg, k -> new HashMap<>()).
                            computeIfAbsent(selectAcct, k -> {
                                return new HashSet<>(50);
                            }).add(subOrgUseAcct);
                    }
                }
            }
        }
        List<String> tips = new ArrayList<>(100);
        if (!disOrgUnDisSubAcctMap.isEmpty()) {
            Set<Entry<Long, Map<String, HashSet<String>>>> disOrgUnDisSubAcctEntrys = disOrgUnDisSubAcctMap.entrySet();
            for (Entry<Long, Map<String, HashSet<String>>> disOrgUnDisSubAcctEntry : disOrgUnDisSubAcctEntrys) {
                Long userOrgId = disOrgUnDisSubAcctEntry.getKey();
                String userOrgName = orgNameMap.get(userOrgId);
                Map<String, HashSet<String>> selectdAcctUndisAcctsMap = disOrgUnDisSubAcctEntry.getValue();
                Set<Entry<String, HashSet<String>>> selectdAcctUndisAcctsEntrys = selectdAcctUndisAcctsMap.entrySet();
                for (Entry<String, HashSet<String>> selectdAcctUndisAcctsEntry : selectdAcctUndisAcctsEntrys) {
                    String selectedAcct = selectdAcctUndisAcctsEntry.getKey();
                    Set<String> unDisSubAccts = selectdAcctUndisAcctsEntry.getValue();
                    StringBuilder undisSubAcctsBuilder = new StringBuilder();
                    for (String unDisSubAcct : unDisSubAccts) {
                        undisSubAcctsBuilder.append(unDisSubAcct);
                        undisSubAcctsBuilder.append(",");
                    }
                    // The set is never empty, because an entry is created only through add, so
                    // removing the trailing comma is always possible.
                    undisSubAcctsBuilder.deleteCharAt(undisSubAcctsBuilder.length() - 1);
                    if (undisSubAcctsBuilder.length() > 0) {
                        tips.add(String.format(ResManager.loadKDString(
                                "%1$s科目不能取消，下级组织 %2$s 存在下级科目 %3$s，请先取消分配下级科目。","AssignQueryHelper_6",
                                "fi-bd-formplugin"), selectedAcct,
                            userOrgName, undisSubAcctsBuilder.toString()));
                    }
                }
            }
        }
        // Each tip becomes its own result message; for the log they are joined with newlines.
        if (!tips.isEmpty()) {
            checkResult = false;
            StringBuilder message = new StringBuilder();
            for (String info : tips) {
                message.append(info).append("\n");
            }
            assignResult.getMsgs().addAll(tips);
            assignResult.setResultType(failed);
            AccountOperationLogUtil.persistLog(message.toString());
        }
        return checkResult;
    }

    /**
     * 校验下级组织是否已存在要取消分配的科目
     */
    private boolean checkSubOrgDis(long useOrgid, long accountTableId,
            Map<Long, Set<String>> unAssignOrgAndAccountNum,
            Set<Long> accountIds, AssignResult assignResult) {
        // A number may not be removed from an org while a direct child org still holds a use
        // registration for the same number and master id. The exception is a child that is itself
        // in the request for that number.
        boolean checkResult = true;
        Set<Long> orgIds = unAssignOrgAndAccountNum.keySet();

        Map<Long, String> orgNameMap = new HashMap<>(50);

        // 根据选中组织和科目编码，找下级组织对应科目编码赋权情况
        Map<String, HashSet<Long>> acctUseOrgMap = new HashMap<>();
        for (Map.Entry<Long, Set<String>> entry : unAssignOrgAndAccountNum.entrySet()) {
            for (String accountNumber : entry.getValue()) {
                acctUseOrgMap.computeIfAbsent(accountNumber, k -> new HashSet<>())
                        .add(entry.getKey());
            }
        }
        // 查询选中组织的下级组织
        Map<Long, HashSet<Long>> userOrgSubOrgsMap = new HashMap<>();
        // Fills userOrgSubOrgsMap in place and puts the child org names into orgNameMap; the
        // returned map is the same object, so the return value is not needed.
        getOrgSubOrgsMap(userOrgSubOrgsMap, orgIds, orgNameMap);

        if (!userOrgSubOrgsMap.isEmpty()) {
            // Maps each number to the union of children of every org dropping it; numbers whose
            // orgs have no children are left out.
            Map<String, HashSet<Long>> acctSubOrgsMap = buildAcctSubOrgsMap(
                acctUseOrgMap, userOrgSubOrgsMap);

            Map<String, Long> acctMaseterIDMap = buildAcctNumMasterIDMap(accountIds);

            Map<String, HashSet<Long>> existDisRecordsubOrgsMap = queryAcctDisRecordInSubOrgs(
                    accountIds, acctSubOrgsMap, acctMaseterIDMap);

            if (!acctSubOrgsMap.isEmpty()) {
                StringBuilder tipInfo = new StringBuilder();

                for (Map.Entry<String, HashSet<Long>> existDisRecordsubOrgsEntry : existDisRecordsubOrgsMap
                        .entrySet()) {
                    StringBuilder subOrgNameStrBuf = new StringBuilder();
                    String acctNum = existDisRecordsubOrgsEntry.getKey();
                    Set<Long> existDisRecordsubOrgs = existDisRecordsubOrgsEntry.getValue();
                    // Example: if org A and its child B both drop 1001, B is skipped. If only A
                    // drops it and B holds a registration, B is named in the message.
                    Set<Long> useOrgs = acctUseOrgMap.get(acctNum);
                    for (Long existDisRecordsubOrg : existDisRecordsubOrgs) {
                        if (!useOrgs.contains(existDisRecordsubOrg)) {
                            String subOrgName = orgNameMap.get(existDisRecordsubOrg);
                            subOrgNameStrBuf.append(subOrgName).append(",");
                        }
                    }

                    // The messages for all numbers are appended into one string, which is added as
                    // a single result message and persisted to the log.
                    if (subOrgNameStrBuf.length() > 0) {
                        subOrgNameStrBuf.deleteCharAt(subOrgNameStrBuf.length() - 1);

                        String msg = String.format(ResManager.loadKDString(
                                "科目%1$s在下级组织%2$s已存在，请先取消分配或者删除下级组织该科目。",
                                "AssignQueryHelper_7", "fi-bd-formplugin"),
                                acctNum, subOrgNameStrBuf);
                        tipInfo.append(msg);
                    }
                }

                if (tipInfo.length() > 0) {
                    checkResult = false;
                    assignResult.getMsgs().add(tipInfo.toString());
                    assignResult.setResultType(failed);
                    // 记录日志
                    AccountOperationLogUtil.persistLog(tipInfo.toString());
                }
            }
        }
        return checkResult;
    }

    /**
     * 根据科目ID获取科目编码对应的masterID
     */
    private Map<String, Long> buildAcctNumMasterIDMap(Set<Long> accountIds) {
        // An empty id set returns an empty map without a query. If two ids share a number, the row
        // loaded last decides the master id.
        Map<String, Long> acctNumMasterIDMap = new HashMap<>();
        if (!accountIds.isEmpty()) {
            QFilter acctIDs = new QFilter("id", "in", accountIds);
            DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
                    "id,number,masterid",
                    new QFilter[] { acctIDs });

            for (DynamicObject acctDyObj : accts) {
                acctNumMasterIDMap.put(acctDyObj.getString("number"), acctDyObj.getLong("masterid"));
            }
        }
        return acctNumMasterIDMap;
    }

    private Map<String, HashSet<Long>> buildAcctSubOrgsMap(Map<String, HashSet<Long>> acctOrgMap,
            Map<Long, HashSet<Long>> orgSubOrgs) {
        Map<String, HashSet<Long>> acctSubOrgsMap = new HashMap<>();

        for (Map.Entry<String, HashSet<Long>> entry : acctOrgMap.entrySet()) {
            String acctNum = entry.getKey();
            HashSet<Long> orgSets = entry.getValue();

            // Orgs with no children, or missing from the map, add nothing for that number.
            for (Long disOrg : orgSets) {
                Set<Long> subOrgs = orgSubOrgs.get(disOrg);
                if (subOrgs != null && !subOrgs.isEmpty()) {
                    acctSubOrgsMap.computeIfAbsent(acctNum, k -> {
                        return new HashSet<>();
                    }).addAll(subOrgs);
                }
            }
        }
        return acctSubOrgsMap;
    }

    /**
     * 查询组织的直接下级组织ID，并记录下级组织名称
     * 
     * @param orgSubOrgsMap 组织与下级组织的映射
     * @param orgIds        组织ID
     * @param orgNameMap    下级组织名称
     * @return 组织与下级组织的映射
     */
    private Map<Long, HashSet<Long>> getOrgSubOrgsMap(Map<Long, HashSet<Long>> orgSubOrgsMap,
            Set<Long> orgIds, Map<Long, String> orgNameMap) {

        // Only structure rows whose parent is one of the given orgs are read, so only direct
        // children are found; each row also adds the child to its parent's set.
        QFilter f2 = new QFilter("view", "=", 10);
        QFilter f3 = new QFilter("parent", "in", orgIds);

        Set<Long> subOrgs = new HashSet<>();
        // 对所有组织的下级组织做统计
        try (DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams",
                "bos_org_structure", "org,parent,name,fullname", new QFilter[] { f2, f3 }, null)) {
            for (Row row : dt) {
                Long orgId = row.getLong("org");
                subOrgs.add(orgId);
                orgSubOrgsMap.computeIfAbsent(row.getLong("parent"), k -> new HashSet<>())
                        .add(orgId);
            }
        }

        // 查询组织名
        QFilter selectOrgIdFilter = new QFilter("id", "in", subOrgs);
        // The names loaded here belong to child orgs only and are written into the caller's map.
        DynamicObject[] selectOrgInfos = BusinessDataServiceHelper.load("bos_org",
            "id,name", new QFilter[] { selectOrgIdFilter });
        for (DynamicObject orgDynObj : selectOrgInfos) {
            orgNameMap.put(orgDynObj.getLong("id"), orgDynObj.getString("name"));
        }

        return orgSubOrgsMap;
    }

    private Map<String, HashSet<Long>> queryAcctDisRecordInSubOrgs(Set<Long> accountIds,
            Map<String, HashSet<Long>> acctSubOrgsMap, Map<String, Long> acctMaseterIDMap) {
        // An empty id set or an empty number-to-children map returns an empty result without
        // querying.
        Map<String, HashSet<Long>> paramsResultMap = new HashMap<>(8);
        if(accountIds.isEmpty() || acctSubOrgsMap.isEmpty()) {
            return paramsResultMap;
        }

        // The table id is read from the first account id, and every batch query is limited to that
        // table.
        Long accountTableId = BusinessDataServiceHelper
                .loadSingle(accountIds.iterator()
                        .next(), "bd_accountview").getLong("accounttable_id");

        // 按每批100个科目分批拼接查询条件
        int querySubAcctStep = 100;
        // The entries are split into batches of 100; for example, 250 numbers run three queries of
        // 100, 100 and 50.
        List<List<Entry<String, HashSet<Long>>>> acctSubOrgsMapPartList = Lists.partition(new ArrayList<>(acctSubOrgsMap.entrySet()),querySubAcctStep);
        for (List<Entry<String, HashSet<Long>>> acctSubOrgsList : acctSubOrgsMapPartList) {
            SqlBuilder useRegSqlByNumber = new SqlBuilder();
            useRegSqlByNumber.append(
                    " select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid, acct.fnumber ");
            useRegSqlByNumber.append(" from t_bd_accountusereg reg ");
            useRegSqlByNumber.append(" left join t_bd_account acct on reg.fdataid = acct.fid ");
            useRegSqlByNumber.append(" where acct.faccounttableid = ? ", accountTableId);
            useRegSqlByNumber.append("and (");
            // Each entry adds a clause of the form (number = ? and masterid = ? and use org in the
            // child ids), and the clauses are joined by or inside one parenthesis.
            for (int i = 0; i < acctSubOrgsList.size(); i++) {
                if(i > 0) {
                    useRegSqlByNumber.append(" or ");
                }
                Entry<String, HashSet<Long>> acountSubOrgsMapEntry = acctSubOrgsList.get(i);
                String acountNumber = acountSubOrgsMapEntry.getKey();
                Set<Long> orgids = acountSubOrgsMapEntry.getValue();
                useRegSqlByNumber.append("( acct.fnumber = ? ",  acountNumber);
                useRegSqlByNumber.append(" and acct.fmasterid= ? ", acctMaseterIDMap.get(acountNumber));
                useRegSqlByNumber.appendIn(" and reg.fuseorgid ",new ArrayList<>(orgids));
                useRegSqlByNumber.append(")");
            }
            useRegSqlByNumber.append(")");
            try(DataSet dataSet = DB.queryDataSet("queryAcctDisRecordInSubOrgs",
                    DBRoute.of("gl"), useRegSqlByNumber)){
                Long fuseorgid;
                String fnumber;
                for (Row row : dataSet) {
                    fuseorgid = row.getLong("fuseorgid");
                    fnumber = row.getString("fnumber");

                    // The result maps each number to the child orgs that hold a registration;
                    // duplicate rows collapse in the set.
                    paramsResultMap.computeIfAbsent(fnumber,k -> new HashSet<>()).add(fuseorgid);
                }
            }
        }
        return paramsResultMap;
    }

}
