/*
 * Checks that OK on the bill parameter picker only tips when no app is chosen, and otherwise opens
 * the fa_billparam list with the chosen app id as a custom param.
 */
package kd.fi.bd.formplugin;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class BillParamPluginTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    public void okOpensTheBillParamListOfTheChosenAppOrAsksForOne() {
        BillParamPlugin plugin = new BillParamPlugin();
        FormView view = Screens.open(plugin, new FormView(), Screens.obj("bd_billparam", false), OperationStatus.ADDNEW, null, new BasedataEdit("bizapp"));
        // With no app chosen there is one tip and no form is shown.
        Screens.click(plugin, "btnok");
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).startsWith("tip: "));
        assertTrue(view.getFormsShown().isEmpty());

        view.getModel().setValue("bizapp", Screens.obj("bos_devportal_bizapp", false, "id", "app01"));
        Screens.click(plugin, "btnok");
        // The first shown form is the list for the chosen app.
        ListShowParameter shown = (ListShowParameter) view.getFormsShown().get(0);
        assertEquals("fa_billparam", shown.getBillFormId());
        assertEquals("app01", shown.getCustomParam("bizapp"));
    }
}
