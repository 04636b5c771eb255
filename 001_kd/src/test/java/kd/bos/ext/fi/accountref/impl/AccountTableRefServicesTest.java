/*
 * Exercises the services that move a finance module's documents to a new account version and back,
 * using the in-memory DataStore. Each test saves documents that point at old accounts and calls
 * enable with an org, a date and an AccountTableRef. It then checks which accounts and tables were
 * swapped, calls disable, and checks that they came back. Outstanding changes are counted through
 * bd_account_updaterecord rows: the count after enable shows how many replacements were recorded,
 * and zero after disable shows that the undo used them up. setUp reseeds five fixed accounts
 * before every test, so ids can be referred to by constant.
 */
package kd.bos.ext.fi.accountref.impl;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;

/** The services other finance modules register to move their documents to a new account version and back. */
public class AccountTableRefServicesTest {

    /**
     * ORG is the org passed to most service calls, and ORG + 1 stands in for a second org. T1 and
     * T2 are account table ids. Passing T1 as both old and new table means a new account version
     * inside the same table.
     */
    static final long ORG = 100000L, T1 = 11L, T2 = 12L;
    /**
     * A1 and A2 are old accounts, and B1 and B2 are their replacements under ref(). C1 has no
     * mapping, so every service is expected to leave it unchanged.
     */
    static final long A1 = 501L, A2 = 502L, C1 = 509L, B1 = 601L, B2 = 602L;
    /**
     * These are two distinct dates. Disabling with OTHER must not touch changes that enable
     * recorded under ON.
     */
    static final Date ON = new Date(1704067200000L), OTHER = new Date(1706745600000L);

    @Before
    public void setUp() {
        // Clearing before seeding keeps documents and update records of one test out of the next
        // test's counts.
        DataStore.clear();
        account(A1, "1001", true);
        account(A2, "1002", true);
        account(B1, "6001", true);
        // B2 is saved with accheck false. The reciprocal scheme test relies on this to see A2
        // dropped rather than replaced by B2.
        account(B2, "6002", false);
        account(C1, "1009", true);
    }

    /**
     * Saves the account under a fixed id, so documents can reference it through the constants
     * above.
     */
    static DynamicObject account(long id, String number, boolean accheck) {
        return saved("bd_accountview", "id", id, "number", number, "accheck", accheck);
    }

    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Reloads by primary key and entity name, so assertions see what the service persisted rather
     * than the object that was originally saved.
     */
    static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /**
     * Returns the first row of the named entry on a freshly loaded copy of the document.
     */
    static DynamicObject row(DynamicObject obj, String entry) {
        return load(obj).getDynamicObjectCollection(entry).get(0);
    }

    /** A1 -> B1 and A2 -> B2 from table oldTable to newTable. */
    static AccountTableRef ref(long oldTable, long newTable) {
        // addAccountRef takes the new account first, then the old one. Each old account here maps
        // to exactly one new account, with no extra properties.
        AccountRef ref = new AccountRef();
        ref.addAccountRef(B1, A1, Collections.emptyMap());
        ref.addAccountRef(B2, A2, Collections.emptyMap());
        return new AccountTableRef(oldTable, newTable, ref);
    }

    /** Rows of a multi-select basedata field. */
    static DynamicObject multi(DynamicObject row, String field, long... ids) {
        for (long id : ids) {
            // Each selected value of a multi-select basedata field is one row of its collection,
            // and fbasedataid carries the id.
            row.getDynamicObjectCollection(field).addNew().set("fbasedataid", id);
        }
        return row;
    }

    static String ids(DynamicObject row, String field) {
        List<Long> list = new ArrayList<>();
        for (DynamicObject r : row.getDynamicObjectCollection(field)) {
            // Report expression rows keep their id in project_id, while multi-select rows keep it
            // in fbasedataid_id, and the field name picks which one to read. Example: accounts
            // holding A1, A2, C1 give "[501, 502, 509]".
            list.add(r.getLong(field.equals("entryentity") ? "project_id" : "fbasedataid_id"));
        }
        return list.toString();
    }

    static String list(long... ids) {
        // Arrays.toString and List.toString share the "[a, b]" format, so expected and actual
        // strings compare directly.
        return Arrays.toString(ids);
    }

