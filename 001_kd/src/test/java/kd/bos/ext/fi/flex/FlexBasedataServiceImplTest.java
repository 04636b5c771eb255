/*
 * Tests how FlexBasedataServiceImpl and FlexDescriptionAsstactTypeServiceImpl turn the assist rows
 * of an account, or the rows of a description group, into required and visible flags for flex
 * fields. setUp saves one account with two assist rows. The on() helper builds a bill view whose
 * head and entry rows point at the given accounts and attaches the control to it. Each test then
 * wraps the control in an event, calls the service and compares the event's flag maps. Those keys
 * join "$$", the flex field key, "__" and the assist's flexfield, plus "#row" for grid rows.
 */
package kd.bos.ext.fi.flex;

import static kd.fi.bd.TestData.request;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.GridFlexBindDataEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlexBasedataServiceImplTest {

    private final FlexBasedataServiceImpl service = new FlexBasedataServiceImpl();
    private DynamicObject account;

    /** An account with assists f1 (required, with current accounts) and f2 (optional). */
    @Before
    public void setUp() {
        // Each test starts from an empty store, so accounts and assist types saved by an earlier
        // test cannot be loaded by the service.
        DataStore.clear();
        account = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        account.set("isassist", true);
        // f1 gets isrequire and enaccheck true and f2 gets both false, which is where the expected
        // "true" for f1 and "false" for f2 come from.
        for (String flex : new String[] {"f1", "f2"}) {
            DynamicObject row = account.getDynamicObjectCollection("checkitementry").addNew();
            // The saved assist type's flexfield value, f1 or f2, is the suffix that appears in
            // every flag key.
            row.set("asstactitem", saved("bd_asstacttype", "flexfield", flex));
            row.set("isrequire", "f1".equals(flex));
            row.set("enaccheck", "f1".equals(flex));
        }
        SaveServiceHelper.save(new DynamicObject[] {account});
    }

    /** The control on a view of the form whose head and entries rows hold the given accounts. */
    private static <C extends Control> C on(C control, String form, DynamicObject... rowAccounts) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(form);
        // Reading rowAccounts[0] means at least one argument must be passed; with a single null
        // element the head and the only entry row have no account.
        data.set("account", rowAccounts[0]);
        // Entry row i holds rowAccounts[i], so a null argument leaves a row without an account
        // while later rows keep their index.
        for (DynamicObject acc : rowAccounts) {
            data.getDynamicObjectCollection("entries").addNew().set("account", acc);
        }
        FormDataModel model = new FormDataModel();
        model.setDataEntity(data);
        BillView view = new BillView();
        view.setEntityId(form);
        // Entity id and form id are both set to the form, so a service that branches on the form
        // id sees gl_voucher or gl_reciprocal_initlist as given.
        view.getFormShowParameter().setFormId(form);
        view.setModel(model);
        control.setView(view);
        return control;
    }

    /**
     * Takes key/value pairs; an odd count throws ArrayIndexOutOfBoundsException, and
     * Boolean.valueOf makes any value other than "true" (ignoring case) false.
     */
    private static Map<String, Boolean> flags(String... keyValues) {
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], Boolean.valueOf(keyValues[i + 1]));
        }
        return map;
    }

    @Test
    public void assistFieldsAreRequiredAndShownAsTheAccountSays() {
        FlexControlMetaEvent e = new FlexControlMetaEvent(on(new FlexEdit("assgrp"), "gl_voucher", account));
        service.createFlexControlMetas(e);
        assertEquals(flags("$$assgrp__f1", "true", "$$assgrp__f2", "false"), e.getMustInput());

        e = new FlexControlMetaEvent(on(new FlexEdit("assgrp"), "gl_reciprocal_initlist", account));
        service.createFlexControlMetas(e);
        // On this form the visible map holds only f2, the assist whose enaccheck is false, and it
        // holds it as false; f1 does not appear.
        assertEquals(flags("$$assgrp__f2", "false"), e.getVisible());
        assertEquals(flags("$$assgrp__f1", "true", "$$assgrp__f2", "false"), e.getMustInput());
    }

    @Test
    public void openingFormWithoutAnAccountYetGetsNoAssistSettings() {
        // The cast makes the varargs an array with one null element rather than a null array, so
        // on() reads a null head account instead of throwing.
        FlexControlMetaEvent e = new FlexControlMetaEvent(on(new FlexEdit("assgrp"), "gl_reciprocal_initlist", (DynamicObject) null));
        service.createFlexControlMetas(e);
        assertTrue(e.getMustInput().isEmpty());
    }

    @Test
    public void descriptionFieldsOfTheRowsGroupAreRequiredAsTheGroupSays() {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_desc_flexes");
        for (String flex : new String[] {"d1", "d2"}) {
            DynamicObject row = group.getDynamicObjectCollection("entry").addNew();
            row.set("descasstype", saved("bd_descasstype", "flexfield", flex));
            row.set("isrequire", "d1".equals(flex));
        }
        SaveServiceHelper.save(new DynamicObject[] {group});
        FlexEdit edit = on(new FlexEdit("descassgrp"), "gl_voucher", account);
        // The description group is set on entry row 0, and the service is expected to read the
        // required flag of each of its rows.
        edit.getModel().setValue("descflexes", group, 0);
        FlexControlMetaEvent e = new FlexControlMetaEvent(edit);
        new FlexDescriptionAsstactTypeServiceImpl().createFlexControlMetas(e);
        assertEquals(flags("$$descassgrp__d1", "true", "$$descassgrp__d2", "false"), e.getMustInput());

        // Putting 0L in the same field leaves no group, and the service then reports no flags at
        // all.
        edit.getModel().setValue("descflexes", 0L, 0);
        e = new FlexControlMetaEvent(edit);
        new FlexDescriptionAsstactTypeServiceImpl().createFlexControlMetas(e);
        assertTrue(e.getMustInput().isEmpty());
    }

    @Test
    public void gridRowsKeepTheirOwnIndexWhenSomeHaveNoAccount() throws Exception {
        // Rows 0 and 2 hold the account and row 1 has none; the expected keys #0 and #2 show that
        // row 1 is skipped without shifting the index of row 2.
        GridFlexBindDataEvent e = new GridFlexBindDataEvent(on(new EntryGrid("entries"), "gl_voucher", account, null, account));
        // on a new thread (a new request): the flex field map is cached per thread
        request(() -> {
            service.afterGridBindData(e);
            return null;
        });
        // f2 is not required, so no key for it appears on either row.
        assertEquals(flags("$$assgrp__f1#0", "true", "$$assgrp__f1#2", "true"), e.getMustInput());
    }
}
