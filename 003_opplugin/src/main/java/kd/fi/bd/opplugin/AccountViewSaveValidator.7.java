package kd.fi.bd.opplugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.consts.Account;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

public class AccountViewSaveValidator extends AbstractValidator {
    private static String[] fieldKeys = new String[] {"acnotice", "ischangecurrency", "bw", "isqty"};
    // 校验字段，用于核算维度必录，明细，往来核算
    protected static String[] entryFields = new String[] {"isrequire", "isdetail", "enaccheck"};

    /**
     * 检查上级组织同一科目勾选的核心属性，下级科目不允许取消勾选
     * 
     * @param useorgId
     * @param account
     * @param acctInDB
     * @return 校验失败信息，无失败时为空串
     */
    protected String checkPorgProperties(long useorgId, DynamicObject account, DynamicObject acctInDB) {
        // Repair and assign operations compare only the "bw" property and skip the entry-direction
        // rule.
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(this.getOption());
        AccountOpContext ctx = AccountOpContext.getContext();
        // The parent organization comes from the context map keyed by the use organization. The
        // lookups here assume the table, parent organization and number are all present; a missing
        // key yields null and fails on dereference.
        Long porgId = ctx.getOrgPorgs().get(account.getLong("useorg_id"));
        Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgPAccts =
                AccountOpContext.getContext().getTableOrgPAccts();
        Map<Long, Map<String, Set<DynamicObject>>> orgPaccts = tableOrgPAccts.get(account.getLong("accounttable_id"));
        Map<String, Set<DynamicObject>> allpaccts = orgPaccts.get(porgId);
        Set<DynamicObject> paccts = allpaccts.get(account.getString("number"));
        StringBuilder result = new StringBuilder();
        for (DynamicObject pacct : paccts) {
            // Accounts created by the organization being saved are not parent constraints.
            if (useorgId == pacct.getLong("createorg_id")) {
                // 跳过本使用组织创建的科目
                continue;
            }
            for (int i = 0; i < fieldKeys.length; i++) {
                if (isFromRepairOrAssignOp && !fieldKeys[i].equals("bw")) {
                    continue;
                }
                boolean field = account.getBoolean(fieldKeys[i]);
                boolean dbField = acctInDB.getBoolean(fieldKeys[i]);
                boolean pField = pacct.getBoolean(fieldKeys[i]);
                // Only a change from checked to unchecked is rejected, and only when the parent
                // has the property checked; checking, or leaving a value unchanged, passes.
                if (field != dbField && pField && !field) {// 上级勾选，下级不能取消勾选
                    result.append(String.format(
                            ResManager.loadKDString("当上级组织%1$s的%2$s科目的%3$s属性勾选时，下级科目不允许取消勾选。",
                                    "AccountViewSaveValidator_77", "fi-bd-opplugin", new Object[0]),
                            ctx.getOrgNum(porgId), pacct.getString("number"), fieldNames[i]));
                    result.append("\n");
                }
            }
            // 校验录入方向
            String accrualdirection = account.getString("accrualdirection");
            String subaccrualdirection = pacct.getString("accrualdirection");
            // A parent under control forbids the child from switching to "nocontrol". This check
            // does not apply to repair or assign operations.
            if (!"nocontrol".equals(subaccrualdirection) && "nocontrol".equals(accrualdirection)
                    && !isFromRepairOrAssignOp) {
                result.append(String.format(ResManager.loadKDString(
                        "当上级组织“%1$s”的科目“%2$s”的录入方向为控制时，下级科目不允许改为不控制。",
                        "AccountViewSaveValidator_114", "fi-bd-opplugin", new Object[0]), ctx.getOrgNum(porgId),
                        pacct.getString("number"))).append("\n");
            }
        }
        // 去掉末尾的换行符
        return result.length() == 0 ? "" : result.substring(0, result.length() - 1);

    }

