// Stand-in for the host platform: a job plus how its progress form is shown.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private JobInfo jobInfo;
    private String caption;
    private CloseCallBack closeCallBack;
    private String parentPageId;
    private String rootPageId;

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    /** Called by JSON deserialization (SerializationUtils.fromJsonString in AccountCheckProcessFormPlugin). */
    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** Background and stop buttons are display-only; not kept here. */
    public void setCanBackground(boolean canBackground) {
    }

    public void setCanStop(boolean canStop) {
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    /** No click handler runs here. */
    public void setClickClassName(String clickClassName) {
    }
}
