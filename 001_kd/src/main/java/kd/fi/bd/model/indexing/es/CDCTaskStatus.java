/*
 * Tracks the progress of one incremental sync task for an organization and period. It stores a
 * start time, a last completion time, an owning instance id and three high-water marks: the last
 * CDC id, the largest source record id and the largest source entry id. One constructor starts a
 * new task with zeroed marks and a status chosen from the instance id. The other constructor
 * rebuilds a task from stored values. The increase methods let callers move each mark forward
 * without moving it back.
 */
package kd.fi.bd.model.indexing.es;

import java.util.Date;

import kd.fi.bd.indexing.constant.CDCStatusEnum;
import kd.fi.bd.model.common.BasePropModel;

/**
 * es 增量同步任务进度
 */
public class CDCTaskStatus extends BasePropModel {

    private static final long serialVersionUID = -1752122131739862466L;
    protected Long orgId;
    protected Long periodId;
    protected int taskType;
    protected Date transRegDt;
    protected Date lastCompTime;
    protected String instanceID;
    /**
     * High-water marks. They start at 0 in a new task, and the increase methods only ever raise
     * them.
     */
    protected long last_cdc_id;
    protected long last_max_srcId;
    protected long last_max_srcEntryId;

    public CDCTaskStatus(long fid, int taskType, Long orgId, Long periodId, String instanceID) {
        // A non-blank instanceID starts the task as PROCESSING. A null, empty or whitespace-only
        // one, such as " ", trims to "" and gives ENABLE.
        super(fid, ((instanceID != null && !"".equals(instanceID.trim()))
                ? CDCStatusEnum.PROCESSING : CDCStatusEnum.ENABLE)
                .getStringValue());
        this.orgId = orgId;
        this.periodId = periodId;
        this.taskType = taskType;
        this.instanceID = instanceID;
        this.last_cdc_id = 0;
        this.last_max_srcId = 0;
        this.last_max_srcEntryId = 0;
        // Registration time is the moment of construction, while lastCompTime stays null until it
        // is set.
        this.transRegDt = new Date(System.currentTimeMillis());
    }

    /**
     * Restore form: every value, including the status string, is taken as given and is not
     * checked.
     */
    public CDCTaskStatus(long fid, int taskType, Long orgId, Long periodId, Date transRegDt, Date lastCompTime, String instanceID, long last_cdc_id, long last_max_srcId, long last_max_srcEntryId, String fstatus) {
        super(fid, fstatus);
        this.orgId = orgId;
        this.periodId = periodId;
        this.taskType = taskType;
        this.transRegDt = transRegDt;
        this.lastCompTime = lastCompTime;
        this.instanceID = instanceID;
        this.last_cdc_id = last_cdc_id;
        this.last_max_srcId = last_max_srcId;
        this.last_max_srcEntryId = last_max_srcEntryId;
    }

    @Override
    public String toString() {
        return "CDCTaskStatus{" +
                "orgId=" + orgId +
                ", periodId=" + periodId +
                ", taskType=" + taskType +
                ", transRegDt=" + transRegDt +
                ", lastCompTime=" + lastCompTime +
                ", instanceID='" + instanceID + '\'' +
                ", last_cdc_id=" + last_cdc_id +
                ", last_max_srcId=" + last_max_srcId +
                ", last_max_srcEntryId=" + last_max_srcEntryId +
                ", id=" + id +
                ", status='" + status + '\'' +
                '}';
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public Date getTransRegDt() {
        return transRegDt;
    }

    public void setTransRegDt(Date transRegDt) {
        this.transRegDt = transRegDt;
    }

    public Date getLastCompTime() {
        return lastCompTime;
    }

    public void setLastCompTime(Date lastCompTime) {
        this.lastCompTime = lastCompTime;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public long getLast_cdc_id() {
        return last_cdc_id;
    }

    public void setLast_cdc_id(long last_cdc_id) {
        this.last_cdc_id = last_cdc_id;
    }

    public long getLast_max_srcId() {
        return last_max_srcId;
    }

    public void setLast_max_srcId(long last_max_srcId) {
        this.last_max_srcId = last_max_srcId;
    }

    public long getLast_max_srcEntryId() {
        return last_max_srcEntryId;
    }

    public void setLast_max_srcEntryId(long last_max_srcEntryId) {
        this.last_max_srcEntryId = last_max_srcEntryId;
    }

    /**
     * Keeps the larger of the stored and the given value. With the stored value at 50, passing 40
     * keeps 50 and passing 70 stores 70. Use setLast_cdc_id when a lower value has to be written.
     */
    public void increaseLast_cdc_id(long last_cdc_id) {
        if (last_cdc_id > this.last_cdc_id) {
            this.last_cdc_id = last_cdc_id;
        }
    }

    /**
     * Same rule as increaseLast_cdc_id: the mark changes only when the argument is strictly
     * greater.
     */
    public void increaseLast_max_srcId(long last_max_srcId) {
        if (last_max_srcId > this.last_max_srcId) {
            this.last_max_srcId = last_max_srcId;
        }
    }

    /**
     * Same rule again for the entry-id mark, so an equal or smaller value leaves it unchanged.
     */
    public void increaseLast_max_srcEntryId(long last_max_srcEntryId) {
        if (last_max_srcEntryId > this.last_max_srcEntryId) {
            this.last_max_srcEntryId = last_max_srcEntryId;
        }
    }
}
