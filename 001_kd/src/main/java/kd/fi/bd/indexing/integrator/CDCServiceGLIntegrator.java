/*
 * Turns changed GL voucher entry records into per-tenant [org, period] work items and feeds them
 * to an async pipe, whose worker runs a voucher-text processing task for each pair. raiseCDCEvent
 * collects distinct pairs and bumps each pair's counter in the current account's TaskCounter. It
 * enqueues a pair only when that counter goes from 0 to 1, so events for a pair already queued or
 * running are merged. onProcessPipData snapshots the counter before the task runs and subtracts
 * the snapshot afterwards; events that arrived during the run leave a positive count and cause one
 * more enqueue. registerCDCChangedRecord instead hands the raw records to CDCDBServiceHelper, and
 * the static entry points route through a holder-built singleton.
 */
package kd.fi.bd.indexing.integrator;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.fi.bd.indexing.cdc.CDCDBServiceHelper;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.tasks.CDCGLVoucherTextProcessTask;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.optimizor.ESControlPanel;
import kd.fi.bd.util.pipe.AsyncStreamPipe;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;

/**
 * CDC Service [GL Voucher] 入口服务
 */
public class CDCServiceGLIntegrator {

    private static final Log logger = ExtLogFactory.getLog(CDCServiceGLIntegrator.class);

    /**
     * raiseCDCEvent reads org from position 1 and period from position 2 of these readers, so the
     * order of names must be kept.
     */
    private static final String[] GL_VoucherEntry_CDC_Props = new String[]{"id", "org_id", "period_id"};

    // 按租户(AccountId)维护的 [Org,Period] 任务计数
    private final Map<String, TaskCounter> counterMap = new ConcurrentHashMap<>(2);

    /**
     * Worker pipe carrying [org, period] pairs, with its thread count taken from ESControlPanel; a
     * pair is put here only when its counter rises from 0 to 1, or is still positive after a run.
     */
    protected AsyncStreamPipe<PairTuple<Long, Long>> tmp_OrgPeriodTaskPipe = new AsyncStreamPipe<>(ESControlPanel.getGLCDCThreadCnt());

    private CDCServiceGLIntegrator() {
        // The consumer is attached before any caller can reach the instance, because construction
        // happens once inside SingletonHolder.
        tmp_OrgPeriodTaskPipe.attach(this::onProcessPipData);
    }

    /**
     * 消费Pipe队列中的 OrgPeriod 数据
     */
    protected void onProcessPipData(Integer seqNumber, IAsyncStreamDataBlock<PairTuple<Long, Long>> dataBlock) {
        // delta stays 0 if building the task or reading the counter throws, so the finally block
        // then subtracts nothing and requeues the pair if its count is still at least 1.
        int delta = 0;
        try {
            CDCGLVoucherTextProcessTask task = new CDCGLVoucherTextProcessTask(dataBlock.getGroupId(),
                    ESTextIndexGLIntegrator.getInstance().registerGLVoucherDescriptionESIndex(ESTextIndexGLIntegrator.ES_Index_gl_voucherentry_description),
                    dataBlock.getData().getKey(), dataBlock.getData().getValue());

            // This snapshot is taken before task.call(), e.g. a count of 3 means three events are
            // covered by this run; events raised during the run push it to 4 or more without
            // enqueuing.
            delta = getTaskCounter().get(dataBlock.getData());
            logger.info("onProcessPipData_callTask: data {} taskCnt {}", dataBlock.getData(), delta);

            task.call();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The exception is logged and rethrown unchecked, but the finally block still adjusts
            // the counter first.
            throw new RuntimeException(e);

        } finally {
            // 扣减本次已处理的计数, 若期间又有新的事件, 则重新入队处理
            int cnt = getTaskCounter().decrementAndGet(dataBlock.getData(), delta);
            logger.info("onProcessPipData_finally: data {} taskCnt {}", dataBlock.getData(), cnt);
            // Example: snapshot 3, two events arrived during the run so the count is 5;
            // subtracting 3 leaves 2, the pair is queued again and the next run covers both. With
            // no new events the result is 0 and nothing is queued.
            if (cnt >= 1) {
                tmp_OrgPeriodTaskPipe.putToQueue(dataBlock.getData());
            }
        }
    }

    private TaskCounter getTaskCounter() {
        // Counters are keyed by the account id of the RequestContext on the calling thread, so the
        // increment in raiseCDCEvent and the decrement in the pipe worker only meet when both
        // threads carry the same account.
        return counterMap.computeIfAbsent(RequestContext.get().getAccountId(), (k) -> new TaskCounter());
    }

    /**
     * 登记凭证更新
     *
     * @param changeRecords 变化记录
     */
    public boolean registerCDCChangedRecord(CDCRecOperationTypeEnum operationType, DynamicObject[] changeRecords) {
        // When CDC registration is switched off, nothing is recorded and false is returned.
        if (!ESControlPanel.isGLCDCRegisterEnabled()) {
            return false;
        }

        CDCDBServiceHelper.registerCDCChangedRecord(operationType, GL_VoucherEntry_CDC_Props, changeRecords);
        return true;
    }

