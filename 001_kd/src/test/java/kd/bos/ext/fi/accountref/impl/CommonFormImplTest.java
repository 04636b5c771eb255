/*
 * Runs CommonFormImpl.enable and disable over a test bill whose account fields are registered in
 * bd_acct_reginfo, and compares the bill before, after and restored. setUp saves the accounts and
 * assist types and makes sure the bill type has its entry and the backup type has a metadata
 * property. It then writes the registrations, including one multi-value field and a second entry
 * that stays empty. The account, table and record-count helpers come from
 * AccountTableRefServicesTest. state turns a reloaded bill into one string, so each check compares
 * a whole bill at once.
 */
package kd.bos.ext.fi.accountref.impl;

import static kd.bos.ext.fi.accountref.impl.AccountTableRefServicesTest.*;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.TestTables;

/** The registered way: documents named in bd_acct_reginfo follow a new account version, assist rows with them. */
public class CommonFormImplTest {

    /**
     * Entity number of the bill, also written as the fnumber in t_meta_entitydesign and as the
     * metadata of every registration.
     */
    static final String BILL = "t3_acctbill";
    /**
     * Assist type ids: B1 gets only X1 in its check entries, and X2 is saved on its own.
     */
    static final long X1 = 801L, X2 = 802L;

    @Before
    public void setUp() {
        DataStore.clear();
        account(A1, "1001", true);
        account(A2, "1002", true);
        account(C1, "1009", true);
        DynamicObject b1 = account(B1, "6001", true);
        b1.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", asstType(X1, "f0001"));
        save(b1);
        account(B2, "6002", true);
        asstType(X2, "f0002");
        MainEntityType type = EntityMetadataCache.getDataEntityType(BILL);
        // setUp runs before each test while the metadata cache keeps the type, so the instanceof
        // check adds the entry property only the first time.
        if (!(type.getProperties().get("entryentity") instanceof EntryProp)) {
            type.addProperty(new EntryProp("entryentity", new DynamicObjectType("entryentity")));
        }
        DynamicObjectType backup = EntityMetadataCache.getDataEntityType("bd_asstacttype_update");
        // The same guard for the backup entity, whose metadata property is added without a type.
        if (backup.getProperties().get("metadata") == null) {
            backup.addProperty(new DynamicComplexProperty("metadata", null));
        }
        // no entity metadata refers to accounts here: the registrations alone count
        TestTables.ensure("t_meta_objecttyperef", "fobjecttypeid varchar(50)", "frefobjecttypeid varchar(50)", "ftablename varchar(50)");
        TestTables.ensure("t_meta_entitydesign", "fid varchar(50)", "fnumber varchar(50)", "fmasterid varchar(50)");
        DB.execute(DBRoute.of("sys.meta"), "insert into t_meta_entitydesign (fid, fnumber, fmasterid) values ('1', '" + BILL + "', null)");
        // The registrations cover a single account field, a multi-value account field, the account
        // table field and an account field inside entryentity; the last flag marks multi-value.
        register("acct", "account", null, false);
        register("acct", "accounts", null, true);
        register("accttable", "accounttable", null, false);
        register("acct", "entryaccount", "entryentity", false);
        // a second entry the bills leave empty
        register("acct", "otheraccount", "otherentry", false);
    }

    /**
     * Drops the tables made through TestTables once every test in the class has run.
     */
    @AfterClass
    public static void dropTables() {
        TestTables.dropAll();
    }

    private static DynamicObject asstType(long id, String flexField) {
        return saved("bd_asstacttype", "id", id, "flexfield", flexField);
    }

    /**
     * Every registration names "org" as the use-org field, and the second-org bill in the first
     * test shows that only bills of the enabled org change.
     */
    private static void register(String fieldType, String field, String entry, boolean multi) {
        saved("bd_acct_reginfo", "metadata", BILL, "fieldtype", fieldType, "fieldname", field, "entryname", entry, "useorg", "org",
                "ismutibasedata", multi);
    }