    /**
     * Counts every update record, whatever its org or date. The -1 asks for all rows without a
     * limit.
     */
    static int records() {
        return DataStore.select("bd_account_updaterecord", null, null, -1).size();
    }

    static DynamicObject[] all(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    static QFilter is(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    @Test
    public void acceditSwapsMappedAccountsAndRestoresThemForTheSameDate() {
        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("gl_accedit");
        doc.set("org", ORG);
        multi(doc.getDynamicObjectCollection("entryentity").addNew(), "accounts", A1, A2, C1);
        save(doc);
        GlAcceditImpl service = new GlAcceditImpl();

        service.enable(ORG, ON, ref(T1, T1));
        assertEquals(list(B1, B2, C1), ids(row(doc, "entryentity"), "accounts"));
        // There are two records, one for A1 and one for A2. C1 has no mapping and produces none.
        assertEquals(2, records());
        // An undo for a different date matches none of the records, so the accounts stay swapped.
        service.disable(ORG, OTHER, ref(T1, T1));
        assertEquals(list(B1, B2, C1), ids(row(doc, "entryentity"), "accounts"));
        // both replaced rows of the one document come back
        service.disable(ORG, ON, ref(T1, T1));
        assertEquals(list(A1, A2, C1), ids(row(doc, "entryentity"), "accounts"));
        // The successful undo removes both records it restored from.
        assertEquals(0, records());
    }

    /**
     * Renders a scheme as "number:headerAccount,entryAccount,..." so one string checks the number,
     * the header account and each entry account in order. Example: before enable,
     * "1001:501,502,509".
     */
    private static String multCol(DynamicObject scheme) {
        StringBuilder sb = new StringBuilder(scheme.getString("number") + ":" + scheme.getLong("account_id"));
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            sb.append(",").append(row.getLong("accountnum_id"));
        }
        return sb.toString();
    }

    @Test
    public void multiColumnSchemeIsRewrittenForTheSameTableOrCopiedToANewOne() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("gl_multcol_scheme");
        scheme.set("org", ORG);
        scheme.set("accounttable", T1);
        scheme.set("account", BusinessDataServiceHelper.loadSingle(A1, "bd_accountview"));
        scheme.set("number", "1001");
        scheme.getDynamicObjectCollection("entryentity").addNew().set("accountnum", A2);
        scheme.getDynamicObjectCollection("entryentity").addNew().set("accountnum", C1);
        save(scheme);
        MultColSchemeImpl service = new MultColSchemeImpl();

        service.enable(ORG, ON, ref(T1, T1));
        // Within the same table, the header account, its number (1001 to 6001) and the entry
        // account A2 are all rewritten in place, while C1 stays. That gives two records.
        assertEquals("6001:" + B1 + "," + B2 + "," + C1, multCol(load(scheme)));
        assertEquals(2, records());
        service.disable(ORG, ON, ref(T1, T1));
        assertEquals("1001:" + A1 + "," + A2 + "," + C1, multCol(load(scheme)));
        assertEquals(0, records());

        // With a different target table, the original scheme is left alone and a new scheme
        // appears under T2.
        service.enable(ORG, ON, ref(T1, T2));
        // Taking copies[0] assumes enable created exactly one scheme under T2.
        DynamicObject[] copies = all("gl_multcol_scheme", is("accounttable", T2));
        // an account without a mapping is not carried over to the new table
        assertEquals("6001:" + B1 + "," + B2 + ",0", multCol(copies[0]));
        assertEquals("1001:" + A1 + "," + A2 + "," + C1, multCol(load(scheme)));
        service.disable(ORG, ON, ref(T1, T2));
        // Undoing the table move deletes the copy rather than rewriting it, so only the original
        // scheme is left.
        assertEquals(0, all("gl_multcol_scheme", is("accounttable", T2)).length);
        assertEquals(1, all("gl_multcol_scheme").length);
    }

