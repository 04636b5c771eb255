/*
 * Composite key made of account long number, dc and assgrp. Because equals and hashCode both cover
 * all three fields, two instances built from the same values match as map keys or set members.
 */
package kd.fi.bd.business.vo;

import java.util.Objects;

public class PresetCashFlowItemRelation {

    private String accountLongNumber;
    private String dc;
    private Long assgrp;


    public PresetCashFlowItemRelation(String accountLongNumber, String dc, Long assgrp) {
        this.accountLongNumber = accountLongNumber;
        this.dc = dc;
        this.assgrp = assgrp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PresetCashFlowItemRelation that = (PresetCashFlowItemRelation) o;
        // Objects.equals treats two nulls as equal, so relations with a null assgrp can still
        // match.
        return Objects.equals(accountLongNumber, that.accountLongNumber) &&
                Objects.equals(dc, that.dc) &&
                Objects.equals(assgrp, that.assgrp);
    }

    @Override
    public int hashCode() {
        // Setters change hashed fields, so changing an instance held in a hash set or used as a
        // map key makes it unreachable.
        return Objects.hash(accountLongNumber, dc, assgrp);
    }

    /**
     * The getter is named getAccount but returns the long number.
     */
    public String getAccount() {
        return accountLongNumber;
    }

    public void setAccountLongNumber(String accountLongNumber) {
        this.accountLongNumber = accountLongNumber;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }
}
