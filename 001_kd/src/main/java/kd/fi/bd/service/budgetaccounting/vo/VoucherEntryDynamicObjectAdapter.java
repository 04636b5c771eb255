/*
 * Lets a voucher entry row held as a DynamicObject be used wherever a VoucherEntryVO is expected.
 * Each overridden getter and setter reads or writes a named field of the wrapped row instead of
 * the inherited fields, and reference fields get the "_id" suffix from sufId. Organization and
 * period come from the constructor for reads, while their setters write the row. clone copies the
 * row against a cached, trimmed entry type and wraps the copy with the same organization and
 * period.
 */
package kd.fi.bd.service.budgetaccounting.vo;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class VoucherEntryDynamicObjectAdapter extends VoucherEntryVO {
    
    
    /**
     * This is the wrapped row. Every setter here changes it directly, and getEntryRow hands out
     * the same object.
     */
    private final DynamicObject entryRow;
    /**
     * orgId and bookedPeriodId are returned by getEorgId and getePeriodId in place of the row's
     * values, and are passed unchanged to every clone.
     */
    private final long orgId;
    private final long bookedPeriodId;
    
    public VoucherEntryDynamicObjectAdapter(DynamicObject entryRow, long orgId, long bookedPeriodId) {
        this.entryRow = entryRow;
        this.orgId = orgId;
        this.bookedPeriodId = bookedPeriodId;
    }
    
    /**
     * Voucher id is not overridden, so getVoucherId and setVoucherId still use the inherited field
     * rather than the row.
     */
    @Override
    public long getEntryId() {
        return entryRow.getLong("id");
    }
    
    @Override
    public void setEntryId(long entryId) {
        entryRow.set("id", entryId);
    }
    
    @Override
    public long getSeq() {
        return entryRow.getLong("seq");
    }
    
    @Override
    public void setSeq(long seq) {
        entryRow.set("seq", seq);
    }
    
    @Override
    public long getAccountId() {
        return entryRow.getLong(sufId("account"));
    }
    
    /**
     * For example, setAccountId(42) stores 42 under "account_id", and getAccountId reads it back
     * from that same key.
     */
    @Override
    public void setAccountId(long accountId) {
        entryRow.set(sufId("account"), accountId);
    }
    
    @Override
    public String getDescription() {
        return entryRow.getString("edescription");
    }
    
    @Override
    public void setDescription(String description) {
        entryRow.set("edescription", description);
    }
    
    @Override
    public long getAssgrpId() {
        return entryRow.getLong(sufId("assgrp"));
    }
    
    @Override
    public void setAssgrpId(long assgrpId) {
        entryRow.set(sufId("assgrp"), assgrpId);
    }
    
    @Override
    public long getMeasureUnitId() {
        return entryRow.getLong(sufId("measureunit"));
    }
    
    @Override
    public void setMeasureUnitId(long measureUnitId) {
        entryRow.set(sufId("measureunit"), measureUnitId);
    }
    
    @Override
    public BigDecimal getQuantity() {
        return entryRow.getBigDecimal("quantity");
    }
    
    @Override
    public void setQuantity(BigDecimal quantity) {
        entryRow.set("quantity", quantity);
    }
    
    @Override
    public BigDecimal getPrice() {
        return entryRow.getBigDecimal("price");
    }
    
    @Override
    public void setPrice(BigDecimal price) {
        entryRow.set("price", price);
    }
    
    @Override
    public long getCurrencyId() {
        return entryRow.getLong(sufId("currency"));
    }
    
    @Override
    public void setCurrencyId(long currencyId) {
        entryRow.set(sufId("currency"), currencyId);
    }
    
    @Override
    public BigDecimal getDebitOri() {
        return entryRow.getBigDecimal("debitori");
    }
    
    @Override
    public void setDebitOri(BigDecimal debitOri) {
        entryRow.set("debitori", debitOri);
    }
    
    @Override
    public BigDecimal getCreditOri() {
        return entryRow.getBigDecimal("creditori");
    }
    
    @Override
    public void setCreditOri(BigDecimal creditOri) {
        entryRow.set("creditori", creditOri);
    }
    
    @Override
    public BigDecimal getRate() {
        return entryRow.getBigDecimal("localrate");
    }
    
    @Override
    public void setRate(BigDecimal rate) {
        entryRow.set("localrate", rate);
    }
    
    @Override
    public BigDecimal getDebitLocal() {
        return entryRow.getBigDecimal("debitlocal");
    }
    
    @Override
    public void setDebitLocal(BigDecimal debitLocal) {
        entryRow.set("debitlocal", debitLocal);
    }
    
    @Override
    public BigDecimal getCreditLocal() {
        return entryRow.getBigDecimal("creditlocal");
    }
    
    @Override
    public void setCreditLocal(BigDecimal creditLocal) {
        entryRow.set("creditlocal", creditLocal);
    }
    
    @Override
    public String getEntryDC() {
        return entryRow.getString("entrydc");
    }
    
    @Override
    public void setEntryDC(String entryDC) {
        entryRow.set("entrydc", entryDC);
    }
    
    /**
     * The result comes from the constructor, not the row. A value that setEorgId writes to "eorg"
     * is not what this returns, and getePeriodId and "eperiod" work the same way.
     */
    @Override
    public long getEorgId() {
        return orgId;
    }
    
    @Override
    public void setEorgId(long eorgId) {
        entryRow.set("eorg", eorgId);
    }
    
    @Override
    public long getePeriodId() {
        return bookedPeriodId;
    }
    
    @Override
    public void setePeriodId(long ePeriodId) {
        entryRow.set("eperiod", ePeriodId);
    }
    
    // 会计分录clone模板中去掉的字段。
    final static protected Set<String> erasePropertySet = ImmutableSet.of("businessnum", "expiredate",
            "maincfitem", "suppcfitem", "maincfamount", "maincfassgrp", "suppcfamount", "maincfitem_id", "suppcfitem_id", "maincfassgrp_id");
    
    @Override
    public VoucherEntryVO clone(){
        // The trimmed entry type is fetched from ThreadCache under one fixed key, with the
        // supplier building it. The key does not depend on this row's entity type.
        EntryType cloneDT = (EntryType) ThreadCache.get("VoucherEntryDynAdapter#clone", () -> {
            try {
                // The parent main entity type is cloned first and the "entries" item type is taken
                // from that clone, so the removal below works on cloned metadata rather than
                // directly on the row's own type.
                MainEntityType dt = (MainEntityType) entryRow.getDataEntityType().getParent().clone();
                EntryProp entryProp = (EntryProp) dt.getProperty("entries");
                // Property names are matched exactly, which is why erasePropertySet lists both a
                // field and its _id form, for example maincfitem and maincfitem_id.
                EntryType res = (EntryType) entryProp.getItemType();
                // 去掉不需要复制的字段。
                res.getProperties().removeIf(prop -> erasePropertySet.contains(prop.getName()));
                return res;
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        });
        // The copy is built against the trimmed type, so the erased fields are not carried into
        // the new row.
        DynamicObject cloneRow = (DynamicObject) new CloneUtils(false, true).clone(cloneDT, entryRow);
        return new VoucherEntryDynamicObjectAdapter(cloneRow, orgId, bookedPeriodId);
    }
    
    /**
     * Builds the stored key of a reference field; for example, "currency" becomes "currency_id".
     */
    private String sufId(String key) {
        return key + "_id";
    }

    public DynamicObject getEntryRow() {
        return entryRow;
    }
}
