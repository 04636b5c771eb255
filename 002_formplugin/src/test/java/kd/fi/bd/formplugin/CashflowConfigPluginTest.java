/*
 * Tests CashflowConfigPlugin, which shows two orgs' account books as entry rows and saves their
 * local designation flag and date into t_bd_accountbooks. Org A starts designated and org B does
 * not. One test checks that a designation can be set but not dropped; the other checks that cash
 * flow vouchers block setting it.
 */
package kd.fi.bd.formplugin;

import static org.junit.Assert.*;

import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class CashflowConfigPluginTest {

    private static final DBRoute FI = DBRoute.of("fi");
    private static final Timestamp MAR = Timestamp.valueOf("2024-03-01 00:00:00");
    private final CashflowConfigPlugin plugin = new CashflowConfigPlugin();
    private DynamicObject orgA;
    private DynamicObject orgB;
    private Object period;
    private IDataModel model;

    @Before
    public void setUp() {
        DataStore.clear();
        Screens.refs("bd_cashflowconfig", "entry.org", "bos_org");
        // Tables are created if missing and emptied, so rows from one test never reach the next.
        DB.execute(FI, "CREATE TABLE IF NOT EXISTS t_bd_accountbooks (forgid BIGINT, fperiodtypeid BIGINT, flocalset BOOLEAN, flocalsetdate TIMESTAMP)");
        DB.execute(FI, "CREATE TABLE IF NOT EXISTS t_gl_voucher (fid BIGINT, forgid BIGINT, fperiodid BIGINT, fbookeddate TIMESTAMP)");
        DB.execute(FI, "CREATE TABLE IF NOT EXISTS t_gl_voucherentry (fid BIGINT, forgid BIGINT, fperiodid BIGINT, fmaincfitemid BIGINT, fsuppcfitemid BIGINT)");
        DB.execute(FI, "DELETE FROM t_bd_accountbooks; DELETE FROM t_gl_voucher; DELETE FROM t_gl_voucherentry");
        orgA = Screens.obj("bos_org", true, "name", "Org A");
        orgB = Screens.obj("bos_org", true, "name", "Org B");
        // Both books use this period as their cash start period. Period type 7 matches the book
        // rows inserted below.
        period = Screens.obj("bd_period", true, "periodtype", 7L, "enddate", Timestamp.valueOf("2024-03-31 00:00:00")).getPkValue();
        Timestamp jan = Timestamp.valueOf("2024-01-01 00:00:00");
        Screens.obj("gl_accountbook", true, "org", orgA, "isbizunit", true, "localset", true, "localsetdate", jan, "cashinitperiod", period);
        Screens.obj("gl_accountbook", true, "org", orgB, "isbizunit", true, "localset", false, "cashinitperiod", period);
        // Org A's row is already designated with a date; org B's has none.
        DB.execute(FI, "INSERT INTO t_bd_accountbooks VALUES (?, 7, true, ?)", new Object[] {orgA.getPkValue(), jan});
        DB.execute(FI, "INSERT INTO t_bd_accountbooks VALUES (?, 7, false, null)", new Object[] {orgB.getPkValue()});
        model = Screens.open(plugin, new FormView(), Screens.obj("bd_cashflowconfig", false), OperationStatus.ADDNEW, null).getModel();
    }

    /**
     * Row order is not assumed: an org is on row 0 only if its id equals that row's org id,
     * otherwise on row 1.
     */
    private int row(DynamicObject org) {
        return org.getPkValue().equals(model.getValue("org_id", 0)) ? 0 : 1;
    }

    @Test
    public void localDesignationCanBeSetButNotDropped() {
        assertEquals(2, model.getEntryRowCount("entry"));
        assertEquals(Boolean.TRUE, model.getValue("localset", row(orgA)));
        // Dropping A fails while setting B succeeds. The summary reports one success and one
        // failure, and B's stored flag becomes true.
        model.setValue("localset", false, row(orgA));
        model.setValue("localset", true, row(orgB));
        model.setValue("localsetdate", MAR, row(orgB));
        Screens.operate(plugin, new FormOperate(), "save");
        assertEquals("confirm: 成功1个组织，失败1个组织。 / Org A：不允许由本方指定改为对方指定。", ((FormView) plugin.getView()).getMessages().get(0));
        assertTrue(DB.query(FI, "SELECT flocalset FROM t_bd_accountbooks WHERE forgid = ?", new Object[] {orgB.getPkValue()},
                rs -> rs.next() && rs.getBoolean(1)));
    }

    @Test
    public void cashFlowVouchersAfterTheDateBlockTheDesignation() {
        // B gets a voucher booked on the chosen date whose entry has main cash flow item 5. The
        // save then reports an error naming B instead of storing the designation.
        DB.execute(FI, "INSERT INTO t_gl_voucher VALUES (1, ?, ?, ?)", new Object[] {orgB.getPkValue(), period, MAR});
        DB.execute(FI, "INSERT INTO t_gl_voucherentry VALUES (1, ?, ?, 5, 0)", new Object[] {orgB.getPkValue(), period});
        model.setValue("localset", true, row(orgB));
        model.setValue("localsetdate", MAR, row(orgB));
        Screens.operate(plugin, new FormOperate(), "save");
        assertEquals("error: Org B：2024-03-01设置日期之后存在现金流量业务，不允许更改指定状态。", ((FormView) plugin.getView()).getMessages().get(0));
    }
}
