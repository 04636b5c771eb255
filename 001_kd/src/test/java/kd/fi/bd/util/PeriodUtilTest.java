/*
 * Tests PeriodUtil over a calendar of period type 3 holding November and December 2024, an adjust
 * period on 31 December and January 2025, plus one January 2024 period of type 4. Ids come from
 * PeriodUtil.getPkId, and the saved rows take their year and number back from the id, so ids and
 * rows agree. The tests cover moving between neighbour periods with and without adjust periods,
 * finding periods by date and by id range, and the reference check failing when a referencing
 * table cannot be queried.
 */
package kd.fi.bd.util;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.fi.bd.TestTables;

public class PeriodUtilTest {

    /**
     * DEC is asserted below to be 320240120: type 3, year 2024, period 12 and a final 0 for a
     * normal period. ADJ differs from DEC only in the adjust flag.
     */
    private static final long NOV = PeriodUtil.getPkId(3, 2024, 11, false);
    private static final long DEC = PeriodUtil.getPkId(3, 2024, 12, false);
    private static final long ADJ = PeriodUtil.getPkId(3, 2024, 12, true);
    private static final long JAN = PeriodUtil.getPkId(3, 2025, 1, false);
    private static final long OTHER = PeriodUtil.getPkId(4, 2024, 1, false);

    private static void period(DynamicObject type, long id, String begin, String end, boolean adjust) {
        // The end date is pushed to 23:59:59 so that any time on the last day falls inside the
        // period.
        saved("bd_period", "id", id, "periodtype", type, "periodyear", (int) PeriodUtil.getYear(id),
                "periodnumber", (int) PeriodUtil.getPeriodNumber(id), "begindate", d(begin), "enddate", d(end + " 23:59:59"),
                "isadjustperiod", adjust);
    }

    private static DynamicObject type(long id) {
        return saved("bd_period_type", "id", id);
    }

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject t3 = type(3);
        // Saved out of order; the assertions still expect neighbours in period order.
        period(t3, JAN, "2025-01-01", "2025-01-31", false);
        // ADJ covers only 31 December, the same day on which DEC ends.
        period(t3, ADJ, "2024-12-31", "2024-12-31", true);
        period(t3, NOV, "2024-11-01", "2024-11-30", false);
        period(t3, DEC, "2024-12-01", "2024-12-31", false);
        period(type(4), OTHER, "2024-01-01", "2024-01-31", false);
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static long id(DynamicObject period) {
        return period.getLong("id");
    }

    @Test
    public void neighbourPeriodsOfTheSameTypeWithOrWithoutAdjustPeriods() {
        assertEquals(320240120L, DEC);
        assertEquals(3L, PeriodUtil.getTypeid(ADJ));
        // Adjust periods are included unless false is passed, so DEC is followed by ADJ, or by JAN
        // without them. JAN is the last saved period, so it has no next one.
        assertEquals(ADJ, id(PeriodUtil.getNextPeriod(DEC)));
        assertEquals(JAN, id(PeriodUtil.getNextPeriod(DEC, false)));
        assertNull(PeriodUtil.getNextPeriod(JAN));
        assertEquals(ADJ, id(PeriodUtil.getPreviousPeriod(JAN)));
        assertEquals(DEC, id(PeriodUtil.getPreviousPeriod(JAN, false)));
        // Nothing of type 3 comes before NOV; OTHER is of type 4 and is not taken.
        assertNull(PeriodUtil.getPreviousPeriod(NOV, true));
        // the current period counts as the first
        assertEquals(NOV, id(PeriodUtil.getFuturePeriod(NOV, 1, true)));
        // Counting NOV as 1: with adjust periods, 3 reaches NOV, DEC, ADJ; without them, NOV, DEC,
        // JAN. 5 runs past the periods and gives null.
        assertEquals(ADJ, id(PeriodUtil.getFuturePeriod(NOV, 3, true)));
        assertEquals(JAN, id(PeriodUtil.getFuturePeriod(NOV, 3, false)));
        assertNull(PeriodUtil.getFuturePeriod(NOV, 5, false));
        // NOV is the earliest saved period of 2024 for type 3.
        assertEquals(NOV, id(PeriodUtil.getCurYearMinPeriod(DEC)));
    }

    @Test
    public void periodsByDateAndIdRanges() {
        // 31 December lies in both DEC and ADJ: the default picks ADJ and false picks DEC. Type 4
        // has nothing in December.
        assertEquals(ADJ, id(PeriodUtil.getPeriodByDate(d("2024-12-31"), 3L)));
        assertEquals(DEC, id(PeriodUtil.getPeriodByDate(d("2024-12-31"), 3L, false)));
        assertEquals(DEC, id(PeriodUtil.getPeriodByDate(d("2024-12-15"), 3L, true)));
        assertNull(PeriodUtil.getPeriodByDate(d("2024-12-15"), 4L));
        // Two periods overlap 2024-01-15 to 2024-11-02, OTHER and NOV, and they are of different
        // types.
        assertEquals(2, PeriodUtil.getPeriodIdSet(d("2024-01-15"), d("2024-11-02")).size());

        assertEquals(set(NOV, DEC, ADJ), new HashSet<>(PeriodUtil.getPeriodIds(NOV, ADJ)));
        // A range of 0 to 0 yields the single id 0.
        assertEquals(Collections.singletonList(0L), PeriodUtil.getPeriodIds(0L, 0L));
        // open ranges also take the sentinel ids kept in balance data
        assertEquals(Arrays.asList(NOV, 0L), PeriodUtil.getPeriodIds("<", DEC));
        // Above DEC come ADJ, JAN and MAX_PERIOD, while below it come NOV and 0 as asserted above.
        assertEquals(set(ADJ, JAN, PeriodUtil.MAX_PERIOD), new HashSet<>(PeriodUtil.getPeriodIds(">", DEC)));
    }

    @Test
    public void aReferencingTableThatCannotBeReadDoesNotLeaveThePeriodUnreferenced() {
        TestTables.ensure("t_meta_objecttyperef", "fobjecttypeid varchar(50)", "ftablename varchar(50)", "ffieldname varchar(50)",
                "frefobjecttypeid varchar(50)");
        // the voucher table keeps the period in another column than the one the reference names
        TestTables.ensure("t_test_vch", "fid bigint", "fperiod bigint");
        try {
            // The reference names fperiodid, which t_test_vch lacks, so the query fails.
            // isReferenced is expected to pass that exception on rather than report the period as
            // unused.
            DB.execute(DBRoute.of("fi"), "INSERT INTO t_meta_objecttyperef VALUES ('test_voucher', 't_test_vch', 'fperiodid', 'bd_period')");
            DB.execute(DBRoute.of("fi"), "INSERT INTO t_test_vch VALUES (1, " + DEC + ")");
            assertThrows(RuntimeException.class, () -> PeriodUtil.isReferenced(Arrays.asList(DEC), "bd_period"));
        } finally {
            // Dropped in finally, so the tables go even when the assertion fails.
            TestTables.dropAll();
        }
    }
}
