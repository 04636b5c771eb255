/*
 * Tests how assist filters become dynamic ORM joins. For each AssistFilterEntry the service adds
 * an assist property to a copy of the main entity type, adds a select field for its value, and
 * adds a join filter whose hint depends on the join type and the entry's values. It covers a
 * header entity (gl_balance) and an entry entity (entries of gl_voucher). The original metadata
 * stays unchanged.
 */
package kd.fi.bd.business.service;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.ORMHint.JoinHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.interfaces.service.IFlexDynamicOrmBuildService;

public class FlexDynamicOrmBuildServiceImplTest {

    /**
     * The FlexProperty's value source picks the assist table. memo's empty source leads to
     * gl_assist_txt, as asserted below.
     */
    private static AssistFilterEntry entry(String property, String valueSource, Object... vals) {
        FlexProperty flex = new FlexProperty();
        flex.setValueSource(valueSource);
        return new AssistFilterEntry(property, new HashSet<>(Arrays.asList(vals)), flex);
    }

    /** The join hint the filter was built with (the stand-in QFilter keeps it unexposed). */
    private static Object hint(QFilter join) throws Exception {
        // Reads the private parameters array of the QFilter through reflection; its second element
        // is the join hint.
        Field f = QFilter.class.getDeclaredField("parameters");
        f.setAccessible(true);
        return ((Object[]) f.get(join))[1];
    }

    @Test
    public void eachAssistIsJoinedOnItsOwnTypeWithTheJoinItsFilterValuesAsk() throws Exception {
        // the assist tables' key, as the host's metadata has it
        EntityMetadataCache.getDataEntityType("gl_assist_bd").addProperty(new LongProp("id"));
        EntityMetadataCache.getDataEntityType("gl_assist_txt").addProperty(new LongProp("id"));
        IFlexDynamicOrmBuildService service = BDGLServiceFactory.getService(IFlexDynamicOrmBuildService.class);
        // customer has two values, memo has the single value 0, and dept has none.
        List<AssistFilterEntry> entries = Arrays.asList(entry("customer", "bd_customer", 5L, 6L), entry("memo", "", 0L),
                entry("dept", "bos_adminorg"));

        // With AUTO, customer has values and gets an INNER join, while memo and dept get LEFT
        // joins. memo's value 0 adds the filter "is null" at index 1, so the joins sit at indexes
        // 0, 2 and 3.
        FlexDynamicOrmVO vo = service.buildDynamicORMAssistOnEntity("gl_balance", entries, OrmJoinType.AUTO, false);
        // When the last argument is false, the aliases are assval and then assval1 and assval2, in
        // entry order.
        assertEquals(Arrays.asList("assgrp_customer.assval assval", "assgrp_memo.assval assval1", "assgrp_dept.assval assval2"),
                vo.getSelectFields());
        List<QFilter> filters = vo.getFilters();
        assertEquals(Arrays.asList(JoinHint.INNER, JoinHint.LEFT, JoinHint.LEFT),
                Arrays.asList(hint(filters.get(0)), hint(filters.get(2)), hint(filters.get(3))));
        assertTrue(filters.get(0).toString().contains("assgrp_customer.assval in"));
        assertEquals("assgrp_memo.assval is null", filters.get(1).toString());
        // The added property maps to column fassgrpid on the copied type, while the stored
        // gl_balance type never gains assgrp_memo.
        BasedataProp memo = (BasedataProp) vo.getMainEntityType().getProperty("assgrp_memo");
        assertEquals("fassgrpid", memo.getAlias());
        assertEquals("gl_assist_txt", memo.getComplexType().getName());
        assertNull(EntityMetadataCache.getDataEntityType("gl_balance").getProperty("assgrp_memo"));

        // A voucher with one entry row is built first. The entry variant adds its properties to
        // the entries sub-entity with the prefix e.
        BusinessDataServiceHelper.newDynamicObject("gl_voucher").getDynamicObjectCollection("entries").addNew();
        // FORCE_LEFT makes every join LEFT. With true as the alias flag, each select field is
        // aliased by its property name, as in customer. fassgrpid is the column given to the added
        // properties.
        vo = service.buildDynamicORMAssistOnEntryEntity("gl_voucher", entries, OrmJoinType.FORCE_LEFT, true, "fassgrpid");
        assertEquals("entries.eassgrp_customer.assval customer", vo.getSelectFields().get(0));
        assertEquals(JoinHint.LEFT, hint(vo.getFilters().get(1)));
        // Under FORCE_LEFT, memo's value 0 becomes an in (0) condition instead of the "is null"
        // filter.
        assertTrue(vo.getFilters().get(1).toString().contains("entries.eassgrp_memo.assval in (0)"));
        assertEquals("fassgrpid", vo.getMainEntityType().getAllEntities().get("entries").getProperty("eassgrp_dept").getAlias());
    }
}
