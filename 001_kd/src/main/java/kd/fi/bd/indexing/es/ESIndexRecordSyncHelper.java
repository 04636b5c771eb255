/*
 * Keeps a process-wide registry of full-text index targets and writes batches of values into them
 * synchronously. registerESTarget keys each index by its full index name and gives it a sequence
 * number equal to its position in a list of ESSyncTargetInfo. Registering the same index again
 * updates that entry's metadata, notifier and delete flag. addData resolves a target by number or
 * name and wraps the values in an ESIndexSyncDataBlock numbered by the target's counter. It hands
 * the block straight to onProcessDataBlock, which can delete the block's keys, inserts its rows
 * and reports completion on the block; each target has one time meter, reset for every block.
 */
package kd.fi.bd.indexing.es;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kd.bos.exception.KDBizException;
import kd.bos.fulltext.BatchValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.interfaces.service.es.client.IESUpdater;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.model.indexing.es.ESIndexSyncDataBlock;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;
import kd.fi.bd.util.timemeter.TimeCostMeter;

/**
 * 用来同步记录到指定的ES数据结构的 内存数据结构助手
 *
 */
public class ESIndexRecordSyncHelper {

    private static final Log logger = LogFactory.getLog(ESIndexRecordSyncHelper.class);
    /**
     * One TimeCostMeter per registered target number, created on first use by getTimeCostMeter.
     */
    private final Map<Integer, TimeCostMeter> _timeCostMeters = new ConcurrentHashMap<>(2);
    /**
     * ES 索引名称对应的 全局唯一编号索引值
     */
    private final Map<String, Integer> esSyncObjectIndex;
    /**
     * Registered targets. A target's sequence number is its position here, so entries are only
     * ever appended.
     */
    private final List<ESSyncTargetInfo> esSyncObjects = new ArrayList<>(2);

    /**
     * 获取当前实例
     *
     * @return ESIndexRecordSyncHelper
     */
    public static ESIndexRecordSyncHelper getInstance() {
        return ESIndexRecordSyncHelper.SingletonHolder.instance;
    }

    /**
     * 单例模式静态类
     */
    private static class SingletonHolder {
        /**
         * The holder class creates the single instance on the first getInstance call, and class
         * initialization makes that creation thread-safe.
         */
        private final static ESIndexRecordSyncHelper instance = new ESIndexRecordSyncHelper();
    }

    protected ESIndexRecordSyncHelper() {
        esSyncObjectIndex = new ConcurrentHashMap<>(2);
    }

    /**
     * 注册ES 数据结构索引信息
     *
     * @param esIndexMeta               ES索引结构信息
     * @param completedNotifier         同步完成通知函数
     * @param forceDeleteBeforeUpload   是否先删除后插入？
     *                                  <ul>
     *                                  <li>true: 先删除后插入（主要用于全量插入的情况）</li>
     *                                  <li>false: 只插入(ES表里没有就插入，ES表里有就更新为最新的)</li>
     *                                  </ul>
     * @return int 注册 ES 对象编号
     */
    public int registerESTarget(FullTextSearchIndexMeta esIndexMeta,
                                BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean> completedNotifier,
                                boolean forceDeleteBeforeUpload) {
        if (esIndexMeta == null)
            throw new IllegalArgumentException("Cannot Register Null FullTextSearchIndexMeta!");
        if (StringUtils.isEmpty(esIndexMeta.getIndexName()))
            throw new IllegalArgumentException("ES Index Name cannot be null!");
        String esTargetIndexName = esIndexMeta.getIndexName();
        // The index must also be registered in system properties; otherwise a KDBizException is
        // thrown before any state changes.
        if (!ExIndexConstant.isESIndexRegisteredOnSystemProperty(esTargetIndexName)) {
            throw new KDBizException("The ES index information has not been registered in MC yet. ");
        }
        Integer index = null;
        // The map key is the full index name, while the target itself keeps the plain name taken
        // from the metadata.
        String fullName = ElasticSearchHelper.buildIndexFullName(esTargetIndexName);
        // Double-checked: the lock on the list is taken only on a miss, and the map is read again
        // inside it, so two racing registrations of the same name get one number.
        if ((index = esSyncObjectIndex.get(fullName)) == null) {
            synchronized (this.esSyncObjects) {
                if ((index = esSyncObjectIndex.get(fullName)) == null) {
                    // The new number is the current list size. For example, the third registered
                    // index gets 2, which matches its position in the list.
                    index = esSyncObjects.size();
                    esSyncObjects.add(new ESSyncTargetInfo(index, esTargetIndexName, forceDeleteBeforeUpload, esIndexMeta, completedNotifier));
                    esSyncObjectIndex.put(fullName, index);
                }
            }
        } else {
            // For an existing entry the same number is returned and its block counter is kept;
            // only its metadata, notifier and delete flag are replaced.
            ESSyncTargetInfo targetInfo = esSyncObjects.get(index);
            targetInfo.setEsIndexMeta(esIndexMeta);
            targetInfo.setCompletedNotifier(completedNotifier);
            targetInfo.setForceDeleteBeforeUpload(forceDeleteBeforeUpload);
        }
        return index;
    }

