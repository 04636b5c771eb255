/*
 * Drives AccountMappingEditPlugin through the Screens helpers on a new account mapping bill. The
 * tests cover listing source accounts, mapping them to goal accounts by number, saving the mapping
 * rows, and the mapping type 2 form states and save confirmation.
 */
package kd.fi.bd.formplugin;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.DataStore;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountMappingEditPluginTest {

    private final AccountMappingEditPlugin plugin = new AccountMappingEditPlugin();
    private final BillView view = new BillView();
    private IDataModel model;

    @Before
    public void setUp() {
        // Resets stored data before each test so that bills saved by one test are not visible to
        // the next.
        DataStore.clear();
        // Created only if missing, so running setUp repeatedly does not fail.
        DB.execute(DBRoute.of("fi"), "create table if not exists t_bd_account_u (fdataid bigint, fuseorgid bigint)");
        // Arguments come in pairs: a field path, then the entity it refers to.
        Screens.refs("bd_accountmapping", "createorg", "bos_org", "acttbfieldmappingentry.acttb", "bd_accounttable",
                "mappinginfoentry.srcact", "bd_accountview", "mappingshowentry.src_act", "bd_accountview");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bd_accountmapping");
        view.setFormShowParameter(parameter);
        DynamicObject bill = Screens.obj("bd_accountmapping", false, "createorg", Screens.obj("bos_org", true), "mappingtype", "1", "number", "M1");
        model = Screens.open(plugin, view, bill, OperationStatus.ADDNEW, null, new BasedataEdit("srcacttable"), new BasedataEdit("goalacttable")).getModel();
    }

    /**
     * Every helper account is a leaf, enabled, status C, with the same control strategy and end
     * date, so only the table and number differ between accounts.
     */
    private DynamicObject account(DynamicObject table, String number) {
        return Screens.obj("bd_accountview", true, "number", number, "accounttable", table, "isleaf", true, "enable", "1",
                "accounttype", Screens.obj("bd_accounttype", true), "status", "C", "ctrlstrategy", "5", "enddate", AccountVersionUtil.getEndDate());
    }

    @Test
    public void sourceAccountsAreListedMappedByNumberAndSaved() {
        DynamicObject src = Screens.obj("bd_accounttable", true);
        DynamicObject goal = Screens.obj("bd_accounttable", true);
        DynamicObject s1 = account(src, "1001");
        account(src, "1002");
        DynamicObject g1 = account(goal, "1001");
        account(goal, "9999");
        // The goal table is a multi-value field: a collection whose row stores the table under
        // fbasedataid.
        DynamicObjectCollection goals = new DynamicObjectCollection();
        goals.addNew().set("fbasedataid", goal);
        Screens.change(plugin, "goalacttable", goals);
        // The goal is set before the source. Choosing the source then lists its two accounts as
        // rows, with 1001 first.
        Screens.change(plugin, "srcacttable", src);
        assertEquals(2, model.getEntryRowCount("mappingshowentry"));
        assertEquals("1001", ((DynamicObject) model.getValue("src_act", 0)).getString("number"));

        // Mapping runs only after Yes in the confirm callback. Source 1001 gets goal 1001; 1002
        // has no goal with the same number, so its cell stays null.
        Screens.itemClick(plugin, "automapping");
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "call_back_auto_mapping", MessageBoxResult.Yes));
        assertEquals(g1.getPkValue(), ((DynamicObject) model.getValue("goal_act0", 0)).getPkValue());
        assertNull(model.getValue("goal_act0", 1));

        // The operate result is false here, so success is checked through the last message and the
        // stored rows.
        assertFalse(Screens.operate(plugin, new Save(), "save"));
        assertEquals("success: 保存成功。", view.getMessages().get(view.getMessages().size() - 1));
        // Both source rows are saved, and the unmatched second row keeps a null goal account.
        DynamicObjectCollection saved = DataStore.find("bd_accountmapping", model.getValue("id")).getDynamicObjectCollection("mappinginfoentry");
        assertEquals(2, saved.size());
        assertEquals(s1.getPkValue(), saved.get(0).getDynamicObject("srcact").getPkValue());
        assertEquals(g1.getPkValue(), saved.get(0).getDynamicObject("goalact").getPkValue());
        assertNull(saved.get(1).getDynamicObject("goalact"));
    }

    @Test
    public void budgetModeLocksTheGoalTableAndChangingSavedDataAsksFirst() {
        // Type 2 disables the goal table and hides auto mapping. A click still reaches the plugin,
        // which only tips because no source table is chosen.
        Screens.change(plugin, "mappingtype", "2");
        assertEquals(Boolean.FALSE, view.getEnableStates().get("goalacttable"));
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("automapping"));
        Screens.itemClick(plugin, "automapping");
        assertEquals(Arrays.asList("tip: 请先选择源科目表。"), view.getMessages());

        // Flagging the bill as loaded from the database makes save ask first. The second message
        // is a confirm, and Yes then invokes save once.
        model.getDataEntity().getDataEntityState().setFromDatabase(true);
        assertFalse(Screens.operate(plugin, new Save(), "save"));
        assertTrue(view.getMessages().get(1).startsWith("confirm: "));
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "callback_modify", MessageBoxResult.Yes));
        assertEquals(Arrays.asList("save"), view.getInvokedOperations());
    }
}
