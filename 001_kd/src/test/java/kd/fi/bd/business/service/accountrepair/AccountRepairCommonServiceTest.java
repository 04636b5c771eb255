/*
 * Tests a property-category repair preview. A child account that differs from its parent on a
 * checked property is listed with the property and its use org. Accounts are written both as
 * bd_accountview rows, which form the tree, and as t_bd_account rows, which hold the property
 * flags. The check result names the child, the company and one detail entry. These feed
 * AccountRepairContext, and doRepair returns the preview rows.
 */
package kd.fi.bd.business.service.accountrepair;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.fi.bd.TestTables;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.accounthealth.accountrepair.repair.AccountRepairContext;
import kd.fi.bd.accounthealth.vo.AccountRepairResVO;
import kd.fi.bd.enums.AccountPropCategory;
import kd.fi.bd.enums.AccountPropDetail;
import kd.fi.bd.util.AccountVersionUtil;

public class AccountRepairCommonServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");

    private long table;

    @Before
    public void setUp() {
        DataStore.clear();
        TestTables.ensure("t_bd_account_u", "fdataid BIGINT", "fuseorgid BIGINT");
        // These are the property columns that account writes; only fisjournal differs between the
        // parent and the child.
        TestTables.ensure("t_bd_account", "fid BIGINT", "fnumber VARCHAR(50)", "flongnumber VARCHAR(200)", "faccounttableid BIGINT",
                "fenddate TIMESTAMP", "fctrlstrategy VARCHAR(1)", "fcreateorgid BIGINT", "fisjournal BOOLEAN",
                "fischangecurrency BOOLEAN", "facnotice BOOLEAN", "faccrualdirection VARCHAR(20)", "fisallowca BOOLEAN",
                "fismanual BOOLEAN", "fisqty BOOLEAN", "fisassist BOOLEAN", "faccheck BOOLEAN");
        // One table id for all accounts, so parent and child share a table.
        table = DataStore.newId();
    }


    private static DynamicObject org(String name, DynamicObject parent, int level) {
        // Each org gets a bos_org row and a structure row in view 10 with tree type 10, not
        // frozen, at the given level.
        DynamicObject org = saved("bos_org", "name", name, "enable", true);
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        view.set("id", 10L);
        view.set("treetype", "10");
        saved("bos_org_structure", "org", org, "parent", parent, "level", level, "view", view, "isfreeze", false);
        return org;
    }

    /** A current account version created and used by org (entity row for the tree, table rows for the properties). */
    private long account(long org, String number, String longNumber, DynamicObject parent, boolean journal) {
        DynamicObject acc = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        acc.set("number", number);
        acc.set("longnumber", longNumber);
        acc.set("parent", parent);
        // The level is the count of underscore-separated parts, so 1001_100101 gives level 2.
        acc.set("level", longNumber.split("_").length);
        acc.set("accounttable", table);
        // AccountVersionUtil.getEndDate marks the row as the current version; it goes into both
        // the entity row and the table row.
        acc.set("enddate", AccountVersionUtil.getEndDate());
        acc.set("ctrlstrategy", "7");
        SaveServiceHelper.save(new DynamicObject[] {acc});
        DB.execute(FI, "insert into t_bd_account (fid, fnumber, flongnumber, faccounttableid, fenddate, fctrlstrategy, fcreateorgid,"
                + " fisjournal, fischangecurrency, facnotice, faccrualdirection, fisallowca, fismanual, fisqty, fisassist, faccheck)"
                + " values (?, ?, ?, ?, ?, '7', ?, ?, false, false, 'nocontrol', false, false, false, false, false)",
                new Object[] {acc.getLong("id"), number, longNumber, table, AccountVersionUtil.getEndDate(), org, journal});
        // Registers org as a user of the account.
        DB.execute(FI, "insert into t_bd_account_u (fdataid, fuseorgid) values (?, ?)", new Object[] {acc.getLong("id"), org});
        return acc.getLong("id");
    }

    @After
    public void tearDown() {
        TestTables.dropAll();
    }

    @Test
    public void previewListsThePropertiesTheChildMustTakeFromItsParent() {
        DynamicObject group = org("Group", null, 1);
        DynamicObject company = org("Company", group, 2);
        long companyId = company.getLong("id");
        // The parent 1001 is a journal account and the child 100101 is not, so the child differs
        // from its parent.
        long parentId = account(companyId, "1001", "1001", null, true);
        long childId = account(companyId, "100101", "1001_100101", BusinessDataServiceHelper.loadSingle(parentId, "bd_accountview"), false);
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("bd_account_checkresult");
        result.set("accountid", childId);
        result.set("longnumber", "1001_100101");
        result.set("useorg", company);
        result.set("accounttable", table);
        // The single detail entry limits the check to the journal property.
        result.getDynamicObjectCollection("entryentity").addNew().set("detailcategory", AccountPropDetail.JOURNAL.getType());
        SaveServiceHelper.save(new DynamicObject[] {result});

        // The context is built from the check result's primary key and the PROP category.
        AccountRepairContext ctx = new AccountRepairContext(Collections.singletonList(result.getPkValue()),
                AccountPropCategory.PROP.getType(), false, 1L);
        List<AccountRepairResVO> preview = AccountRepairCommonService.doRepair(ctx);

        // Exactly one row is expected, for the child. It gives the property's display name and the
        // use org's name.
        assertEquals(1, preview.size());
        assertEquals("100101", preview.get(0).getAccNumber());
        assertEquals(AccountPropDetail.JOURNAL.getName(), preview.get(0).getRepairAccInfo());
        assertEquals(childId, preview.get(0).getRepairAccId());
        assertEquals("Company", preview.get(0).getUseOrgInfo());
    }
}
