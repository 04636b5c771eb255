/*
 * Checks superior and subordinate queries and the leaf check against the structure group, then
 * company, then dept, where each org exists only as a structure row. The results for the superior
 * queries are compared in order, so the nearest superior comes first. The self org appears only
 * when the flag asks for it.
 */
package kd.fi.bd.business.service;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.orm.DataStore;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IExtOrgService;

public class ExtOrgServiceImplTest {

    /** A new org placed under parent (0 for a root) in view 10. */
    public static long org(long parent, boolean leaf) {
        // Only the structure row is saved, with no bos_org row. AccountNormalCheckServiceImplTest
        // reuses this helper.
        long id = DataStore.newId();
        saved("bos_org_structure", "org", id, "parent", parent, "view", 10L, "isleaf", leaf);
        return id;
    }

    @Test
    public void superiorsAndSubordinatesFollowTheStructureAndKeepSelfOutOfTheCache() {
        DataStore.clear();
        long group = org(0L, false);
        long company = org(group, false);
        long dept = org(company, true);
        IExtOrgService service = BDGLServiceFactory.getService(IExtOrgService.class);

        // The nearest superior comes first (company, then group), and with the flag set dept
        // itself is appended last.
        assertEquals(Arrays.asList(company, group, dept), service.getAllSuperiorOrgs("10", dept, true));
        assertEquals(Arrays.asList(company, group), service.getAllSuperiorOrgs("10", dept, false));
        // The subordinates are compared as a set, so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList(company, dept)), new HashSet<>(service.getAllSubordinateOrgs("10", group, false)));
        assertTrue(service.getAllSubordinateOrgs("10", group, true).contains(group));
        assertTrue(service.isLeafOrg(dept, 10L));
        assertFalse(service.isLeafOrg(company, 10L));
        // An id with no structure row is not a leaf.
        assertFalse(service.isLeafOrg(DataStore.newId(), 10L));
    }
}
