/*
 * Tests the ES sharding settings reached through ESServiceHelper: whether sharding is on for a
 * main index, switching it on or off, and how row values and query hints map to shard keys. Each
 * test takes a fresh index name from newIndex, so caches keyed by index start empty. config writes
 * both a bd_esshardconfig row and an ESShardingConfigVO with the same id. Switching depends on a
 * parameter row in t_fa_billparam, which setUp creates and empties before each test. Shard keys
 * are built from the configured fields in their listed order and joined by the delim parameter.
 */
package kd.fi.bd.business.service.es.shard;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.PropertyValue;
import kd.bos.fulltext.storage.Storage;
import kd.bos.fulltext.storage.StorageFactory;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.business.service.es.ESServiceHelper;
import kd.fi.bd.business.vo.es.shard.ESShardingConfigVO;

public class ESShardingConfigServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");
    /**
     * Counter behind newIndex; it is static, so names stay distinct across all tests in one run.
     */
    private static int seq;

    @Before
    public void setUp() {
        DataStore.clear();
        DB.execute(FI, "CREATE TABLE IF NOT EXISTS t_fa_billparam (fparam VARCHAR(200), fvalue VARCHAR(50))");
        DB.execute(FI, "DELETE FROM t_fa_billparam");
    }

    /** A main index name not used before, so the per-index caches start empty. */
    private static String newIndex() {
        return "t3_es_idx_" + (++seq);
    }

    /** Stores the config row (queried by main index) and the bean the DAO loads by id. */
    private static void config(String mainIndex, String enable, String fields, String params) {
        // The id of the saved row is reused for the VO, so both records describe the same config.
        DynamicObject row = saved("bd_esshardconfig", "mainindex", mainIndex);
        ESShardingConfigVO vo = new ESShardingConfigVO();
        vo.setId(row.getLong("id"));
        vo.setMainIndex(mainIndex);
        vo.setEnable(enable);
        vo.setFields(fields);
        vo.setParams(params);
        SaveServiceHelper.save(OrmUtils.getDataEntityType(ESShardingConfigVO.class), new Object[]{vo});
    }

    /**
     * A row with the given id that carries org and period as long properties, the fields the
     * sharding configs here name.
     */
    private static BatchValue value(long id, long org, long period) {
        return new BatchValue(id, new PropertyValue[]{
                new PropertyValue("org", FTDataType.LONG, org), new PropertyValue("period", FTDataType.LONG, period)});
    }

    @Test
    public void statusFollowsTheEnableValueOfTheConfigRow() {
        String none = newIndex();
        String on = newIndex();
        String off = newIndex();
        String bad = newIndex();
        config(on, "1", "org:long", null);
        config(off, "0", "org:long", null);
        // Enable 1 means on and 0 means off; any other value, such as 9, is expected to raise
        // error ES_1001 when it is read.
        config(bad, "9", "org:long", null);

        assertFalse(ESServiceHelper.isShardingEnabled(none));
        assertTrue(ESServiceHelper.isShardingEnabled(on));
        assertFalse(ESServiceHelper.isShardingEnabled(off));
        ESShardingConfigService service = new ESShardingConfigService();
        // An index with no config row reports NONE, and one with enable 0 reports DISABLED.
        assertEquals(ESShardingStatus.NONE, service.getStatus(none));
        assertEquals(ESShardingStatus.DISABLED, service.getStatus(off));
        try {
            ESServiceHelper.isShardingEnabled(bad);
            fail("an unknown enable value is a config error");
        } catch (KDException e) {
            assertEquals("ES_1001", e.getErrorCode().getCode());
        }
    }

    @Test
    public void enableAndDisableStopWhenIndexingCannotBeSwitchedOff() {
        String mainIndex = newIndex();
        // Both rows go into the same data index, one under this main index's entity and one under
        // another entity, so the test can show that only the first is cleared.
        Storage storage = StorageFactory.getStorage(mainIndex);
        String dataIndex = mainIndex + "_data";
        storage.insert(dataIndex, mainIndex, new BatchValue[]{value(1L, 1L, 2L)});
        storage.insert(dataIndex, "other_entity", new BatchValue[]{value(2L, 1L, 2L)});

        // no parameter row to switch off: nothing is cleared
        assertFalse(ESServiceHelper.enableSharding(mainIndex).isSuccess());
        assertFalse(ESServiceHelper.disableSharding(mainIndex).isSuccess());
        assertEquals(1, storage.getRows(dataIndex, mainIndex).size());

        // The parameter name is the fixed prefix plus the main index; once it exists, enabling is
        // expected to set it to false and clear only this entity's rows.
        DB.execute(FI, "INSERT INTO t_fa_billparam (fparam, fvalue) VALUES (?, ?)",
                new Object[]{"fi.ex-indexing.enable.es." + mainIndex, "true"});
        ESShardingResult result = ESServiceHelper.enableSharding(mainIndex);

        assertTrue(result.isSuccess());
        assertEquals("false", DB.query(FI, "SELECT fvalue FROM t_fa_billparam WHERE fparam = ?",
                new Object[]{"fi.ex-indexing.enable.es." + mainIndex}, rs -> rs.next() ? rs.getString(1) : null));
        assertTrue(storage.getRows(dataIndex, mainIndex).isEmpty());
        assertEquals(1, storage.getRows(dataIndex, "other_entity").size());
    }

    @Test
    public void valuesAndHintsMapToShardKeysInFieldOrder() {
        String mainIndex = newIndex();
        // Fields are listed period first and in mixed case, so period 7 with org 10 gives the key
        // "7-10"; field names are expected to match the lower-case property names.
        config(mainIndex, "1", "Period:long, org:long", "delim=-");

        Map<String, List<BatchValue>> groups = ESServiceHelper.getShardingBatchValues(mainIndex,
                new BatchValue[]{value(1L, 10L, 7L), value(2L, 10L, 7L), value(3L, 11L, 7L)});
        assertEquals(new HashSet<>(Arrays.asList("7-10", "7-11")), groups.keySet());
        assertEquals(2, groups.get("7-10").size());
        assertEquals(3L, groups.get("7-11").get(0).getId());

        ESShardingConfig config = ESServiceHelper.getESShardingConfig(mainIndex);
        // Two hints on the same field combine: org in {10,11,12} and ORG in {11,12} leave {11,12},
        // which with period 7 give 7-11 and 7-12.
        List<String> keys = config.getMapper().mappingShardingIndices(Arrays.asList(
                new HintCondition("org", FilterType.in_range, Arrays.asList(10, 11, 12)),
                new HintCondition("ORG", FilterType.in_range, Arrays.asList(11L, 12L)),
                new HintCondition("period", FilterType.eq, 7L)));
        assertEquals(new HashSet<>(Arrays.asList("7-11", "7-12")), new HashSet<>(keys));
        // a sharding field without a value gives no key
        assertEquals(Collections.emptyList(), config.getMapper().mappingShardingIndices(
                Collections.singletonList(new HintCondition("org", FilterType.eq, 10L))));
    }

    @Test
    public void aPropertyWithoutValueStillGetsItsShardKey() {
        String mainIndex = newIndex();
        config(mainIndex, "1", "org:long", null);
        // The text property is null but is not a sharding field, so the row still maps to key "10"
        // by its org.
        BatchValue noText = new BatchValue(1L, new PropertyValue[]{
                new PropertyValue("org", FTDataType.LONG, 10L), new PropertyValue("text", FTDataType.STRING, null)});

        assertEquals(Collections.singleton("10"), ESServiceHelper.getShardingBatchValues(mainIndex, new BatchValue[]{noText}).keySet());
    }
}
