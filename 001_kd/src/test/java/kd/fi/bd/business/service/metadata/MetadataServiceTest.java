/*
 * Tests metadata loading, editing and deployment, plus the check for properties backed by a
 * column. loadMetadataFromResource reads the resource files of each language in a MetadataFile.
 * modify applies field-name and visibility changes, and deployMetadata stores the resulting XML.
 * The tests read that XML back by reflection from the private static DEPLOYED map in
 * MetadataServiceImpl.
 */
package kd.fi.bd.business.service.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.metadata.enums.FieldType;
import kd.fi.bd.business.service.metadata.enums.FormAp;
import kd.fi.bd.business.service.metadata.enums.MulLang;
import kd.fi.bd.business.service.metadata.field.FieldName;
import kd.fi.bd.business.service.metadata.field.FieldVisible;
import kd.fi.bd.business.service.metadata.impl.MetadataServiceImpl;
import kd.fi.bd.business.service.metadata.param.FieldNameModifyParam;
import kd.fi.bd.business.service.metadata.param.FieldVisibleModifyParam;

public class MetadataServiceTest {

    private final IMetadataService service = BDGLServiceFactory.getService(IMetadataService.class);

    /**
     * Public so other tests can read the same map; keys are paths such as
     * metadata/t3_mcform_zh_CN.dym for entity XML and .dymx for form XML.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> deployed() throws Exception {
        Field f = MetadataServiceImpl.class.getDeclaredField("DEPLOYED");
        f.setAccessible(true);
        return (Map<String, String>) f.get(null);
    }

    @Test
    public void loadModifyAndDeployRenamesEntityFieldsAndSetsFormVisibility() throws Exception {
        List<DeployMetadata> metas = service.loadMetadataFromResource(
                new MetadataFile("t3_mcform", new MulLang[]{MulLang.zh_CN}));
        assertEquals(1, metas.size());

        // Renames the amount field to column famount_g and makes it visible in the new and edit
        // states.
        service.modify(metas.get(0),
                new FieldNameModifyParam(Collections.singletonList(FieldName.create(FieldType.AmountField, "amount", "famount_g"))),
                new FieldVisibleModifyParam(Collections.singletonList(
                        FieldVisible.create(FormAp.FieldAp, "amount", FieldVisible.Visible.NEW, FieldVisible.Visible.EDIT))));
        service.deployMetadata(metas);

        String entityXml = deployed().get("metadata/t3_mcform_zh_CN.dym");
        assertTrue(entityXml, entityXml.contains("<Key>amount</Key><FieldName>famount_g</FieldName>"));
        // The other field is not named in the change, so it keeps its column fother.
        assertTrue(entityXml, entityXml.contains("<Key>other</Key><FieldName>fother</FieldName>"));
        String formXml = deployed().get("metadata/t3_mcform_zh_CN.dymx");
        // the rename applies to entity metadata only, the visibility to form metadata only
        assertTrue(formXml, formXml.contains("<Visible>new,edit</Visible><FieldName>famount</FieldName>"));

        // No en_US resource is expected for this form, so loading is expected to fail with an
        // IllegalArgumentException naming the file.
        try {
            service.loadMetadataFromResource(new MetadataFile("t3_mcform", new MulLang[]{MulLang.en_US}));
            fail("missing resource");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("t3_mcform_en_US.dym"));
        }
    }

    @Test
    public void onlyPropertiesWithAColumnAreDbProperties() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("t3_meta_entity");
        DynamicSimpleProperty stored = new DynamicSimpleProperty("enable", String.class, null);
        stored.setAlias("fenable");
        type.addProperty(stored);
        // enable has the alias fenable and counts as stored; isleaf has no alias and an unknown
        // name is not found, so both of those give false.
        type.addProperty(new DynamicSimpleProperty("isleaf", Boolean.class, null));

        assertTrue(service.containsDbProperty("t3_meta_entity", "enable"));
        assertFalse(service.containsDbProperty("t3_meta_entity", "isleaf"));
        assertFalse(service.containsDbProperty("t3_meta_entity", "missing"));
    }
}
