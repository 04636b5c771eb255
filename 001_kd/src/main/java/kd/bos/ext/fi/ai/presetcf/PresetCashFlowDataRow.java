/*
 * Mutable holder for one preset cash-flow row: the cash-flow item type and long number, the
 * account long number, the debit/credit direction, and a map of assgrp values. PresetCashFlowTable
 * files each row under its first-level account number, cfType and dc. Both constructors start
 * assgrp as an empty map, so getAssgrp returns null only after setAssgrp(null).
 */
package kd.bos.ext.fi.ai.presetcf;

import java.util.HashMap;
import java.util.Map;

public class PresetCashFlowDataRow {

    private String cfType;
    private String cfLongNumber;
    private String acctLongNumber;
    private String dc;
    private Map<String, Object> assgrp;

    public PresetCashFlowDataRow() {
        // The map is created here so callers can add assgrp values straight away without calling
        // setAssgrp.
        this.assgrp = new HashMap<>();
    }

    public PresetCashFlowDataRow(String cfType, String cfLongNumber, String acctLongNumber, String dc) {
        this.cfType = cfType;
        this.cfLongNumber = cfLongNumber;
        this.acctLongNumber = acctLongNumber;
        this.dc = dc;
        this.assgrp = new HashMap<>();
    }

    public String getCfType() {
        return cfType;
    }

    public void setCfType(String cfType) {
        this.cfType = cfType;
    }

    public String getCfLongNumber() {
        return cfLongNumber;
    }

    public void setCfLongNumber(String cfLongNumber) {
        this.cfLongNumber = cfLongNumber;
    }

    public String getAcctLongNumber() {
        return acctLongNumber;
    }

    public void setAcctLongNumber(String acctLongNumber) {
        this.acctLongNumber = acctLongNumber;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public Map<String, Object> getAssgrp() {
        return assgrp;
    }

    /**
     * Stores the caller's map reference itself, so later changes to that map are seen through this
     * row.
     */
    public void setAssgrp(Map<String, Object> assgrp) {
        this.assgrp = assgrp;
    }

    @Override
    public String toString() {
        return "PresetCashFlowDataRow{" +
                "cfType='" + cfType + '\'' +
                ", cfLongNumber='" + cfLongNumber + '\'' +
                ", acctLongNumber='" + acctLongNumber + '\'' +
                ", dc='" + dc + '\'' +
                ", assgrp=" + assgrp +
                '}';
    }
}
