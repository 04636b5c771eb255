// Stand-in for another finance module: bill-to-voucher relations returned by the event accounting service.
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillToVchRelationDto implements Iterable<BillToVchRelationDto.BillToVoucherRelation>, Serializable {
    private static final long serialVersionUID = 1L;
    private final List<BillToVoucherRelation> relations = new ArrayList<>();

    public List<BillToVoucherRelation> getRelations() {
        return relations;
    }

    @Override
    public Iterator<BillToVoucherRelation> iterator() {
        return relations.iterator();
    }

    public static class BillToVoucherRelation implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long voucherId;

        public Long getVoucherId() {
            return voucherId;
        }

        public void setVoucherId(Long voucherId) {
            this.voucherId = voucherId;
        }
    }
}
