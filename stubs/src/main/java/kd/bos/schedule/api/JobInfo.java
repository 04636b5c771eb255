// Stand-in for the host platform: description of a background job (id, name, app, task class, parameters).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String id;
    private String name;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Job type and runner are not used here (jobs run in the one request context). */
    public void setJobType(JobType jobType) {
    }

    public void setRunByUserId(long runByUserId) {
    }

    public void setRunByOrgId(long runByOrgId) {
    }

    public void setRunByLang(Lang runByLang) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
