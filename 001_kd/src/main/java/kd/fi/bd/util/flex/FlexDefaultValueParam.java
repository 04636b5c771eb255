/*
 * Immutable holder for one default-value lookup: org, account table, user, account master id,
 * currency and the requested flex fields, read by FlexDefaultValueUtil.getDefaultValue.
 */
package kd.fi.bd.util.flex;

import java.util.List;

public class FlexDefaultValueParam {
    private final Long orgId;
    private final Long accTabId;
    private final Long userId;
    private final Long accMasterId;
    private final Long curId;
    private final List<String> flexFields;

    /**
     * userId, accMasterId and curId are compared with zero when the filter is built, so they must
     * be non-null. Zero or less limits the lookup to rows without that user, account or currency.
     */
    public FlexDefaultValueParam(Long orgId, Long accTabId, Long userId, Long accMasterId, Long curId, List<String> flexFields) {
        this.orgId = orgId;
        this.accTabId = accTabId;
        this.userId = userId;
        this.accMasterId = accMasterId;
        this.curId = curId;
        this.flexFields = flexFields;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getAccTabId() {
        return accTabId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAccMasterId() {
        return accMasterId;
    }

    public Long getCurId() {
        return curId;
    }

    public List<String> getFlexFields() {
        return flexFields;
    }
}
