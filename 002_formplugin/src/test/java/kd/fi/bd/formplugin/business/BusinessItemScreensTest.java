/*
 * Tests the business item list buttons that open relation setting forms, and the bill type
 * relation form. The list opens a setting form for the selected items only when a row is selected
 * and the selection with its children stays within a limit. The bill type form lists enabled bill
 * types and ticks the linked ones. On save it links every item and its children to the ticked
 * types and stores their names in relbilltype.
 */
package kd.fi.bd.formplugin.business;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.formplugin.Screens;

/** Business item list and its bill relation setting. */
public class BusinessItemScreensTest {

    /**
     * Bare business item; children created in the tests point to it through parent.
     */
    private DynamicObject root;

    @Before
    public void setUp() {
        DataStore.clear();
        // An item's parent references another item, so children can be created under root.
        Screens.refs("bd_businessitem", "parent", "bd_businessitem");
        Screens.refs("bd_busitembill_setting", "billtypeentry.billtype", "er_billtype");
        root = Screens.obj("bd_businessitem", true);
    }

    @Test
    public void listOpensSettingsForTheSelectionWithinTheLimit() {
        BusinessItemListPlugin plugin = new BusinessItemListPlugin();
        ListView view = Screens.open(plugin, new ListView(), Screens.obj("bd_businessitem", false), OperationStatus.VIEW, null);
        // The using org is read from the page cache and passed on as text.
        view.getPageCache().put("useorg", "100000");
        Screens.itemClick(plugin, "bar_setrelation");
        // Without a selected row the button only tips.
        assertEquals("tip: 请选择要执行的数据。", view.getMessages().get(0));

        view.getSelectedRows().add(new ListSelectedRow(root.getPkValue()));
        Screens.itemClick(plugin, "bar_setrelation");
        FormShowParameter shown = view.getFormsShown().get(0);
        assertEquals("bd_busitembill_setting", shown.getFormId());
        // The setting form gets the selected ids as a list of strings.
        assertEquals(Collections.singletonList(root.getPkValue().toString()), shown.getCustomParam("busitems"));
        Screens.itemClick(plugin, "bar_reldept");
        // The department form gets the cached using org under the key org.
        assertEquals("100000", view.getFormsShown().get(1).getCustomParam("org"));

        // Root plus 1000 children makes 1001 items, which is over the limit: no third form opens
        // and the tip quotes 1001.
        for (int i = 0; i < 1000; i++) {
            Screens.obj("bd_businessitem", true, "parent", root);
        }
        Screens.itemClick(plugin, "bar_relexpenseitem");
        assertEquals(2, view.getFormsShown().size());
        assertTrue(view.getMessages().get(1).contains("1001"));
    }

    @Test
    public void savingLinksEveryItemAndChildToTheTickedBillTypes() {
        DynamicObject child = Screens.obj("bd_businessitem", true, "parent", root);
        DynamicObject linked = Screens.obj("er_billtype", true, "name", "Claim", "enable", true);
        Screens.obj("er_billtype", true, "name", "Loan", "enable", true);
        Screens.obj("er_billtype", true, "name", "Old", "enable", false);
        Screens.obj("bd_businessitembill", true, "businessitem", root, "billtype", linked);
        BusItemRelBillSettingPlugin plugin = new BusItemRelBillSettingPlugin();
        Map<String, Object> params = new HashMap<>();
        params.put("busitems", Collections.singletonList(root.getPkValue().toString()));
        BillView view = Screens.open(plugin, new BillView(), Screens.obj("bd_busitembill_setting", false), OperationStatus.ADDNEW,
                params, new Label("busitemslabel"));
        IDataModel model = view.getModel();
        // The two enabled types are listed and Old is not; the linked Claim is row 0 and starts
        // ticked.
        assertEquals(2, model.getEntryRowCount("billtypeentry"));
        assertEquals(linked.getPkValue(), ((DynamicObject) model.getValue("billtype", 0)).getPkValue());
        assertEquals(Boolean.TRUE, model.getValue("setrelate", 0));

        // Ticks Loan before saving.
        model.setValue("setrelate", true, 1);
        Screens.itemClick(plugin, "bar_save");
        assertEquals("success: 保存成功。", view.getMessages().get(0));
        for (DynamicObject item : new DynamicObject[] {root, child}) {
            // Root and child each get both links; relbilltype joins the names with a semicolon, in
            // either order.
            assertEquals(2, QueryServiceHelper.query("bd_businessitembill", "id",
                    new QFilter("businessitem", "=", item.getPkValue()).toArray()).size());
            String names = DataStore.find("bd_businessitem", item.getPkValue()).getString("relbilltype");
            assertTrue(names, names.equals("Claim;Loan") || names.equals("Loan;Claim"));
        }
    }
}
