/*
 * Tests the account table mapping bill and the list of versioning schemes. The edit test fills the
 * mapping entry from the old table and maps it automatically to the new one, first by number, then
 * by name. The list test walks one operation through its checks, changing org, record status and
 * books between runs until the progress form opens. The last test checks that operation reports
 * survive a failed delete. setUp declares the reference fields and stores the creating org and a
 * department dimension.
 */
package kd.fi.bd.formplugin.accounttableref;

import static org.junit.Assert.*;

import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.formplugin.Screens;
import kd.fi.bd.util.AccountVersionUtil;

/** Account table mapping (versioning scheme) edit and list. */
public class AccountTableRefScreensTest {

    /**
     * A single fixed date serves as enable date and as the date passed to the progress form.
     */
    private static final Timestamp DAY = Timestamp.valueOf("2024-01-01 00:00:00");
    private DynamicObject org;
    private DynamicObject dept;

    @Before
    public void setUp() {
        DataStore.clear();
        // The use-range table is created only if absent, so the tests can run again in one JVM.
        DB.execute(DBRoute.of("fi"), "create table if not exists t_bd_account_u (fdataid bigint, fuseorgid bigint)");
        Screens.refs("bd_accttabref", "createorg", "bos_org", "oldacttable", "bd_accounttable", "newacttable", "bd_accounttable",
                "mappingentry.oldaccount", "bd_accountview", "mappingentry.newaccount", "bd_accountview");
        Screens.refs("bd_accounttableref", "createorg", "bos_org");
        org = Screens.obj("bos_org", true, "name", "Creator");
        dept = Screens.obj("bd_asstacttype", true, "name", "Dept");
    }

