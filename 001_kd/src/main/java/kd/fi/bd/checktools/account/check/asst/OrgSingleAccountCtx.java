/*
 * Per-org state for one account check: the org id, the shared ControlCheckCtx, a father flag that
 * decides how BuildDatas selects accounts, and the org's accounts keyed by number.
 */
package kd.fi.bd.checktools.account.check.asst;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bd.checktools.account.check.ControlCheckCtx;

public class OrgSingleAccountCtx {

    private Long orgId;

    private ControlCheckCtx ctx;

    private boolean isFather;

    private Map<String, Set<OrgAccount>> accounts;

    /**
     * Unlike the other constructor, this one leaves accounts null until setAccounts is called.
     */
    public OrgSingleAccountCtx() {
    }

    public OrgSingleAccountCtx(Long orgId, ControlCheckCtx ctx, boolean isFather) {
        this.orgId = orgId;
        this.ctx = ctx;
        this.isFather = isFather;
        this.accounts = new HashMap<>(10);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public ControlCheckCtx getCtx() {
        return ctx;
    }

    public void setCtx(ControlCheckCtx ctx) {
        this.ctx = ctx;
    }

    public boolean isFather() {
        return isFather;
    }

    public void setFather(boolean father) {
        isFather = father;
    }

    /**
     * Stores the given map itself, so later changes to it are seen through getAccounts.
     */
    public void setAccounts(Map<String, Set<OrgAccount>> accounts) {
        this.accounts = accounts;
    }

    public Map<String, Set<OrgAccount>> getAccounts() {
        return accounts;
    }
}
