/*
 * Links a registered text to the voucher entry and record that own it, with an optional sequence
 * number. The inherited id holds the owner entry id, and new links start with NEW status. It can
 * emit its key values as SQL parameters or as a QFilter that matches entryid, id and ownerrec.
 */
package kd.fi.bd.model.indexing.es;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.CDCStatusEnum;
import kd.fi.bd.model.common.BasePropModel;

/**
 * 文本寄主关系
 */
public class RegTextOwnership extends BasePropModel {

    private static final long serialVersionUID = -1753058195548932544L;
    protected long regTextId;
    protected Long ownerRecId;
    private int seq;

    @Deprecated
    public RegTextOwnership(Long ownerEntryId, Long ownerRecId) {
        // Delegates with regTextId 0. A null argument throws NullPointerException on unboxing.
        this(ownerEntryId.longValue(), ownerRecId.longValue(), 0);
    }

    public RegTextOwnership(long ownerEntryId, long ownerRecId, long regTextId) {
        // The inherited id is the owner entry id, not the text id. seq stays 0 in this form.
        super(ownerEntryId, CDCStatusEnum.NEW.getStringValue());
        this.ownerRecId = ownerRecId;
        this.regTextId = regTextId;
    }

    public RegTextOwnership(long ownerEntryId, long ownerRecId, long regTextId, int seq) {
        super(ownerEntryId, CDCStatusEnum.NEW.getStringValue());
        this.ownerRecId = ownerRecId;
        this.regTextId = regTextId;
        this.seq = seq;
    }

    @Override
    public String toString() {
        return "RegTextOwnership{" +
                "regTextId=" + regTextId +
                ", ownerRecId=" + ownerRecId +
                ", seq=" + seq +
                ", id=" + id +
                ", status='" + status + '\'' +
                ", createdDt=" + createdDt +
                ", lastUpdateDt=" + lastUpdateDt +
                '}';
    }

    public Object[] toSQLParam() {
        // Order is regTextId, entry id, owner record id. Statements that use it must bind
        // placeholders in this order.
        return new Object[]{regTextId, id, ownerRecId};
    }

    /**
     * All three conditions are joined by AND, so exactly one entry, text and record combination
     * matches.
     */
    public QFilter getQFilter() {
        return new QFilter("entryid", "=", Long.valueOf(id))
                .and(new QFilter("id", "=", Long.valueOf(regTextId))).and(new QFilter("ownerrec", "=", ownerRecId));
    }

    public long getRegTextId() {
        return regTextId;
    }

    public void setRegTextId(long regTextId) {
        this.regTextId = regTextId;
    }

    public Long getOwnerRecId() {
        return ownerRecId;
    }

    public void setOwnerRecId(Long ownerRecId) {
        this.ownerRecId = ownerRecId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

}