    /**
     * 检查下级组织同一科目未勾选的核心属性，当前科目不允许勾选
     * 
     * @param account
     * @param acctInDB
     * @return 校验失败信息，无失败时为空串
     */
    protected String checkChildorgProperties(DynamicObject account, DynamicObject acctInDB) {
        AccountOpContext ctx = AccountOpContext.getContext();
        // Child accounts are looked up by table, then by the use organization, then by number;
        // each level is assumed present.
        Map<String, Set<DynamicObject>> allSubAccts = ctx.getTableOrgSubAccts().get(account.getLong("accounttable_id"))
                .get(account.getLong("useorg_id"));
        StringBuilder result = new StringBuilder();
        for (DynamicObject subAcct : allSubAccts.get(account.getString("number"))) {
            for (int i = 0; i < fieldKeys.length; i++) {
                if (AccountVersionOpVars.isFromRepairOrAssignView(this.getOption()) && !fieldKeys[i].equals("bw")) {
                    continue;
                }
                boolean field = account.getBoolean(fieldKeys[i]);
                boolean dbField = acctInDB.getBoolean(fieldKeys[i]);
                // This mirrors the parent check: newly checking a property is rejected while any
                // child organization's same account leaves it unchecked. Messages are joined
                // without separators.
                if (field && !dbField && !subAcct.getBoolean(fieldKeys[i])) {// 下级没有勾选，上级不能勾选
                    result.append(String.format(
                            ResManager.loadKDString("组织“%1$s”的科目“%2$s”的属性“%3$s”未勾选时，该科目不可以勾选。",
                                    "AccountViewSaveValidator_115", "fi-bd-opplugin", new Object[0]),
                            ctx.getOrgNumAndName(subAcct.getLong("createorg_id")), subAcct.getString("number"),
                            fieldNames[i]));
                }
            }

        }
        return result.length() == 0 ? "" : result.toString();
    }

