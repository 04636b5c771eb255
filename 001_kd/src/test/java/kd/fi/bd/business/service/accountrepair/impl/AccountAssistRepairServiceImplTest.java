/*
 * Tests how repairAssist brings an org's accounts in line with the assist dimensions and quantity
 * flag of the superior org's account and of the parent account. The AccountRepairContext is filled
 * in by hand: an org tree, an account tree per org and root number, an info table keyed by org and
 * account number, and a map from version id to assist entries. A call with real repair off returns
 * a preview only, and a call with it on saves the changes to bd_accountview.
 */
package kd.fi.bd.business.service.accountrepair.impl;

import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.accounthealth.accountrepair.repair.AccountRepairContext;
import kd.fi.bd.accounthealth.vo.AccPropInfo;
import kd.fi.bd.accounthealth.vo.AccountRepairResVO;
import kd.fi.bd.accounthealth.vo.AccountRepairVO;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.interfaces.service.IAccountAssistRepairService;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgVO;

public class AccountAssistRepairServiceImplTest {

    /**
     * JUnit builds a new test instance for each test method, so each test starts with an empty
     * context.
     */
    private final AccountRepairContext ctx = new AccountRepairContext();

    /**
     * Records one account version in the info table under org and number. The qty argument becomes
     * the first element of the tuple in AccPropInfo.
     */
    private void repairInfo(long org, String number, long createOrg, long version, boolean qty) {
        AccountRepairVO vo = new AccountRepairVO(org, number);
        vo.setCreateOrgId(createOrg);
        vo.setLastVersionId(version);
        vo.setAccPropInfo(new AccPropInfo(false, false, false, "", false, false, Tuple.create(qty, false)));
        ctx.getAccountRepairInfoTable().put(org, number, vo);
    }