    /**
     * Synchronized on the helper. Clears all data of the target's index, then reloadESUpdater adds
     * the metadata's query properties to the updater again.
     */
    public synchronized void clearESIndexAllData(int esIndexSeqNum) {
        ESSyncTargetInfo targetInfo = esSyncObjects.get(esIndexSeqNum);
        if (targetInfo == null) {
            throw new IllegalArgumentException(String.format("Cannot found registered ES Index [%s]",
                    esIndexSeqNum));
        }
        String esIndexName = targetInfo.getEsIndexMeta().getIndexName();
        ESServiceHelper.getUpdater(esIndexName).clearData();
        targetInfo.reloadESUpdater();
    }

    /**
     * 获取已经注册的ES索引数据结构编号？
     *
     * @param esIndexEntityName ES索引实体名称
     */
    @Deprecated
    public Integer getESIndexRegsiterSeqNum(String esIndexEntityName) {
        // The map is keyed by full index name, so the entity name is turned into it first.
        return esSyncObjectIndex.get(ElasticSearchHelper.buildIndexFullName(esIndexEntityName));
    }

    /**
     * 将 ESIndex摘要信息同步到下游自己的ES索引中
     */
    protected void onProcessDataBlock(IAsyncStreamDataBlock<BatchValue[]> srcDataBlock) {
        // Only ESIndexSyncDataBlock carries the target reference and cached primary keys used
        // below, so other block types are rejected.
        if (!(srcDataBlock instanceof ESIndexSyncDataBlock)) {
            throw new IllegalArgumentException(String.format("Required ESIndexSyncDataBlock Data Block Type!, srcDataBlock=%s",
                    srcDataBlock));
        }
        ESIndexSyncDataBlock dataBlock = (ESIndexSyncDataBlock) srcDataBlock;
        ESSyncTargetInfo esSyncTargetInfo = dataBlock.getRefESSyncTargetInfo();
        // The target's meter is reset so that slot 0 times each step and slot 1 times the whole
        // block.
        TimeCostMeter timeCostMeter = getTimeCostMeter(esSyncTargetInfo.getIndexNum(), true);
        String esIndexEntityName = esSyncTargetInfo.getEntityName();
        boolean success = false;
        try {
            // 获取对应索引的 IESUpdater，将信息插入到 ES中
            IESUpdater esUpdater = ESServiceHelper.getUpdater(esSyncTargetInfo.getEsTargetIndex());
            // In delete-first mode the block's cached keys are deleted before the insert; no
            // delete is sent when the keys are null or empty.
            if (esSyncTargetInfo.isForceDeleteBeforeUpload()) {
                Object[] pks;
                if ((pks = dataBlock.get_cache_BatchValue_pks()) != null && pks.length > 0) {
                    esUpdater.delete(pks);
                    timeCostMeter.outputTimeLog("--> esUpdater: delete {} From ES Index {}, Time Cost={}",
                            pks.length, esIndexEntityName, timeCostMeter.getAndReset(0));
                }
            }
            // An empty block skips the insert but is still reported as completed successfully.
            if (!dataBlock.isEmpty()) {
                esUpdater.insert(dataBlock.getData());
                timeCostMeter.outputTimeLog("--> esUpdater: insert {} ES Index {}, Time Cost={}", dataBlock.size(),
                        esIndexEntityName, timeCostMeter.getAndReset(0));
            }
            success = true;
        }
        // 无论成功与否都在finally中通知完成状态
        finally {
            // success stays false if the updater lookup, delete or insert throws; that exception
            // still propagates after the notification.
            srcDataBlock.onStageCompleted(CDCStageEnum.Completed, success);
            timeCostMeter.outputTimeLog("--> esUpdater: Completed on ES Index {}: Success:{}, Total Time Cost={}",
                    esIndexEntityName, success, timeCostMeter.getAndReset(1));
        }
    }


