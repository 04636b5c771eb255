/*
 * Reopens the progress view of a background account-check job by handing the job info and the view
 * to AccountCheckListPlugin.dispatch.
 */
package kd.fi.bd.formplugin.account.check;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 转入后台执行的科目检查任务被点击时，重新打开检查进度界面
 */
public class AccountCheckClickTask {

    public void click(IFormView view, JobFormInfo jobFormInfo) {
        AccountCheckListPlugin.dispatch(jobFormInfo, view);
    }
}
