/*
 * Turns each voucher entry row into an adapter bound to the org and period fixed at construction,
 * and reverts an adapter by returning its entry row.
 */
package kd.fi.bd.service.budgetaccounting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryDynamicObjectAdapter;

public class DynamicAdapterConverter implements IEntryConverter<VoucherEntryDynamicObjectAdapter> {
    private final long orgId;
    private final long periodId;

    public DynamicAdapterConverter(long orgId, long periodId) {
        this.orgId = orgId;
        this.periodId = periodId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    @Override
    public VoucherEntryDynamicObjectAdapter convert(DynamicObject row) {
        // Every row converted by one instance shares the same org and period pair.
        return new VoucherEntryDynamicObjectAdapter(row, orgId, periodId);
    }

    @Override
    public DynamicObject revert(VoucherEntryDynamicObjectAdapter t) {
        return t.getEntryRow();
    }
}
