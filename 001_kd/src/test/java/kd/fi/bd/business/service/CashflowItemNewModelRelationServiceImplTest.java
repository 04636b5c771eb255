/*
 * Checks that the sub-items found for a cashflow item by its long number are those below it in the
 * "@"-separated path, not items whose long number merely starts with the same characters.
 */
package kd.fi.bd.business.service;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.orm.DataStore;

public class CashflowItemNewModelRelationServiceImplTest {

    private static final Long ORG = 100000L;

    /**
     * Saves a cashflow item of the test org with master id 0 and returns its generated id.
     */
    private static long item(String longNumber, boolean leaf) {
        return saved("gl_cashflowitem", "longnumber", longNumber, "isleaf", leaf, "createorg", ORG,
                "masterid", 0L).getLong("id");
    }

    @Test
    public void subItemsAreTheItemsUnderTheLongNumberNotSiblingsSharingItsText() {
        DataStore.clear();
        long parent = item("01@0101", false);
        long child = item("01@0101@010101", true);
        // 01@01010 begins with the text 01@0101 but is not under it, so neither it nor its child
        // may be returned.
        item("01@01010", true);
        item("01@01010@0101001", true);

        Map<Long, Long> subs = new CashflowItemNewModelRelationServiceImpl().getAllSubCfIncludeAssign(parent, "01@0101",
                Collections.singletonList(ORG), false);

        assertEquals(Collections.singleton(child), new HashSet<>(subs.keySet()));
    }
}
