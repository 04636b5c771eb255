/*
 * Drives a progress dialog for a scheduled account check: the bar's ticks dispatch the job
 * described by the "check_jobinfo" show parameter on the first tick, then poll the scheduler until
 * the task ends, return the task info to the parent view and close. Start, finish and task-id
 * state live in the page cache, so they carry over between ticks. The cancel button and the close
 * confirmation stop the task, while the OK button hands it to a background monitor before closing.
 */
package kd.fi.bd.formplugin.account.check;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 科目检查进度控制
 */
public class AccountCheckProcessFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String LIST_NAME = "listname";
	/**
	 * Set only by close(), so beforeClosed lets a self-initiated close through without asking to
	 * stop the task.
	 */
	private boolean canClose = false;
	private static final String CLOSE_CONFIRMED = "close_confirmed";
	private static final String PROGRESS_BARAP = "progressbarap";
	/**
	 * Parsed lazily from the show parameter and kept on this instance; getJobFormInfo returns null
	 * while the parameter is blank, and dispatchTask then does nothing.
	 */
	private JobFormInfo jobFormInfo;

	private JobFormInfo getJobFormInfo() {
		if (jobFormInfo == null) {
			String str = (String) this.getView().getFormShowParameter()
					.getCustomParam("check_jobinfo");
			if (StringUtils.isBlank(str)) {
				return null;
			}
			jobFormInfo = SerializationUtils.fromJsonString(str, JobFormInfo.class);
		}

		return jobFormInfo;
	}

	public void registerListener(EventObject e) {
		ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
		progressbar.addProgressListener(this);
		this.addClickListeners(new String[] { "btncancel", "btnok" });
	}


	/**
	 * The start flag is read before it is set, so only the very first tick without a task id
	 * dispatches the job, and later ticks poll the task. Progress is capped at 99 so the bar
	 * reaches 100 only in complete: a task reporting 100 but not yet ended shows 99.
	 */
	public void onProgress(ProgressEvent e) {
		String taskId = this.getTaskId();
		boolean start = this.isStart();
		this.setStart(true);
		if (!start && StringUtils.isBlank(taskId)) {
			this.dispatchTask();
		} else if (!StringUtils.isBlank(taskId)) {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			if (taskInfo.isTaskEnd()) {
				this.complete(taskInfo, e);
			} else {
				int progress = taskInfo.getProgress();
				if (progress >= 100) {
					progress = 99;
				}
				e.setProgress(progress);
			}
		}
	}

	private void dispatchTask() {
		JobFormInfo jobFormInfo = this.getJobFormInfo();
		if (jobFormInfo != null) {
			// A job without an app id takes the form's service app id before it is dispatched.
			if (StringUtils.isBlank(jobFormInfo.getJobInfo().getAppId())) {
				jobFormInfo.getJobInfo().setAppId(this.getView().getFormShowParameter().getServiceAppId());
			}

			String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
			// Cached so getTaskId finds it on the following ticks.
			this.putTaskId(taskId);
		}
	}

	/**
	 * A normal finish takes two ticks: the first tick that sees the ended task only records the
	 * finish flag and holds the bar at 99, and the next one returns the result, sets 100 and
	 * closes. A FAILED status instead disables OK, shows the error and stops the bar without
	 * closing.
	 */
	private void complete(TaskInfo taskInfo, ProgressEvent e) {
		boolean isFinished = this.isFinish();
		this.setFinish(true);
		if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
			String errMsg = ResManager.loadKDString("检查失败，请联系管理员。", "AccountCheckTask_1", "fi-bd-formplugin");
			this.getView().setEnable(false, new String[] { "btnok" });
			this.getView().showErrorNotification(errMsg);
			this.stopBar();
		} else if (!isFinished) {
			e.setProgress(99);
		} else {
			this.getView().setEnable(false, new String[] { "btnok" });
			this.returnResult((TaskInfo) null);
			// Only a COMPLETED task sends its info back to the parent; other end states close
			// without data.
			if (StringUtils.equalsIgnoreCase("COMPLETED", taskInfo.getStatus())) {
				this.returnResult(taskInfo);
			}
			e.setProgress(100);
			this.stopBar();
			this.close();
		}
	}

	private void close() {
		// Must be set before closing, or beforeClosed would cancel the close and ask to stop the
		// task again.
		this.canClose = true;
		// Clears the task's page id, detaching it from this progress page.
		TaskClientProxy.setProgressPageId(this.getTaskId(), "");
		this.getView().close();
	}

	public void click(EventObject evt) {
		String controlKey = ((Control)evt.getSource()).getKey();
		if ("btncancel".equals(controlKey)) {
			String msg = ResManager.loadKDString("正在终止，请稍等。", "AccountCheckTask_3",
					"fi-gl-formplugin");
			this.getView().showLoading(new LocaleString(msg));
			this.getView().setVisible(Boolean.FALSE, new String[]{"checkpanel"});
			this.stopBar();
			this.doStop();
		} else {
			if ("btnok".equals(controlKey)) {
				this.stopBar();
				this.toBackground();
			}

		}
	}

	/**
	 * Closes first. Then, unless the client proxy already tracks the task, it registers the task
	 * and runs a BackgroundTaskSubscriber through ThreadService to keep monitoring it.
	 */
	private void toBackground() {
		this.close();
		String taskId = this.getTaskId();
		if (!StringUtils.isBlank(taskId)) {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			if (!TaskClientProxy.isExistTask(taskId)) {
				TaskClientProxy.addTask(this.getView(), this.getJobFormInfo(), taskInfo);
				BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), this.getJobFormInfo(), taskId);
				ThreadService.execute(subscriber, TaskType.GL_REPORT_EXPORT_ALL_BACKGROUND_MONITOR);
			}
		}
	}

	/**
	 * Blocks closing until the first tick has run. While a dispatched task is unfinished and the
	 * dialog is not closing itself, the close is cancelled and replaced by a stop confirmation
	 * answered in confirmCallBack, with the bar paused meanwhile.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		if (!this.isStart()) {
			e.setCancel(true);
		} else if (!this.canClose && !this.isFinish() && StringUtils.isNotBlank(this.getTaskId())) {
			this.getView().showConfirm(
					ResManager.loadKDString("请确认是否要终止检查。", "AccountCheckTask_4", "fi-bd-formplugin"),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(CLOSE_CONFIRMED, this));
			this.stopBar();
			e.setCancel(true);
		}
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Label title = (Label)this.getControl("listname");
		String text = ResManager.loadKDString("正在全量检查中，完成后若发现不符管控的科目数据，则列表会展示结果。", "AccountCheckTask_5", "fi-bd-formplugin");
		title.setText(text);
		this.startBar();
		String taskId = this.getTaskId();
		// A task id at this point came in as a show parameter for an already dispatched task, so
		// the bar starts from that task's progress, capped at 99.
		if (StringUtils.isNotBlank(taskId)) {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			int progress = taskInfo.getProgress();
			if (progress >= 100) {
				progress = 99;
			}

			ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
			bar.setPercent(progress);
		}

	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Any answer other than Yes resumes the bar; Yes stops the task.
		if (e.getResult() != MessageBoxResult.Yes) {
			this.startBar();
		} else {
			this.doStop();
		}

	}

	/**
	 * Does nothing before a task id exists; otherwise it notifies the parent view, stops the
	 * scheduled task, suspends its client tracking and closes.
	 */
	private void doStop() {
		String taskId = this.getTaskId();
		if (!StringUtils.isBlank(taskId)) {
			IFormView parentView = this.getView().getParentView();
			if (parentView != null) {
				parentView.showSuccessNotification(ResManager.loadKDString("“检查”已被终止。", "AccountCheckTask_6", "bos-export"));
				this.getView().sendFormAction(parentView);
			}

			// Marks the page as started so beforeClosed does not cancel the close that follows.
			this.setStart(true);
			ScheduleServiceHelper.stopTask(taskId);
			TaskClientProxy.suspend(this.getJobFormInfo(), taskId);
			this.close();
		}

	}

	private boolean isStart() {
		// A missing cache entry reads as false; the same holds for isFinish.
		return this.getPageCache().get("isstart") == null ? false : Boolean.parseBoolean(this.getPageCache().get("isstart"));
	}

	private void setStart(boolean isStart) {
		this.getPageCache().put("isstart", String.valueOf(isStart));
	}

	private boolean isFinish() {
		return this.getPageCache().get("isfinish") == null ? false : Boolean.parseBoolean(this.getPageCache().get("isfinish"));
	}

	private void setFinish(boolean isFinish) {
		this.getPageCache().put("isfinish", String.valueOf(isFinish));
	}

	private void putTaskId(String taskId) {
		this.getPageCache().put("check_taskid", taskId);
	}

	private String getTaskId() {
		// A check_taskid show parameter takes precedence over the id cached by dispatchTask.
		return this.getView().getFormShowParameter().getCustomParams().containsKey("check_taskid") ? (String)this.getView().getFormShowParameter().getCustomParam("check_taskid") : this.getPageCache().get("check_taskid");
	}

	private void startBar() {
		ProgressBar bar = (ProgressBar)this.getControl("progressbarap");
		bar.start();
	}

	private void stopBar() {
		ProgressBar bar = (ProgressBar)this.getControl("progressbarap");
		bar.stop();
	}

	private void returnResult(TaskInfo taskInfo) {
		Map<String, String> result = packageReturnResult(taskInfo);
		if (result != null) {
			this.getView().returnDataToParent(result);
		}

	}

	/**
	 * Returns null for a null task, which returnResult treats as nothing to send. Otherwise the
	 * map holds the task serialized as JSON under "taskinfo" and its end flag as text under
	 * "taskend".
	 */
	public static Map<String, String> packageReturnResult(TaskInfo taskInfo) {
		if (taskInfo == null) {
			return null;
		} else {
			Map<String, String> result = new HashMap<>();
			if (taskInfo != null) {
				String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
				result.put("taskinfo", taskInfoStr);
				result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
			}

			return result;
		}
	}

}
