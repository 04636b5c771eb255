/*
 * Maps entry rows to a voucher entry type and back, so that generated entries can return as rows.
 */
package kd.fi.bd.service.budgetaccounting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.service.budgetaccounting.vo.VoucherEntryVO;

public interface IEntryConverter<E extends VoucherEntryVO> {
    E convert(DynamicObject row);

    DynamicObject revert(E t);
}