    @Test
    public void reciprocalSchemeMovesToTheNewTableKeepingACopyAndComesBack() {
        // A reciprocal scheme of ORG in T1 whose multi-select "account" field holds A1, A2 and C1.
        DynamicObject scheme = save(multi(saved("gl_reciprocal_scheme", "createorg", ORG, "accounttable", T1), "account", A1, A2, C1));
        ReciprocalSchemeImpl service = new ReciprocalSchemeImpl();

        service.enable(ORG, ON, ref(T1, T2));
        // Unlike the multi-column scheme, the scheme itself moves to T2.
        assertEquals(T2, load(scheme).getLong("accounttable_id"));
        // B2 keeps no balances of its own (accheck off), so A2 is dropped rather than replaced
        assertEquals(list(B1, C1), ids(load(scheme), "account"));
        // iscopy is compared with the char '1'. The kept copy stays on T1 with the untouched
        // account list.
        DynamicObject copy = all("gl_reciprocal_scheme", is("iscopy", '1'))[0];
        // Prefixing the table id to the account list checks both values in one assert.
        assertEquals(T1 + list(A1, A2, C1), copy.getLong("accounttable_id") + ids(copy, "account"));

        service.disable(ORG, ON, ref(T1, T2));
        // Disable removes the copy, so one scheme is left.
        assertEquals(1, all("gl_reciprocal_scheme").length);
        // The scheme returns to T1 with A1 and C1. A2, which enable dropped, is not brought back.
        assertEquals(T1 + list(A1, C1), load(scheme).getLong("accounttable_id") + ids(load(scheme), "account"));
        assertEquals(0, records());
    }

    @Test
    public void undoDeletesTheOrgsBankAccountMappingOfTheNewTableAndLeavesReciprocalSchemes() {
        // There are two bank account mappings of ORG, one per table, plus two reciprocal schemes
        // on T2 that belong to different orgs.
        DynamicObject mapping = saved("bd_accountmapping", "createorg", ORG, "srcacttable", T1);
        saved("bd_accountmapping", "createorg", ORG, "srcacttable", T2);
        saved("gl_reciprocal_scheme", "createorg", ORG, "accounttable", T2);
        saved("gl_reciprocal_scheme", "createorg", ORG + 1, "accounttable", T2);
        AccountMappingVersionImpl service = new AccountMappingVersionImpl();

        // Enable leaves the T1 mapping as it was and records no update.
        service.enable(ORG, ON, ref(T1, T2));
        assertEquals(T1, load(mapping).getLong("srcacttable_id"));
        assertEquals(0, records());
        service.disable(ORG, ON, ref(T1, T2));
        // only the mapping of the new table goes; reciprocal schemes are not this service's data
        assertEquals(mapping.getPkValue(), all("bd_accountmapping")[0].getPkValue());
        assertEquals(1, all("bd_accountmapping").length);
        // Both reciprocal schemes on T2 survive, including the one that belongs to ORG.
        assertEquals(2, all("gl_reciprocal_scheme").length);
    }

    @Test
    public void sameTableUndoOfBankAccountMappingsLeavesAnotherOrgsReciprocalScheme() {
        // The second org's reciprocal scheme is switched within T1 first, which leaves two update
        // records behind.
        DynamicObject scheme = save(multi(saved("gl_reciprocal_scheme", "createorg", ORG + 1, "accounttable", T1), "account", A1, C1));
        new ReciprocalSchemeImpl().enable(ORG + 1, ON, ref(T1, T1));

        // Undoing bank mappings for ORG must not touch the other org's reciprocal changes. The
        // accounts stay B1 and C1, and both records remain.
        new AccountMappingVersionImpl().disable(ORG, ON, ref(T1, T1));
        assertEquals(list(B1, C1), ids(load(scheme), "account"));
        assertEquals(2, records());
    }

    @Test
    public void disablingOneOrgLeavesTheSchemeAnotherOrgSwitchedTheSameDay() {
        // A multi-column scheme that belongs only to the second org, with A1 as its header account
        // and no entry rows.
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("gl_multcol_scheme");
        other.set("org", ORG + 1);
        other.set("accounttable", T1);
        other.set("account", BusinessDataServiceHelper.loadSingle(A1, "bd_accountview"));
        save(other);
        MultColSchemeImpl service = new MultColSchemeImpl();

        service.enable(ORG + 1, ON, ref(T1, T1));
        // The table and date are the same but the org differs, so the second org's record must not
        // match.
        service.disable(ORG, ON, ref(T1, T1));
        assertEquals("6001:" + B1, multCol(load(other)));
        // Only the header account A1 was mapped, so one record remains.
        assertEquals(1, records());
    }

