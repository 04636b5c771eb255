/*
 * Tests how periods of one period type are found by date and by year. Each period is written both
 * as a bd_period row, which is queried, and as a PeriodVO, which is loaded by id. An end date
 * holds the last second of its day, so any time on that day still matches. An adjust period that
 * shares its dates with a regular one wins unless the caller asks to skip it.
 */
package kd.fi.bd.business.service;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.DataStore;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.PeriodVO;
import kd.fi.bd.interfaces.service.IPeriodService;

public class PeriodServiceImplTest {

    /**
     * The period type written on every row and passed to every lookup, so the type filter matches
     * all periods here.
     */
    private static final long TYPE = 77L;

    private IPeriodService service;

    @Before
    public void setUp() {
        DataStore.clear();
        // Evicts cached PeriodVOs, so loads by id return the ones saved in this test.
        new DataEntityCacheManager(OrmUtils.getDataEntityType(PeriodVO.class)).removeByDt();
        service = BDGLServiceFactory.getService(IPeriodService.class);
    }

    /** A bd_period row (what the service queries; its end date holds the last second of the day) and its VO (what it loads by id). */
    private long period(int year, int no, String begin, String end, boolean adjust) {
        DynamicObject obj = saved("bd_period", "periodtype", TYPE, "periodyear", year, "begindate", d(begin), "enddate", d(end),
                "isadjustperiod", adjust);
        PeriodVO vo = new PeriodVO();
        vo.setId(obj.getLong("id"));
        vo.setPeriodYear(year);
        vo.setPeriodNumber(no);
        vo.setBeginDate(d(begin));
        vo.setEndDate(d(end));
        vo.setAdjustPeriod(adjust);
        SaveServiceHelper.save(OrmUtils.getDataEntityType(PeriodVO.class), new Object[] {vo});
        return vo.getId();
    }

    @Test
    public void findPeriodByDateMatchesAnyTimeOfTheEndDay() {
        // January ends at 23:59:59 on the 31st, so 15:30 on that day still falls in January.
        long jan = period(2023, 1, "2023-01-01 00:00:00", "2023-01-31 23:59:59", false);
        long feb = period(2023, 2, "2023-02-01 00:00:00", "2023-02-28 23:59:59", false);

        assertEquals(Long.valueOf(jan), service.findPeriodByDate(d("2023-01-31 15:30:00"), TYPE).getId());
        assertEquals(Long.valueOf(feb), service.findPeriodByDate(d("2023-02-10 08:00:00"), TYPE).getId());
        // 2023-03-01 lies after February's end, and the lookup yields null rather than throwing.
        assertNull(service.findPeriodByDate(d("2023-03-01 00:00:00"), TYPE));
        assertEquals(Long.valueOf(jan), service.loadSingle(jan).getId());
    }

    @Test
    public void adjustPeriodIsSkippedOnlyWhenAskedAndFirstPeriodIsTheLowestId() {
        long dec = period(2024, 12, "2024-12-01 00:00:00", "2024-12-31 23:59:59", false);
        // Period 13 is an adjust period with the same dates as December, so one date matches both.
        long adj = period(2024, 13, "2024-12-01 00:00:00", "2024-12-31 23:59:59", true);

        // With the default lookup the adjust period is returned; passing false skips it and yields
        // December.
        assertEquals(Long.valueOf(adj), service.findPeriodByDate(d("2024-12-31 00:00:00"), TYPE).getId());
        assertEquals(Long.valueOf(dec), service.findPeriodByDate(d("2024-12-31 00:00:00"), TYPE, false).getId());
        // dec is created before adj, and the expected result follows the rule in the test name:
        // the first period is the one with the lowest id.
        assertEquals(Long.valueOf(dec), service.findFirstPeriodByYear(2024, TYPE).getId());
    }
}
