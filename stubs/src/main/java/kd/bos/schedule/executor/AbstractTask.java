// Stand-in for the host platform: base of background tasks; keeps the progress and custom data they feed back.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;
    private int progress;
    private String progressDesc;
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        this.progress = progress;
        this.progressDesc = desc;
        if (customData != null) {
            this.customData = customData;
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
