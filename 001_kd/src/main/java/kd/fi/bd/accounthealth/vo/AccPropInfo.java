/*
 * A serializable value holder for one account's property settings: journal, currency change,
 * notice, accrual direction, allow and manual flags, plus a pair for quantity accounting and a
 * pair of sets of assist entries. Both constructors set only the scalar flags and, optionally, the
 * quantity pair; the assist entry pair is set only through its setter. equals and hashCode compare
 * all eight fields, so two instances match only when every flag, both pairs and both sets match.
 */
package kd.fi.bd.accounthealth.vo;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.fi.bd.vo.AssistEntryVO;

/**
 * 科目属性信息
 */
public class AccPropInfo implements Serializable {
    /**
     * Boxed Boolean fields can hold null, which equals treats as a distinct value, so null and
     * false never compare equal.
     */
    private Boolean isJournal;
    private Boolean isChangeCurrency;
    private Boolean acNotice;
    private String accRualDirection;
    private Boolean isAllowca;
    private Boolean isManual;
    // 数量核算
    private Tuple<Boolean, Boolean> isQty;
    // 辅助核算信息
    private Tuple<Set<AssistEntryVO>, Set<AssistEntryVO>> assistEntryVOInfo;

    public AccPropInfo(Boolean isJournal, Boolean isChangeCurrency, Boolean acNotice, String accRualDirection, Boolean isAllowca, Boolean isManual, Tuple<Boolean, Boolean> isQty) {
        this.isJournal = isJournal;
        this.isChangeCurrency = isChangeCurrency;
        this.acNotice = acNotice;
        this.accRualDirection = accRualDirection;
        this.isAllowca = isAllowca;
        this.isManual = isManual;
        this.isQty = isQty;
    }

    /**
     * Leaves isQty and assistEntryVOInfo null; set them afterwards if the object will be compared
     * with one that has them.
     */
    public AccPropInfo(Boolean isJournal, Boolean isChangeCurrency, Boolean acNotice, String accRualDirection, Boolean isAllowca, Boolean isManual) {
        this.isJournal = isJournal;
        this.isChangeCurrency = isChangeCurrency;
        this.acNotice = acNotice;
        this.accRualDirection = accRualDirection;
        this.isAllowca = isAllowca;
        this.isManual = isManual;
    }

    public Boolean getJournal() {
        return isJournal;
    }

    public void setJournal(Boolean journal) {
        isJournal = journal;
    }

    public Boolean getChangeCurrency() {
        return isChangeCurrency;
    }

    public void setChangeCurrency(Boolean changeCurrency) {
        isChangeCurrency = changeCurrency;
    }

    public Boolean getAcNotice() {
        return acNotice;
    }

    public void setAcNotice(Boolean acNotice) {
        this.acNotice = acNotice;
    }

    public String getAccRualDirection() {
        return accRualDirection;
    }

    public Tuple<Boolean, Boolean> getQty() {
        return isQty;
    }

    public void setIsQty(Tuple<Boolean, Boolean> isQty) {
        this.isQty = isQty;
    }

    public void setAccRualDirection(String accRualDirection) {
        this.accRualDirection = accRualDirection;
    }

    public Boolean getAllowca() {
        return isAllowca;
    }

    public void setAllowca(Boolean allowca) {
        isAllowca = allowca;
    }

    public Boolean getManual() {
        return isManual;
    }

    public void setManual(Boolean manual) {
        isManual = manual;
    }

    public Tuple<Set<AssistEntryVO>, Set<AssistEntryVO>> getAssistEntryVOInfo() {
        return assistEntryVOInfo;
    }

    public void setAssistEntryVOInfo(Tuple<Set<AssistEntryVO>, Set<AssistEntryVO>> assistEntryVOInfo) {
        this.assistEntryVOInfo = assistEntryVOInfo;
    }

    /**
     * The getClass check means a subclass instance is never equal to a plain AccPropInfo.
     * Objects.equals keeps null fields from throwing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccPropInfo that = (AccPropInfo) o;
        return Objects.equals(isJournal, that.isJournal) && Objects.equals(isChangeCurrency, that.isChangeCurrency) && Objects.equals(acNotice, that.acNotice) && Objects.equals(accRualDirection, that.accRualDirection) && Objects.equals(isAllowca, that.isAllowca) && Objects.equals(isManual, that.isManual) && Objects.equals(isQty, that.isQty) && Objects.equals(assistEntryVOInfo, that.assistEntryVOInfo);
    }

    @Override
    public int hashCode() {
        // The hash uses every field that is mutable through setters, so changing a field while the
        // object sits in a HashSet or HashMap key makes it unfindable.
        return Objects.hash(isJournal, isChangeCurrency, acNotice, accRualDirection, isAllowca, isManual, isQty, assistEntryVOInfo);
    }
}
