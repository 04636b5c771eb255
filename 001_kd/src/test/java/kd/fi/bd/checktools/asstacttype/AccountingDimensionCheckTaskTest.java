/*
 * Saves accounting dimensions with a value type and value source, then runs
 * AccountingDimensionCheckTask. Dimensions of value type 2 with a blank source fail the check, and
 * all of them go into one recorded result, listed by number at the end of its message. A blank
 * source with value type 1 is not reported.
 */
package kd.fi.bd.checktools.asstacttype;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.DataStore;

public class AccountingDimensionCheckTaskTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Saves one bd_asstacttype with the given number, value type and source.
     */
    private static void dimension(String number, String valueType, String valueSource) {
        saved("bd_asstacttype", "number", number, "valuetype", valueType, "valuesource", valueSource);
    }

    @Test
    public void inputDimensionWithoutSourceIsReported() {
        // D01 has type 2 and a source; D02 has type 1 and a blank source. Neither is reported.
        dimension("D01", "2", "bd_customer");
        dimension("D02", "1", " ");
        int before = FIDataCheckUtil.getResults().size();
        assertTrue(new AccountingDimensionCheckTask().execute());
        assertEquals(before, FIDataCheckUtil.getResults().size());

        // Two type 2 dimensions with blank sources.
        dimension("D03", "2", " ");
        dimension("D04", "2", " ");
        assertFalse(new AccountingDimensionCheckTask().execute());
        List<Object[]> results = FIDataCheckUtil.getResults();
        assertEquals(before + 1, results.size());
        assertEquals("accountingDimensionCheck", results.get(before)[0]);
        // The fourth element of the result holds the message, whose last line lists D03, D04
        // comma-separated.
        String message = (String) results.get(before)[3];
        assertTrue(message, message.endsWith("\nD03, D04"));
    }
}
