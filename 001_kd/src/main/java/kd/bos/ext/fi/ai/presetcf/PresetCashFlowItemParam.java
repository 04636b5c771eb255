/*
 * Lookup key for one preset cash-flow item: account id and long number, assgrp id, an optional
 * assgrp JSON string, direction and item type. PresetCashItemUtil builds these with create and
 * uses them as HashMap keys for service results. For that reason equality and hashing cover only
 * acctLongnumber, assgrp, dc and itemType. acctId and assGrpJsonStr are carried along but never
 * affect which map entry a key hits.
 */
package kd.bos.ext.fi.ai.presetcf;

import java.util.Objects;

public class PresetCashFlowItemParam {
    @Deprecated
    private long acctId;
    private String acctLongnumber;
    private long assgrp;
    private String assGrpJsonStr;
    private String dc;
    private String itemType;

    /**
     * Static factory that fills every field through its setter and returns a new instance.
     */
    public static PresetCashFlowItemParam create(long acctId, String acctLongnumber, long assgrp, String assGrpJsonStr, String dc, String itemType) {
        PresetCashFlowItemParam param = new PresetCashFlowItemParam();
        param.setAcctId(acctId);
        param.setAcctLongnumber(acctLongnumber);
        param.setAssgrp(assgrp);
        param.setAssGrpJsonStr(assGrpJsonStr);
        param.setDc(dc);
        param.setItemType(itemType);

        return param;
    }

    /**
     * @deprecated 此字段不再被用于判断是否相等，请勿使用
     */
    @Deprecated
    public long getAcctId() {
        return acctId;
    }

    @Deprecated
    public void setAcctId(long acctId) {
        this.acctId = acctId;
    }

    public String getAcctLongnumber() {
        return acctLongnumber;
    }

    public void setAcctLongnumber(String acctLongnumber) {
        this.acctLongnumber = acctLongnumber;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(long assgrp) {
        this.assgrp = assgrp;
    }

    public String getAssGrpJsonStr() {
        return assGrpJsonStr;
    }

    public void setAssGrpJsonStr(String assGrpJsonStr) {
        this.assGrpJsonStr = assGrpJsonStr;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    /**
     * 注意：不比较 acctId 和 assGrpJsonStr，请谨慎修改
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PresetCashFlowItemParam that = (PresetCashFlowItemParam) o;
        // For example, keys with long number "1001", assgrp 5, dc "1" and itemType "1" are equal
        // even when their acctId or assGrpJsonStr differ, so they share one result entry.
        return assgrp == that.assgrp &&
                Objects.equals(acctLongnumber, that.acctLongnumber) &&
                Objects.equals(dc, that.dc) &&
                Objects.equals(itemType, that.itemType);
    }

    /**
     * 注意：与 equals 保持一致，请谨慎修改
     */
    @Override
    public int hashCode() {
        // This must hash exactly the fields equals compares. Changing any of them after the key is
        // stored in a map leaves that entry unreachable.
        return Objects.hash(acctLongnumber, assgrp, dc, itemType);
    }

    @Override
    public String toString() {
        return "PresetCashFlowItemParam{" +
                "acctId=" + acctId +
                ", acctLongnumber='" + acctLongnumber + '\'' +
                ", assgrp=" + assgrp +
                ", assGrpJsonStr='" + assGrpJsonStr + '\'' +
                ", dc='" + dc + '\'' +
                ", itemType='" + itemType + '\'' +
                '}';
    }
}
