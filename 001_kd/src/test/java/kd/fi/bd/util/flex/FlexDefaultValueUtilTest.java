/*
 * Tests how default values of flex fields are chosen for an org, account table, user, account
 * master and currency. FlexDefaultValueUtil.getDefaultValue answers one request.
 * FlexDefaultValueBatchReader, initialised for a set of orgs, answers lookups from the data it
 * loaded. The defaultValue helper saves each default into DataStore as a gl_assgrpdefval entity
 * with one entry.
 */
package kd.fi.bd.util.flex;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlexDefaultValueUtilTest {

    /**
     * Org, account table and currency shared by every default and request in this test.
     */
    private static final long ORG = 7L;
    private static final long TABLE = 8L;
    private static final long CUR = 9L;

    /** A default of the flex field for the account (0: any) and currency (0: any); user 0 means shared by all. */
    private static void defaultValue(String flexField, Object account, long currency, long user, Object value) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("gl_assgrpdefval");
        d.set("org", ORG);
        d.set("accounttable", TABLE);
        // User 0 gives usertype "0", any other user gives "1". A muluser row is written either
        // way, holding 0 for a shared default.
        d.set("usertype", user == 0 ? "0" : "1");
        d.getDynamicObjectCollection("muluser").addNew().set("fbasedataid", user);
        DynamicObject row = d.getDynamicObjectCollection("entryentity").addNew();
        row.set("account", account);
        row.set("currency", currency);
        row.set("assgrptype", saved("bd_asstacttype", "flexfield", flexField));
        // A String value is a text default with basepk 0; any other value is stored as basepk with
        // an empty text.
        row.set("txtval", value instanceof String ? value : "");
        row.set("basepk", value instanceof String ? 0L : value);
        SaveServiceHelper.save(new DynamicObject[] {d});
    }

    @Test
    public void theUsersOwnDefaultOutranksASharedOneOfTheCurrency() {
        DataStore.clear();
        DynamicObject account = saved("bd_accountview", "number", "1122", "masterid", 3001L);
        // f1 has three candidates: a shared default for CUR, user 1's own for any currency, and
        // user 99's for CUR. f2 has only a shared default for any account and currency.
        defaultValue("f1", account, CUR, 0L, "shared");
        defaultValue("f1", account, 0L, 1L, "mine");
        defaultValue("f1", account, CUR, 99L, "other user's");
        defaultValue("f2", 0L, 0L, 0L, 55L);
        long master = 3001L;
        Map<String, Object> expected = new HashMap<>();
        expected.put("f1", "mine");
        expected.put("f2", 55L);
        // User 1 gets "mine" even though the shared default names the exact currency and "mine" is
        // for any currency. User 99's default is not picked for user 1.
        assertEquals(expected, FlexDefaultValueUtil.getDefaultValue(
                new FlexDefaultValueParam(ORG, TABLE, 1L, master, CUR, Arrays.asList("f1", "f2"))));
        // the batch reader ranks the same way
        assertEquals("mine", FlexDefaultValueBatchReader.init(Collections.singleton(ORG)).getDefaultValue(master, CUR, "f1"));

        // without a user only shared defaults count
        assertEquals("shared", FlexDefaultValueUtil.getDefaultValue(
                new FlexDefaultValueParam(ORG, TABLE, 0L, master, CUR, Collections.singletonList("f1"))).get("f1"));
    }
}
