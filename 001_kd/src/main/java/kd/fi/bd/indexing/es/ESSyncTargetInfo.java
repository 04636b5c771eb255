/*
 * Holds one registered sync target: its fixed sequence number, index name, metadata, completion
 * notifier, delete-before-insert flag and a block counter. Construction requires a non-null index
 * name and metadata. It then calls reloadESUpdater, which fetches the updater for the index from
 * ESServiceHelper and adds the metadata's query properties to it; a missing updater makes
 * construction fail. Every field except the sequence number can be replaced through setters, which
 * ESIndexRecordSyncHelper uses when a target is registered again.
 */
package kd.fi.bd.indexing.es;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.MatchProperty;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.interfaces.service.es.client.IESUpdater;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.pipe.datablock.IAsyncStreamDataBlock;

/**
 * 已注册的 ES 同步目标信息
 *
 */
public class ESSyncTargetInfo {
    /**
     * Position of this target in the helper's registry list, fixed once the object is built.
     */
    private final int indexNum;
    @Deprecated
    private IESUpdater esUpdater;
    private String esTargetIndex;
    private boolean forceDeleteBeforeUpload;
    private FullTextSearchIndexMeta esIndexMeta;
    private BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean>
            completedNotifier;
    /**
     * Counter used to number the data blocks sent to this target. It starts at 0, so the first
     * block gets 1.
     */
    private AtomicLong esSyncStatistic;

    /**
     * ES 同步目标构造函数
     *
     * @param indexNum                  注册索引编号
     * @param esTargetIndex             插入目标 ES索引名称。用来获取IESUpdater，用来进行后续的数据插入
     * @param esIndexMeta               ES索引数据结构
     * @param completedNotifier         同步完成通知函数
     * @param forceDeleteBeforeUpload   是否先删除后插入
     */
    public ESSyncTargetInfo(int indexNum,
                            String esTargetIndex,
                            boolean forceDeleteBeforeUpload,
                            FullTextSearchIndexMeta esIndexMeta,
                            BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean> completedNotifier) {
        this.indexNum = indexNum;
        this.esTargetIndex = esTargetIndex;
        if (esTargetIndex == null)
            throw new IllegalArgumentException("ES Target Object cannot be null!");
        this.esIndexMeta = esIndexMeta;
        if (esIndexMeta == null)
            throw new IllegalArgumentException("ES Index Meta cannot be null!");
        // Runs after the name and metadata checks because it reads both fields. The flag and
        // notifier are set afterwards, so a failed updater lookup throws before they are assigned.
        this.reloadESUpdater();
        this.forceDeleteBeforeUpload = forceDeleteBeforeUpload;
        this.completedNotifier = completedNotifier;

        esSyncStatistic = new AtomicLong(0L);
    }

    public void reloadESUpdater(){
        IESUpdater updater;
        // The updater is not kept on this object; ESIndexRecordSyncHelper fetches it again by name
        // from ESServiceHelper for each block.
        if ((updater = ESServiceHelper.getUpdater(this.esTargetIndex)) == null) {
            throw new IllegalArgumentException("ES Updater Object cannot be null! : " + this.esTargetIndex);
        }
        // The metadata's query properties are added to the updater, so they are in place before
        // any insert made through it.
        MatchProperty[] queryProps = esIndexMeta.getQueryProps(false);
        updater.addProperty(queryProps);
    }

    @Override
    public String toString() {
        return "ESSyncTargetInfo{" +
                ", esTargetObject='" + esTargetIndex + '\'' +
                ", forceDeleteBeforeUpload=" + forceDeleteBeforeUpload +
                ", esIndexMeta=" + esIndexMeta +
                ", completedNotifier=" + completedNotifier +
                ", esSyncStatistic=" + esSyncStatistic +
                '}';
    }

    @Deprecated
    public IESUpdater getEsUpdater() {
        return esUpdater;
    }

    public int getIndexNum() {
        return indexNum;
    }

    @Deprecated
    public void setEsUpdater(IESUpdater esUpdater) {
        this.esUpdater = esUpdater;
    }

    public String getEsTargetIndex() {
        return esTargetIndex;
    }

    /**
     * The entity name comes from the metadata's query target rather than from the index name, and
     * the helper uses it in its log lines.
     */
    public String getEntityName() {
        return esIndexMeta.getQueryTarget();
    }

    public void setEsTargetIndex(String esTargetIndex) {
        this.esTargetIndex = esTargetIndex;
    }

    public boolean isForceDeleteBeforeUpload() {
        return forceDeleteBeforeUpload;
    }

    public void setForceDeleteBeforeUpload(boolean forceDeleteBeforeUpload) {
        this.forceDeleteBeforeUpload = forceDeleteBeforeUpload;
    }

    public FullTextSearchIndexMeta getEsIndexMeta() {
        return esIndexMeta;
    }

    public void setEsIndexMeta(FullTextSearchIndexMeta esIndexMeta) {
        this.esIndexMeta = esIndexMeta;
    }

    public BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean> getCompletedNotifier() {
        return completedNotifier;
    }

    public void setCompletedNotifier(BiFunction<PairTuple<CDCStageEnum, Boolean>, IAsyncStreamDataBlock<BatchValue[]>, Boolean> completedNotifier) {
        this.completedNotifier = completedNotifier;
    }

    /**
     * The counter object itself is shared. Replacing it through setEsSyncStatistic makes block
     * numbering continue from the new counter's value.
     */
    public AtomicLong getEsSyncStatistic() {
        return esSyncStatistic;
    }

    public void setEsSyncStatistic(AtomicLong esSyncStatistic) {
        this.esSyncStatistic = esSyncStatistic;
    }

}