    @Test
    public void registeredMultiSelectAccountsInAnEntryAreSwappedAndRestored() {
        // Creates the metadata tables this test fills. The finally block drops them even when an
        // assert fails.
        TestTables.ensure("t_meta_objecttyperef", "fobjecttypeid varchar(50)", "frefobjecttypeid varchar(50)", "ftablename varchar(50)");
        TestTables.ensure("t_meta_entitydesign", "fid varchar(50)", "fnumber varchar(50)", "fmasterid varchar(50)");
        try {
            DB.execute(DBRoute.of("sys.meta"), "insert into t_meta_entitydesign (fid, fnumber, fmasterid) values ('1', 't3_multibill', null)");
            // Registers the accounts field inside entryentity of t3_multibill as a multi-select
            // account field, with org as its use-org field. This is the only way the bill is tied
            // to CommonFormImpl in this test.
            saved("bd_acct_reginfo", "metadata", "t3_multibill", "fieldtype", "acct", "fieldname", "accounts", "entryname", "entryentity",
                    "useorg", "org", "ismutibasedata", true);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("t3_multibill");
            bill.set("org", ORG);
            multi(bill.getDynamicObjectCollection("entryentity").addNew(), "accounts", A1, A2, C1);
            save(bill);
            CommonFormImpl service = new CommonFormImpl();

            service.enable(ORG, ON, ref(T1, T1));
            assertEquals(list(B1, B2, C1), ids(row(bill, "entryentity"), "accounts"));
            assertEquals(2, records());
            service.disable(ORG, ON, ref(T1, T1));
            assertEquals(list(A1, A2, C1), ids(row(bill, "entryentity"), "accounts"));
            assertEquals(0, records());
        } finally {
            TestTables.dropAll();
        }
    }

