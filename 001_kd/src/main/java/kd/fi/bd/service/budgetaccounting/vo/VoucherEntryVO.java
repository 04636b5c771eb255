/*
 * Describes one voucher entry as a plain bean mapped to the T_GL_VOUCHERENTRY table, with "gl" as
 * its route key. Each getter carries a SimplePropertyAttribute that names its column and SQL type,
 * and the paired setter just stores the field. The entry id is the primary key, while the voucher
 * id maps to column FId. clone makes a field-by-field copy, and the DynamicObject adapter subclass
 * overrides the accessors to use a row instead.
 */
package kd.fi.bd.service.budgetaccounting.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 会平通用凭证分录实体。
 * 这是 ORM 元数据注解驱动框架的一个 DTO
 */
@DataEntityTypeAttribute(tableName = "T_GL_VOUCHERENTRY", dbRouteKey = "gl")
public class VoucherEntryVO implements Serializable, Cloneable {
    
    /**
     * This is the fixed stream id for serialized instances. Changing it makes entries serialized
     * earlier unreadable by this class.
     */
    private final static long serialVersionUID = -1L;
    
    private long voucherId;
    private long entryId;
    private long seq;
    private long accountId;
    private String description;
    private long assgrpId;
    private long measureUnitId;
    private BigDecimal quantity;
    private BigDecimal price;
    private long currencyId;
    private BigDecimal debitOri;
    private BigDecimal creditOri;
    private BigDecimal rate;
    private BigDecimal debitLocal;
    private BigDecimal creditLocal;
    private String entryDC;

    
    private String isDap;
    private long eorgId;
    private long ePeriodId;
    
    /**
     * This getter is marked as the primary key, so column FEntryId identifies an entry row. Only
     * the getters carry column annotations; the setters have none.
     */
    @SimplePropertyAttribute(alias = "FEntryId", dbType = Types.BIGINT, isPrimaryKey = true)
    public long getEntryId() {
        return entryId;
    }
    
    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }
    
    @SimplePropertyAttribute(alias = "FSEQ", dbType = Types.BIGINT)
    public long getSeq() {
        return seq;
    }
    
    public void setSeq(long seq) {
        this.seq = seq;
    }
    
    /**
     * Voucher id maps to column FId, which is separate from the entry's own key FEntryId.
     */
    @SimplePropertyAttribute(alias = "FId", dbType = Types.BIGINT)
    public long getVoucherId() {
        return voucherId;
    }
    
    public void setVoucherId(long voucherId) {
        this.voucherId = voucherId;
    }
    
    @SimplePropertyAttribute(alias = "FAccountId", dbType = Types.BIGINT)
    public long getAccountId() {
        return accountId;
    }
    
    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }
    
    @SimplePropertyAttribute(alias = "FDESCRIPTION", dbType = Types.NVARCHAR)
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    @SimplePropertyAttribute(alias = "FASSGRPID", dbType = Types.BIGINT)
    public long getAssgrpId() {
        return assgrpId;
    }
    
    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }
    
    @SimplePropertyAttribute(alias = "FMEASUREUNITID", dbType = Types.BIGINT)
    public long getMeasureUnitId() {
        return measureUnitId;
    }
    
    public void setMeasureUnitId(long measureUnitId) {
        this.measureUnitId = measureUnitId;
    }
    
    /**
     * Quantity, price, rate and the amounts are DECIMAL columns held in BigDecimal fields. They
     * stay null until set, unlike the long ids, which default to 0.
     */
    @SimplePropertyAttribute(alias = "FQUANTITY", dbType = Types.DECIMAL)
    public BigDecimal getQuantity() {
        return quantity;
    }
    
    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }
    
    @SimplePropertyAttribute(alias = "FPRICE", dbType = Types.DECIMAL)
    public BigDecimal getPrice() {
        return price;
    }
    
    public void setPrice(BigDecimal price) {
        this.price = price;
    }
    
    @SimplePropertyAttribute(alias = "FCurrencyId", dbType = Types.BIGINT)
    public long getCurrencyId() {
        return currencyId;
    }
    
    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }
    
    @SimplePropertyAttribute(alias = "FORIGINALDEBIT", dbType = Types.DECIMAL)
    public BigDecimal getDebitOri() {
        return debitOri;
    }
    
    public void setDebitOri(BigDecimal debitOri) {
        this.debitOri = debitOri;
    }
    
    @SimplePropertyAttribute(alias = "FORIGINALCREDIT", dbType = Types.DECIMAL)
    public BigDecimal getCreditOri() {
        return creditOri;
    }
    
    public void setCreditOri(BigDecimal creditOri) {
        this.creditOri = creditOri;
    }
    
    /**
     * The rate maps to FLocalExchangeRate, and local debit and credit have their own columns. No
     * value here is computed from another; each is set only by its own setter.
     */
    @SimplePropertyAttribute(alias = "FLocalExchangeRate", dbType = Types.DECIMAL)
    public BigDecimal getRate() {
        return rate;
    }
    
    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }
    
    @SimplePropertyAttribute(alias = "FLOCALDEBIT", dbType = Types.DECIMAL)
    public BigDecimal getDebitLocal() {
        return debitLocal;
    }
    
    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
    }
    
    @SimplePropertyAttribute(alias = "FLOCALCREDIT", dbType = Types.DECIMAL)
    public BigDecimal getCreditLocal() {
        return creditLocal;
    }
    
    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
    }
    
    /**
     * Direction is kept as an NVARCHAR string, and no value is checked here.
     */
    @SimplePropertyAttribute(alias = "FENTRYDC", dbType = Types.NVARCHAR)
    public String getEntryDC() {
        return entryDC;
    }
    
    public void setEntryDC(String entryDC) {
        this.entryDC = entryDC;
    }
    
    /**
     * The entry's organization and period map to FOrgId and FPeriodId.
     */
    @SimplePropertyAttribute(alias = "FOrgId", dbType = Types.BIGINT)
    public long getEorgId() {
        return eorgId;
    }
    
    public void setEorgId(long eorgId) {
        this.eorgId = eorgId;
    }
    
    @SimplePropertyAttribute(alias = "FPeriodId", dbType = Types.BIGINT)
    public long getePeriodId() {
        return ePeriodId;
    }
    
    public void setePeriodId(long ePeriodId) {
        this.ePeriodId = ePeriodId;
    }
    
    /**
     * This is a shallow copy through Object.clone. Every field is a primitive, a String or a
     * BigDecimal, all of them immutable, so the copy shares nothing that can change.
     */
    @Override
    public VoucherEntryVO clone(){
        try {
            return (VoucherEntryVO) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot occur for this class since it implements Cloneable. The exception is
            // wrapped unchecked so that clone() declares no checked exception.
            throw new RuntimeException(e);
        }
    }
}