    /**
     * Stores a leaf, enabled account valid from 2000 to the end date the versioning util gives.
     * With withDept, a required department check item is added before the save, so the entry is
     * stored too.
     */
    private DynamicObject account(DynamicObject table, String number, String name, boolean withDept) {
        DynamicObject account = Screens.obj("bd_accountview", false, "number", number, "name", name, "accounttable", table,
                "isleaf", true, "enable", "1", "status", "C", "ctrlstrategy", "5", "startdate", Timestamp.valueOf("2000-01-01 00:00:00"),
                "enddate", AccountVersionUtil.getEndDate());
        if (withDept) {
            DynamicObject item = account.getDynamicObjectCollection("checkitementry").addNew();
            item.set("asstactitem", dept);
            item.set("isrequire", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {account});
        return account;
    }

    @Test
    public void importedSourceAccountsAreMappedByNumberThenName() {
        DynamicObject oldTable = Screens.obj("bd_accounttable", true);
        DynamicObject newTable = Screens.obj("bd_accounttable", true);
        account(oldTable, "1002", "Bank", false);
        // In the old table Bank has no department and Cash has one; in the new table both have
        // one.
        account(oldTable, "1001", "Cash", true);
        DynamicObject cash = account(newTable, "1001", "Cash in hand", true);
        DynamicObject bank = account(newTable, "3003", "Bank", true);
        DynamicObject bill = Screens.obj("bd_accttabref", false, "createorg", org, "oldacttable", oldTable,
                "newacttable", newTable, "enabledate", DAY, "masterid", 0L);
        AccountTableRefEdit plugin = new AccountTableRefEdit();
        BillView view = Screens.open(plugin, new BillView(), bill, OperationStatus.ADDNEW, null, new BasedataEdit("oldacttable"),
                new BasedataEdit("newacttable"), new BasedataEdit("oldaccount"), new BasedataEdit("newaccount"));
        IDataModel model = view.getModel();
        // Two rows come from the old table, and row 0 is expected to hold number 1001, ahead of
        // 1002.
        Screens.itemClick(plugin, "updateentry");
        assertEquals(2, model.getEntryRowCount("mappingentry"));
        assertEquals("1001", ((DynamicObject) model.getValue("oldaccount", 0)).getString("number"));

        Screens.itemClick(plugin, "automapping");
        // Automatic mapping runs only after the confirmation is answered Yes.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "call_back_auto_mapping", MessageBoxResult.Yes));
        // Row 0 (1001 Cash) maps to the new 1001 by number although the names differ; row 1 (1002
        // Bank) has no number match and maps to the new 3003 by name.
        assertEquals(cash.getPkValue(), ((DynamicObject) model.getValue("newaccount", 0)).getPkValue());
        assertEquals(bank.getPkValue(), ((DynamicObject) model.getValue("newaccount", 1)).getPkValue());
        // The flag is expected true on the number-matched row 0 and false on the name-matched row
        // 1.
        assertEquals(Boolean.TRUE, model.getValue("ismapping", 0));
        assertEquals(Boolean.FALSE, model.getValue("ismapping", 1));
        // the dimension the source account lacks must be given a value
        assertTrue(model.getEntryRowEntity("mappingentry", 1).getDynamicObjectCollection("assgrpentry").get(0).getBoolean("mustinput"));
        assertFalse(model.getEntryRowEntity("mappingentry", 0).getDynamicObjectCollection("assgrpentry").get(0).getBoolean("mustinput"));
        // No row is removed by this click, so both rows stay.
        Screens.itemClick(plugin, "deleteentry");
        assertEquals(2, model.getEntryRowCount("mappingentry"));
    }

    @Test
    public void listRunsConfirmedOperationsOnlyFromTheRightOrgAndState() {
        DynamicObject user = Screens.obj("bos_org", true, "name", "User");
        DynamicObject scheme = Screens.obj("bd_accounttableref", true, "createorg", org, "enabledate", DAY);
        // The master id can only be set to the scheme's own id after the first save has given it
        // one.
        scheme.set("masterid", scheme.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        AccountTableRefList plugin = new AccountTableRefList();
        ListView view = Screens.open(plugin, new ListView(), Screens.obj("bd_accounttableref", false), OperationStatus.VIEW, null);
        view.getSelectedRows().add(new ListSelectedRow(scheme.getPkValue()));
        // The page cache names User as the current org, which differs from the creating org
        // Creator.
        view.getPageCache().put("org", user.getPkValue().toString());
        // One expected outcome per run; null means no outcome message, after which the progress
        // form opens.
        String[] expected = {"tip: 请在创建组织\"Creator\"进行操作。", "tip: 请先启用对照关系，再进行余额结转。",
                "tip: 请选择实体组织进行余额结转。", null};
        // The enable record is built up front but stored only from step 1 onward, first with
        // status E, then with C.
        DynamicObject record = Screens.obj("bd_accttabref_record", false, "org", user.getPkValue(), "accountref", scheme,
                "enabledate", DAY, "enablestatus", "E");
        for (int step = 0; step < expected.length; step++) {
            if (step == 1) {
                SaveServiceHelper.save(new DynamicObject[] {record});
            } else if (step == 2) {
                record.set("enablestatus", "C");
                SaveServiceHelper.save(new DynamicObject[] {record});
            } else if (step == 3) {
                // At step 3 User gets a book flagged as a business unit, which clears the last
                // check.
                Screens.obj("gl_accountbook", true, "org", user.getPkValue(), "isbizunit", true);
            }
            view.getMessages().clear();
            Screens.operate(plugin, new FormOperate(), step == 0 ? "refenable" : "baltrans");
            // Each run is confirmed with Yes, so the checks after the confirmation run every time.
            plugin.confirmCallBack(new MessageBoxClosedEvent(view, "call_back_refop", MessageBoxResult.Yes));
            // The outcome is the message at index 1; with fewer than two messages there is none.
            assertEquals(expected[step], view.getMessages().size() > 1 ? view.getMessages().get(1) : null);
        }
        FormShowParameter progress = view.getFormsShown().get(0);
        assertEquals("baltrans", progress.getCustomParam("op_key"));
        assertEquals(user.getPkValue(), progress.getCustomParam("org"));
        // The date arrives as a Base64 string and must deserialize back to DAY.
        assertEquals(DAY, SerializationUtils.deSerializeFromBase64((String) progress.getCustomParam("date")));
    }

    @Test
    public void operationReportsStayWhenTheSchemeDeleteFails() {
        DynamicObject scheme = Screens.obj("bd_accounttableref", true, "createorg", org);
        // A report that references the scheme, which a successful delete would take with it.
        Screens.obj("bd_refop_report", true, "accttabref", scheme);
        AccountTableRefList plugin = new AccountTableRefList();
        ListView view = Screens.open(plugin, new ListView(), Screens.obj("bd_accounttableref", false), OperationStatus.VIEW, null);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(scheme.getPkValue()));
        FormOperate delete = new FormOperate();
        delete.setOperateKey("delete");
        delete.setView(view);
        // The rows are passed to beforeDoOperation by hand, because Screens.operate passes none
        // and always reports success.
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(delete, rows));
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(delete, "delete", failed));
        // The delete failed, so the report is expected to remain.
        assertEquals(1, BusinessDataServiceHelper.load("bd_refop_report", "id", null).length);
    }
}
