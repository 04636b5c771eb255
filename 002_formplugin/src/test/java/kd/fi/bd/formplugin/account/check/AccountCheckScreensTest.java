/*
 * Exercises the account health check list plug-in and the progress form it opens. The list test
 * feeds category filters through setFilter and clicks two guarded buttons. The progress test
 * dispatches a job whose task blocks on a latch, so the form sees it running and refuses to close
 * until the user confirms. Confirming stops the job and reports back on the parent list. The latch
 * is released at the end so the blocked task can return.
 */
package kd.fi.bd.formplugin.account.check;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.fi.bd.formplugin.Screens;

/** Account health check list and its progress form. */
public class AccountCheckScreensTest {

    @Before
    public void setUp() {
        // Every test starts from an empty store, so data from another test cannot leak in.
        DataStore.clear();
    }

    @Test
    public void listTurnsCategoryFiltersIntoDetailFiltersAndGuardsItsButtons() {
        AccountCheckListPlugin plugin = new AccountCheckListPlugin();
        ListView view = Screens.open(plugin, new ListView(), Screens.obj("bd_account_checkresult", false), OperationStatus.VIEW, null);
        // setFilter edits the given list in place, so it must be mutable; category 3 is expected
        // to become an in-list of detail categories beginning 06, 07, 08.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("checkcategory", "=", "3")));
        plugin.setFilter(new SetFilterEvent(view, filters));
        assertEquals(1, filters.size());
        assertEquals("entryentity.detailcategory", filters.get(0).getProperty());
        assertEquals(Arrays.asList("06", "07", "08"), ((List<?>) filters.get(0).getValue()).subList(0, 3));
        // a detail of another category is replaced by the category's details, one of it is kept
        filters = new ArrayList<>(Arrays.asList(new QFilter("checkcategory", "=", "3"), new QFilter("detailcategoryhelp", "=", "01")));
        plugin.setFilter(new SetFilterEvent(view, filters));
        assertEquals("in", filters.get(0).getCP());
        // Detail 01 belongs to category 1, so only that detail filter is kept and the category
        // filter goes.
        filters = new ArrayList<>(Arrays.asList(new QFilter("checkcategory", "=", "1"), new QFilter("detailcategoryhelp", "=", "01")));
        plugin.setFilter(new SetFilterEvent(view, filters));
        assertEquals(1, filters.size());
        assertEquals("01", filters.get(0).getValue());
        // The EMPTY marker is expected to become an is null condition instead of a value match.
        filters = new ArrayList<>(Arrays.asList(new QFilter("checkcategory", "=", "EMPTY")));
        plugin.setFilter(new SetFilterEvent(view, filters));
        assertEquals("is null", filters.get(0).getCP());

        // Both buttons are cancelled in beforeItemClick; the second is refused because no rows are
        // selected.
        assertFalse(Screens.itemClick(plugin, "check"));
        assertTrue(view.getMessages().get(0).contains("灰度功能"));
        assertFalse(Screens.itemClick(plugin, "repairforaccount"));
        assertEquals("tip: 请“选择”要执行的数据。", view.getMessages().get(1));
    }

    @Test
    public void progressFormDispatchesTheJobOnceAndStopsItOnConfirm() {
        FormView list = new FormView();
        JobInfo job = new JobInfo();
        job.setName("check");
        job.setTaskClassname(RunningTask.class.getName());
        // Dispatching from the list is expected to show the progress form, whose custom params the
        // test then passes to the form.
        AccountCheckListPlugin.dispatch(new JobFormInfo(job), list);
        FormShowParameter shown = list.getFormsShown().get(0);
        assertEquals("bd_account_checkprogress", shown.getFormId());

        AccountCheckProcessFormPlugin plugin = new AccountCheckProcessFormPlugin();
        FormView view = new FormView();
        // The form is opened as a child of the list so that its final message lands on the list's
        // messages.
        view.setParentView(list);
        view.getFormShowParameter().setServiceAppId("fibd");
        Screens.open(plugin, view, Screens.obj("bd_account_checkprogress", false), OperationStatus.ADDNEW, shown.getCustomParams(), new Label("listname"));
        ProgressBar bar = view.getControl("progressbarap");
        assertTrue(bar.isRunning());
        // While the bar runs, closing is cancelled.
        BeforeClosedEvent closing = new BeforeClosedEvent(view);
        plugin.beforeClosed(closing);
        assertTrue(closing.isCancel());

        // Two progress ticks are driven; after them the task id is in the page cache and the bar
        // has stopped.
        plugin.onProgress(new ProgressEvent(bar));
        plugin.onProgress(new ProgressEvent(bar));
        String taskId = view.getPageCache().get("check_taskid");
        // The scheduled job carries the app id set on the form's show parameter.
        assertEquals("fibd", ScheduleServiceHelper.getJobs().get(taskId).getAppId());
        closing = new BeforeClosedEvent(view);
        // Even with the bar stopped, closing stays cancelled until the user answers the
        // confirmation.
        plugin.beforeClosed(closing);
        assertTrue(closing.isCancel());
        assertFalse(bar.isRunning());
        // A Yes on the close confirmation closes the form, removes the job and posts a success
        // message on the parent list.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "close_confirmed", MessageBoxResult.Yes));
        assertTrue(view.isClosed());
        assertFalse(ScheduleServiceHelper.getJobs().containsKey(taskId));
        assertEquals("success: “检查”已被终止。", list.getMessages().get(0));
        // Releasing the latch lets the still-blocked task thread return.
        RunningTask.END.countDown();
    }

    /** A job that runs until the test lets it end, so the progress form finds it running. */
    public static class RunningTask extends AbstractTask {
        /**
         * A single count, shared by every instance, that the test releases once.
         */
        static final CountDownLatch END = new CountDownLatch(1);

        @Override
        public void execute(RequestContext requestContext, Map<String, Object> params) {
            try {
                // Blocks until the test counts down, so the job is still running when the form
                // checks it.
                END.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, because catching the exception clears it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
