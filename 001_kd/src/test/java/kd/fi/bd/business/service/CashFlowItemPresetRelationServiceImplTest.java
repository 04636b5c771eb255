/*
 * Tests the preset cash flow item lookup of ICashFlowItemPresetRelationService. Each preset ties
 * an item to an account long number, a dc value and, when given, an assist value JSON. setUp
 * clears the store and the entity caches of the VO classes, so beans saved by earlier tests cannot
 * be served, and takes the org and a period from CashFlowItemServiceImplTest. The test saves three
 * presets, asks for the items of five params in one batch call, and checks which item each param
 * gets.
 */
package kd.fi.bd.business.service;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssgrpVO;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.business.vo.PeriodVO;
import kd.fi.bd.business.vo.PresetCashFlowItemEntryVO;
import kd.fi.bd.business.vo.PresetCashFlowItemVO;
import kd.fi.bd.interfaces.service.ICashFlowItemPresetRelationService;

public class CashFlowItemPresetRelationServiceImplTest {

    private long org;
    private long table;
    private long period;

    @Before
    public void setUp() {
        DataStore.clear();
        for (Class<?> c : new Class<?>[] {CashFlowItemVO.class, PresetCashFlowItemVO.class, PeriodVO.class, AssgrpVO.class,
                PresetCashFlowItemEntryVO.AccountVO.class}) {
            // The data entity cache is kept per type, so it is cleared for each VO type that is
            // saved and read here.
            new DataEntityCacheManager(OrmUtils.getDataEntityType(c)).removeByDt();
        }
        org = CashFlowItemServiceImplTest.ORG;
        // A fresh table id makes only the presets saved in this test match the lookup.
        table = DataStore.newId();
        period = CashFlowItemServiceImplTest.period("2024-01-31");
    }

    private static void bean(Class<?> type, Object bean) {
        SaveServiceHelper.save(OrmUtils.getDataEntityType(type), new Object[] {bean});
    }

    private static long cashFlowItem(String number) {
        // Each item's second number is its own number behind "01@", and its validity range spans
        // far past the period used.
        return CashFlowItemServiceImplTest.item(number, "01@" + number, 2, "2000-01-01", "2999-12-31");
    }

    /** A preset relation of the org: the item goes with the account (long number) and dc, optionally with assist values. */
    private void preset(long item, String accountLongNumber, String dc, String assgrpJson) {
        PresetCashFlowItemEntryVO.AccountVO account = new PresetCashFlowItemEntryVO.AccountVO();
        account.setId(DataStore.newId());
        account.setLongNumber(accountLongNumber);
        // The account bean is saved with its own new id so the entry can refer to it.
        bean(PresetCashFlowItemEntryVO.AccountVO.class, account);
        PresetCashFlowItemEntryVO entry = new PresetCashFlowItemEntryVO();
        entry.setAccountId(account.getId());
        entry.setDc(dc);
        // With no JSON the entry has no assist id, which makes a preset that fits any assist
        // values.
        if (assgrpJson != null) {
            AssgrpVO assgrp = new AssgrpVO();
            assgrp.setId(DataStore.newId());
            assgrp.setValue(assgrpJson);
            bean(AssgrpVO.class, assgrp);
            entry.setAssgrpId(assgrp.getId());
        }
        // The gl_presetcashflowitem row is saved first to get an id and its account table; the VO
        // is then saved under the same id.
        DynamicObject obj = saved("gl_presetcashflowitem", "accounttable", table);
        PresetCashFlowItemVO vo = new PresetCashFlowItemVO();
        vo.setId(obj.getLong("id"));
        vo.setCashFlowItemId(item);
        vo.setCreateOrgId(org);
        // The entry list is wrapped in an ArrayList so the saved VO holds a list that can be
        // changed.
        vo.setPresetCashFlowItemEntryVOS(new ArrayList<>(Arrays.asList(entry)));
        bean(PresetCashFlowItemVO.class, vo);
    }

    private static PresetCashFlowItemParam param(String accountLongNumber, long assgrp, String assgrpJson, String dc) {
        return PresetCashFlowItemParam.create(0L, accountLongNumber, assgrp, assgrpJson, dc, "1");
    }

    @Test
    public void accountTakesThePresetOfItsNearestLevelWithTheMostMatchingAssists() {
        long plain = cashFlowItem("0101");
        long withAssist = cashFlowItem("0102");
        long child = cashFlowItem("0103");
        // Two presets sit on account 1001 with dc "1", one without assists and one requiring f1 =
        // 5; a third sits on 1002_01.
        preset(plain, "1001", "1", null);
        preset(withAssist, "1001", "1", "{\"f1\":5}");
        preset(child, "1002_01", "1", null);

        // Each param asks for a child account below a preset level; they differ in assist values,
        // dc and depth.
        PresetCashFlowItemParam noAssist = param("1001_01", 0L, null, "1");
        PresetCashFlowItemParam assist = param("1001_01", 1L, "{\"f1\":5,\"f2\":7}", "1");
        PresetCashFlowItemParam otherAssist = param("1001_01", 2L, "{\"f1\":6}", "1");
        PresetCashFlowItemParam credit = param("1001_01", 0L, null, "-1");
        PresetCashFlowItemParam deeper = param("1002_01_03", 0L, null, "1");
        List<PresetCashFlowItemParam> params = Arrays.asList(noAssist, assist, otherAssist, credit, deeper);

        // The result is keyed by the param objects themselves, so each lookup below uses the same
        // instance that was passed in.
        Map<PresetCashFlowItemParam, Long> found = BDGLServiceFactory.getService(ICashFlowItemPresetRelationService.class)
                .batchGetCashFlowItemIds(params, org, table, period);
        assertEquals(Long.valueOf(plain), found.get(noAssist));
        // The values f1 = 5 and f2 = 7 contain the preset's f1 = 5, so the preset with matching
        // assists wins over the plain one on the same level.
        assertEquals(Long.valueOf(withAssist), found.get(assist));
        // a preset without assists fits any assist values
        assertEquals(Long.valueOf(plain), found.get(otherAssist));
        // No preset exists for dc "-1", so that param gets no entry at all.
        assertFalse(found.containsKey(credit));
        // 1002_01_03 falls back to its nearest preset level, 1002_01.
        assertEquals(Long.valueOf(child), found.get(deeper));
    }
}