    /**
     * Builds one reconciliation scheme of ORG in T1 with one row in the given entry. assistacct is
     * multi-select and gets the account plus C1; other fields take the single account.
     */
    private static DynamicObject reconciliation(String entry, String field, long account) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("ai_reconciliation_scheme");
        scheme.set("createorg", ORG);
        scheme.set("accounttable", T1);
        DynamicObject row = scheme.getDynamicObjectCollection(entry).addNew();
        if (field.equals("assistacct")) {
            multi(row, field, account, C1);
        } else {
            row.set(field, account);
        }
        return save(scheme);
    }

    /**
     * Renders "table|accounts". Example: the basedata scheme after enable gives "12|[601, 509]".
     */
    private static String reconciliation(DynamicObject scheme, String entry, String field) {
        return load(scheme).getLong("accounttable_id") + "|"
                + (field.equals("assistacct") ? ids(row(scheme, entry), field) : String.valueOf(row(scheme, entry).getLong(field + "_id")));
    }

    @Test
    public void reconciliationSchemeSwapsTableAndAccountsInAllThreePlacesAndRestoresThem() {
        // one scheme per place; the first has a second changed row, and both rows come back
        DynamicObject modular = reconciliation("modularentryentity", "account", A1);
        // A second row with A2 is added after the first save, so the scheme is saved again.
        modular.getDynamicObjectCollection("modularentryentity").addNew().set("account", A2);
        save(modular);
        DynamicObject assist = reconciliation("assistentry", "tab1_account", A2);
        DynamicObject basedata = reconciliation("basedataentry", "assistacct", A1);
        AiReconciliationSchemeImpl service = new AiReconciliationSchemeImpl();

        service.enable(ORG, ON, ref(T1, T2));
        assertEquals(T2 + "|" + B1, reconciliation(modular, "modularentryentity", "account"));
        // The second row of the modular entry also swaps, to B2.
        assertEquals(B2, load(modular).getDynamicObjectCollection("modularentryentity").get(1).getLong("account_id"));
        assertEquals(T2 + "|" + B2, reconciliation(assist, "assistentry", "tab1_account"));
        assertEquals(T2 + "|" + list(B1, C1), reconciliation(basedata, "basedataentry", "assistacct"));
        service.disable(ORG, ON, ref(T1, T2));
        assertEquals(T1 + "|" + A1, reconciliation(modular, "modularentryentity", "account"));
        assertEquals(A2, load(modular).getDynamicObjectCollection("modularentryentity").get(1).getLong("account_id"));
        assertEquals(T1 + "|" + A2, reconciliation(assist, "assistentry", "tab1_account"));
        assertEquals(T1 + "|" + list(A1, C1), reconciliation(basedata, "basedataentry", "assistacct"));
        assertEquals(0, records());
    }

    /**
     * Renders "table/account" from two separate loads.
     */
    private static String target(DynamicObject target) {
        return load(target).getLong("accounttable_id") + "/" + load(target).getLong("accountfield_id");
    }

    @Test
    public void targetSetSwapsTableAndAccountAndUndoesBoth() {
        DynamicObject moved = saved("aifs_targetset", "accounttable", T1, "accountfield", A1);
        // This target already sits on T2. Enable still swaps its A2 to B2, and disable restores A2
        // while its table stays T2.
        DynamicObject stays = saved("aifs_targetset", "accounttable", T2, "accountfield", A2);
        AifsTargetsetImpl service = new AifsTargetsetImpl();

        service.enable(ORG, ON, ref(T1, T2));
        assertEquals(T2 + "/" + B1 + " " + T2 + "/" + B2, target(moved) + " " + target(stays));
        service.disable(ORG, ON, ref(T1, T2));
        assertEquals(T1 + "/" + A1 + " " + T2 + "/" + A2, target(moved) + " " + target(stays));
        assertEquals(0, records());

        // a new account version within the same table is undone as well
        service.enable(ORG, OTHER, ref(T1, T1));
        assertEquals(T1 + "/" + B1, target(moved));
        service.disable(ORG, OTHER, ref(T1, T1));
        assertEquals(T1 + "/" + A1, target(moved));
        assertEquals(0, records());
    }

    @Test
    public void targetsMovedToOneNewAccountEachGetTheirOwnOldAccountBack() {
        DynamicObject first = saved("aifs_targetset", "accounttable", T1, "accountfield", A1);
        DynamicObject second = saved("aifs_targetset", "accounttable", T1, "accountfield", A2);
        // Both old accounts map to the same new account B1.
        AccountRef merged = new AccountRef();
        merged.addAccountRef(B1, A1, Collections.emptyMap());
        merged.addAccountRef(B1, A2, Collections.emptyMap());
        AifsTargetsetImpl service = new AifsTargetsetImpl();

        service.enable(ORG, ON, new AccountTableRef(T1, T1, merged));
        // After enable both targets hold B1, so B1 alone cannot tell them apart.
        assertEquals(T1 + "/" + B1 + " " + T1 + "/" + B1, target(first) + " " + target(second));
        service.disable(ORG, ON, new AccountTableRef(T1, T1, merged));
        // Each target still gets back its own old account.
        assertEquals(T1 + "/" + A1 + " " + T1 + "/" + A2, target(first) + " " + target(second));
    }

    /**
     * Builds a report expression of the given entity for ORG in T1, with one entryentity row per
     * project id.
     */
    private static DynamicObject report(String entity, String type, long... projects) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(entity);
        r.set("org", ORG);
        r.set("accounttable", T1);
        r.set("type", type);
        for (long p : projects) {
            r.getDynamicObjectCollection("entryentity").addNew().set("project", p);
        }
        return save(r);
    }

    @Test
    public void reportFormulasAreRewrittenForTheSameTableAndRestored() {
        // The balance sheet expression gets a null type, and the income expression gets "income".
        DynamicObject balance = report("gl_balancesheetexpression", null, A1, C1);
        DynamicObject income = report("gl_incomeexpression", "income", A2);
        AnasysReportUtilImpl service = new AnasysReportUtilImpl();

        service.enable(ORG, ON, ref(T1, T1));
        // There are two records, one for A1 in the balance sheet and one for A2 in the income
        // expression. C1 stays.
        assertEquals(list(B1, C1) + list(B2), ids(load(balance), "entryentity") + ids(load(income), "entryentity"));
        assertEquals(2, records());
        service.disable(ORG, ON, ref(T1, T1));
        assertEquals(list(A1, C1) + list(A2), ids(load(balance), "entryentity") + ids(load(income), "entryentity"));
        assertEquals(0, records());
    }
}
