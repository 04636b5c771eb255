/*
 * Collects one batch of voucher entry texts for indexing, matches them against texts that are
 * already registered, and builds the SQL parameter sets for inserting new texts and for inserting,
 * deleting or re-flagging text ownership rows. Records are added with addNewVoucherTextProcRec and
 * then frozen into an array and an index by finishAddChangeRecs. Known texts are bound through
 * updateExistingRegTextId, and finishUpdateTextRefID gives the remaining texts generated ids.
 * Ownership rows read back from the database go through addInvalidedOwnerEntryTextRefCnt, which
 * files record indexes into the four recCategory lists that the getters read. The max-id array
 * survives reset, so finishContextProcessing reports maxima across all batches since construction.
 */
package kd.fi.bd.model.indexing.context.es;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.db.DB;
import kd.fi.bd.model.indexing.es.CDCTaskStatus;
import kd.fi.bd.model.indexing.es.RegTextOwnership;
import kd.fi.bd.model.indexing.es.RegistedTextInfoModel;

/**
 * A Voucher Text ElasticSearch Sync Process Context
 */
public class VoucherTextProcContext {
    /**
     * Copied into every new-text insert row built by updateNewRegTextId.
     */
    private long orgId;
    private long periodId;

    /**
     * <pre>
     * (0).cdc_Id,(1).srcId,(2).srcEntryId
     * </pre>
     */
    private final long[] _cache_max_Ids;
    /**
     * Called at most once per batch with the count of still unregistered texts; it must return at
     * least that many ids, which are used in map order.
     */
    private final Function<Integer, long[]> idGenerator;
    /** 需要查询数据库的OwnerShip */
    private final transient List<RegTextOwnership> _cache_regTextOwnerships;
    /** 最终保存的RegTextOwnership */
    private RegTextOwnership[] _regTextOwnerships;
    /** 最终保存的RegTextOwnership索引, srcEntryId -> _regTextOwnerships_Index */
    private Map<Long, Integer> _regTextOwnershipsIndex;

    /** 新增和变更的文本 -> recIndex,recIndex */
    private final transient Map<String, List<Integer>> _cache_TextToRefRecIndex;
    /**
     * Ids of already registered texts whose reference counts change, filled by the public
     * updateExistingRegTextId.
     */
    private List<Long> needUpdateRefCntTextIds;
    /**
     * Rebuilt by updateNewRegTextId from the keys of _regTextOwnershipsIndex, so it holds every
     * ownership id of the batch.
     */
    private Set<Long> needCheckExistSrcEntryIds;
    /** 最终保存的新增文本(textId,orgId,periodId,text,insertDate,refCount) */
    private transient List<Object[]> _cache_NewTextProcList;
    /** 最终保存的文本信息(Id,refCount,new_record) */
    private Map<Long, RegistedTextInfoModel> _regTextInfos;

    /**
     * <pre>
     * 变更记录
     * (0).新增或是修改记录,(1).需要删除的变更关系记录,(2).不需要处理的变更关系记录,(3).对应变更源纪录可以删除的变更关系记录
     * </pre>
     */
    private final List<Integer>[] recCategory;

    public VoucherTextProcContext(long orgId, long periodId) {
        this(orgId, periodId, DB::genGlobalLongIds);
    }

    /**
     * The generator is kept for the whole life of the context; the other collections are created
     * here or lazily by the finish methods.
     */
    public VoucherTextProcContext(long orgId, long periodId, Function<Integer, long[]> idGenerator) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.idGenerator = idGenerator;
        this._cache_TextToRefRecIndex = new LinkedHashMap<>(64);
        this._cache_regTextOwnerships = new LinkedList<>();

        // Generic arrays cannot be created directly, so a raw array is used; each slot holds
        // indexes into _regTextOwnerships, and one index may appear in several slots.
        this.recCategory = new List[4];
        this.recCategory[0] = new LinkedList<>();
        this.recCategory[1] = new LinkedList<>();
        this.recCategory[2] = new LinkedList<>();
        this.recCategory[3] = new LinkedList<>();

