// Stand-in for the host platform: one preset cash-flow lookup (account, assist group, debit/credit, item type); a map key.
package kd.sdk.fi.gl.extpoint.cashflow;

import java.util.Objects;

public class PresetCashFlowItem {
    private final long acctId;
    private final String acctLongnumber;
    private final long assgrp;
    private final String assGrpJsonStr;
    private final String dc;
    private final String itemType;

    private PresetCashFlowItem(long acctId, String acctLongnumber, long assgrp, String assGrpJsonStr, String dc,
            String itemType) {
        this.acctId = acctId;
        this.acctLongnumber = acctLongnumber;
        this.assgrp = assgrp;
        this.assGrpJsonStr = assGrpJsonStr;
        this.dc = dc;
        this.itemType = itemType;
    }

    public static PresetCashFlowItem create(long acctId, String acctLongnumber, long assgrp, String assGrpJsonStr,
            String dc, String itemType) {
        return new PresetCashFlowItem(acctId, acctLongnumber, assgrp, assGrpJsonStr, dc, itemType);
    }

    public long getAcctId() {
        return acctId;
    }

    public String getAcctLongnumber() {
        return acctLongnumber;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public String getAssGrpJsonStr() {
        return assGrpJsonStr;
    }

    public String getDc() {
        return dc;
    }

    public String getItemType() {
        return itemType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PresetCashFlowItem)) {
            return false;
        }
        PresetCashFlowItem p = (PresetCashFlowItem) o;
        return acctId == p.acctId && assgrp == p.assgrp && Objects.equals(acctLongnumber, p.acctLongnumber)
                && Objects.equals(assGrpJsonStr, p.assGrpJsonStr) && Objects.equals(dc, p.dc)
                && Objects.equals(itemType, p.itemType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(acctId, acctLongnumber, assgrp, assGrpJsonStr, dc, itemType);
    }
}
