/*
 * Tests how the cash flow item service picks item versions by date and how it rewrites preset
 * items. Each version is written twice: as a gl_cashflowitem row that the service queries and as a
 * CashFlowItemVO under the same id, which the service loads by id. The two copies must agree on
 * number, long number, level and dates. A version is valid from its start date up to, but not
 * including, its end date. The number lookups also fall back to ancestors along the long number,
 * and the id lookups go through the item number. setUp resets the store and the VO caches, and
 * tearDown drops the tables that TestTables created.
 */
package kd.fi.bd.business.service;

import static kd.fi.bd.TestData.d;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.business.vo.PeriodVO;
import kd.fi.bd.interfaces.service.ICashFlowItemService;

public class CashFlowItemServiceImplTest {

    /**
     * The create org stamped on every item and passed to every lookup, so the org filter matches
     * all the rows written here.
     */
    static final Long ORG = 100000L;

    private ICashFlowItemService service;

    @Before
    public void setUp() {
        // Clears rows left by earlier tests; they would otherwise match the same numbers and org.
        DataStore.clear();
        // Evicts cached CashFlowItemVO and PeriodVO entries, so lookups by id return the VOs saved
        // in this test rather than ones cached before.
        new DataEntityCacheManager(OrmUtils.getDataEntityType(CashFlowItemVO.class)).removeByDt();
        new DataEntityCacheManager(OrmUtils.getDataEntityType(PeriodVO.class)).removeByDt();
        service = BDGLServiceFactory.getService(ICashFlowItemService.class);
    }

    @After
    public void tearDown() {
        // Drops the tables made with TestTables.ensure, such as t_gl_presetcashflowitem.
        TestTables.dropAll();
    }

    /** Stores one version as the queried entity row and as the VO the service loads by id. */
    static long item(String number, String longNumber, int level, String start, String end) {
        // The row holds the fields the version query filters on: number, long number, level, dates
        // and create org. Its generated id is reused as the VO id, so a row matched by the query
        // resolves to the matching VO.
        DynamicObject obj = saved("gl_cashflowitem", "number", number, "longnumber", longNumber, "level", level,
                "startdate", d(start), "enddate", d(end), "createorg", ORG);
        CashFlowItemVO vo = new CashFlowItemVO();
        vo.setId(obj.getLong("id"));
        vo.setNumber(number);
        vo.setLongNumber(longNumber);
        vo.setLevel(level);
        vo.setStartDate(d(start));
        vo.setEndDate(d(end));
        // Type, enable and leaf are the same for every version, so only number, long number, level
        // and dates tell versions apart.
        vo.setType("1");
        vo.setEnable(true);
        vo.setLeaf(true);
        SaveServiceHelper.save(OrmUtils.getDataEntityType(CashFlowItemVO.class), new Object[] {vo});
        return vo.getId();
    }

    /** A period (entity row and VO) ending on the given day. */
    static long period(String end) {
        // The bd_period row carries nothing but its id; only the VO holds the end date that the
        // period overloads use as the version date.
        DynamicObject period = saved("bd_period");
        PeriodVO vo = new PeriodVO();
        vo.setId(period.getLong("id"));
        vo.setEndDate(d(end));
        SaveServiceHelper.save(OrmUtils.getDataEntityType(PeriodVO.class), new Object[] {vo});
        return vo.getId();
    }

    @Test
    public void loadSingleForVersionPicksTheVersionValidOnTheDate() {
        // The old version covers 2020-01-01 up to 2021-01-01, and the current one starts on
        // 2021-01-01.
        long old = item("0102", "01@0102", 2, "2020-01-01", "2021-01-01");
        long cur = item("0102", "01@0102", 2, "2021-01-01", "2100-01-01");

        assertEquals(Long.valueOf(old), service.loadSingleForVersion("0102", ORG, d("2020-06-01")).get().getId());
        // the end date is exclusive: on it the next version is valid
        assertEquals(Long.valueOf(cur), service.loadSingleForVersion("0102", ORG, d("2021-01-01")).get().getId());
        // 2019-06-01 comes before both start dates, so the result is an empty Optional.
        assertFalse(service.loadSingleForVersion("0102", ORG, d("2019-06-01")).isPresent());
        // an extra filter that rejects the valid version leaves nothing
        assertFalse(service.loadSingleForVersion("0102", ORG, d("2020-06-01"), vo -> vo.getId() != old).isPresent());
    }