    /**
     * 向指定的 ES索引结构添加数据
     *
     * @param groupKey                组装该数据块的KEY
     * @param esIndexEntityRegSeqNum  注册 ES索引数据结构 编号
     * @param values                  数据内容
     * @return ESIndexSyncDataBlock ES数据块
     */
    public ESIndexSyncDataBlock addData(Object groupKey, int esIndexEntityRegSeqNum, BatchValue[] values) {
        // A number outside 0 to size minus 1 returns null instead of throwing, unlike the
        // name-based overload.
        if (esIndexEntityRegSeqNum >= 0 && esIndexEntityRegSeqNum < esSyncObjects.size()) {
            ESSyncTargetInfo esSyncTargetInfo = esSyncObjects.get(esIndexEntityRegSeqNum);
            ESIndexSyncDataBlock dataBlock = null;
            // Each block gets the next value of the target's counter, so a target's first block is
            // numbered 1.
            ESIndexSyncDataBlock buff = new ESIndexSyncDataBlock(groupKey, esSyncTargetInfo.getEsSyncStatistic().incrementAndGet(),
                    values, esSyncTargetInfo);
            // 同步插入到ES索引结构中
            onProcessDataBlock(dataBlock = buff);
            return dataBlock;
        } else {
            return null;
        }
    }


    /**
     * 向指定的 ES索引结构添加数据
     *
     * @param groupKey                组装该数据块的KEY
     * @param esIndexEntityName       ES索引摘要表的实体编号
     * @param values                  数据内容
     * @return ESIndexSyncDataBlock ES数据块
     */
    public ESIndexSyncDataBlock addData(Object groupKey, String esIndexEntityName, BatchValue[] values) {
        // The name may be the index name given at registration or its full name; otherwise this throws.
        Integer index = esSyncObjectIndex.get(ElasticSearchHelper.buildIndexFullName(esIndexEntityName));
        // Falls back to the name exactly as given when the full-name lookup misses.
        if (index == null) index = esSyncObjectIndex.get(esIndexEntityName);
        if (index == null) {
            throw new IllegalArgumentException(String.format("ES Target (%s) not registered! --> Add Values=%s",
                    esIndexEntityName, Arrays.deepToString(values)));
        } else {
            return addData(groupKey, index, values);
        }
    }

    protected TimeCostMeter getTimeCostMeter(int index, boolean reset) {
        // computeIfAbsent makes concurrent callers for the same target share one meter instead of
        // each creating its own.
        TimeCostMeter timeCostMeter = _timeCostMeters.computeIfAbsent(index, k -> createNewTimeCostMeter());
        if (reset) timeCostMeter.reset();
        return timeCostMeter;
    }

    protected TimeCostMeter createNewTimeCostMeter() {
        return TimeCostMeter.create(logger::info, 2);
    }

}
