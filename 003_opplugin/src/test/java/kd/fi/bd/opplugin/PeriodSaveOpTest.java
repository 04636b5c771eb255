/*
 * Tests the period outline save validator: it packs entry ids from the period type, year and
 * period number, and it refuses changes to periods that other tables reference. setUp registers
 * t_test_vch.fperiodid as a reference to bd_period in the metadata table. It then stores a 2023
 * outline of type 3 with entries 1 and 2 and the two matching period rows. check runs the
 * validator on the in-memory outline after each test has changed it.
 */
package kd.fi.bd.opplugin;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class PeriodSaveOpTest {

    private DynamicObject outline;

    @Before
    public void setUp() {
        DataStore.clear();
        tables(META_REF, "t_test_vch (fid bigint, fperiodid bigint)");
        // This metadata row is how the validator finds t_test_vch as a user of periods and names
        // it test_voucher in messages.
        sql("INSERT INTO t_meta_objecttyperef (fobjecttypeid, ftablename, ffieldname, frefobjecttypeid) VALUES ('test_voucher', 't_test_vch', 'fperiodid', 'bd_period')");
        // stored: year 2023 of period type 3 with periods 1 and 2 (ids packed from type, year and period number)
        outline = obj("bd_periodoutline", "group", saved("bd_period_type", "id", 3L), "periodyear", 2023);
        for (int num = 1; num <= 2; num++) {
            outline.getDynamicObjectCollection("period_entry").addNew().set("periodnumber", num);
            // Example: num = 2 gives 320230000 + 20 = 320230020, for type 3, year 2023, period 2.
            saved("bd_period", "id", 320230000L + num * 10, "periodoutline", outline.getPkValue(), "periodyear", 2023, "name", "P" + num);
        }
        // The outline is stored after the loop, so the stored copy has both entries.
        store(outline);
    }

    private List<String> check() {
        return validate(validator(new PeriodSaveOp()), "bd_periodoutline", option(), outline);
    }

    @Test
    public void entryIdsArePackedAndUnreferencedChangesPass() {
        outline.set("periodyear", 2024);
        assertEquals(Collections.emptyList(), check());
        // After the year becomes 2024, the validator repacks the ids the same way: 320240010 and
        // 320240020.
        assertEquals(320240010L, outline.getDynamicObjectCollection("period_entry").get(0).getPkValue());
        assertEquals(320240020L, outline.getDynamicObjectCollection("period_entry").get(1).getPkValue());
    }

    @Test
    public void referencedPeriodsBlockYearChangeAndRemoval() {
        // A voucher row references period 2 of 2023.
        sql("INSERT INTO t_test_vch VALUES (1, 320230020)");
        outline.set("periodyear", 2024);
        assertEquals(Collections.singletonList("会计年度“2023”年，已被期间“test_voucher”引用，无法修改。"), check());
        outline.set("periodyear", 2023);
        // Removing period 1, which nothing references, passes because the remaining entry is still
        // number 2.
        outline.getDynamicObjectCollection("period_entry").remove(0);
        assertEquals(Collections.emptyList(), check());
        // Renumbering the remaining entry to 1 drops period 2, which is refused by the stored
        // period name P2.
        outline.getDynamicObjectCollection("period_entry").get(0).set("periodnumber", 1);
        assertEquals(Collections.singletonList("无法从期间明细分录中删除“P2”期，P2已被test_voucher引用。"), check());
    }
}
