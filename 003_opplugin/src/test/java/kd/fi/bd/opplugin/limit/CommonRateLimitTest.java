/*
 * Tests the rate-limit plugins against a single row in t_bd_rate_limit_entry. The audit validator
 * of CommonRateLimitOp, the push hook of CommonRateLimitConvertOp and the report check of
 * CommonRptRateLimitPlugin each count the work they are asked to do. When the count is over the
 * limit they throw KDBizException with a message giving the count and the limit. limit deletes any
 * existing row before writing a new one, so each check sees only the latest setting.
 */
package kd.fi.bd.opplugin.limit;

import static kd.fi.bd.opplugin.OpTestKit.*;
import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class CommonRateLimitTest {

    @Before
    public void setUp() {
        DataStore.clear();
        // Columns are entity, operation, counted identifier, limit value and enable flag.
        tables("t_bd_rate_limit_entry (fentity varchar(50), foperation varchar(50), fidentifier varchar(50), fbillrealityvalue int, fenable char(1))");
    }

    /** The only limit: of ar_bill's op, or of report gl_rpt when op is null. */
    private static void limit(String op, String identifier, int max) {
        sql("DELETE FROM t_bd_rate_limit_entry");
        // For a report the entity is gl_rpt and foperation is NULL; every row is written enabled
        // ('1').
        sql("INSERT INTO t_bd_rate_limit_entry VALUES (?, ?, ?, ?, '1')", op == null ? "gl_rpt" : "ar_bill", op, identifier, max);
    }

    /**
     * bill(2, 2) has two entry rows, each with two subentry rows, four subentry rows in all.
     */
    private static DynamicObject bill(int entries, int subEntries) {
        DynamicObject bill = obj("ar_bill");
        for (int i = 0; i < entries; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            for (int j = 0; j < subEntries; j++) {
                row.getDynamicObjectCollection("subentry").addNew();
            }
        }
        return bill;
    }

    /** The message the audit's limit validator stops with, or null. */
    private static String audit(DynamicObject... bills) {
        AbstractValidator v = validator(new CommonRateLimitOp());
        // The limit check must run at priority First.
        assertEquals(ValidatePriority.First, v.getValidatePriority());
        // The operate type must equal the row's foperation, "audit", for the limit to apply.
        v.setOperateType("audit");
        try {
            // Only whether validate throws matters; its returned messages are ignored.
            validate(v, "ar_bill", option(), bills);
            return null;
        } catch (KDBizException ex) {
            return ex.getMessage();
        }
    }

    @Test
    public void validatorCountsEntryRowsBillsOrSubEntriesAgainstTheLimit() {
        limit("audit", "entry", 3);
        // The two bills hold 2 + 2 = 4 entry rows, over 3.
        assertEquals("执行数量“4”超出限制数量“3”。", audit(bill(2, 0), bill(2, 0)));
        // 2 + 1 = 3 rows equals the limit and passes.
        assertNull(audit(bill(2, 0), bill(1, 0)));
        limit("audit", "", 1);
        // An empty identifier counts bills: two bills are over 1.
        assertEquals("执行数量“2”超出限制数量“1”。", audit(bill(0, 0), bill(0, 0)));
        limit("audit", "entry.subentry", 4);
        // Counts subentry rows: 2×2 + 1×1 = 5, over 4.
        assertEquals("执行数量“5”超出限制数量“4”。", audit(bill(2, 2), bill(1, 1)));
        limit("audit", "entry", 0);
        // A limit of 0 sets no limit, so nine rows pass.
        assertNull(audit(bill(9, 0)));
    }

    @Test
    public void pushAndReportQueryAreLimitedToo() {
        limit("push", "entry", 2);
        // The bills are stored so that the push can load them through the id filter.
        DynamicObject a = store(bill(2, 0));
        DynamicObject b = store(bill(1, 0));
        CommonRateLimitConvertOp push = new CommonRateLimitConvertOp();
        push.setSrcMainType(EntityMetadataCache.getDataEntityType("ar_bill"));
        push.beforeGetSourceData(new BeforeGetSourceDataEventArgs(Collections.singletonList(new QFilter("id", "=", a.getPkValue()))));
        // Both bills hold 2 + 1 = 3 entry rows, over 2.
        assertEquals("执行数量“3”超出限制数量“2”。", assertThrows(KDBizException.class, () -> push.beforeGetSourceData(
                new BeforeGetSourceDataEventArgs(Collections.singletonList(new QFilter("id", "in", new Object[] {a.getPkValue(), b.getPkValue()}))))).getMessage());

        limit("push", "entry", 0);
        push.beforeGetSourceData(new BeforeGetSourceDataEventArgs(Collections.singletonList(new QFilter("id", "=", a.getPkValue()))));
        // A NULL limit, like 0, lets the push through.
        sql("UPDATE t_bd_rate_limit_entry SET fbillrealityvalue = NULL");
        push.beforeGetSourceData(new BeforeGetSourceDataEventArgs(Collections.singletonList(new QFilter("id", "=", a.getPkValue()))));

        limit(null, "orgs", 2);
        CommonRptRateLimitPlugin report = new CommonRptRateLimitPlugin();
        FormView view = new FormView();
        view.setEntityId("gl_rpt");
        report.setView(view);
        // The report filter item "orgs" holds the selected orgs; two is within the limit, so
        // verifyQuery returns true.
        DynamicObjectCollection orgs = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("bos_org"), null);
        orgs.add(saved("bos_org"));
        orgs.add(saved("bos_org"));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo());
        param.getFilter().addFilterItem("orgs", orgs);
        assertTrue(report.verifyQuery(param));
        // A third org brings the count to 3, over 2.
        orgs.add(saved("bos_org"));
        assertEquals("执行数量“3”超出限制数量“2”。", assertThrows(KDBizException.class, () -> report.verifyQuery(param)).getMessage());
    }
}
