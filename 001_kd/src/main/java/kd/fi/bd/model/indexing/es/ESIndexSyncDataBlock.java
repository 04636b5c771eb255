/*
 * Wraps an array of BatchValue as a numbered block in an async stream pipeline, grouped by a key
 * and tied to a sync target. When built, it takes the contexts current at construction and hooks
 * the target's completed notifier, so stage changes of the block reach that target. It offers the
 * ids of its values as a lazily built array, along with size and emptiness checks that treat null
 * data as empty.
 */
package kd.fi.bd.model.indexing.es;

import java.util.Arrays;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.fulltext.BatchValue;
import kd.fi.bd.indexing.es.ESSyncTargetInfo;
import kd.fi.bd.util.pipe.datablock.SimpleAsyncStreamDataBlock;

/**
 * 待同步的数据块
 */
public class ESIndexSyncDataBlock extends SimpleAsyncStreamDataBlock<BatchValue[]> {


    protected long seqNum;
    /**
     * Transient, so the target reference and the cached ids are left out of Java serialization.
     */
    protected transient ESSyncTargetInfo _cache_ref_ESSyncTargetInfo;
    protected transient Object[] _cache_BatchValue_pks;

    public ESIndexSyncDataBlock(Object groupKey, long seqNum, BatchValue[] data, ESSyncTargetInfo refESSyncTargetInfo) {
        // The data array is passed through as is. The other fixed arguments go to the base block,
        // and the request and operation contexts are read here.
        super(null, data, 0, 0, false, RequestContext.get(), OperationContext.get());
        this.groupId = groupKey;
        this.seqNum = seqNum;
        this._cache_ref_ESSyncTargetInfo = refESSyncTargetInfo;
        // refESSyncTargetInfo must be non-null, since its notifier is read right away.
        setStageChangeNotifier(refESSyncTargetInfo.getCompletedNotifier());
    }

    @Override
    public String toString() {
        return "ESIndexSyncDataBlock{" +
                "seqNum=" + seqNum +
                ", _cache_ref_ESSyncTargetInfo=" + _cache_ref_ESSyncTargetInfo +
                ", _cache_BatchValue_pks=" + Arrays.toString(_cache_BatchValue_pks) +
                ", data=" + data +
                ", requiredNewPage=" + requiredNewPage +
                ", requiredFlush=" + requiredFlush +
                ", last=" + last +
                ", stage_Status=" + stage_Status +
                ", stage_Code=" + stage_Code +
                '}';
    }

    /**
     * Builds the id array once, from data[i].getId() in array order, and returns that same array
     * on later calls. Null or empty data yields a new empty array each time and caches nothing.
     */
    public Object[] get_cache_BatchValue_pks() {
        if (data != null && data.length > 0) {
            if (_cache_BatchValue_pks == null) {
                _cache_BatchValue_pks = new Object[data.length];
                for (int i = 0; i < data.length; i++) {
                    _cache_BatchValue_pks[i] = data[i].getId();
                }
            }
            return _cache_BatchValue_pks;
        } else {
            return new Object[0];
        }
    }

    @Override
    public boolean isEmpty() {
        return data == null || data.length < 1;
    }

    public int size() {
        return data == null ? 0 : data.length;
    }

    public long getSeqNum() {
        return seqNum;
    }

    public ESSyncTargetInfo getRefESSyncTargetInfo() {
        return _cache_ref_ESSyncTargetInfo;
    }

    /**
     * Returns this for chaining. The notifier hooked in the constructor stays in place.
     */
    public ESIndexSyncDataBlock setRefESSyncTargetInfo(ESSyncTargetInfo refESSyncTargetInfo) {
        this._cache_ref_ESSyncTargetInfo = refESSyncTargetInfo;
        return this;
    }
}
