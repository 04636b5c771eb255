/*
 * Runs an account health check for one chart of accounts across the organizations held in a
 * CheckContext. check() first deletes earlier rows in bd_account_checkresult for the selected orgs
 * and this account table. It then checks each org on its own, then checks each org against its
 * parent entry in the org-parent map, and finally saves one log record per selected org. Both
 * check stages hand one task per map entry to ThreadService and block on a CountDownLatch for up
 * to two hours. Any exception in this sequence is logged and rethrown as one generic localized
 * business error.
 */
package kd.fi.bd.accounthealth.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.accounthealth.AccountCheckService;
import kd.fi.bd.accounthealth.CheckContext;
import kd.fi.bd.accounthealth.OrgCrossChecker;
import kd.fi.bd.accounthealth.OrgInternalChecker;
import kd.fi.bd.accounthealth.executor.BuildDataExecutor;
import kd.fi.bd.accounthealth.executor.CheckOwnOrgExecutor;
import kd.fi.bd.accounthealth.executor.CheckSupOrgExecutor;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AccountHealthLogVO;
import kd.fi.bd.interfaces.service.AccountHealthLogService;
import kd.fi.bd.util.ContextUtil;

/**
 * 科目健康检查实现类
 */
public class AccountCheckServiceImpl implements AccountCheckService {

    private static Log logger = LogFactory.getLog(AccountCheckServiceImpl.class);
    //上下文
    private CheckContext context;

    public AccountCheckServiceImpl(CheckContext context) {
        this.context = context;
    }

    /**
     * Resolved from the service factory as each instance is constructed, before the constructor
     * body sets the context.
     */
    private AccountHealthLogService accountHealthLogService =  BDGLServiceFactory.getService(AccountHealthLogService.class);
    //体检类型
    private static final String TYPE_CHECK = "0";
    @Override
    public void check() {
        // The order matters: old results are deleted before the checks write new ones, and the log
        // is saved only after both check stages have returned.
        try {
            //删除历史检查结果
            deleteHistoryRes();
            // 做自检
            doCheckOwn();
            // 与上级组织做检查
            checkSupOrg();
            // 生成体检日志
            List<AccountHealthLogVO> healthLogVOList = generateLogList();
            accountHealthLogService.saveLog(healthLogVOList);
        } catch (Exception e) {
            logger.error("check exception:" + e.getMessage(), e);
            // The original message goes only to the log; the caller sees the generic "check
            // failed, contact the administrator" text.
            throw new KDBizException(ResManager.loadKDString("检查失败，请联系管理员。", "AccountCheckServiceImpl_0", "fi-bd-common", new Object[0]));
        }
    }

    /**
     * 检查组织自身
     */
    protected void doCheckOwn() {

        Set<Long> allOrgIds = context.getOrgParentMap().keySet();

        // The latch count equals the number of tasks submitted below. If the map is empty the
        // count is 0 and await returns at once.
        CountDownLatch cdl = new CountDownLatch(allOrgIds.size());

        for (Long childId : allOrgIds) {
            ThreadService.execute(() -> {
                try {
                    // Each task gets its own executor instances, so parallel tasks share no
                    // executor state.
                    OrgInternalChecker accountChecker = new OrgInternalChecker(context.getAccountTableId(), childId, new BuildDataExecutor(), new CheckOwnOrgExecutor());
                    accountChecker.check();
                } catch (Exception e) {
                    logger.error("doCheckOwn ,Exception:" + e.getMessage(), e);
                    throw new KDBizException(e, new ErrorCode("common", "%s"), new Object[]{e.getMessage()});
                } finally {
                    // Counting down in finally releases the latch even when a task throws, so a
                    // failed org does not hold the wait until the timeout.
                    cdl.countDown();
                }
            }, TaskType.FIBD_ACCOUNT_HEALTH_CHECK_TASK);
        }
        try {
            // 2 * 60 * 60 = 7200 seconds, i.e. two hours. On timeout this is only logged and the
            // method returns, so the next stage starts while tasks may still be running.
            boolean await = cdl.await(2 * 60 * 60, TimeUnit.SECONDS);
            if (!await) {
                logger.error("AccountCheckServiceImpl_doCheckOwn_timeOut");
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            throw new KDBizException(e, new ErrorCode("common", "%s"), new Object[]{e.getMessage()});
        }
    }

    /**
     * 与上级进行检查
     */
    protected void checkSupOrg() {
        // The map size matches the number of entries iterated below, one latch count per
        // cross-check task.
        CountDownLatch cdl = new CountDownLatch(context.getOrgParentMap().size());
        try {
            for (Map.Entry<Long, Long> entrySet : context.getOrgParentMap().entrySet()) {
                // Each cross check counts down the latch, so checkSupOrg() waits for them before
                // the health log is saved.
                ThreadService.execute(() -> {
                    try {
                        // The entry key is passed as the org to check and the entry value as the
                        // org it is compared against.
                        OrgCrossChecker crossChecker = new OrgCrossChecker(
                                context.getAccountTableId(),
                                entrySet.getKey(),
                                entrySet.getValue(),
                                new BuildDataExecutor(),
                                new CheckSupOrgExecutor());
                        crossChecker.check();
                    } catch (Exception e) {
                        logger.error("checkSupOrg ,Exception:" + e.getMessage(), e);
                        throw new KDBizException(e, new ErrorCode("common", "%s"), new Object[]{e.getMessage()});
                    } finally {
                        cdl.countDown();
                    }
                }, TaskType.FIBD_ACCOUNT_HEALTH_CHECK_TASK);
            }
            boolean await = cdl.await(2 * 60 * 60, TimeUnit.SECONDS);
            if (!await) {
                logger.error("AccountCheckServiceImpl_checkSupOrg_timeOut");
            }
        } catch (Exception e) {
            logger.error("checkSupOrg ,Exception:" + e.getMessage(), e);
            throw new KDBizException("checkSupOrg:" + e.getMessage());
        }
    }

    protected void deleteHistoryRes(){
        // Removes only results whose useorg is among the selected orgs and whose accounttable is
        // the current one.
        QFilter qFilter = new QFilter("useorg", "in", context.getSelectOrgs());
        qFilter.and(new QFilter("accounttable", "=", context.getAccountTableId()));
        DeleteServiceHelper.delete("bd_account_checkresult", qFilter.toArray());

    }

    protected List<AccountHealthLogVO> generateLogList(){

        List<AccountHealthLogVO> logList = new ArrayList<>(8);

        long userId = ContextUtil.getUserId();
        String requestId = RequestContext.get().getRequestId();

        // One record per selected org, all sharing the same user and request id. The result text
        // "完成" (done) is fixed because this point is reached only after both stages return without
        // an exception.
        for (long orgId : context.getSelectOrgs()) {
            AccountHealthLogVO logVO = new AccountHealthLogVO();
            logVO.setOrgId(orgId);
            logVO.setAccountTableId(context.getAccountTableId());
            // A new Date is taken per record, so creation times can differ slightly across orgs.
            logVO.setCreateTime(new Date());
            logVO.setCreater(userId);
            logVO.setRequestId(requestId);
            logVO.setOpType(TYPE_CHECK);
            logVO.setExeResult(ResManager.loadKDString("完成", "AccountCheckServiceImpl_1", "fi-bd-common", new Object[0]));
            logList.add(logVO);
        }

        return logList;
    }

    public CheckContext getContext() {
        return context;
    }

    /**
     * The check tasks read this field through the instance when they run, so replacing the context
     * during a check changes what tasks that have not yet started see.
     */
    public void setContext(CheckContext context) {
        this.context = context;
    }
}
