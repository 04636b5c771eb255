/*
 * Exercises the voucher field-control service end to end. Edit rules of type ai_vchchangefield are
 * saved for one org, and several gl_voucher records are saved with different source apps and bill
 * types. Extra rows written straight into fi tables mark some vouchers as linked to a business
 * voucher or to an event tracker. buildControlParams picks the vouchers to control, and its output
 * is passed to getFieldControlConfig, so the two calls must run in that order. The assertions pin
 * which rule each voucher receives and whether adding or deleting rows is allowed.
 */
package kd.fi.bd.business.service.voucher;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;

public class MechanismVFieldControlServiceImplTest {

    /**
     * Builds an unsaved base-data reference of the given entity whose id and number are both the
     * given string, so one string names an app or bill in both rules and vouchers.
     */
    private static DynamicObject ref(String entity, String id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set("number", id);
        return obj;
    }

    /**
     * Saves one enabled edit rule for the org with one modifiable voucher field. A null app or
     * bill leaves that collection empty and makes the rule broader; rule(org, null, null, false,
     * "description") is the org-wide rule that the appY voucher later receives.
     */
    private static void rule(long org, String app, String bill, boolean bizVoucherEdit, String field) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("ai_vchchangefield");
        rule.set("enable", true);
        rule.set("createorg", org);
        rule.set("usebizvoucheredit", bizVoucherEdit);
        if (app != null) {
            rule.getDynamicObjectCollection("applyapp").addNew().set("fbasedataid", ref("bos_devportal_bizapp", app));
        }
        if (bill != null) {
            rule.getDynamicObjectCollection("applybill").addNew().set("fbasedataid", ref("bos_entityobject", bill));
        }
        rule.getDynamicObjectCollection("entryentity").addNew().set("voucherfield", field);
        SaveServiceHelper.save(new DynamicObject[] {rule});
    }

    /**
     * Saves a voucher for the org with the given source type, source system and source bill type,
     * and returns its generated id.
     */
    private static long voucher(long org, String sourceType, String app, String bill) {
        return saved("gl_voucher", "org_id", org, "sourcetype", sourceType, "sourcesys", ref("bos_devportal_bizapp", app),
                "sourcebilltype", ref("bos_entityobject", bill)).getLong("id");
    }

    /**
     * Compares all three parts of a config: the modifiable field set, where null and an empty set
     * are distinct expectations, and both row flags.
     */
    private static void assertConfig(VoucherEditConfigDTO config, Set<String> fields, boolean addRow, boolean deleteRow) {
        assertEquals(fields, config.getModifiableFields());
        assertEquals(addRow, config.isAllowAddRow());
        assertEquals(deleteRow, config.isAllowDeleteRow());
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void eachVoucherTakesTheEditRuleThatFitsItsSourceBestAndItsEntryKind() {
        DataStore.clear();
        // Creates the tables the service reads before any query runs; t_ai_sysparam stays empty.
        TestTables.ensure("t_ai_bizvoucher", "fid BIGINT", "fglvoucherid BIGINT");
        TestTables.ensure("t_ai_bizvoucherentry", "fid BIGINT");
        TestTables.ensure("t_ai_sysparam", "fkey VARCHAR(100)", "fvalue VARCHAR(20)");
        TestTables.ensure("t_fah_evt_tracker", "fgl_header_id BIGINT");
        long org = DataStore.newId();
        // Three rules of increasing specificity: org-wide, app appX only, and app appX plus bill
        // billB with business-voucher editing switched on.
        rule(org, null, null, false, "description");
        rule(org, "appX", null, false, "amount");
        rule(org, "appX", "billB", true, "account");
        // bizEntry and plain share app and bill; only bizEntry is later linked to a business
        // voucher. The source-type 1 voucher is saved but expected to be left out.
        long bizEntry = voucher(org, "4", "appX", "billB");
        long plain = voucher(org, "4", "appX", "billB");
        long appOnly = voucher(org, "4", "appX", "billC");
        long other = voucher(org, "4", "appY", "billB");
        long fah = voucher(org, "4", "appY", "billB");
        voucher(org, "1", "appX", "billB");
        DBRoute fi = DBRoute.of("fi");
        // Business voucher 7 points at bizEntry through fglvoucherid and has one entry row with
        // the same fid; fah gets an event-tracker header row.
        DB.execute(fi, "insert into t_ai_bizvoucher (fid, fglvoucherid) values (7, ?)", new Object[] {bizEntry});
        DB.execute(fi, "insert into t_ai_bizvoucherentry (fid) values (7)");
        DB.execute(fi, "insert into t_fah_evt_tracker (fgl_header_id) values (?)", new Object[] {fah});
        IMechanismVFieldControlService service = BDGLServiceFactory.getService(IMechanismVFieldControlService.class);

        // only stored vouchers of source type 4 are controlled
        List<DynamicObject> vouchers = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("gl_voucher", "id", new QFilter[0])));
        // Appends a voucher that was never stored; it must not appear in params.
        vouchers.add(BusinessDataServiceHelper.newDynamicObject("gl_voucher"));
        List<VoucherParamDTO> params = service.buildControlParams(vouchers);
        assertEquals(new HashSet<>(Arrays.asList(bizEntry, plain, appOnly, other, fah)),
                params.stream().map(VoucherParamDTO::getVoucherId).collect(Collectors.toSet()));

        Map<Long, VoucherEditConfigDTO> configs = service.getFieldControlConfig(params);
        // bizEntry matches the most specific rule through its business voucher: only account is
        // editable, and rows can be neither added nor deleted.
        assertConfig(configs.get(bizEntry), Collections.singleton("account"), false, false);
        // plain matches app and bill but has no business voucher. The test expects no field set
        // and both row operations allowed, not a fall back to the appX rule.
        assertConfig(configs.get(plain), null, true, true);
        // appOnly's bill billC misses the app-and-bill rule, so the app-only rule applies.
        assertConfig(configs.get(appOnly), Collections.singleton("amount"), true, true);
        // other has app appY, so only the org-wide rule fits.
        assertConfig(configs.get(other), Collections.singleton("description"), true, true);
        // fah's tracker row yields an empty set with no row changes, although its source matches
        // the same rule as other.
        assertConfig(configs.get(fah), Collections.emptySet(), false, false);
    }
}
