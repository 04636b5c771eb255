/*
 * Checks one org's accounts against its parent org's accounts in the same account table. check has
 * the builder load a map for each org, stores both maps, then hands this object to the checker,
 * which reads the ids and maps through the getters. The builder and checker are fixed at
 * construction, so the same pair runs on every call.
 */
package kd.fi.bd.accounthealth;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.accounthealth.executor.IAccountBuild;
import kd.fi.bd.accounthealth.executor.IAccountCheck;

public class OrgCrossChecker implements IAccountChecker {

    private final IAccountBuild builder;
    private final IAccountCheck checker;

    protected Long accountTableId;
    protected Long orgId;

    protected Long parentOrgId;

    private Map<String, DynamicObject> longNumberAccountMaps;

    private Map<String, DynamicObject> parentLongNumberAccountMaps;

    /**
     * Null until check has run.
     */
    public Map<String, DynamicObject> getLongNumberAccountMaps() {
        return longNumberAccountMaps;
    }


    public OrgCrossChecker(Long accountTableId, Long orgId, Long parentOrgId,
                           IAccountBuild builder, IAccountCheck checker) {
        this.accountTableId = accountTableId;
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.builder = builder;
        this.checker = checker;
    }

    @Override
    public void check() throws Exception {
        longNumberAccountMaps = builder.build(accountTableId, orgId);
        // Both maps are filled before the checker runs, because the checker reads them from this
        // object.
        parentLongNumberAccountMaps = builder.build(accountTableId, parentOrgId);
        checker.check(this);
    }


    public Long getAccountTableId() {
        return accountTableId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public Map<String, DynamicObject> getParentLongNumberAccountMaps() {
        return parentLongNumberAccountMaps;
    }
}
