/*
 * Checks how FlexFilterUtil resolves the value filter of an assist type for an account, and that
 * the bank account F7 keeps its core filter. The first test seeds an org, an assist type over the
 * bd_flexcust2 entity, and several account versions. Each version comes with a gl_assgrpfilter for
 * account table 5. The resolved QFilter is compared as text, and checkAssgrpFilter is asked
 * whether a value passes.
 */
package kd.bos.ext.fi.flex;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlexFilterUtilTest {

    /**
     * Set at the start of the first test, before account() runs, because account() writes both
     * values into every filter it saves.
     */
    private long org;
    private long assist;

    /**
     * Builds the filterCondition JSON of one filter row. A null value yields an empty value array,
     * as the currentuserdept case uses.
     */
    private static String condition(String field, String compareType, String value) {
        return "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + compareType
                + "\",\"value\":[" + (value == null ? "" : "{\"value\":\"" + value + "\"}") + "]}]}}";
    }

    /** An account version with its value filter of the assist in account table 5 (null: the table's default). */
    private long account(long master, String number, String filter) {
        // A null filter saves the table's default row: account 0 with the condition number = 'D'.
        long id = saved("bd_accountview", "masterid", master, "number", number).getLong("id");
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject("gl_assgrpfilter");
        f.set("org", org);
        f.set("accounttable", 5L);
        f.set("enable", true);
        DynamicObject row = f.getDynamicObjectCollection("entryentity").addNew();
        row.set("assgrp", assist);
        row.set("account", filter == null ? 0L : id);
        row.set("filtercondition_tag", filter == null ? condition("number", "equal", "D") : filter);
        SaveServiceHelper.save(new DynamicObject[] {f});
        return id;
    }

    @Test
    public void anAccountTakesItsOwnFilterElseOneOfItsVersionsElseTheDefault() {
        DataStore.clear();
        org = saved("bos_org", "number", "O1").getLong("id");
        assist = saved("bd_asstacttype", "flexfield", "f1", "valuetype", "1",
                "valuesource", saved("bos_entityobject", "id", "bd_flexcust2", "number", "bd_flexcust2")).getLong("id");
        saved("bd_flexcust2", "number", "X");
        saved("bd_flexcust2", "number", "Z");
        MainEntityType customers = EntityMetadataCache.getDataEntityType("bd_flexcust2");
        // The first version of master 300 has an empty filter of its own. Its sibling version
        // below carries number = 'X', which the first assert expects first to inherit.
        long first = account(300L, "1122", "");
        account(300L, "1122", condition("number", "equal", "X"));
        // currentuserdept has no value of its own. It is expected to resolve to the current org's
        // number, giving org.number in ('O1').
        long dept = account(301L, "2202", condition("org.number", "currentuserdept", null));
        account(0L, "0", null);

        assertEquals("number = 'X'", FlexFilterUtil.getAssgrpFilter(org, 5L, first, assist, customers).toString());
        assertEquals("org.number in ('O1')", FlexFilterUtil.getAssgrpFilter(org, 5L, dept, assist, customers).toString());
        // Account 0 falls back to the table default.
        assertEquals("number = 'D'", FlexFilterUtil.getAssgrpFilter(org, 5L, 0L, assist, customers).toString());
        // No filter exists for table 0 or for an assist id nobody registered, so the result is
        // null.
        assertNull(FlexFilterUtil.getAssgrpFilter(org, 0L, 0L, assist, customers));
        assertNull(FlexFilterUtil.getAssgrpFilter(org, 5L, first, assist + 1, customers));

        assertTrue(FlexFilterUtil.checkAssgrpFilter(org, 5L, first, "f1", "X", "number"));
        assertFalse(FlexFilterUtil.checkAssgrpFilter(org, 5L, first, "f1", "Z", "number"));
        // f9 matches no filtered assist, so any value passes.
        assertTrue(FlexFilterUtil.checkAssgrpFilter(org, 5L, first, "f9", "Z", "number"));
    }

    @Test
    public void bankAccountListKeepsItsCoreFilterWhenNoFilterPluginIsRegistered() {
        DataStore.clear();
        ListShowParameter list = new ListShowParameter();

        // The store was cleared, so no filter plugin is registered for bd_accountbanks. The list
        // must keep its core filter and gain no QFilter.
        FlexFilterUtil.getAccountbankFilter("bd_accountbanks",
                new BeforeF7SelectEvent(new BasedataEdit("bank"), null, 0, list), 1L, 2L, null);

        assertNull(list.getCustomParam("isclearcorefilter"));
        assertTrue(list.getListFilterParameter().getQFilters().isEmpty());
    }
}
