package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;

public class AccountViewSaveValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(AccountViewSaveValidator.class);
    private static String[] fieldKeys = new String[]{"acnotice", "ischangecurrency", "bw", "isqty"};
    protected static String[] entryFields = new String[]{"isrequire", "isdetail", "enaccheck"};

    /**
     * Runs the save checks for one account and returns the first failing message. It returns an
     * empty string or null when nothing fails. Checks are ordered, so only the first problem is
     * reported. dataEntitiesMap holds the other accounts in the same batch, parentMaps holds
     * stored parents, and acctsInDB maps an account pk to its stored copy.
     */
    private String bussinessValidate(DynamicObject dataEntity, Map<Long, DynamicObject> dataEntitiesMap, Map<Object, DynamicObject> parentMaps, Object acctsInDB) {
        boolean isEdit = dataEntity.getDataEntityState().getFromDatabase();
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());
        // A versioned start date needs at least one accounting period from that date on. Otherwise
        // the save is refused before any other rule.
        if (null != dataEntity.getDate("startdate") && BDUtil.getLaterCrossPeriods(dataEntity.getDate("startdate")).isEmpty()) {
            return ResManager.loadKDString("尚未维护版本化日期所属的会计期间，请前往【基础资料】-【会计期间】维护版本化日期所属的会计期间。", "AccountViewSaveValidator_165", "fi-bd-opplugin", new Object[0]);
        }
        // Org control-level checks run before the field rules, and any non-empty message stops the
        // save there.
        String controlresult = checkOrgControllevel(dataEntity, dataEntitiesMap, parentMaps, acctsInDB, isEdit);
        if (!controlresult.isEmpty()) {
            return controlresult;
        }
        long parentId = dataEntity.getLong("parent_id");
        int count = 0;
        boolean isCash = dataEntity.getBoolean("iscash");
        boolean isBank = dataEntity.getBoolean("isbank");
        boolean isCashQuivalent = dataEntity.getBoolean("iscashequivalent");
        boolean isAcNotice = dataEntity.getBoolean("acnotice");
        if (isCash) {
            count++;
        }
        if (isBank) {
            count++;
        }
        if (isCashQuivalent) {
            count++;
        }
        // The cash, bank and cash-equivalent flags are mutually exclusive. The count rejects any
        // two set together.
        if (count > 1) {
            return ResManager.loadKDString("现金科目、银行科目和现金等价物只能勾选其中一项。", "AccountViewSaveValidator_33", "fi-bd-opplugin", new Object[0]);
        }
        boolean isJournal = dataEntity.getBoolean("isjournal");
        // Cash and bank accounts must also be journal accounts. A journal account that is none of
        // the three needs a cash or bank dimension, as checked after the entry loop.
        if ((isCash || isBank) && !isJournal) {
            return ResManager.loadKDString("现金、银行科目必须勾选“登日记账”。", "AccountViewSaveValidator_179", "fi-bd-opplugin", new Object[0]);
        }
        DynamicObject accounttype = dataEntity.getDynamicObject("accounttype");
        if (accounttype != null) {
            String t = accounttype.getString("accounttype");
            boolean isAccheck = dataEntity.getBoolean("accheck");
            boolean isBudGet = isCashQuivalent || isCash || isBank || isAcNotice || isAccheck;
            boolean isBudGetType = AccountType.isBudGetType(t);
            // For budget account types, the cash-like, notice and reconciliation flags are
            // rejected before the journal flag. The first matching message wins.
            if (isBudGetType && isBudGet) {
                return ResManager.loadKDString("当科目类型为%s时，不能勾选或者开启现金科目、银行科目、现金等价物、往来通知、往来核算属性。", "AccountViewSaveValidator_171", "fi-bd-opplugin", new Object[]{accounttype.getString("name")});
            } else if (isBudGetType && dataEntity.getBoolean("isjournal")) {
                return ResManager.loadKDString("当科目类型为\"%s\"时，不能勾选登日记账属性。", "AccountViewSaveValidator_182", "fi-bd-opplugin", new Object[]{accounttype.getString("name")});
            } else {
                if (!AccountType.enableCheckCashPropByAccType(t) && (isCash || isBank || isCashQuivalent)) {
                    return ResManager.loadKDString("当科目类型不为“资产”或“共同”时，不能勾选现金科目、银行科目、现金等价物。", "AccountViewSaveValidator_34", "fi-bd-opplugin", new Object[0]);
                }
                // Only account type "5" may carry the "bw" flag.
                if (!"5".equals(t) && dataEntity.getBoolean("bw")) {
                    return ResManager.loadKDString("非表外类型科目，不能勾选表外科目属性。", "AccountViewSaveValidator_174", "fi-bd-opplugin", new Object[0]);
                }
            }
        }
        boolean isqty = dataEntity.getBoolean("isqty");
        // Without quantity accounting, both unit and unit group must stay empty. When both are
        // set, the unit's group must equal the chosen group, as checked after the entry loop.
        if (!isqty) {
            DynamicObject measureunitgroup = dataEntity.getDynamicObject("measureunitgroup");
            DynamicObject measureunit = dataEntity.getDynamicObject("measureunit");
            if (measureunitgroup != null || measureunit != null) {
                return ResManager.loadKDString("未勾选数量核算时，无法填写计量单位和计量单位分组。", "AccountViewSaveValidator_35", "fi-bd-opplugin", new Object[0]);
            }
        }
        boolean isbw = dataEntity.getBoolean("bw");
        if (isbw && isAcNotice) {
            return ResManager.loadKDString("当科目类型为表外科目时，不能勾选往来通知。", "AccountViewSaveValidator_36", "fi-bd-opplugin", new Object[0]);
        }
        List<Long> itemIds = new ArrayList<>();
        // A notice account needs at least one dimension row with an assist item. Rows without an
        // item do not count.
        if (isAcNotice) {
            DynamicObjectCollection checkitementry = dataEntity.getDynamicObjectCollection("checkitementry");
            for (DynamicObject item : checkitementry) {
                if (item.getDynamicObject("asstactitem") != null) {
                    itemIds.add(Long.valueOf(item.getDynamicObject("asstactitem").getLong("id")));
                }
            }
            if (itemIds.size() == 0) {
                return ResManager.loadKDString("当前科目为发送往来通知单科目，核算维度不能为空。", "AccountViewSaveValidator_37", "fi-bd-opplugin", new Object[0]);
            }
        }
        Map<Long, DynamicObject> checkitemMap = new HashMap<>();
        DynamicObjectCollection checkitementry = dataEntity.getDynamicObjectCollection("checkitementry");
        boolean isCashOrgBankSource = false;
        for (DynamicObject checkitem : checkitementry) {
            // A row with no dimension must also leave "isrequire" and "isdetail" unset, not merely
            // false.
            if (checkitem.getDynamicObject("asstactitem") == null) {
                if (checkitem.get("isrequire") != null || checkitem.get("isdetail") != null) {
                    return ResManager.loadKDString("核算维度为空时，必录、明细属性也应该为空。", "AccountViewSaveValidator_143", "fi-bd-opplugin", new Object[0]);
                }
            } else {
                DynamicObject assisItem = checkitem.getDynamicObject("asstactitem");
                String valuesourceId = assisItem.getString("valuesource_id");
                // Any dimension sourced from cash accounts or bank accounts marks the account as
                // having a cash or bank source for the journal rule.
                if ((valuesourceId.equals("cas_accountcash") || valuesourceId.equals("bd_accountbanks")) && !isCashOrgBankSource) {
                    isCashOrgBankSource = true;
                }
                boolean isrequire = checkitem.getBoolean("isrequire");
                boolean enaccheck = checkitem.getBoolean("enaccheck");
                // A reconciling dimension must be required. Rows with value type "3" may not
                // reconcile at all.
                if (enaccheck && !isrequire) {
                    return ResManager.loadKDString("勾选往来核算的核算维度必须必录。", "AccountViewSaveValidator_40", "fi-bd-opplugin", new Object[0]);
                }
                String valuetype = assisItem.getString("valuetype");
                if (enaccheck && "3".equals(valuetype)) {
                    return ResManager.loadKDString("值类型为手工输入的核算维度不允许勾选往来核算。", "AccountViewSaveValidator_41", "fi-bd-opplugin", new Object[0]);
                }
                checkitemMap.put(Long.valueOf(checkitem.getDynamicObject("asstactitem").getLong("id")), checkitem);
            }
        }
        if (!isCash && !isBank && !isCashQuivalent && !isCashOrgBankSource && isJournal) {
            return ResManager.loadKDString("登日记账的非现金类科目必须设置现金账户或银行账户核算维度。", "AccountViewSaveValidator_180", "fi-bd-opplugin", new Object[0]);
        }
        DynamicObject measureunitgroup = dataEntity.getDynamicObject("measureunitgroup");
        DynamicObject measureunit = dataEntity.getDynamicObject("measureunit");
        if (!(measureunit == null || measureunitgroup == null)) {
            long unitgroupid = measureunit.getLong("group.id");
            long groupid = Long.parseLong(String.valueOf(measureunitgroup.getPkValue()));
            if (unitgroupid != groupid) {
                return ResManager.loadKDString("所选的计量单位分组里没有所选的计量单位。", "AccountViewSaveValidator_42", "fi-bd-opplugin", new Object[0]);
            }
        }
        String acctcurrency = dataEntity.getString("acctcurrency");
        DynamicObjectCollection curentry = dataEntity.getDynamicObjectCollection("currencyentry");
        // An explicit currency list is allowed only with specified currencies. It must be empty
        // for "allcurrency" and "nocurrency".
        if (!curentry.isEmpty() && ("allcurrency".equals(acctcurrency) || "nocurrency".equals(acctcurrency))) {
            return ResManager.loadKDString("当不核算币种或者核算所有币种时，不需要增加币种分录明细。", "AccountViewSaveValidator_44", "fi-bd-opplugin", new Object[0]);
        }
        if (parentId != 0) {
            // Looks up the parent among stored parents first and falls back to an account saved in
            // the same batch. This lets a new child and a new parent be saved together.
            DynamicObject parent = parentMaps.get(Long.valueOf(parentId)) == null ? dataEntitiesMap.get(Long.valueOf(parentId)) : parentMaps.get(Long.valueOf(parentId));
            if (parent == null) {
                // With no resolvable parent, the method returns success here. Every later parent
                // check and the duplicate-dimension check are skipped.
                return "";
            }
            long accounttypeId = dataEntity.getLong("accounttype_id");
            long parentaccounttypeId = parent.getLong("accounttype_id");
            if (accounttypeId != parentaccounttypeId) {
                return ResManager.loadKDString("科目类型和上级科目不一致。", "AccountViewSaveValidator_45", "fi-bd-opplugin", new Object[0]);
            }
            boolean parentIsCash = parent.getBoolean("iscash");
            boolean parentIsBank = parent.getBoolean("isbank");
            boolean parentIsCashequivalent = parent.getBoolean("iscashequivalent");
            if (!isCash && parentIsCash) {
                return ResManager.loadKDString("上级科目勾选现金科目时，下级科目必须与上级科目保持一致。", "AccountViewSaveValidator_46", "fi-bd-opplugin", new Object[0]);
            }
            if (!isBank && parentIsBank) {
                return ResManager.loadKDString("上级科目勾选银行科目时，下级科目必须与上级科目保持一致。", "AccountViewSaveValidator_184", "fi-bd-opplugin", new Object[0]);
            }
            if (parentIsCashequivalent && !isCashQuivalent) {
                return ResManager.loadKDString("上级科目勾选现金等价属性时，下级科目必须与上级科目保持一致。", "AccountViewSaveValidator_167", "fi-bd-opplugin", new Object[0]);
            }
            boolean parentismanual = parent.getBoolean("ismanual");
            // Only a parent with "ismanual" false constrains the child. A manual parent lets the
            // child choose either value.
            if (!parentismanual) {
                boolean ismanual = dataEntity.getBoolean("ismanual");
                if (parentismanual != ismanual && !isFromRepairOrAssignOp) {
                    return ResManager.loadKDString("当上级科目的手工录入属性为否时，下级不能为是。", "AccountViewSaveValidator_47", "fi-bd-opplugin", new Object[0]);
                }
            }
            // During repair or assign operations, only "bw" must match the parent. The other
            // inherited flags are compared on ordinary saves only.
            for (int i = 0; i < fieldKeys.length; i++) {
                if (!isFromRepairOrAssignOp || fieldKeys[i].equals("bw")) {
                    boolean field = dataEntity.getBoolean(fieldKeys[i]);
                    boolean parentField = parent.getBoolean(fieldKeys[i]);
                    // The rule is one way: a flag set on the parent must be set on the child, but
                    // a child may set a flag the parent leaves clear.
                    if (parentField && field != parentField) {
                        return String.format(ResManager.loadKDString("属性“%s”的勾选状态应该和上级科目保持一致。", "AccountViewSaveValidator_111", "fi-bd-opplugin", new Object[0]), fieldNames[i]);
                    }
                }
            }
            DynamicObjectCollection parentcheckitementry = parent.getDynamicObjectCollection("checkitementry");
            if (parentcheckitementry.size() != 0) {
                for (int i = 0; i < parentcheckitementry.size(); i++) {
                    if (((DynamicObject) parentcheckitementry.get(i)).getDynamicObject("asstactitem") == null) {
                        return ResManager.loadKDString("上级科目的核算项目分录中存在核算维度为空的行。", "AccountViewSaveValidator_50", "fi-bd-opplugin", new Object[0]);
                    }
                    DynamicObject assist = ((DynamicObject) parentcheckitementry.get(i)).getDynamicObject("asstactitem");
                    long parentasstactTypeId = assist.getLong("id");
                    // The child's dimensions must be a superset of the parent's. checkitemMap is
                    // keyed by dimension id, so matching is by id, not by row.
                    if (!checkitemMap.containsKey(Long.valueOf(parentasstactTypeId))) {
                        return String.format(ResManager.loadKDString("下级科目必须包含上级科目的核算维度。上级科目有'%s'维度，当前科目也必须包含该维度。", "AccountViewSaveValidator_144", "fi-bd-opplugin", new Object[0]), assist.getString("name"));
                    }
                    DynamicObject parentItem = (DynamicObject) parentcheckitementry.get(i);
                    DynamicObject curItem = checkitemMap.get(Long.valueOf(parentasstactTypeId));
                    // Each entry flag that is set on a parent dimension row must also be set on
                    // the child's row for the same dimension.
                    for (int t = 0; t < entryFields.length; t++) {
                        if (parentItem.getBoolean(entryFields[t]) && !curItem.getBoolean(entryFields[t])) {
                            return String.format(ResManager.loadKDString("当上级科目核算维度'%1$s'的'%2$s'属性勾选时，下级不能取消勾选。", "AccountViewSaveValidator_52", "fi-bd-opplugin", new Object[0]), curItem.getDynamicObject("asstactitem").getString("name"), entryFieldNames[t]);
                        }
                    }
                }
            }
            String pacctcurrency = parent.getString("acctcurrency");
            // With "descurrency" on the parent, the child may not use "allcurrency". A child with
            // "nocurrency" passes, because its currency entry must be empty. The count check fails
            // early. The id check then requires every child currency to be in the parent's set;
            // rows without a currency are ignored on both sides.
            if ("descurrency".equals(pacctcurrency)) {
                if ("allcurrency".equals(acctcurrency)) {
                    return ResManager.loadKDString("上级科目核算指定币种,当前科目不能核算所有币种，下级科目核算的币种必须小于等于上级科目。", "AccountViewSaveValidator_145", "fi-bd-opplugin", new Object[0]);
                }
                DynamicObjectCollection pcurentry = parent.getDynamicObjectCollection("currencyentry");
                if (pcurentry.size() < curentry.size()) {
                    return ResManager.loadKDString("当前科目指定的核算币种数目必须小于等于上级科目的币种核算数目。", "AccountViewSaveValidator_146", "fi-bd-opplugin", new Object[0]);
                }
                Set<Long> pcurIds = new HashSet<>(pcurentry.size());
                for (DynamicObject row : pcurentry) {
                    DynamicObject cur = row.getDynamicObject("currency");
                    if (cur != null) {
                        pcurIds.add(Long.valueOf(cur.getLong("id")));
                    }
                }
                for (DynamicObject row : curentry) {
                    DynamicObject cur = row.getDynamicObject("currency");
                    if (cur != null) {
                        long curId = cur.getLong("id");
                        if (!pcurIds.contains(Long.valueOf(curId))) {
                            return ResManager.loadKDString("当前科目的核算币种必须小于等于上级科目的指定币种。", "AccountViewSaveValidator_147", "fi-bd-opplugin", new Object[0]);
                        }
                    }
                }
            }
            // A parent with "nocurrency" forces the child to "nocurrency" as well.
            if ("nocurrency".equals(pacctcurrency)) {
                if ("allcurrency".equals(acctcurrency) || "descurrency".equals(acctcurrency)) {
                    return ResManager.loadKDString("上级科目不核算外币时，当前科目也只能不核算外币。", "AccountViewSaveValidator_148", "fi-bd-opplugin", new Object[0]);
                }
            }
        }
        if (DebugTrace.enable()) {
            // This is logged only when debug tracing is on, to compare page entries with stored
            // entries when duplicates appear.
            LOGGER.info("account_duplicate_assistitem debug, acc ID {}, number: {}, assist entries: {}", new Object[]{Long.valueOf(dataEntity.getLong("id")), dataEntity.getString("number"), checkitementry});
        }
        // entry ids that were loaded but are no longer on the page; their database rows are skipped below
        Set<Object> oids = new HashSet<>(10);
        PkSnapshotSet pkSnapshot = dataEntity.getDynamicObjectType().getPkSnapshot(dataEntity);
        if (pkSnapshot != null) {
            // Collects the pks of every entry row that belonged to the assist-item table when the
            // account was loaded. Snapshots of other tables are ignored.
            oids = (Set) pkSnapshot.Snapshots.stream().filter(snapshot -> {
                return snapshot.TableName.equalsIgnoreCase("t_bd_accountasstactitem");
            }).map(snapshot -> {
                return snapshot.Oids;
            }).collect(() -> {
                return new HashSet<>(10);
            }, (x, y) -> {
                x.addAll(Arrays.asList(y));
            }, (l, f) -> {
                l.addAll(f);
            });
        }
        List<Long> nids = (List) checkitementry.stream().map(assistRow1 -> {
            return (Long) assistRow1.getPkValue();
        }).collect(Collectors.toList());
        // After removing the pks still on the page, oids holds only rows deleted in this edit.
        // Their stored copies must not count as duplicates below.
        oids.removeAll(nids);
        Map<Long, Set<Long>> dbAssistMap = new HashMap<>(10);
        Map<Long, String> assistNameMap = new HashMap<>(10);
        // Maps each assist dimension id to the set of entry pks that use it. A dimension appearing
        // twice on the page fails at once, before any database rows are read, so stale page data
        // is reported first.
        for (DynamicObject assistRow : checkitementry) {
            DynamicObject assistObj = (DynamicObject) assistRow.get("asstactitem");
            long currAssistId = (Long) assistObj.getPkValue();
            if (!dbAssistMap.containsKey(Long.valueOf(currAssistId))) {
                Set<Long> entryIdSet = new HashSet<>(10);
                entryIdSet.add((Long) assistRow.getPkValue());
                dbAssistMap.put(Long.valueOf(currAssistId), entryIdSet);
            } else {
                return String.format(ResManager.loadKDString("核算维度“%s”重复,可能页面数据过期,请刷新页面。", "AccountViewSaveValidator_164", "fi-bd-opplugin", new Object[0]), assistObj.getString("name"));
            }
        }
        if (null != acctsInDB) {
            // Keyed by the account pk, so acctsInDB must be a Map that holds an entry for every
            // account checked with a non-null acctsInDB.
            DynamicObject acctInDB = (DynamicObject) ((Map) acctsInDB).get(dataEntity.getPkValue());
            DynamicObjectCollection dbCheckItementry = acctInDB.getDynamicObjectCollection("checkitementry");
            if (DebugTrace.enable()) {
                LOGGER.info("account_duplicate_assistitem debug, db assist entries: {}", dbCheckItementry);
            }
            for (DynamicObject assistDb : dbCheckItementry) {
                DynamicObject assistObj = (DynamicObject) assistDb.get("asstactitem");
                // Names come only from the stored rows. A duplicate found purely among page rows
                // was already reported above with the page name.
                assistNameMap.put((Long) assistObj.getPkValue(), assistObj.getString("name"));
                long assistId = (Long) assistObj.getPkValue();
                // Stored rows deleted on the page are skipped. A stored row whose pk matches a
                // page row adds nothing, because the set ignores the repeat. For example, page row
                // 11 and stored row 11 both using dimension 7 give {11}, but stored row 12 also
                // using 7 gives {11, 12}.
                if (!oids.contains(assistDb.getPkValue())) {
                    if (dbAssistMap.containsKey(Long.valueOf(assistId))) {
                        dbAssistMap.get(Long.valueOf(assistId)).add((Long) assistDb.getPkValue());
                    } else {
                        Set<Long> entryIdSet = new HashSet<>(10);
                        entryIdSet.add((Long) assistDb.getPkValue());
                        dbAssistMap.put(Long.valueOf(assistId), entryIdSet);
                    }
                }
            }
        }
        // More than one distinct entry pk for a dimension means the saved data would hold that
        // dimension twice.
        for (Map.Entry<Long, Set<Long>> assistEntryMap : dbAssistMap.entrySet()) {
            if (assistEntryMap.getValue().size() > 1) {
                return String.format(ResManager.loadKDString("核算维度“%s”重复，请刷新页面。", "AccountViewSaveValidator_163", "fi-bd-opplugin", new Object[0]), assistNameMap.get(assistEntryMap.getKey()));
            }
        }
        return null;
    }
}
