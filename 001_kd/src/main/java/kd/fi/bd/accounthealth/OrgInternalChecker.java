/*
 * Runs a check on the accounts of a single org in one account table: check has the builder load
 * that org's account map, stores it, then hands this object to the checker, which reads it through
 * the getters.
 */
package kd.fi.bd.accounthealth;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.accounthealth.executor.IAccountBuild;
import kd.fi.bd.accounthealth.executor.IAccountCheck;

public class OrgInternalChecker implements IAccountChecker {

    private final IAccountBuild builder;
    private final IAccountCheck checker;

    protected Long accountTableId;
    protected Long orgId;

    private Map<String, DynamicObject> longNumberAccountMaps;

    /**
     * Null until check has run.
     */
    public Map<String, DynamicObject> getLongNumberAccountMaps() {
        return longNumberAccountMaps;
    }


    public OrgInternalChecker(Long accountTableId, Long orgId, IAccountBuild builder, IAccountCheck checker) {
        this.accountTableId = accountTableId;
        this.orgId = orgId;
        this.builder = builder;
        this.checker = checker;
    }

    @Override
    public void check() throws Exception {
        longNumberAccountMaps = builder.build(accountTableId, orgId);
        // Runs after the map is stored, because the checker reads it from this object.
        checker.check(this);
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public Long getOrgId() {
        return orgId;
    }


}