        this._cache_max_Ids = new long[3];
    }

    @Override
    public String toString() {
        return "VoucherTextProcContext{" + "orgId=" + orgId + ", periodId=" + periodId + ", _cache_max_Ids=" + Arrays.toString(_cache_max_Ids) + ", idGenerator=" + idGenerator + ", _cache_regTextOwnerships=" + _cache_regTextOwnerships + ", _regTextOwnerships=" + Arrays.toString(_regTextOwnerships) + ", _regTextOwnershipsIndex=" + _regTextOwnershipsIndex + ", _cache_TextToRefRecIndex=" + _cache_TextToRefRecIndex + ", _cache_NewTextProcList=" + _cache_NewTextProcList + ", _regTextInfos=" + _regTextInfos + ", recCategory=" + Arrays.toString(recCategory) + '}';
    }

    /**
     * 添加查询过程中的新增和变更的文本处理记录
     * 
     * @param asNewRecord true,新增的记录；false，变更的记录
     * @param srcId 例如凭证的主Id
     * @param srcEntryId 例如凭证的分录Id
     * @param srcEntrySeq 例如凭证的分录的顺序号
     * @param text 需要处理的文本
     */
    public void addNewVoucherTextProcRec(boolean asNewRecord, long srcId, long srcEntryId, int srcEntrySeq, String text) {
        // Trimming before use means texts that differ only in surrounding whitespace share one map
        // key.
        if (text == null || (text = text.trim()).isEmpty()) {
            //Text为空的字段，将直接被抛弃，不用处理
            return;
        }
        // This is the position the record gets in _regTextOwnerships, because finishAddChangeRecs
        // copies the list in order; for example, the third accepted record gets index 2.
        final int refRecIndex = this._cache_regTextOwnerships.size();
        // Several records can share one text key, so the value collects all of their indexes.
        this._cache_TextToRefRecIndex.computeIfAbsent(text, v -> new LinkedList<>()).add(refRecIndex);
        this.updateLastMaxID(1, srcId);
        this.updateLastMaxID(2, srcEntryId);
        this._cache_regTextOwnerships.add(new RegTextOwnership(srcEntryId, srcId, 0L, srcEntrySeq));
        // Changed records start in slot 1, so their old ownership rows count as deletions unless
        // addInvalidedOwnerEntryTextRefCnt also puts the index into slot 2 or 3.
        this.recCategory[asNewRecord ? 0 : 1].add(refRecIndex);
    }

    /**
     * Gives the distinct trimmed texts in first-seen order; it must be read before
     * updateExistingRegTextId and finishUpdateTextRefID remove keys.
     */
    public String[] getRegTextQueryParam() {
        return this._cache_TextToRefRecIndex.keySet().toArray(new String[0]);
    }

    /** 更新已存在的注册文本信息 */
    private void updateExistingRegTextId(boolean asNewRecord, long textId, Collection<Integer> srcRecIndex) {
        if (srcRecIndex == null) {
            return;
        }
        for (Integer idx : srcRecIndex) {
            this._regTextOwnerships[idx].setRegTextId(textId);
        }
        // Adds one reference per record, so a text used by three entries gets a count of three.
        this._regTextInfos.computeIfAbsent(textId, v -> new RegistedTextInfoModel(textId)).addRefCount(srcRecIndex.size()).setNewRec(asNewRecord);
    }

    /**
     * 更新已存在的注册文本信息到实体源记录中
     * 
     * @param textId 文本注册Id
     * @param text 文本内容
     */
    public void updateExistingRegTextId(long textId, String text) {
        // Trimmed the same way as in addNewVoucherTextProcRec so the lookup matches the stored
        // key; finishAddChangeRecs must have run first, or the array and info map are null.
        text = text.trim();
        // Removing the key keeps this text from getting a fresh id later in finishUpdateTextRefID.
        updateExistingRegTextId(false, textId, this._cache_TextToRefRecIndex.remove(text));
        // The id is added even when the text had no cached records.
        this.needUpdateRefCntTextIds.add(textId);
    }

    /**
     * Texts still left in the map after the existing ones were removed are treated as new
     * registrations.
     */
    private void updateNewRegTextId(Function<Integer, long[]> idGenerator) {
        this._cache_NewTextProcList = new LinkedList<>();
        if (this.needCheckExistSrcEntryIds == null) {
            this.needCheckExistSrcEntryIds = new HashSet<>(this._regTextOwnershipsIndex.size());
        } else {
            this.needCheckExistSrcEntryIds.clear();
        }
        // When every text was already registered, the generator is not called at all, so it is
        // never asked for zero ids.
        if (this._cache_TextToRefRecIndex.isEmpty()) {
            this.needCheckExistSrcEntryIds.addAll(this._regTextOwnershipsIndex.keySet());
            return;
        }
        // For example, ten distinct texts with three matched leave seven keys, so the generator is
        // asked for seven ids, given out in first-seen order.
        long[] textIdCache = idGenerator.apply(this._cache_TextToRefRecIndex.size());
        long textId;
        int textIndex = 0;
        // One timestamp is shared by every new-text row of the batch.
        final Date currentDate = new Date(System.currentTimeMillis());
        for (Map.Entry<String, List<Integer>> en : this._cache_TextToRefRecIndex.entrySet()) {
            updateExistingRegTextId(true, textId = textIdCache[textIndex++], en.getValue());
            // The row layout is textId, orgId, periodId, text, insert date and reference count.
            this._cache_NewTextProcList.add(new Object[] {textId, this.orgId, this.periodId, en.getKey(), currentDate, en.getValue().size()});
        }
        this.needCheckExistSrcEntryIds.addAll(this._regTextOwnershipsIndex.keySet());
    }

    /**
     * Null until finishUpdateTextRefID runs; emptied by finishInsertNewRegText.
     */
    public List<Object[]> getInsertNewRegTextParamList() {
        return this._cache_NewTextProcList;
    }

    public List<Long> getNeedUpdateRefCntTextIds() {
        return this.needUpdateRefCntTextIds;
    }

    /**
     * @return 需要检测数据库中是否存在的文本变更源anyEntryId
     */
    public Long[] getNeedCheckExistSrcEntryIds() {
        // Needs finishUpdateTextRefID to have run; before that the set is null.
        return this.needCheckExistSrcEntryIds.toArray(new Long[0]);
    }

    /**
     * 完成从数据库获取已存在的文本OwnerShip
     * 
     * @param ownerEntryId 查询数据库中的
     * @param textID
     * @param isFirst 数据库中的first标记
     */
    public void addInvalidedOwnerEntryTextRefCnt(long ownerEntryId, long textID, boolean isFirst) {
        // Database rows whose entry id is not in this batch are ignored.
        Integer index = this._regTextOwnershipsIndex.get(ownerEntryId);
        if (index == null) {
            return;
        }
        RegTextOwnership regTextOwnership = this._regTextOwnerships[index];
        // A different stored text id means the old row is replaced (slot 1); the same text with
        // seq 1 but first flag false needs only re-flagging (slot 3); anything else is left as is
        // (slot 2).
        if (regTextOwnership.getRegTextId() != textID) {//注册TextId变化
            this.recCategory[1].add(index);
        } else if (regTextOwnership.getSeq() == 1 && !isFirst) {
            this.recCategory[3].add(index);
        } else {
            this.recCategory[2].add(index);
        }
    }

    /**
     * @return 需要删除的TextRefOwnerShip Id List
     */
    public Long[] getDeleteTextRefOwnerShipSQLParams() {
        // An index in slot 2 or 3 keeps its database row, so it is removed from the delete
        // candidates.
        final Set<Integer> excludedRecIndexes = new HashSet<>(this.recCategory[2]);
        excludedRecIndexes.addAll(new HashSet<>(this.recCategory[3]));

        // A set, because one index can be added to slot 1 twice: once as a changed record and
        // again by addInvalidedOwnerEntryTextRefCnt.
        Set<Long> ids = new HashSet<>(this.recCategory[1].size());
        for (int idx : this.recCategory[1]) {
            if (!excludedRecIndexes.contains(idx)) {
                ids.add(this._regTextOwnerships[idx].getId());
            }
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * @return 需要更新为true的first原始分录Ids
     */
    public Long[] getNeedUpdateFirstToTrueEntryIds() {
        // Returns ownership ids from slot 3 whose seq is 1, with duplicates removed by the set.
        Set<Long> entryIds = new HashSet<>(this.recCategory[0].size() + this.recCategory[1].size());
        RegTextOwnership ownership;
        long id;
        int seq;
        for (int idx : this.recCategory[3]) {
            if ((seq = (ownership = this._regTextOwnerships[idx]).getSeq()) != 1) {
                continue;
            }
            if (entryIds.contains(id = ownership.getId())) {
                continue;
            }
            entryIds.add(id);
        }
        return entryIds.toArray(new Long[0]);
    }

    /**
     * @return 需要更新为false的first原始凭证Ids
     */
    public Long[] getNeedUpdateFirstToFalseVoucherIds() {
        Set<Long> voucherIds = new HashSet<>(this.recCategory[0].size() + this.recCategory[1].size());
        // Only slot 2 is excluded here, so records in slot 3 are still counted in the first two
        // loops.
        final Set<Integer> excludedRecIndexes = new HashSet<>(this.recCategory[2]);
        RegTextOwnership ownership;
        long id;
        int seq;
        // Collects owner record ids of seq-1 records from slots 0, 1 and 3; the set keeps each
        // voucher once.
        for (int idx : this.recCategory[0]) {
            if (excludedRecIndexes.contains(idx)) {
                continue;
            }
            if ((seq = (ownership = this._regTextOwnerships[idx]).getSeq()) != 1) {
                continue;
            }
            if (voucherIds.contains(id = ownership.getOwnerRecId())) {
                continue;
            }
            voucherIds.add(id);
        }
        for (int idx : this.recCategory[1]) {
            if (excludedRecIndexes.contains(idx)) {
                continue;
            }
            if ((seq = (ownership = this._regTextOwnerships[idx]).getSeq()) != 1) {
                continue;
            }
            if (voucherIds.contains(id = ownership.getOwnerRecId())) {
                continue;
            }
            voucherIds.add(id);
        }
        for (int idx : this.recCategory[3]) {
            if ((seq = (ownership = this._regTextOwnerships[idx]).getSeq()) != 1) {
                continue;
            }
            if (voucherIds.contains(id = ownership.getOwnerRecId())) {
                continue;
            }
            voucherIds.add(id);
        }
        return voucherIds.toArray(new Long[0]);
    }

    /**
     * Rows for records in slot 0 or 1 that are not in slot 2 or 3.
     */
    public List<Object[]> getInsertTextRefOwnerShipSQLParams() {
        List<Object[]> result = new LinkedList<>();
        RegTextOwnership ownership;
        long id;
        // Deduplicates by ownership id, so a record seen in both slot 0 and slot 1 yields one row.
        Set<Long> idSet = new HashSet<>(this.recCategory[0].size() + this.recCategory[1].size());
        final Set<Integer> excludedRecIndexes = new HashSet<>(this.recCategory[2]);
        excludedRecIndexes.addAll(new HashSet<>(this.recCategory[3]));

        for (int idx : this.recCategory[0]) {
            if (excludedRecIndexes.contains(idx)) {
                continue;
            }
            if (idSet.contains(id = (ownership = this._regTextOwnerships[idx]).getId())) {
                continue;
            }
            idSet.add(id);
            // The row is id, registered text id, owner record id and a char flag that is '1' only
            // when seq is 1.
            result.add(new Object[] {id, ownership.getRegTextId(), ownership.getOwnerRecId(), ownership.getSeq() == 1 ? '1' : '0'});
        }
        for (int idx : this.recCategory[1]) {
            if (excludedRecIndexes.contains(idx)) {
                continue;
            }
            if (idSet.contains(id = (ownership = this._regTextOwnerships[idx]).getId())) {
                continue;
            }
            idSet.add(id);
            result.add(new Object[] {id, ownership.getRegTextId(), ownership.getOwnerRecId(), ownership.getSeq() == 1 ? '1' : '0'});
        }
        return result;
    }

    /** 完成添加变更记录 */
    public void finishAddChangeRecs() {
        // Must run after all records are added and before any text id binding, because the later
        // steps index into the array built here.
        final int size = this._cache_regTextOwnerships.size();
        if (this._regTextOwnershipsIndex == null) {
            this._regTextOwnershipsIndex = new HashMap<>(size);
        } else {
            this._regTextOwnershipsIndex.clear();
        }
        this._regTextOwnerships = new RegTextOwnership[size];
        int i = 0;
        for (RegTextOwnership textOwnership : this._cache_regTextOwnerships) {
            this._regTextOwnerships[i] = textOwnership;
            // If two records share an id, the later one wins in the index, so database rows match
            // only that record.
            this._regTextOwnershipsIndex.put(textOwnership.getId(), i);
            i++;
        }
        // The list is emptied so the next batch starts fresh; the array now owns the records.
        this._cache_regTextOwnerships.clear();
        // Info map and pending id list are reused across batches instead of reallocated.
        if (this._regTextInfos == null) {
            this._regTextInfos = new HashMap<>(this._cache_TextToRefRecIndex.size());
        } else {
            this._regTextInfos.clear();
        }

        if (this.needUpdateRefCntTextIds == null) {
            this.needUpdateRefCntTextIds = new LinkedList<>();
        } else {
            this.needUpdateRefCntTextIds.clear();
        }

    }

    /** 完成更新文本RefID */
    public void finishUpdateTextRefID() {
        // Clearing afterwards keeps getRegTextQueryParam empty until new records are added.
        updateNewRegTextId(this.idGenerator);
        this._cache_TextToRefRecIndex.clear();
    }

    /** 完成向数据库插入新的注册Text */
    public void finishInsertNewRegText() {
        this._cache_NewTextProcList.clear();
    }

    /** 完成上下文关闭，输出新的CDC指针状态 */
    public CDCTaskStatus finishContextProcessing(CDCTaskStatus outputStatus) {
        // The three maxima are passed in slot order: cdc id, srcId, srcEntryId.
        outputStatus.increaseLast_cdc_id(this._cache_max_Ids[0]);
        outputStatus.increaseLast_max_srcId(this._cache_max_Ids[1]);
        outputStatus.increaseLast_max_srcEntryId(this._cache_max_Ids[2]);
        return outputStatus;
    }

    /**
     * 更新行最大值
     * 
     * @param type : 0,cdc_id; 1,$ref:srcId; 2,$ref:srcEntryId
     * @param newMaxID
     * @return true: 更新; false，不更新
     */
    public boolean updateLastMaxID(int type, long newMaxID) {
        // Strictly greater only; for example, with 50 stored, 40 or 50 return false. A type
        // outside 0–2 throws an index exception.
        if (newMaxID > this._cache_max_Ids[type]) {
            this._cache_max_Ids[type] = newMaxID;
            return true;
        }
        return false;
    }

    public boolean updateLastMaxCDCId(long newMaxID) {
        return updateLastMaxID(0, newMaxID);
    }

    /**
     * Type follows the same 0–2 slot layout as updateLastMaxID.
     */
    public long getLastMaxID(int type) {
        return this._cache_max_Ids[type];
    }

    /** 重置数据 */
    public void reset() {
        // Clears per-batch data but keeps orgId, periodId and the max-id array.
        this._cache_regTextOwnerships.clear();
        this._regTextOwnerships = null;
        if (this._regTextOwnershipsIndex != null) {
            this._regTextOwnershipsIndex.clear();
        }
        if (this._cache_regTextOwnerships != null) {
            this._cache_regTextOwnerships.clear();
        }
        if (this._regTextInfos != null) {
            this._regTextInfos.clear();
        }
        if (this._cache_TextToRefRecIndex != null) {
            this._cache_TextToRefRecIndex.clear();
        }
        if (this._cache_NewTextProcList != null) {
            this._cache_NewTextProcList.clear();
        }
        if (this.needUpdateRefCntTextIds != null) {
            this.needUpdateRefCntTextIds.clear();
        }
        if (this.needCheckExistSrcEntryIds != null) {
            this.needCheckExistSrcEntryIds.clear();
        }
        if (this.recCategory != null) {
            for (List<Integer> list : this.recCategory) {
                if (list != null) {
                    list.clear();
                }
            }
        }
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    /**
     * Runs one batch: ten records (even numbers new, odd numbers changed), known texts for 0, 3, 6
     * and 9, then new-text and ownership parameters are printed.
     */
    protected void test1() {
        for (int i = 1; i <= 10; i++) {
            addNewVoucherTextProcRec((i % 2 == 0), i, i * 10, 1, "Text-" + i);
        }
        System.out.println("RegTextQueryParam = " + Arrays.toString(getRegTextQueryParam()));

        System.out.println("New Add Records: " + recCategory[0]);
        System.out.println("Need to Delete Records: " + recCategory[1]);
        System.out.println("Need to Exclude Entry Records: " + recCategory[2]);

        finishAddChangeRecs();
        // Binds Text-3, Text-6 and Text-9 to ids 300, 600 and 900; Text-0 has no records, so only
        // its id is queued.
        for (int i = 0; i <= 10; i += 3) {
            updateExistingRegTextId(i * 100L, "Text-" + i);
        }

        finishUpdateTextRefID();

        System.out.println("New Add Records: " + recCategory[0]);
        System.out.println("Need to Delete Records: " + recCategory[1]);
        System.out.println("Need to Exclude Entry Records: " + recCategory[2]);

        List<Object[]> insertRegText = this.getInsertNewRegTextParamList();
        StringBuilder builder = new StringBuilder();
        for (Object[] objs : insertRegText) {
            builder.append("\t").append(Arrays.deepToString(objs)).append("\n");
        }
        System.out.println("Insert Reg Text = \n" + builder);

        this.finishInsertNewRegText();
        System.out.println("Query Existing OwnerShip: Src EntryIds = " + Arrays.toString(this.getNeedCheckExistSrcEntryIds()));
        System.out.println("Query Changed OwnerShip Filter = \n" + builder);

        // Simulates two database ownership rows read back for classification.
        addInvalidedOwnerEntryTextRefCnt(9000L, 2L, false);
        addInvalidedOwnerEntryTextRefCnt(9004L, 4L, false);

        builder.setLength(0);
        for (Object[] param : this.getInsertTextRefOwnerShipSQLParams()) {
            builder.append("\n\t").append(Arrays.deepToString(param));
        }
        System.out.println("Insert Text Ref OwnerShip SQL Params: " + builder);
    }

    public static void main(String[] args) {
        // The generator returns consecutive ids starting at 9000, so the seven unmatched texts get
        // 9000 to 9006.
        final VoucherTextProcContext context = new VoucherTextProcContext(99L, 20220906L, (idGenCnt) -> {
            long[] result = new long[idGenCnt];
            for (int i = 0; i < idGenCnt; i++) {
                result[i] = i + 9000;
            }
            return result;
        });
        // Running three batches on one context with reset between them checks that reused
        // collections start empty.
        for (int i = 0; i < 3; i++) {
            context.test1();
            context.reset();
        }
    }
}