    /**
     * 引擎CDC服务 - 触发事件处理
     */
    public boolean raiseCDCEvent(CDCRecOperationTypeEnum operationType, DynamicObject[] changeRecords) {
        // Null or empty input returns false; a Delete operation returns true without enqueuing
        // anything.
        if (changeRecords == null || changeRecords.length <= 0) {
            return false;
        }

        if (!ESControlPanel.isGLCDCEnabled()) {
            return false;
        }

        if (operationType == CDCRecOperationTypeEnum.Delete) {
            return true;
        }

        // The set drops duplicate pairs, so many entries in one org and period produce a single
        // counter increment.
        Set<PairTuple<Long, Long>> orgPeriodGroups = new LinkedHashSet<>(8);
        {
            // Readers are resolved once from the first record's entity type and reused for every
            // record in the array.
            IDataEntityProperty[] pReaders = IDataValueUtil.getDynamicObjectProperty(
                    changeRecords[0].getDataEntityType().getProperties(), GL_VoucherEntry_CDC_Props);
            for (DynamicObject dyn : changeRecords) {
                // Organization + Period Pair
                orgPeriodGroups.add(new PairTuple<>((Long) pReaders[1].getValueFast(dyn), (Long) pReaders[2].getValueFast(dyn)));
            }
        }

        return this.raiseCDCEvent(operationType, orgPeriodGroups);
    }

    /**
     * GL凭证事件 - 触发CDC任务
     */
    public boolean raiseCDCEvent(CDCRecOperationTypeEnum operationType, Set<PairTuple<Long, Long>> orgPeriodGroups) {
        if (orgPeriodGroups == null || orgPeriodGroups.size() <= 0) {
            return false;
        }

        if (!ESControlPanel.isGLCDCEnabled()) {
            return false;
        }

        if (operationType == CDCRecOperationTypeEnum.Delete) {
            return true;
        }

        for (PairTuple<Long, Long> orgPeriod : orgPeriodGroups) {
            int cnt = getTaskCounter().incrementAndGet(orgPeriod);
            logger.info("raiseCDCEvent: data {} taskCnt {}", orgPeriod, cnt);
            // cnt is 1 only for the first event since the counter last reached 0; e.g. three
            // events before the worker starts give 1, 2, 3 and only the first enqueues.
            if (cnt < 2) {
                // 原来是0, 变更为1 ==> 则提交给pipe 线程消费; 否则已有任务在队列中
                tmp_OrgPeriodTaskPipe.putToQueue(orgPeriod);
            }
        }
        return true;
    }

    /**
     * The register switch is checked here and again inside registerCDCChangedRecord.
     */
    public static boolean register(CDCRecOperationTypeEnum operationType, DynamicObject[] changeRecords) {
        if (ESControlPanel.isGLCDCRegisterEnabled()) {
            return getInstance().registerCDCChangedRecord(operationType, changeRecords);
        }
        return false;
    }

    /**
     * The boolean from raiseCDCEvent is discarded here.
     */
    public static void raiseEvent(CDCRecOperationTypeEnum operationType, DynamicObject[] changeRecords) {
        if (ESControlPanel.isGLCDCEnabled()) {
            getInstance().raiseCDCEvent(operationType, changeRecords);
        }
    }

    public static boolean raiseEvent(CDCRecOperationTypeEnum operationType, Set<PairTuple<Long, Long>> orgPeriodGroups) {
        if (ESControlPanel.isGLCDCEnabled()) {
            return getInstance().raiseCDCEvent(operationType, orgPeriodGroups);
        }
        return false;
    }

    private static CDCServiceGLIntegrator getInstance() {
        return SingletonHolder.INSTANCE;
    }


    private static class SingletonHolder {
        private static final CDCServiceGLIntegrator INSTANCE = new CDCServiceGLIntegrator();
    }

    /**
     * Per-tenant map from [org, period] to the number of events not yet covered by a finished run;
     * entries are created at zero on first access and are never removed.
     */
    private static class TaskCounter {
        protected Map<PairTuple<Long, Long>, AtomicInteger> orgPeriodTaskInfo = new ConcurrentHashMap<>(1024);

        private int incrementAndGet(PairTuple<Long, Long> orgPeriod) {
            return orgPeriodTaskInfo.computeIfAbsent(orgPeriod, v -> new AtomicInteger(0)).incrementAndGet();
        }

        private int get(PairTuple<Long, Long> orgPeriod) {
            return orgPeriodTaskInfo.computeIfAbsent(orgPeriod, v -> new AtomicInteger(0)).get();
        }

        private int decrementAndGet(PairTuple<Long, Long> orgPeriod, int delta) {
            // Subtracts the amount captured before the run rather than one, so several merged
            // events are cleared in one step.
            return orgPeriodTaskInfo.computeIfAbsent(orgPeriod, v -> new AtomicInteger(0)).addAndGet(-1 * delta);
        }
    }

}
