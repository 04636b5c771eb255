/*
 * Carries the task row id and service name from DataUpgradeTask to an IUpgradeService;
 * AbstractUpgradeService uses the id to update that row.
 */
package kd.fi.bd.business.service.dataupgrade;

/**
 * DataUpgradeParam
 *
 */
public class DataUpgradeParam {

    private long taskId;

    private String serviceName;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long  taskId) {
        this.taskId = taskId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
