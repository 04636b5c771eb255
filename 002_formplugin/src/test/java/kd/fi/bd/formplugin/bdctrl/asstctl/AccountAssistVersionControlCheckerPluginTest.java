/*
 * Tests the account check form, which starts a background check once an account table is chosen
 * and reports back through progress ticks. The run and the form share the page cache: accTableId
 * names the table, mark becomes finish when the run ends, and msg carries its outcome. Ticks fill
 * the entryentity grid from t_bd_accountcheckrs on the fi route, and the tick after finish shows a
 * message and stops the bar.
 */
package kd.fi.bd.formplugin.bdctrl.asstctl;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.fi.bd.formplugin.Screens;

/** Account checks run in the background; each progress tick shows the result table. */
public class AccountAssistVersionControlCheckerPluginTest {

    /**
     * Route of the result table the ticks read.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    private AccountAssistVersionControlCheckerPlugin plugin;
    private FormView view;

    @Before
    public void setUp() {
        DataStore.clear();
        // Result rows with non-null defaults: org id and name, account number, result, description
        // and check type.
        DB.execute(FI, "CREATE TABLE IF NOT EXISTS t_bd_accountcheckrs (fid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY,"
                + " forgid BIGINT DEFAULT 0 NOT NULL, forgname VARCHAR(255) DEFAULT(' ') NOT NULL,"
                + " faccountnumber VARCHAR(255) DEFAULT(' ') NOT NULL, fresult VARCHAR(40) DEFAULT(' ') NOT NULL,"
                + " fdesc VARCHAR(500) DEFAULT(' ') NOT NULL, ftype VARCHAR(80) DEFAULT(' ') NOT NULL)");
        plugin = new AccountAssistVersionControlCheckerPlugin();
        view = Screens.open(plugin, new FormView(), Screens.obj("bd_accountassistcheck", false), OperationStatus.ADDNEW, null);
    }

    @Test
    public void aCheckNeedsATableAndRunsUntilFinished() throws InterruptedException {
        ProgressBar bar = view.getControl("progressbarap");
        // Without a table, the asst check only tips and does not start the bar.
        Screens.itemClick(plugin, "asst");
        assertEquals("tip: 请选择要检查的“科目表”。", view.getMessages().get(0));
        assertFalse(bar.isRunning());

        DynamicObject table = Screens.obj("bd_accounttable", true, "number", "T1");
        view.getModel().setValue("accounttable", table);
        // With a table set, the long_number_name check starts the bar and caches the table id as
        // text.
        Screens.itemClick(plugin, "long_number_name");
        assertTrue(bar.isRunning());
        assertEquals(table.getPkValue().toString(), view.getPageCache().get("accTableId"));
        // Polls up to 200 times at 50 ms, about ten seconds, for the background run to set mark to
        // finish.
        for (int i = 0; i < 200 && !"finish".equals(view.getPageCache().get("mark")); i++) {
            Thread.sleep(50);
        }
        // The tick after finish adds the second message and stops the bar.
        plugin.onProgress(new ProgressEvent(bar));
        assertEquals(2, view.getMessages().size());
        assertFalse(bar.isRunning());
    }

    @Test
    public void progressShowsTheResultRowsAndTheFailureOfTheRun() {
        // Clears earlier rows so the grid can hold only the row seeded here.
        DB.execute(FI, "DELETE FROM t_bd_accountcheckrs");
        DB.execute(FI, "INSERT INTO t_bd_accountcheckrs (fid, forgid, forgname, faccountnumber, fresult, fdesc, ftype)"
                + " VALUES (1, 7, 'Org7', '1001', 'failed', 'no asst', 'ASST')");
        ProgressBar bar = view.getControl("progressbarap");
        bar.start();
        view.getPageCache().put("mark", "start");
        // Two ticks while mark is start still leave one grid row and no message.
        plugin.onProgress(new ProgressEvent(bar));
        plugin.onProgress(new ProgressEvent(bar));
        IDataModel model = view.getModel();
        assertEquals("the grid is rebuilt on every tick", 1, model.getEntryRowCount("entryentity"));
        assertEquals(7L, model.getValue("orgid", 0));
        assertEquals("1001", model.getValue("accountnumber", 0));
        assertEquals("failed", model.getValue("result", 0));
        assertTrue(view.getMessages().isEmpty());
        assertTrue(bar.isRunning());

        view.getPageCache().put("mark", "finish");
        // The failure text in msg is shown as an error tip, and the bar stops.
        view.getPageCache().put("msg", "java.lang.IllegalStateException: broken");
        plugin.onProgress(new ProgressEvent(bar));
        assertEquals("error: java.lang.IllegalStateException: broken", view.getMessages().get(0));
        assertFalse(bar.isRunning());
    }
}
