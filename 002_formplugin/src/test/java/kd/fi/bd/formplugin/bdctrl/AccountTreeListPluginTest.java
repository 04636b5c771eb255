/*
 * Drives AccountTreeListPlugin on a list view of bd_accountview_assign in two phases. With no org
 * in the page cache, the new, org-permission and control-change buttons are refused with tips.
 * Once createOrg and accTableId are cached as strings, the assign search button opens the assign
 * query form with both values as Long ids, plus the entity number.
 */
package kd.fi.bd.formplugin.bdctrl;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.fi.bd.formplugin.Screens;

public class AccountTreeListPluginTest {

    @Test
    public void buttonsNeedAnOrgAndRowsAndOpenTheAssignQueries() {
        AccountTreeListPlugin plugin = new AccountTreeListPlugin();
        ListView view = new ListView();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_accountview_assign");
        view.setFormShowParameter(parameter);
        Screens.open(plugin, view, Screens.obj("bd_accountview_assign", false), OperationStatus.VIEW, null, new BillList("billlistap"));
        assertFalse(Screens.itemClick(plugin, "tblnew"));
        assertEquals("tip: 业务组织为空不能执行新增操作。", view.getMessages().get(0));
        assertFalse(Screens.itemClick(plugin, "orgpermchange"));
        assertFalse(Screens.itemClick(plugin, "bdctrlchange"));
        // Three refused clicks leave only two messages.
        assertEquals(2, view.getMessages().size());

        // Stored as text; the assertions below show the plugin parsing them, e.g. "7" arrives as
        // Long 7.
        view.getPageCache().put("createOrg", "100");
        view.getPageCache().put("accTableId", "7");
        plugin.itemClick(new ItemClickEvent(view, "bar_assign_search"));
        FormShowParameter shown = view.getFormsShown().get(0);
        assertEquals("bd_v_assign_query_new", shown.getFormId());
        assertEquals(Long.valueOf(7), shown.getCustomParams().get("accTableId"));
        assertEquals(Long.valueOf(100), shown.getCustomParams().get("useOrgId"));
        // Matches the bill form id set on the show parameter above.
        assertEquals("bd_accountview_assign", shown.getCustomParam("entityNumber"));
    }
}