    @Test
    public void missingVersionFallsBackToTheNearestValidAncestor() {
        item("01", "01", 1, "2000-01-01", "2100-01-01");
        long mid = item("0102", "01@0102", 2, "2000-01-01", "2100-01-01");
        // 010201 starts only in 2022, so on 2020-06-01 none of its versions is valid.
        item("010201", "01@0102@010201", 3, "2022-01-01", "2100-01-01");

        // The long number 01@0102@010201 is walked upward; 0102 is the nearest valid ancestor, and
        // its version is returned under the requested key 010201.
        Map<String, CashFlowItemVO> found = service.loadForVersion(new String[] {"010201"}, ORG, d("2020-06-01"));
        assertEquals(Long.valueOf(mid), found.get("010201").getId());
    }

    @Test
    public void loadByIdResolvesAnExpiredVersionThroughItsNumber() {
        long old = item("0103", "0103", 1, "2020-01-01", "2021-01-01");
        long cur = item("0103", "0103", 1, "2021-01-01", "2100-01-01");

        // On 2022-03-01 the id old points to an expired version. It is resolved through its number
        // 0103 to the valid version, so both keys map to cur.
        Map<Long, CashFlowItemVO> found = service.loadForVersion(new Long[] {old, cur}, ORG, d("2022-03-01"));
        assertEquals(Long.valueOf(cur), found.get(old).getId());
        assertEquals(Long.valueOf(cur), found.get(cur).getId());
    }

    @Test
    public void loadForVersionByPeriodUsesThePeriodEndDate() {
        long old = item("0104", "0104", 1, "2020-01-01", "2020-02-01");
        long cur = item("0104", "0104", 1, "2020-02-01", "2100-01-01");
        // The period ends on 2020-01-31, which lies inside old's range of 2020-01-01 to
        // 2020-02-01.
        long period = period("2020-01-31");

        assertEquals(Long.valueOf(old), service.loadForVersion(new String[] {"0104"}, ORG, period).get("0104").getId());
        // Only one 0104 version is valid on the period end date, so the accept-all filter yields
        // exactly one item.
        assertEquals(1, service.loadVersionByOrg(ORG, period, x -> true).size());
        // By contrast, the day after the period end is cur's start date.
        assertEquals(Long.valueOf(cur), service.loadSingleForVersion("0104", ORG, d("2020-02-01")).get().getId());
    }

    @Test
    public void replaceDBItemRewritesPresetsOfTheOrgAndItsSubordinatesOnly() {
        // Builds an org tree in which company sits under group, then two versions of one item that
        // share a masterid.
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bos_org");
        DynamicObject company = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[] {group, company});
        // Each pair holds an org and its parent; group has a null parent, which makes it the root.
        for (DynamicObject[] pair : new DynamicObject[][] {{group, null}, {company, group}}) {
            DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            structure.set("org", pair[0]);
            structure.set("parent", pair[1]);
            structure.set("view", 10L);
            SaveServiceHelper.save(new DynamicObject[] {structure});
        }
        long master = DataStore.newId();
        long[] versions = new long[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("gl_cashflowitem");
            item.set("masterid", master);
            SaveServiceHelper.save(new DynamicObject[] {item});
            versions[i] = item.getLong("id");
        }
        DBRoute gl = DBRoute.of("gl");
        TestTables.ensure("t_gl_presetcashflowitem", "fid BIGINT", "fgroupid BIGINT", "fcreateorgid BIGINT");
        // Row 1 holds version 0 with group, and row 2 holds version 1 with company. Row 3 holds
        // version 0 but an org outside the tree, and row 4 holds a foreign item with company.
        Object[][] rows = {{1L, versions[0], group.getLong("id")}, {2L, versions[1], company.getLong("id")},
                {3L, versions[0], DataStore.newId()}, {4L, 99L, company.getLong("id")}};
        for (Object[] row : rows) {
            DB.execute(gl, "insert into t_gl_presetcashflowitem values (?, ?, ?)", row);
        }

        // Only rows 1 and 2 have both a version of master and an org at or below group, so the
        // count is 2 and both are set to 555.
        assertEquals(2, service.replaceDBItem(group.getLong("id"), master, 555L));
        long[] expected = {555L, 555L, versions[0], 99L};
        for (int i = 0; i < rows.length; i++) {
            // A missing row reads as -1, which matches no expected value.
            long itemId = DB.query(gl, "select fgroupid from t_gl_presetcashflowitem where fid = ?", new Object[] {i + 1L},
                    rs -> rs.next() ? rs.getLong(1) : -1L);
            assertEquals(expected[i], itemId);
        }
    }
}
