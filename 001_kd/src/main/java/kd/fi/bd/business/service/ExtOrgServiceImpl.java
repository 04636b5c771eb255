/*
 * Answers org-hierarchy questions. Superior and subordinate lists are fetched through
 * OrgUnitServiceHelper and cached in a local cache named after bos_org_structure, and the leaf
 * check reads the isleaf flag of a structure record.
 */
package kd.fi.bd.business.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.IExtOrgService;

/**
 * ExtOrgService implemented.
 */
public class ExtOrgServiceImpl implements IExtOrgService {

    private static final String ORG_STRUCTURE = "bos_org_structure";

    @Override
    public List<Long> getAllSuperiorOrgs(String viewType, Long orgId, boolean includeSelf) {
        // The key omits includeSelf because the cached list comes from the helper without self.
        // When self is wanted, it is appended to a copy so the cached list stays unchanged.
        String cacheKey = String.format("getAllSuperiorOrgs,viewType=%s,orgId=%s", viewType, orgId);
        List<Long> result = this.<List<Long>>getCacheService().getOrLoadSync(cacheKey,
                () -> OrgUnitServiceHelper.getAllSuperiorOrgs(viewType, orgId.longValue()), -1);
        if (includeSelf) {
            result = new ArrayList<>(result);
            result.add(orgId);
        }
        return result;
    }

    @Override
    public List<Long> getAllSubordinateOrgs(String viewType, Long orgId, boolean includeSelf) {
        // includeSelf is part of the key because it is passed to the loader and changes the cached
        // list.
        String cacheKey = String.format("getAllSubordinateOrgs,viewType=%s,orgId=%s,includeSelf=%s", viewType, orgId, includeSelf);
        return this.<List<Long>>getCacheService().getOrLoadSync(cacheKey,
                () -> OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, Lists.newArrayList(orgId), includeSelf), -1);
    }

    @Override
    public boolean isLeafOrg(Long orgId, Long viewId) {
        // Returns false when no structure row exists for the view and org.
        QFilter[] qFilters = QFilter.of("view = ? and org = ?", viewId, orgId).toArray();
        DynamicObject orgStructure = BusinessDataServiceHelper.loadSingleFromCache(ORG_STRUCTURE, "isleaf", qFilters);
        return orgStructure != null && orgStructure.getBoolean("isleaf");
    }

    private <T> CacheService<String, T> getCacheService() {
        // Builds a new cache service over the ORG_STRUCTURE name on every call.
        return new EntityLocalCacheService<>(ORG_STRUCTURE);
    }
}