    /**
     * 检查当前科目及下级科目（含下级组织）的核算维度和币别
     * 
     * @param account
     * @return 第一条校验失败信息，无失败时为空串
     */
    private String checkSubAccts(DynamicObject account, long useorgId, Map<Long, List<Object>> subOrgMap,
            Map<Long, Map<Long, Map<String, DynamicObject>>> acctIdsMap) {
        boolean isAddAllAssgrps = this.getOption().containsVariable("isAddAllAssgrps");
        QFilter qtable = new QFilter("accounttable", "=", account.get("accounttable_id"));// 科目表
        QFilter qnumber = new QFilter("number", "=", account.get("number"));// 科目编码
        // The pattern requires at least one character after the current long number, and the level
        // filter drops a row whose long number matches with the same level, so only deeper
        // descendants join the current number.
        QFilter qlongnumber = new QFilter("longnumber", "like", account.getString("longnumber") + "_%")
                .and(new QFilter("level", "!=", account.get("level")));// 下级科目
        QFilter qall = qnumber.or(qlongnumber);// 当前科目和下级科目
        QFilter qdate = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        // The root organization checks every organization's copy of the account and its
        // descendants in one query. Other organizations walk only their assigned child
        // organizations.
        if (useorgId == OrgUnitServiceHelper.getRootOrgId()) {// 根组织：校验所有组织的当前科目和下级科目
            List<Object> ids =
                    QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[] {qtable, qall, qdate}, null, -1);
            DynamicObject[] curSubAccts = BusinessDataServiceHelper.load(ids.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountview"));
            for (DynamicObject subAcct : curSubAccts) {
                // The first non-empty message from the dimension check or the currency check is
                // returned, and the remaining accounts are not checked.
                String checkResult = checkItems(subAcct, useorgId, account, 0, "SUB", 0, isAddAllAssgrps);
                if (!StringUtils.isEmpty(checkResult)) {
                    return checkResult;
                }
                checkResult = checkCurrency(subAcct, useorgId, account, 0);
                if (!StringUtils.isEmpty(checkResult)) {
                    return checkResult;
                }

            }
        } else {// 其他组织：逐个校验分配到的下级组织
            String ctrlstrategy = account.getString("ctrlstrategy");
            // Child organization ids are cached per use organization in the map supplied by the
            // caller, so repeated saves within one batch query them only once.
            List<Object> subOrgIds = subOrgMap.get(useorgId);
            if (subOrgIds == null) {
                subOrgIds = AccountVersionUtil.getObjAssignSubOrgIds(account.getPkValue(), useorgId, ctrlstrategy,
                        useorgId == account.getLong("createorg_id"), true);
                subOrgMap.put(useorgId, subOrgIds);
            }

            for (Object subOrgId : subOrgIds) {
                // The ids arrive as Object, so they are converted through their string form.
                QFilter qids = AccountUtils.getBaseDataFilter(Long.parseLong(String.valueOf(subOrgId)));
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                        new QFilter[] {qids, qtable, qall, qdate}, null, -1);
                DynamicObject[] curSubAccts = BusinessDataServiceHelper.load(ids.toArray(),
                        EntityMetadataCache.getDataEntityType("bd_accountview"));
                for (DynamicObject subAcct : curSubAccts) {
                    String checkResult = checkItems(subAcct, useorgId, account, Long.parseLong(String.valueOf(subOrgId)),
                            "SUB", Long.parseLong(String.valueOf(subOrgId)), isAddAllAssgrps);
                    if (!StringUtils.isEmpty(checkResult)) {
                        return checkResult;
                    }
                    checkResult = checkCurrency(subAcct, useorgId, account, Long.parseLong(String.valueOf(subOrgId)));
                    if (!StringUtils.isEmpty(checkResult)) {
                        return checkResult;
                    }
                }
            }
        }
        // An empty string means every descendant passed.
        return "";
    }

    /**
     * 校验币别，上级科目和上级组织的币别应包含下级科目和下级组织的币别
     * 
     * @param subAcct
     * @param useorgId
     * @param account
     */
    protected String checkCurrency(DynamicObject subAcct, long useorgId, DynamicObject account, long subOrgId) {
        // The current account checked against itself, viewed from its creating organization, has
        // nothing to compare.
        if (useorgId == account.getLong("createorg_id") && subAcct.getLong("id") == account.getLong("id")) {
            return "";
        } else if (useorgId == subOrgId && subAcct.getString("number").equals(account.get("number"))) {
            return "";
        } else {
            String acctcurrency = account.getString("acctcurrency");
            String subacctcurrency = subAcct.getString("acctcurrency");
            if (account.getLong("id") != subAcct.getLong("id")) {// 子科目
                // Currency accounting types are compared through the ranked values in
                // Account.getCurtypevals; the parent's rank must be at least the child's. An
                // unmapped type gives a null that fails on unboxing.
                if (Account.getCurtypevals().get(acctcurrency) < Account.getCurtypevals().get(subacctcurrency)) {
                    return ResManager.loadKDString("上级组织和上级科目的币种核算类型应该包含下级组织和下级科目。",
                            "AccountViewSaveValidator_99", "fi-bd-opplugin", new Object[0]);
                }
            }
            // When both sides specify currencies, every currency of the child must appear in the
            // parent's list; the first missing one ends the check.
            if ("descurrency".equals(acctcurrency) && "descurrency".equals(subacctcurrency)) {// 上下级都为核算指定币别
                List<Long> acctcurIds = BDUtil
                        .getKeyFieldIdsInEntry(account.getDynamicObjectCollection("currencyentry"), "currency");
                List<Long> subacctcurIds = BDUtil
                        .getKeyFieldIdsInEntry(subAcct.getDynamicObjectCollection("currencyentry"), "currency");
                for (Long subCurId : subacctcurIds) {
                    if (!acctcurIds.contains(subCurId)) {
                        return ResManager.loadKDString(
                                "上级组织和上级科目核算的币种种类应该大于等于下级组织和下级科目指定的核算币种种类。",
                                "AccountViewSaveValidator_156", "fi-bd-opplugin", new Object[0]);
                    }
                }
            }
        }
        return "";
    }

    /**
     * 上级科目和上级组织的核算维度应该为下级科目和下级组织的核算维度的并集
     * 
     * @param subAcct
     * @param useorgId
     * @param account
     */
    private String checkItems(DynamicObject subAcct, long useorgId, DynamicObject account, long subOrgId,
            String checkdirection, long acctorgId, boolean isAddAllAssgrps) {
        String result = "";
        // Repair and assign operations skip the dimension checks entirely.
        if (AccountVersionOpVars.isFromRepairOrAssignView(this.getOption())) {
            return result;
        }
        if (useorgId == account.getLong("createorg_id") && subAcct.getLong("id") == account.getLong("id")) {
            return result;
        }
        // 下级组织即当前组织的同一科目，无需校验
        if (useorgId == subOrgId && subAcct.getString("number").equals(account.get("number"))) {
            return result;
        }
        // A dimension missing from the child is reported unless the option isAddAllAssgrps is
        // present. The message depends on the direction, and a later entry rule can still
        // overwrite it.
        if (AccountSaveParam.isAssistItemAdd(subAcct, account).item1 && !isAddAllAssgrps) {
            DynamicObject assp = AccountSaveParam.isAssistItemAdd(subAcct, account).item2;
            String title = ((assp.getString("name")) + "");
            if (checkdirection.equals("SUB")) {// 当前科目增加核算维度，需要下级科目和下级组织同一科目都有该维度
                result = String.format(
                        ResManager.loadKDString(
                                "非明细科目增加核算维度'%s'时，需要下级科目和下级组织同一科目都增加上该核算维度，请检查下级科目或者下级组织的是否有该维度。",
                                "AccountViewSaveValidator_151", "fi-bd-opplugin", new Object[0]),
                        title);
            } else {// 当前科目需要包含上级科目和上级组织的核算维度
                result = String.format(
                        ResManager.loadKDString(
                                "当前科目的核算维度，应该包含上级科目和上级组织的核算维度。上级组织同一科目有核算维度“%s”，当前组织科目也必须包含该维度。",
                                "AccountViewSaveValidator_120", "fi-bd-opplugin", new Object[0]),
                        title);
            }
        }

        // Only dimensions present on both sides are compared; a dimension only on the child is
        // skipped here.
        Map<Long, Map<String, Object>> itemInfos = this.getEntryItemInfos(account);
        Map<Long, Map<String, Object>> subAcctitemInfos = this.getEntryItemInfos(subAcct);
        for (Map.Entry<Long, Map<String, Object>> entry : subAcctitemInfos.entrySet()) {
            long itemid = entry.getKey();
            Map<String, Object> subItemInfo = entry.getValue();
            Map<String, Object> itemInfo = itemInfos.get(itemid);
            if (itemInfo == null) {
                continue;
            }
            // 校验核算维度核心属性
            for (String field : entryFields) {
                // A flag set on the parent but cleared on the child is an error. After the first
                // such field the loop stops for that dimension, but later dimensions keep
                // overwriting the result, so the last violation wins.
                if ((!(boolean) subItemInfo.get(field)) && (boolean) itemInfo.get(field)) {
                    String title = subItemInfo.get("itemname") + "(" + subItemInfo.get("itemnum") + ")";
                    if (field.equals("isrequire")) {// 必录
                        if (checkdirection.equals("SUB")) {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "下级组织和下级科目的%s核算维度设置为非必录时，上级组织和上级科目不能改为必录。",
                                            "AccountViewSaveValidator_80", "fi-bd-opplugin", new Object[0]),
                                    title);
                        } else {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "上级组织和上级科目的%s核算维度设置为必录时，下级组织和下级科目不能改为非必录。",
                                            "AccountViewSaveValidator_101", "fi-bd-opplugin", new Object[0]),
                                    title);
                        }
                        break;
                    } else if (field.equals("isdetail")) {// 要求明细
                        if (checkdirection.equals("SUB")) {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "下级组织和下级科目的核算维度“%s”设置为非明细时，上级组织和上级科目不能改为明细。",
                                            "AccountViewSaveValidator_126", "fi-bd-opplugin", new Object[0]),
                                    title);
                        } else {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "上级组织和上级科目的%s核算维度设置为明细时，下级组织和下级科目不能改为非明细。",
                                            "AccountViewSaveValidator_102", "fi-bd-opplugin", new Object[0]),
                                    title);
                        }
                        break;
                    } else if (field.equals("enaccheck")) {// 往来核算
                        if (checkdirection.equals("SUB")) {
                            result = String.format(
                                    ResManager.loadKDString(
                                            "下级组织和下级科目的核算维度“%s”未勾选往来核算时，上级组织和上级科目不能改为往来核算。",
                                            "AccountViewSaveValidator_125", "fi-bd-opplugin", new Object[0]),
                                    title);
                        } else {
                            result = String.format(ResManager.loadKDString(
                                    "上级组织和上级科目的%s核算维度设置为往来时，下级组织和下级科目不能改为非往来。",
                                    "AccountViewSaveValidator_103", "fi-bd-opplugin", new Object[0]), title);
                        }
                        break;
                    }
                }
            }

        }
        // The account number and organization number are added to any message. With acctorgId 0
        // (the root case) the organization comes from the record's own org field; otherwise it is
        // resolved through the context.
        if (result.length() != 0) {
            result = result
                    + (checkdirection.equals("SUB") ? String.format(
                            ResManager.loadKDString("检查失败的科目编码“%1$s”，组织编码“%2$s”。",
                                    "AccountViewSaveValidator_105", "fi-bd-opplugin", new Object[0]),
                            subAcct.getString("number"),
                            acctorgId == 0 ? subAcct.getDynamicObject("org").getString("number")
                                    : AccountOpContext.getContext().getOrgNum(acctorgId))
                            : String.format(
                                    ResManager.loadKDString("检查失败的科目编码“%1$s”，组织编码“%2$s”。",
                                            "AccountViewSaveValidator_105", "fi-bd-opplugin", new Object[0]),
                                    account.getString("number"), acctorgId == 0
                                            ? account.getDynamicObject("org").getString("number")
                                            : AccountOpContext.getContext().getOrgNum(acctorgId)));
        }
        return result;
    }
}