    /**
     * Maps each assist type id on the saved account to its isrequire flag; a repeated type keeps
     * the last row read.
     */
    private static Map<Long, Boolean> required(long accountId) {
        Map<Long, Boolean> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview").getDynamicObjectCollection("checkitementry")) {
            rows.put(row.getLong("asstactitem.id"), row.getBoolean("isrequire"));
        }
        return rows;
    }

    /** The group's 1001 has customer (must-input) and project; the company's 1001 customer only, its 100101 nothing. */
    @Test
    public void accountsOfTheOrgTakeTheDimensionsOfTheSuperiorOrgAndParentAccount() {
        DataStore.clear();
        long group = saved("bos_org", "name", "Group").getLong("id");
        long company = saved("bos_org", "name", "Company").getLong("id");
        DynamicObject customer = saved("bd_asstacttype", "name", "Customer");
        DynamicObject project = saved("bd_asstacttype", "name", "Project");
        // The company's 1001 has customer, not required; bank (100101) is saved with no assist
        // rows.
        DynamicObject cash = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        cash.set("number", "1001");
        DynamicObject row = cash.getDynamicObjectCollection("checkitementry").addNew();
        row.set("asstactitem", customer);
        row.set("isrequire", false);
        SaveServiceHelper.save(new DynamicObject[] {cash});
        long bank = saved("bd_accountview", "number", "100101", "name", "Bank").getLong("id");

        // group is the root (parent id 0) and company its child, so group is company's superior.
        BiTreeNode<Long, OrgVO> groupNode = new BiTreeNode<>(group, new OrgVO("Group", 1));
        groupNode.setParentId(0L);
        new BiTreeNode<>(company, new OrgVO("Company", 2)).setParent(groupNode);
        ctx.setTreeNode(groupNode);
        BiTreeNode<String, AccountVO> cashNode = new BiTreeNode<>("1001", new AccountVO("1001", "Cash", 1L, 1));
        new BiTreeNode<>("100101", new AccountVO("100101", "Bank", 1L, 2)).setParent(cashNode);
        // The account tree is registered under company and the root number 1001 that the calls
        // pass in.
        ctx.getOrgToAccTreeTable().put(company, "1001", cashNode);
        // group's versions 901 and 902 exist only in the context; only their ids connect them to
        // the assist map.
        repairInfo(group, "1001", group, 901L, false);
        repairInfo(group, "100101", group, 902L, false);
        // The company's 1001 has quantity on, and its 100101 has it off.
        repairInfo(company, "1001", group, cash.getLong("id"), true);
        repairInfo(company, "100101", group, bank, false);
        // Version 901, group's 1001, holds customer as required and project as optional.
        ctx.getIdToAssistMap().put(901L, new HashSet<>(Arrays.asList(new AssistEntryVO(customer.getLong("id"), true, false, false),
                new AssistEntryVO(project.getLong("id"), false, false, false))));
        ctx.getIdToAssistMap().put(cash.getLong("id"), Collections.singleton(new AssistEntryVO(customer.getLong("id"), false, false, false)));
        ctx.setVersionDate(new Date());
        ctx.setRealRepair(false);
        IAccountAssistRepairService service = BDGLServiceFactory.getService(IAccountAssistRepairService.class);
        // The first call is expected to throw KDBizException. The assist type objects are then
        // added so that later calls can find them.
        try {
            service.repairAssist(ctx, company, Collections.singleton("1001"));
            fail("dimensions are needed");
        } catch (KDBizException expected) {
            ctx.getAssistIdDynObjMap().put(customer.getLong("id"), customer);
            ctx.getAssistIdDynObjMap().put(project.getLong("id"), project);
        }

        // In the preview, the first row is 100101, whose quantity shows the add text; the second
        // row lists customer as required.
        List<AccountRepairResVO> preview = service.repairAssist(ctx, company, Collections.singleton("1001"));
        assertEquals("100101", preview.get(0).getAccNumber());
        assertEquals(BDCommonResource.getAddText(), preview.get(0).getQty());
        assertTrue(preview.get(1).getRepairAccInfo().contains("Customer,必录"));

        // The same context is now run for real, so the changes are saved.
        ctx.setRealRepair(true);
        List<AccountRepairResVO> results = service.repairAssist(ctx, company, Collections.singleton("1001"));
        assertEquals(BDCommonResource.getSuccessText(), results.get(1).getResultStatus());
        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(customer.getLong("id"), true);
        expected.put(project.getLong("id"), false);
        // Both accounts end up with group's set: customer required and project optional.
        assertEquals(expected, required(bank));
        assertEquals(expected, required(cash.getLong("id")));
        DynamicObject savedBank = BusinessDataServiceHelper.loadSingle(bank, "bd_accountview");
        // bank also gains the assist and quantity flags.
        assertTrue(savedBank.getBoolean("isassist") && savedBank.getBoolean("isqty"));
    }

    /** The top org has no superior: its 100101 still takes the quantity of its parent account 1001. */
    @Test
    public void topOrgAccountTakesTheQuantityOfItsParentAccount() {
        DataStore.clear();
        long group = saved("bos_org", "name", "Group").getLong("id");
        long bank = saved("bd_accountview", "number", "100101", "name", "Bank").getLong("id");
        BiTreeNode<Long, OrgVO> groupNode = new BiTreeNode<>(group, new OrgVO("Group", 1));
        // group has no superior, so only the parent account 1001 can pass on its quantity.
        groupNode.setParentId(0L);
        ctx.setTreeNode(groupNode);
        BiTreeNode<String, AccountVO> cashNode = new BiTreeNode<>("1001", new AccountVO("1001", "Cash", 1L, 1));
        new BiTreeNode<>("100101", new AccountVO("100101", "Bank", 1L, 2)).setParent(cashNode);
        ctx.getOrgToAccTreeTable().put(group, "1001", cashNode);
        // The top org's 1001 has quantity on.
        repairInfo(group, "1001", group, 901L, true);
        repairInfo(group, "100101", group, bank, false);
        ctx.getAssistIdDynObjMap().put(0L, saved("bd_asstacttype", "name", "Customer"));
        ctx.setVersionDate(new Date());
        ctx.setRealRepair(true);

        List<AccountRepairResVO> results = BDGLServiceFactory.getService(IAccountAssistRepairService.class)
                .repairAssist(ctx, group, Collections.singleton("1001"));
        // The single result row succeeds, and bank is saved with quantity on.
        assertEquals(BDCommonResource.getSuccessText(), results.get(0).getResultStatus());
        assertTrue(BusinessDataServiceHelper.loadSingle(bank, "bd_accountview").getBoolean("isqty"));
    }
}
