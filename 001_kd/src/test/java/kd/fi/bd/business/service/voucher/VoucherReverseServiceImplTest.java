/*
 * Checks the reverse-voucher service. saveReverseRelation stores relations from one source voucher
 * to two targets, which are then read back from gl_reverserelation. getUnableReversedVchIds is
 * called with a non-empty id list and with an empty one.
 */
package kd.fi.bd.business.service.voucher;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.ReverseRelationVO;
import kd.fi.bd.interfaces.service.voucher.IVoucherReverseService;

public class VoucherReverseServiceImplTest {

    @Test
    public void savedRelationsAreEffectiveAndVouchersWithoutReversalMayBeReversed() {
        DataStore.clear();
        IVoucherReverseService service = BDGLServiceFactory.getService(IVoucherReverseService.class);
        // Voucher 1 is related to targets 2 and 3 with types "1" and "2"; both rows must be stored
        // as effective.
        service.saveReverseRelation(Arrays.asList(new ReverseRelationVO(1L, 2L, "1"), new ReverseRelationVO(1L, 3L, "2")));
        // The query orders by targentity, so the text form is stable as [2, 3].
        assertEquals("[2, 3]", QueryServiceHelper.query("gl_reverserelation", "targentity", new QFilter[] {
                new QFilter("srcentity", "=", 1L), new QFilter("iseffective", "=", true)}, "targentity").stream()
                .map(r -> r.getString("targentity")).collect(Collectors.toList()).toString());

        // Ids 4 and 5 have no relations, so neither is reported as unable to be reversed.
        assertTrue(service.getUnableReversedVchIds(Arrays.asList(4L, 5L), true).isEmpty());
        try {
            // With the flag false, an empty id list raises IllegalArgumentException instead of
            // returning an empty result.
            service.getUnableReversedVchIds(Collections.emptyList(), false);
            fail("empty ids must be refused");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
