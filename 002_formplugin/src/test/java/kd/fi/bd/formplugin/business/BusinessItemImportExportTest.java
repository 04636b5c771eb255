/*
 * Checks the business item export and import plugins against the link rows in bd_busitemrelparam
 * and bd_businessitembill. Export fills an item's paramentry from its parameter links. It fills
 * billtypeentry from enabled bill types, putting linked ones first with setrelate set. Import
 * reads both entries back, keeps parameters whose numbers exist and bill types that are ticked,
 * replaces the item's links and updates relbilltype on the form model.
 */
package kd.fi.bd.formplugin.business;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.formplugin.Screens;

/** Business items carry their parameter and bill type links through export and import. */
public class BusinessItemImportExportTest {

    /**
     * Item 01, linked in setUp to parameter P1 with value old and to bill type Loan.
     */
    private DynamicObject item;
    private DynamicObject param;
    /**
     * Enabled bill types; a disabled type Old is also created in setUp.
     */
    private DynamicObject claim;
    private DynamicObject loan;

    @Before
    public void setUp() {
        DataStore.clear();
        // Declares paramid and billtype as references to the parameter and bill type entities.
        Screens.refs("bd_busitemrelparam", "paramid", "bd_businessitemparam");
        Screens.refs("bd_businessitembill", "billtype", "er_billtype");
        item = Screens.obj("bd_businessitem", true, "number", "01");
        param = Screens.obj("bd_businessitemparam", true, "number", "P1");
        claim = Screens.obj("er_billtype", true, "number", "B1", "name", "Claim", "enable", true);
        loan = Screens.obj("er_billtype", true, "number", "B2", "name", "Loan", "enable", true);
        Screens.obj("er_billtype", true, "number", "B3", "name", "Old", "enable", false);
        Screens.obj("bd_busitemrelparam", true, "businessitem", item.getPkValue(), "paramid", param, "value", "old");
        Screens.obj("bd_businessitembill", true, "businessitem", item.getPkValue(), "billtype", loan.getPkValue());
    }

    /**
     * Builds a map from alternating name and value arguments, e.g. row("a", 1, "b", 2) gives {a=1,
     * b=2}; an odd count throws at the last index.
     */
    private static Map<String, Object> row(Object... nameValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    /**
     * Link rows of the given entity whose businessitem is this item, with the requested fields.
     */
    private List<DynamicObject> links(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter("businessitem", "=", item.getPkValue()).toArray());
    }

    @Test
    public void exportAddsTheLinkedParametersAndEveryEnabledBillTypeLinkedFirst() {
        // The item's entries reference parameters and bill types, so export can fill them with
        // objects.
        Screens.refs("bd_businessitem", "paramentry.paramnumber", "bd_businessitemparam", "billtypeentry.billtype", "er_billtype");
        // Only the id is set; the plugin fills both entries on this object in place.
        DynamicObject exported = Screens.obj("bd_businessitem", false, "id", item.getPkValue());
        BusinessItemExportListPlugin plugin = new BusinessItemExportListPlugin();
        ListView view = Screens.open(plugin, new ListView(), exported, OperationStatus.VIEW, null);
        plugin.afterQueryOfExport(new AfterQueryOfExportEvent(view, new DynamicObject[] {exported}));

        DynamicObjectCollection params = exported.getDynamicObjectCollection("paramentry");
        assertEquals(1, params.size());
        assertEquals(param.getPkValue(), params.get(0).getDynamicObject("paramnumber").getPkValue());
        assertEquals("old", params.get(0).getString("paramvalue"));
        DynamicObjectCollection bills = exported.getDynamicObjectCollection("billtypeentry");
        // Loan and Claim appear while the disabled Old does not; the linked Loan comes first with
        // setrelate true.
        assertEquals(2, bills.size());
        assertEquals(loan.getPkValue(), bills.get(0).getDynamicObject("billtype").getPkValue());
        assertTrue(bills.get(0).getBoolean("setrelate"));
        assertEquals(claim.getPkValue(), bills.get(1).getDynamicObject("billtype").getPkValue());
        assertFalse(bills.get(1).getBoolean("setrelate"));
        // The two entry ids are consecutive.
        assertEquals(bills.get(0).getLong("id") + 1, bills.get(1).getLong("id"));
    }

    @Test
    public void importReplacesTheLinksWithTheKnownCheckedOnes() {
        BusinessItemImportBillPlugin plugin = new BusinessItemImportBillPlugin();
        // The form model starts with relbilltype Loan, matching the existing link.
        BillView view = Screens.open(plugin, new BillView(), Screens.obj("bd_businessitem", false, "id", item.getPkValue(),
                "relbilltype", "Loan"), OperationStatus.ADDNEW, null);
        // P1 with value 7 plus an unknown number NOPE; B1 ticked and B2 unticked.
        Map<String, Object> source = row("paramentry", Arrays.asList(
                row("paramnumber", row("number", "P1"), "paramvalue", "7"),
                row("paramnumber", row("number", "NOPE"), "paramvalue", "8")),
                "billtypeentry", Arrays.asList(
                row("setrelate", true, "billtype", row("number", "B1")),
                row("setrelate", false, "billtype", row("number", "B2"))));
        plugin.afterImportData(new ImportDataEventArgs(source));

        List<DynamicObject> params = links("bd_busitemrelparam", "paramid,value");
        // NOPE is dropped and P1's old value is replaced, leaving one link with value 7.
        assertEquals(1, params.size());
        assertEquals(param.getPkValue(), params.get(0).get("paramid"));
        assertEquals("7", params.get(0).getString("value"));
        List<DynamicObject> bills = links("bd_businessitembill", "billtype,enable");
        // Only the ticked B1 (Claim) stays linked; Loan's link is gone, and the summary now reads
        // Claim.
        assertEquals(1, bills.size());
        assertEquals(claim.getPkValue(), bills.get(0).get("billtype"));
        assertEquals("Claim", view.getModel().getValue("relbilltype"));

        // nothing checked: the bill type links go, the summary and the parameters stay
        plugin.afterImportData(new ImportDataEventArgs(row("id", item.getPkValue(),
                "billtypeentry", Collections.singletonList(row("setrelate", false, "billtype", row("number", "B1"))))));
        // This source carries no paramentry at all.
        assertTrue(links("bd_businessitembill", "billtype").isEmpty());
        assertEquals(1, links("bd_busitemrelparam", "value").size());
        assertEquals("Claim", view.getModel().getValue("relbilltype"));
    }
}
