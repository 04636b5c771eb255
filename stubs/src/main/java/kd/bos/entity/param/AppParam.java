// Stand-in for the host platform: key of an application parameter lookup (app, org view, org, account book org).
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String appId;
    private final long orgId;

    /** viewType and actBookOrgId are not used here. */
    public AppParam(String appId, String viewType, long orgId, long actBookOrgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrgId() {
        return orgId;
    }
}