    /**
     * Saves a bill on table T1 with A1 as account, A2 and C1 as accounts, and entry rows A1/X1,
     * A1/X2 and C1/X2. The saved object is returned.
     */
    private static DynamicObject bill(long org) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("org", org);
        bill.set("accounttable", T1);
        bill.set("account", A1);
        multi(bill, "accounts", A2, C1);
        entryRow(bill, A1, X1);
        entryRow(bill, A1, X2);
        entryRow(bill, C1, X2);
        return save(bill);
    }

    private static void entryRow(DynamicObject bill, long account, long item) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("entryaccount", account);
        row.set("asstitem", item);
    }

    /**
     * Reloads the bill and writes table id, account id and accounts separated by "|", then each
     * entry row as account/assist separated by spaces. Example for a new bill:
     * T1|A1|accounts|A1/X1 A1/X2 C1/X2.
     */
    private static String state(DynamicObject bill) {
        DynamicObject b = load(bill);
        StringBuilder sb = new StringBuilder(b.getLong("accounttable_id") + "|" + b.getLong("account_id") + "|"
                + ids(b, "accounts") + "|");
        for (DynamicObject row : b.getDynamicObjectCollection("entryentity")) {
            sb.append(row.getLong("entryaccount_id")).append("/").append(row.getLong("asstitem_id")).append(" ");
        }
        return sb.toString().trim();
    }

    @Test
    public void registeredFieldsFollowTheNewTableAndAreRestored() {
        DynamicObject bill = bill(ORG);
        DynamicObject otherOrg = bill(ORG + 1);
        String before = state(bill);
        CommonFormImpl service = new CommonFormImpl();

        // After enable maps T1 to T2, the expected string shows A1 replaced by B1 in the account
        // field and the entry, A2 by B2, and C1 keeping its id.
        service.enable(ORG, ON, ref(T1, T2));
        assertEquals(T2 + "|" + B1 + "|" + list(B2, C1) + "|" + B1 + "/" + X1 + " " + B1 + "/" + X2 + " " + C1 + "/" + X2,
                state(bill));
        assertEquals(before, state(otherOrg));
        // Enable leaves five records, and disable brings the count back to zero while restoring
        // the bill exactly.
        assertEquals(5, records());

        service.disable(ORG, ON, ref(T1, T2));
        assertEquals(before, state(bill));
        assertEquals(0, records());
    }

    @Test
    public void assistRowsTheNewAccountDoesNotCheckAreCutAndCanBeRecovered() {
        // Registers entryentity as an assist entry in which asstitem holds the assist value
        // checked against entryaccount, handled by the named plugin class.
        saved("bd_assisttype_reginfo", "metadata", BILL, "entryName", "entryentity", "accountField", "entryaccount",
                "assgrpfield", "asstitem", "pluginname", " kd.bos.ext.fi.accountref.impl.AssistEntrySingleReplace ");
        DynamicObject bill = bill(ORG);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Primary key of the A1/X2 row, the one expected to be cut; it is kept to check the backup
        // and the restored row.
        Object cut = rows.get(1).getPkValue();

        new CommonFormImpl().enable(ORG, ON, ref(T1, T2));
        // B1 only checks f0001, so the row with the f0002 item goes; the unmapped C1 row stays
        assertEquals(T2 + "|" + B1 + "|" + list(B2, C1) + "|" + B1 + "/" + X1 + " " + C1 + "/" + X2, state(bill));
        // Exactly one backup is stored, and it points at the cut row by its entry id.
        DynamicObject[] backups = BusinessDataServiceHelper.load("bd_asstacttype_update", "id", null);
        assertEquals(1, backups.length);
        assertEquals(cut, backups[0].get("dataentryid"));

        // Recovery is told, for each account field, which entry rows changed; here only the cut
        // row under entryaccount.
        Map<String, Set<Long>> changed = new HashMap<>();
        changed.put("entryaccount", new HashSet<>(Collections.singleton((Long) cut)));
        BackUpAssgrpUtil.excuteAssgrpRecoverService(BILL, Collections.singletonList(load(bill)), changed);
        // The cut row comes back at the end of the entry as B1/X2, under the new account and with
        // its original primary key. The backup is removed once it has been used.
        assertEquals(T2 + "|" + B1 + "|" + list(B2, C1) + "|" + B1 + "/" + X1 + " " + C1 + "/" + X2 + " " + B1 + "/" + X2,
                state(bill));
        assertEquals(cut, load(bill).getDynamicObjectCollection("entryentity").get(2).getPkValue());
        assertEquals(0, BusinessDataServiceHelper.load("bd_asstacttype_update", "id", null).length);
    }
}
