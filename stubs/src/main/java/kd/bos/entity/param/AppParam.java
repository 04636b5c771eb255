// Stand-in for the host platform: key of an application parameter lookup (app, org view, org, account book org).
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private String viewType;
    private long orgId;
    private long actBookOrgId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, long orgId, long actBookOrgId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookOrgId = actBookOrgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getActBookOrgId() {
        return actBookOrgId;
    }
}
