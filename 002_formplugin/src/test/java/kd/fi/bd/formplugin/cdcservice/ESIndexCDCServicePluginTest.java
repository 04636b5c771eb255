/*
 * Tests the sync task-state screen against the in-memory data store. Opening the form lists stored
 * task states in its entry grid. Deleting a selected row removes the record from the store and
 * from the grid, re-enables index creation and logs a completion message.
 */
package kd.fi.bd.formplugin.cdcservice;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.fi.bd.formplugin.Screens;

public class ESIndexCDCServicePluginTest {

    @Before
    public void setUp() {
        // Each test starts from an empty store, so rows left by other tests cannot show up in the
        // listed entry.
        DataStore.clear();
    }

    @Test
    public void syncTaskStatesAreListedAndSelectedOnesDeleted() {
        DynamicObject init = Screens.obj("bd_cdc_taskstatus", true, "tasktype", 0, "org", 11L, "period", 22L, "laststatus", "ok");
        // This second task state has type 1 and no period or status. The one-row assertion below
        // shows it is left out of the list.
        Screens.obj("bd_cdc_taskstatus", true, "tasktype", 1, "org", 12L);
        ESIndexCDCServicePlugin plugin = new ESIndexCDCServicePlugin();
        FormView view = Screens.open(plugin, new FormView(), Screens.obj("bd_esindexcdcservice", false), OperationStatus.ADDNEW, null);
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals(init.getPkValue(), model.getValue("id", 0));
        assertEquals(11L, model.getValue("org", 0));
        assertEquals("ok", model.getValue("laststatus", 0));

        EntryGrid grid = view.getControl("entryentity");
        // The delete acts on the grid selection, so row 0 must be selected before the button click
        // for the stored record to go.
        grid.selectRows(0);
        Screens.itemClick(plugin, "entitydelete");
        assertNull(DataStore.find("bd_cdc_taskstatus", init.getPkValue()));
        assertEquals(0, model.getEntryRowCount("entryentity"));
        // Deleting the task state enables the create-index button again. The completion text is
        // read from the last log row, at index row count minus one.
        assertEquals(Boolean.TRUE, view.getEnableStates().get("createindex"));
        assertEquals("The method of delete the ES synchronization task state is completed !",
                model.getValue("loginfo", model.getEntryRowCount("logentity") - 1));
    }
}
