/*
 * Tests FlexRelationUtil on an org view in which C sits below G (long number G!C) and X stands
 * alone. f1 has three enabled relations, each created by a different org.
 * getAllSuperiorOrgIdsOrderByLevel is checked to list C's superiors down to C itself.
 * getFilterByRelationMap is checked to build filter conditions from the filled target values,
 * keeping only the relations that the org's position admits.
 */
package kd.bos.ext.fi.flex;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class FlexRelationUtilTest {

    private static DynamicObject flex(String flexField) {
        return saved("bd_asstacttype", "flexfield", flexField);
    }

    @Test
    public void relationsOfTheOrgAndItsSuperiorsMapTheFilledTargetValues() {
        DataStore.clear();
        DynamicObject view = saved("bos_org_viewschema", "number", "10");
        DynamicObject group = saved("bos_org", "number", "G");
        DynamicObject company = saved("bos_org", "number", "C");
        DynamicObject other = saved("bos_org", "number", "X");
        // Level and long number place the company under the group; the assertion below expects ids
        // ordered by level, group first.
        saved("bos_org_structure", "org", company, "view", view, "longnumber", "G!C", "level", 2);
        saved("bos_org_structure", "org", group, "view", view, "longnumber", "G", "level", 1);
        saved("bos_org_structure", "org", other, "view", view, "longnumber", "X", "level", 1);
        DynamicObject f1 = flex("f1");
        // Each row gives the target flex, the property name, the ctrlstrategy value and the create
        // org of one relation from f1.
        Object[][] relations = {{"f2", "region", "5", other}, {"f3", "owner", "6", group}, {"f4", "grade", "6", other}};
        for (Object[] r : relations) {
            saved("gl_assgrprelation", "assgrp", f1, "targetassgrp", flex((String) r[0]), "propvalue", r[1], "enable", true,
                    "ctrlstrategy", r[2], "createorg", r[3]);
        }
        long companyId = company.getLong("id");
        assertEquals(Arrays.asList(group.getLong("id"), companyId), FlexRelationUtil.getAllSuperiorOrgIdsOrderByLevel(companyId));

        Map<String, Object> values = new HashMap<>();
        values.put("f2", 5L);
        // With f3 holding "0", only f2's relation survives for C. f4 (value 7, created by X) is
        // dropped and the filter prints as "[region = 5]".
        values.put("f3", "0");
        values.put("f4", 7L);
        assertEquals("[region = 5]", FlexRelationUtil.getFilterByRelationMap("f1", values, companyId).toString());
        values.put("f3", 8L);
        // Once f3 holds a real value, the group's relation adds owner = 8 for the company below
        // it.
        assertTrue(FlexRelationUtil.getFilterByRelationMap("f1", values, companyId).toString().contains("owner = 8"));
        // the group's relation is not one of the other org's, its own is
        String ofOther = FlexRelationUtil.getFilterByRelationMap("f1", values, other.getLong("id")).toString();
        assertTrue(ofOther.contains("grade = 7") && !ofOther.contains("owner"));
    }
}
