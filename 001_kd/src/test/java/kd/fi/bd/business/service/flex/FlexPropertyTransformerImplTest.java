/*
 * Checks which validation info the flex property transformer builds from a flex property's value
 * type, value source entity and assistant type. describe flattens each result into entity, id
 * property, validate filter and extra filters so that one string comparison covers it. An empty
 * Optional means no check is made.
 */
package kd.fi.bd.business.service.flex;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.LongProp;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.flex.FlexPropertyValidationInfo;
import kd.fi.bd.interfaces.service.flex.IFlexPropertyTransformer;

public class FlexPropertyTransformerImplTest {

    /**
     * Every flex here has assistant type 77, which is expected to appear as the group filter for
     * assistant data.
     */
    private static FlexProperty flex(String valueType, String valueSource) {
        FlexProperty flex = new FlexProperty();
        flex.setValueType(valueType);
        flex.setValueSource(valueSource);
        flex.setAssistantType("77");
        return flex;
    }

    private static String describe(FlexPropertyValidationInfo info) {
        return info.getEntityId() + "/" + info.getIdProp() + "/" + info.getValidateFilter() + "/" + info.getEnhanceFilters().getFilters();
    }

    @Test
    public void eachValueSourceIsCheckedInItsOwnTableAndOnlyOnStoredColumns() {
        IFlexPropertyTransformer transformer = BDGLServiceFactory.getService(IFlexPropertyTransformer.class);
        MainEntityType customer = EntityMetadataCache.getDataEntityType("bd_flexcustomer");
        // Adds masterid, an enable property stored in column fenable and an isleaf property with
        // no column to the cached customer type, so only the disabled check can be built for it.
        customer.addProperty(new LongProp("masterid"));
        DynamicSimpleProperty enable = new DynamicSimpleProperty("enable", Boolean.class, null);
        enable.setAlias("fenable");
        customer.addProperty(enable);
        customer.addProperty(new DynamicSimpleProperty("isleaf", Boolean.class, null));
        assertEquals("bd_flexcustomer/masterid/enable = false/[]",
                describe(transformer.transformToDisabledValidationInfo(flex("1", "bd_flexcustomer")).get()));
        // isleaf has no column; manual text is never checked
        assertFalse(transformer.transformToNonLeafValidationInfo(flex("1", "bd_flexcustomer")).isPresent());
        assertFalse(transformer.transformToDisabledValidationInfo(flex("3", "bd_flexcustomer")).isPresent());

        // Org sources are expected to be checked in bos_org_structure by org, with view 15 for the
        // non-leaf check and view 1 for the disabled check, where disabled means frozen.
        assertEquals("bos_org_structure/org/isleaf = false/[view = 15]",
                describe(transformer.transformToNonLeafValidationInfo(flex("1", "bos_org")).get()));
        assertEquals("bos_org_structure/org/isfreeze = true/[view = 1]",
                describe(transformer.transformToDisabledValidationInfo(flex("1", "bos_adminorg")).get()));
        assertEquals("bos_assistantdata_detail/masterid/isleaf = false/[group = 77]",
                describe(transformer.transformToNonLeafValidationInfo(flex("2", "bos_assistantdata_detail")).get()));
    }
}
