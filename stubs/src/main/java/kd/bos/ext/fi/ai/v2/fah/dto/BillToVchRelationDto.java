// Stand-in for another finance module: bill-to-voucher relations returned by the event accounting service (none here).
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

public class BillToVchRelationDto implements Iterable<BillToVchRelationDto.BillToVoucherRelation>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public Iterator<BillToVoucherRelation> iterator() {
        return Collections.emptyIterator();
    }

    public static class BillToVoucherRelation implements Serializable {
        private static final long serialVersionUID = 1L;

        public Long getVoucherId() {
            return null;
        }
    }
}
