/*
 * Collects matching text ids from an index query as an ordered list of Longs. It also keeps a
 * match count and a record check status. Partial results can be merged, de-duplicated with pack,
 * or reset. The ids then become a SQL join filter on voucher data through T_BD_RegTextOwnership,
 * on either the entry id or the voucher header's first ownership row.
 */
package kd.fi.bd.model.indexing.es;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.util.filter.QFilterBuilder;

public class ESVouDescIndexQueryResult extends LinkedList<Long> implements IExIndexQueryResult<Long> {


    private static final long serialVersionUID = -5580858901556082491L;
    /**
     * Added up by merge and set directly by setActualMatchCnt. It is not derived from the list
     * size.
     */
    private int actualMatchCnt = 0;
    private RecordCheckStatus recordCheckStatus;


    public ESVouDescIndexQueryResult(RecordCheckStatus recordCheckStatus) {
        this.recordCheckStatus = recordCheckStatus;
    }

    @Override
    public IExIndexQueryResult<Long> merge(IExIndexQueryResult<Long> srcResult) {
        // Only another ESVouDescIndexQueryResult is merged. For any other implementation nothing
        // changes, yet this is still returned. Ids are appended without removing duplicates, so
        // [1,2] merged with [2,3] gives [1,2,2,3] until pack runs.
        if (srcResult instanceof ESVouDescIndexQueryResult) {
            this.addAll((ESVouDescIndexQueryResult) srcResult);
            actualMatchCnt += srcResult.getActualMatchCnt();
        }
        return this;
    }

    @Override
    public String toString() {
        return "ESVouDescIndexQueryResult{" +
                "actualMatchCnt=" + actualMatchCnt +
                ", recordCheckStatus=" + recordCheckStatus +
                ", Values=" + super.toString() +
                '}';
    }

    @Override
    public ESVouDescIndexQueryResult pack() {
        if (this.isEmpty()) {
            return this;
        }

        // LinkedHashSet drops repeats but keeps first-seen order, so [5,3,5,7] becomes [5,3,7].
        LinkedHashSet<Long> packList = new LinkedHashSet<>(this);
        this.clear();
        this.addAll(packList);
        return this;
    }

    @Override
    public void cleanResult() {
        // Resets to the UnCheck state as well as emptying the ids, which differs from a plain
        // clear().
        super.clear();
        recordCheckStatus = RecordCheckStatus.UnCheck;
        actualMatchCnt = 0;
    }

    @Override
    public int getActualMatchCnt() {
        return actualMatchCnt;
    }

    @Override
    public int setActualMatchCnt(int actualMatchCnt) {
        this.actualMatchCnt = actualMatchCnt;
        return actualMatchCnt;
    }

    @Override
    public RecordCheckStatus getRecordCheckStatus() {
        return recordCheckStatus;
    }

    @Override
    public void setRecordCheckStatus(RecordCheckStatus recordCheckStatus) {
        this.recordCheckStatus = recordCheckStatus;
    }

    @Override
    public QFilter buildQFilter() {
        // Duplicate ids are removed first, so the placeholder count matches the number of
        // parameters passed.
        Set<Long> textIds = new HashSet<>(this);
        return QFilter.joinSQL("gl_voucher.entries",
                "inner join T_BD_RegTextOwnership S on S.fEntryId = gl_voucher.entries.fEntryId " +
                        "and S.fid in " + QFilterBuilder.buildSQLParamHolder(textIds.size()),
                textIds.toArray());
    }

    public QFilter buildQFilter(boolean hasEDescription, boolean hasVDescription) {
        // The header join on the first ownership row is used only for (hasEDescription=false,
        // hasVDescription=true). Every other combination, such as (true,true), uses the
        // entry-level join.
        if (hasVDescription && !hasEDescription) {
            //仅有凭证头摘要条件时，按凭证主表关联首条文本寄主关系过滤
            Set<Long> textIds = new HashSet<>(this);
            return QFilter.joinSQL("gl_voucher", "inner join T_BD_RegTextOwnership S on S.fOwnerRecId = gl_voucher.fid and S.fIsFirst = '1' " +
                    "and S.fid in " + QFilterBuilder.buildSQLParamHolder(textIds.size()), textIds.toArray());
        } else {
            return this.buildQFilter();
        }
    }
}
