// Stand-in for the host platform: one audit log entry (who, where, when, what), written out through toString.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private Long userID;
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private Date opTime;
    private String opName;
    private String opDescription;

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    /** The client type and address are not written out here. */
    public void setClientType(String clientType) {
    }

    public void setClientIP(String clientIP) {
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    @Override
    public String toString() {
        return "AppLogInfo{user=" + userID + ", app=" + bizAppID + ", object=" + bizObjID + ", org=" + orgID
                + ", time=" + opTime + ", op=" + opName + ", desc=" + opDescription + "}";
    }
}
