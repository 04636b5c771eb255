/*
 * Checks the task that answers voucher filters from the description index. Text filters are run
 * against the index, while the other filters are kept in the query context for the voucher query.
 * setUp empties the index and pipes in five rows of id, org, period and text; of these, ids 1 and
 * 5 are org 100, period 200 texts containing "rent". The tests cover a match within the limit, no
 * match at all, and an operator the index cannot take.
 */
package kd.fi.bd.indexing.tasks;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.fulltext.storage.FilterField;
import kd.bos.fulltext.storage.StorageFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.ExIndexConstant;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.indexing.integrator.ESTextIndexGLIntegrator;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;

public class GLVoucherTextESIndexQueryTaskTest {

    private static final String INDEX = ESTextIndexGLIntegrator.ES_Index_gl_voucherentry_description;

    /** Page size and page count the way the voucher query asks for them. */
    private static GLVoucherTextESIndexQueryTask task(String id, List<QFilter> filters) {
        // The page count is the maximum count divided by the page size, rounded down.
        int pageSize = ExIndexConstant.getESQueryPageSize(INDEX);
        return new GLVoucherTextESIndexQueryTask(id, INDEX, filters, pageSize,
                ExIndexConstant.getESQueryMaxCount(INDEX) / pageSize, ESTextMatchModeEnum.Match);
    }

    @Before
    public void setUp() {
        StorageFactory.getStorage(INDEX).deleteByQuery("bd_regtextinfo_data", "t_data",
                new FilterField("entityname", "=", new Object[]{"bd_regtextinfo"}));
        ESTextIndexGLIntegrator integrator = ESTextIndexGLIntegrator.getInstance();
        int reg = integrator.getRegisterESIndexSeqNum(INDEX);
        List<Object[]> rows = new ArrayList<>();
        // Each row is id, org, period and text; row 3 differs by org and row 4 by period.
        rows.add(new Object[]{1L, 100L, 200L, "Office rent"});
        rows.add(new Object[]{2L, 100L, 200L, "Travel"});
        rows.add(new Object[]{3L, 101L, 200L, "Office rent 2"});
        rows.add(new Object[]{4L, 100L, 201L, "Rent deposit"});
        rows.add(new Object[]{5L, 100L, 200L, "Car rent"});
        integrator.addGLDescriptionDataToPipe("t3", reg, rows);
    }

    @Test
    public void textFiltersGoToTheIndexAndTheOtherFiltersStayForTheVoucherQuery() throws Exception {
        List<QFilter> filters = Arrays.asList(new QFilter("org", "=", 100L), new QFilter("period", "in", Arrays.asList(200L)),
                new QFilter("entries.edescription", "like", "%rent%"), new QFilter("billstatus", "=", "C"));
        GLVoucherTextESIndexQueryTask task = task("q1", filters);

        ESVouDescIndexQueryResult result = task.call();

        assertEquals(RecordCheckStatus.Within_Limit, result.getRecordCheckStatus());
        // Row 2 fails the text filter, and rows 3 and 4 fail the org and period filters; the
        // TreeSet fixes the order.
        assertEquals(Arrays.asList(1L, 5L), new ArrayList<>(new java.util.TreeSet<>(result)));
        List<QFilter> left = task.getQueryContext().getOriginalFilters();
        // The text filter has been taken out, while org, period and billstatus remain in their
        // original order.
        assertEquals(3, left.size());
        assertEquals("billstatus", left.get(2).getProperty());
    }

    @Test
    public void noMatchAndUnsupportedOperators() throws Exception {
        // vdescription is treated as a text field too, and no indexed text contains salary.
        GLVoucherTextESIndexQueryTask none = task("q2",
                Arrays.asList(new QFilter("org", "=", 100L), new QFilter("vdescription", "like", "%salary%")));
        ESVouDescIndexQueryResult empty = none.call();
        assertEquals(RecordCheckStatus.No_Record, empty.getRecordCheckStatus());
        assertEquals(0, empty.size());

        // "!=" cannot be sent to the index: the query is given up as too wide
        GLVoucherTextESIndexQueryTask unsupported = task("q3",
                Arrays.asList(new QFilter("org", "!=", 100L), new QFilter("vdescription", "like", "%rent%")));
        assertEquals(RecordCheckStatus.Exceed_Limit, unsupported.call().getRecordCheckStatus());
    }
}
