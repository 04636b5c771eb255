/*
 * Checks that a lower-level account's control properties stay within those of its upper account,
 * which may sit in the same organization or in a superior accounting organization, and returns a
 * localized message for each rule the lower account breaks. getAccountProp and
 * getWithoutEntryAccountProp flatten an account DynamicObject into a key/value map, and
 * validateAccountControlRelation compares two such maps, one for the upper account and one for the
 * lower account, rule by rule. getCurrencyNames queries bd_currency to turn currency ids into
 * names, and the small change* helpers turn stored codes or flags into localized words for the
 * messages. The helpers only format text or look up names.
 */
package kd.fi.bd.accounthealth.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.accounthealth.CheckResult;
import kd.fi.bd.enums.AccountPropDetail;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 上下级科目属性管控关系校验工具类
 */
public class AccountPropCheckUtil {
    // 公司核算组织
    private static final String OWN_ORG_ACCOUNT = "0";
    // 上级核算组织
    private static final String SUP_ORG_ACCOUNT = "1";
    // 顿号
    private static final String SEPARATOR = ResManager.loadKDString("、", "AccountPropCheckUtil_44", "fi-bd-common", new Object[0]);

    /**
     * Runs every rule in a fixed order and never stops at the first failure, so one call can
     * return several results, in the order the rules appear here. Both maps must hold every key
     * that getAccountProp writes, with non-null Boolean values under the flag keys, because those
     * values are cast and unboxed directly. The type value "0" selects the same-organization
     * wording, which names only the upper account number. Any other value selects the wording that
     * also names the superior organization.
     */
    public static List<CheckResult> validateAccountControlRelation(String number, String type, DynamicObject parentOrg, Map<String, Object> relativeChildProp, Map<String, Object> relativeSuperProp) {
        // Collects one CheckResult per failed rule, tagged with the AccountPropDetail category of
        // that rule.
        List<CheckResult> checkResultList = new ArrayList<>(16);
        // 科目录入方向
        Object superDirection = relativeSuperProp.get("accrualdirection");
        Object childDirection = relativeChildProp.get("accrualdirection");
        // 公司核算组织上级核算组织编号
        String orgNumber = "";
        // 公司核算组织上级核算组织名称
        String orgName = "";
        // When parentOrg is empty, orgNumber and orgName stay "", so the superior-organization
        // messages show blanks where the organization would appear.
        if (!ObjectUtils.isEmpty(parentOrg)) {
            orgNumber = parentOrg.getString("number");
            orgName = parentOrg.getString("name");
        }
        // (0) 科目录入方向满足：（1）上级科目控制方向=不控制   （2）下级科目录入方向=上级科目录入方向
        if (!"nocontrol".equals(superDirection) && !superDirection.equals(childDirection)) {
            // Reached only when the upper direction is not "nocontrol" and differs from the lower
            // direction. For example, an upper "debit" with a lower "credit" or "nocontrol" fails
            // here. An upper "nocontrol" accepts any lower direction.
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                // changeDirection renders the codes "nocontrol", "debit" and "credit" as words,
                // and any other code as "".
                msg = ResManager.loadKDString("上级科目“%1$s”的“科目录入方向控制”为%2$s，此科目为%3$s。", "AccountPropCheckUtil_0", "fi-bd-common", number, changeDirection(superDirection), changeDirection(childDirection));
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）科目“%3$s”的录入方向为%4$s，此科目为%5$s。", "AccountPropCheckUtil_1", "fi-bd-common", orgNumber, orgName, number, changeDirection(superDirection), changeDirection(childDirection));
            }
            checkResultList.add(new CheckResult(AccountPropDetail.ACC_RUAL_DIRECTION, msg));
        }
        // (1) 控制级次满足：下级核算组织控制级次>=上级核算组织控制级次
        int superControlLevel = Integer.parseInt(relativeSuperProp.get("orgcontrollevel").toString());
        // orgcontrollevel is stored as a string by getWithoutEntryAccountProp, so it is parsed
        // here. Integer.parseInt throws NumberFormatException if the text is not an integer.
        int childControlLevel = Integer.parseInt(relativeChildProp.get("orgcontrollevel").toString());
        // The lower account may not have a smaller level than the upper account. With an upper
        // level of 2, a lower level of 1 is flagged, while 2 or 3 passes.
        if (childControlLevel < superControlLevel) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%1$s”的“控制级次”为%2$s，此科目的“控制级次”为%3$s。", "AccountPropCheckUtil_2", "fi-bd-common", number, superControlLevel, childControlLevel);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）科目“%3$s”的控制级次为%4$s，此科目为%5$s。", "AccountPropCheckUtil_3", "fi-bd-common", orgNumber, orgName, number, superControlLevel, childControlLevel);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.CONTROL_LEVEL, msg));
        }
        // (2)允许公司新增下级科目：上级核算组织不允许公司新增下级科目时，下级核算组织也不能允许
        if (!((Boolean) relativeSuperProp.get("isallowca")) && ((Boolean) relativeChildProp.get("isallowca"))) {
            // Only a looser lower account fails this check: the upper account is false and the
            // lower account is true. A lower account that is stricter, such as upper true and
            // lower false, passes.
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%s”不允许公司增加下级科目，此科目允许。", "AccountPropCheckUtil_4", "fi-bd-common", number);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）科目“%3$s”不允许公司增加下级科目，此科目允许。", "AccountPropCheckUtil_5", "fi-bd-common", orgNumber, orgName, number);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.ALLOW_ADD, msg));
        }
        // (3)手工录入：上级核算组织不允许手工录入时，下级核算组织也不能允许
        if (!((Boolean) relativeSuperProp.get("ismanual")) && ((Boolean) relativeChildProp.get("ismanual"))) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%s”不允许“手工录入”，此科目允许。", "AccountPropCheckUtil_6", "fi-bd-common", number);
            } else {
                msg = ResManager.loadKDString("上级组织“%1$s %2$s”的科目“%3$s”不允许手工录入，此科目允许。", "AccountPropCheckUtil_7", "fi-bd-common", orgNumber, orgName, number);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.MANUAL, msg));
        }
        // (4)现金科目：上级核算组织现金科目=true，则下级核算组织现金科目=true
        boolean superCash = (Boolean) relativeSuperProp.get("iscash");
        boolean childCash = (Boolean) relativeChildProp.get("iscash");
        // The cash, bank, cash-equivalent, journal, notice, exchange-adjustment and quantity rules
        // all run the other way round. A flag set on the upper account must also be set on the
        // lower account, so only upper true with lower false is flagged.
        if (superCash && !childCash) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                // On this branch superCash is always true and childCash always false, so the two
                // words are always the positive and the negative form.
                msg = ResManager.loadKDString("上级科目“%1$s”%2$s现金科目，此科目%3$s。", "AccountPropCheckUtil_8", "fi-bd-common", number, changeBooleanTipWorlds(superCash), changeBooleanTipWorlds(childCash));
            } else {
                msg = ResManager.loadKDString("上级组织（组织编码：%1$s，组织名称：%2$s）的科目“%3$s”%4$s现金科目，此科目%5$s。", "AccountPropCheckUtil_9", "fi-bd-common", orgNumber, orgName, number, changeBooleanTipWorlds(superCash), changeBooleanTipWorlds(childCash));
            }
            checkResultList.add(new CheckResult(AccountPropDetail.CASH, msg));
        }
        // (5)银行科目：上级核算组织银行科目=true，则下级核算组织银行科目=true
        boolean superBank = (Boolean) relativeSuperProp.get("isbank");
        boolean childBank = (Boolean) relativeChildProp.get("isbank");
        if (superBank && !childBank) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%1$s”%2$s“银行科目”，此科目%3$s。", "AccountPropCheckUtil_10", "fi-bd-common", number, changeBooleanTipWorlds(superBank), changeBooleanTipWorlds(childBank));
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）科目“%3$s”%4$s“银行科目”，此科目%5$s。", "AccountPropCheckUtil_11", "fi-bd-common", orgNumber, orgName, number, changeBooleanTipWorlds(superBank), changeBooleanTipWorlds(childBank));
            }
            checkResultList.add(new CheckResult(AccountPropDetail.BANK, msg));
        }
        // (6)现金等价物类科目：上级核算组织现金等价物科目=true，则下级核算组织现金等价物科目=true
        if ((Boolean) relativeSuperProp.get("iscashequivalent") && !(Boolean) relativeChildProp.get("iscashequivalent")) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%s”是现金等价物类科目，此科目不是。", "AccountPropCheckUtil_12", "fi-bd-common", number);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）的科目“%3$s”是现金等价物类科目，此科目不是。", "AccountPropCheckUtil_13", "fi-bd-common", orgNumber, orgName, number);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.CASH_EQUIVALENT, msg));
        }
        // (7)登日记账：上级核算组织登日记账=true，则下级核算组织登日记账=true
        if ((Boolean) relativeSuperProp.get("isjournal") && !(Boolean) relativeChildProp.get("isjournal")) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%s”勾选了“登日记账”属性，此科目未勾选。", "AccountPropCheckUtil_14", "fi-bd-common", number);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）科目“%3$s”勾选了“登日记账”，此科目未勾选。", "AccountPropCheckUtil_15", "fi-bd-common", orgNumber, orgName, number);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.JOURNAL, msg));
        }
        // (8) 往来通知：上级核算组织往来通知=true，则下级核算组织往来通知=true
        if ((Boolean) relativeSuperProp.get("acnotice") && !(Boolean) relativeChildProp.get("acnotice")) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%s”勾选了“往来通知”属性，此科目未勾选。", "AccountPropCheckUtil_16", "fi-bd-common", number);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）的科目“%3$s”勾选了“往来通知”，此科目未勾选。", "AccountPropCheckUtil_17", "fi-bd-common", orgNumber, orgName, number);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.AC_NOTICE, msg));
        }
        // (9) 期末调汇：上级核算组织期末调汇=true，则下级核算组织期末调汇=true
        if ((Boolean) relativeSuperProp.get("ischangecurrency") && !(Boolean) relativeChildProp.get("ischangecurrency")) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%s”勾选期末调汇，此科目未勾选。", "AccountPropCheckUtil_18", "fi-bd-common", number);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）科目“%3$s”勾选了“期末调汇”，此科目未勾选。", "AccountPropCheckUtil_19", "fi-bd-common", orgNumber, orgName, number);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.CHANGE_CURRENCY, msg));
        }
        // (10)数量核算：上级核算组织数量核算=true，则下级核算组织数量核算=true
        if ((Boolean) relativeSuperProp.get("isqty") && !(Boolean) relativeChildProp.get("isqty")) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%s”勾选数量核算，此科目未勾选。", "AccountPropCheckUtil_20", "fi-bd-common", number);
            } else {
                msg = ResManager.loadKDString("上级组织“%1$s %2$s”的科目“%3$s”勾选数量核算，此科目未勾选。", "AccountPropCheckUtil_21", "fi-bd-common", orgNumber, orgName, number);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.QTY, msg));
        }
        // (11) 币种核算：1.上级核算组织币种核算设置为 不核算外币 时，则下级核算组织币种核算需设置为 不核算外币
        //       2.上级核算组织币种核算设置为 指定核算币种 时，则下级核算组织币种核算不能设置为 核算所有币种
        //       3.上级核算组织币种核算设置为 指定核算币种 时，下级核算组织的币种需包含在上级的币种条目中
        Object childCurrency = relativeChildProp.get("acctcurrency");
        Object superCurrency = relativeSuperProp.get("acctcurrency");
        // A lower account under an upper account set to "nocurrency" must also be "nocurrency".
        // The lower account's own setting is shown in words through changeCurrencyType.
        if ("nocurrency".equals(superCurrency) && !"nocurrency".equals(childCurrency)) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%1$s”币种核算设置为不核算外币，此科目币种核算设置为%2$s。", "AccountPropCheckUtil_22", "fi-bd-common", number, changeCurrencyType(childCurrency));
            } else {
                msg = ResManager.loadKDString("上级组织（%1$s %2$s）的科目（%3$s）币种核算设置为不核算外币，此科目币种核算设置为%4$s。", "AccountPropCheckUtil_23", "fi-bd-common", orgNumber, orgName, number, changeCurrencyType(childCurrency));
            }
            checkResultList.add(new CheckResult(AccountPropDetail.CURRENCY, msg));
        }
        // This check and the entry check below run independently of each other, so one pair of
        // accounts can produce two CURRENCY results.
        if ("descurrency".equals(superCurrency) && "allcurrency".equals(childCurrency)) {
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%s”币种核算设置为指定核算币种，此科目币种核算设置为核算所有币种。", "AccountPropCheckUtil_24", "fi-bd-common", number);
            } else {
                msg = ResManager.loadKDString("上级组织（%1$s %2$s）科目（%3$s）币种核算设置为指定核算币种，此科目币种核算设置为核算所有币种。", "AccountPropCheckUtil_25", "fi-bd-common", orgNumber, orgName, number);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.CURRENCY, msg));
        }
        if ("descurrency".equals(superCurrency)) {
            // The entry collections come only from getAccountProp, and a missing or null
            // collection is treated as an empty id list.
            DynamicObjectCollection parDycol = (DynamicObjectCollection) relativeSuperProp.get("currencyentry");
            DynamicObjectCollection subDycol = (DynamicObjectCollection) relativeChildProp.get("currencyentry");

            List<Long> parList = new ArrayList<>(parDycol == null ? 0 : parDycol.size());
            List<Long> subList = new ArrayList<>(subDycol == null ? 0 : subDycol.size());
            if (parDycol != null) {
                for (DynamicObject parDy : parDycol) {
                    parList.add(parDy.getLong("currency_id"));
                }
            }
            if (subDycol != null) {
                for (DynamicObject subDy : subDycol) {
                    subList.add(subDy.getLong("currency_id"));
                }
            }
            // The check passes when every lower currency id appears among the upper ids. For
            // example, upper ids [1, 2] with lower ids [2] pass, and upper ids [1, 2] with lower
            // ids [2, 3] fail. An empty lower list always passes.
            if (!parList.containsAll(subList)) {
                // Only on failure are both full id lists turned into names, which costs two
                // currency queries.
                List<String> parNameList = getCurrencyNames(parList);
                List<String> subNameList = getCurrencyNames(subList);
                // The names are joined with the localized list separator held in SEPARATOR.
                String parName = StringUtils.join(parNameList, SEPARATOR);
                String subName = StringUtils.join(subNameList, SEPARATOR);
                String msg;
                if (OWN_ORG_ACCOUNT.equals(type)) {
                    msg = ResManager.loadKDString("上级科目“%1$s”币种核算设置为“%2$s”，此科目币种核算设置为“%3$s”。", "AccountPropCheckUtil_26", "fi-bd-common", number, parName, subName);
                } else {
                    msg = ResManager.loadKDString("上级组织（%1$s %2$s）科目（%3$s）币种核算设置为%4$s，此科目币种核算设置为%5$s。", "AccountPropCheckUtil_27", "fi-bd-common", orgNumber, orgName, number, parName, subName);
                }
                checkResultList.add(new CheckResult(AccountPropDetail.CURRENCY, msg));
            }
        }
        // (12)核算维度：上级科目有的核算维度下级科目必须有，且上级勾选了*必录*、*明细*或*往来核算*的，下级也必须勾选
        // （1）将上级科目的核算维度的核算类型、明细、必录、往来核算设置生成Map
        DynamicObjectCollection parAssistEntry = (DynamicObjectCollection) relativeSuperProp.get("checkitementry");
        // Unlike the currency entries, these collections are used without a null check. .size()
        // and iteration require them to be present, which getAccountProp provides and
        // getWithoutEntryAccountProp does not.
        DynamicObjectCollection assistEntry = (DynamicObjectCollection) relativeChildProp.get("checkitementry");
        // 上级组织科目的核算维度
        Map<String, ArrayList<Boolean>> parFlexfields = new HashMap<>(parAssistEntry.size());
        Map<String, String> parAssNameMap = new HashMap<>(parAssistEntry.size());
        // Each list holds isrequire at index 0, isdetail at index 1 and enaccheck at index 2. The
        // comparison loop below reads them by these positions. If two entries share a flexfield
        // code, the later one overwrites the earlier one.
        for (DynamicObject dyn : parAssistEntry) {
            DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
            ArrayList<Boolean> propList = new ArrayList<>(3);
            // 必录
            propList.add(dyn.getBoolean("isrequire"));
            // 明细
            propList.add(dyn.getBoolean("isdetail"));
            // 往来核算
            propList.add(dyn.getBoolean("enaccheck"));
            // 核算类型编码
            String assKey = assgrp.getString("flexfield");
            parFlexfields.put(assKey, propList);
            parAssNameMap.put(assKey, assgrp.getString("name"));
        }
        // （2）当前核算组织科目的核算维度
        Map<String, ArrayList<Boolean>> subflexfields = new HashMap<>(assistEntry.size());
        for (DynamicObject dyn : assistEntry) {
            DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
            ArrayList<Boolean> propList = new ArrayList<>(3);
            // 必录
            propList.add(dyn.getBoolean("isrequire"));
            // 明细
            propList.add(dyn.getBoolean("isdetail"));
            // 往来核算
            propList.add(dyn.getBoolean("enaccheck"));
            // 核算类型编码
            String assKey = assgrp.getString("flexfield");
            subflexfields.put(assKey, propList);
        }
        // （3）判断必录明细往来核算是否一致
        List<String> parentAssTypeList = new ArrayList<>(8);
        List<String> parentAssRequireList = new ArrayList<>(8);
        List<String> parentAssDetailList = new ArrayList<>(8);
        List<String> parentAssAccheckList = new ArrayList<>(8);
        // Only the upper account's dimensions are walked, so a dimension that exists only on the
        // lower account is never flagged. Because the maps are HashMaps, the order of the names in
        // each joined message is not fixed.
        for (Map.Entry<String, ArrayList<Boolean>> parent : parFlexfields.entrySet()) {
            ArrayList<Boolean> subPropList = subflexfields.get(parent.getKey());
            ArrayList<Boolean> parPropList = parFlexfields.get(parent.getKey());
            // A dimension that the lower account lacks is recorded as a missing type, and its
            // attribute checks are skipped.
            if (subPropList == null || parPropList == null) {
                parentAssTypeList.add(parAssNameMap.get(parent.getKey()));
                continue;
            }
            boolean parIsRequire = parPropList.get(0);
            boolean parIsDetail = parPropList.get(1);
            boolean parEnAccheck = parPropList.get(2);

            boolean subIsRequire = subPropList.get(0);
            boolean subIsDetail = subPropList.get(1);
            boolean subEnAccheck = subPropList.get(2);

            // Each attribute is flagged only when the upper account sets it and the lower account
            // does not. For example, upper isrequire true with lower isrequire false puts the
            // dimension name into the required list.
            if (parIsRequire && !subIsRequire) {
                parentAssRequireList.add(parAssNameMap.get(parent.getKey()));
            }
            if (parIsDetail && !subIsDetail) {
                parentAssDetailList.add(parAssNameMap.get(parent.getKey()));
            }
            if (parEnAccheck && !subEnAccheck) {
                parentAssAccheckList.add(parAssNameMap.get(parent.getKey()));
            }
        }
        // 上级科目有的核算维度，此科目没有
        if (CollectionUtils.isNotEmpty(parentAssTypeList)) {
            String parentAssType = StringUtils.join(parentAssTypeList, SEPARATOR);
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%1$s”有核算维度“%2$s”，此科目无此维度。", "AccountPropCheckUtil_28", "fi-bd-common", number, parentAssType);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）的科目“%3$s”有核算维度“%4$s”，此科目无此核算维度。", "AccountPropCheckUtil_29", "fi-bd-common", orgNumber, orgName, number, parentAssType);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.ASST_TYPE, msg));
        }
        // 核算维度“明细”属性不一致
        if (CollectionUtils.isNotEmpty(parentAssDetailList)) {
            String parentAssDetail = StringUtils.join(parentAssDetailList, SEPARATOR);
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%1$s”的核算维度“%2$s”勾选了“明细”属性，此科目未勾选。", "AccountPropCheckUtil_30", "fi-bd-common", number, parentAssDetail);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）科目“%3$s”的核算维度“%4$s”勾选了明细属性，此科目未勾选。", "AccountPropCheckUtil_31", "fi-bd-common", orgNumber, orgName, number, parentAssDetail);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.ASST_DETAIL, msg));
        }
        // 核算维度“必录”属性不一致
        if (CollectionUtils.isNotEmpty(parentAssRequireList)) {
            String parentAssRequire = StringUtils.join(parentAssRequireList, SEPARATOR);
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%1$s”的核算维度“%2$s”勾选了“必录”属性，此科目未勾选。", "AccountPropCheckUtil_32", "fi-bd-common", number, parentAssRequire);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）科目“%3$s”的核算维度“%4$s”勾选了“必录”属性，此科目未勾选。", "AccountPropCheckUtil_33", "fi-bd-common", orgNumber, orgName, number, parentAssRequire);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.ASST_REQUIRE, msg));
        }
        // 核算维度“往来核算”属性不一致
        if (CollectionUtils.isNotEmpty(parentAssAccheckList)) {
            String parentAssAccheck = StringUtils.join(parentAssAccheckList, SEPARATOR);
            String msg;
            if (OWN_ORG_ACCOUNT.equals(type)) {
                msg = ResManager.loadKDString("上级科目“%1$s”的核算维度“%2$s”勾选了“往来核算”属性，此科目未勾选。", "AccountPropCheckUtil_34", "fi-bd-common", number, parentAssAccheck);
            } else {
                msg = ResManager.loadKDString("上级组织（编码：%1$s；名称：%2$s）科目“%3$s”的核算维度“%4$s”勾选了“往来核算”属性，此科目未勾选。", "AccountPropCheckUtil_35", "fi-bd-common", orgNumber, orgName, number, parentAssAccheck);
            }
            checkResultList.add(new CheckResult(AccountPropDetail.AC_CHECK, msg));
        }
        // Returns an empty list when every rule passes.
        return checkResultList;
    }

    /**
     * Gives the localized "is" word for true and the "is not" word for false, for use inside the
     * cash and bank messages.
     */
    protected static String changeBooleanTipWorlds(boolean flag) {
        if (flag) {
            return ResManager.loadKDString("是", "AccountPropCheckUtil_36", "fi-bd-common", new Object[0]);
        } else {
            return ResManager.loadKDString("不是", "AccountPropCheckUtil_37", "fi-bd-common", new Object[0]);
        }
    }

    /**
     * Maps the three direction codes to localized words. Any other value, including null, yields
     * "", so the message then shows an empty direction.
     */
    protected static String changeDirection(Object direction) {
        if ("nocontrol".equals(direction)) {
            return ResManager.loadKDString("不控制", "AccountPropCheckUtil_38", "fi-bd-common", new Object[0]);
        } else if ("debit".equals(direction)) {
            return ResManager.loadKDString("借方", "AccountPropCheckUtil_39", "fi-bd-common", new Object[0]);
        } else if ("credit".equals(direction)) {
            return ResManager.loadKDString("贷方", "AccountPropCheckUtil_40", "fi-bd-common", new Object[0]);
        } else {
            return "";
        }
    }

    /**
     * Maps the three currency-accounting codes to localized words, and returns "" for anything
     * else.
     */
    protected static String changeCurrencyType(Object currency) {
        if ("nocurrency".equals(currency)) {
            return ResManager.loadKDString("不核算外币", "AccountPropCheckUtil_41", "fi-bd-common", new Object[0]);
        }

        if ("descurrency".equals(currency)) {
            return ResManager.loadKDString("指定核算币种", "AccountPropCheckUtil_42", "fi-bd-common", new Object[0]);
        }

        if ("allcurrency".equals(currency)) {
            return ResManager.loadKDString("核算所有币种", "AccountPropCheckUtil_43", "fi-bd-common", new Object[0]);
        }
        return "";
    }

    /**
     * 将数据包装到Map集合
     *
     * @param parentAcc 数据
     * @return map
     */
    public static Map<String, Object> getAccountProp(DynamicObject parentAcc) {
        // Builds on the flat property map and adds the currency and dimension entry collections,
        // which validateAccountControlRelation reads for its currency-entry and dimension rules.
        Map<String, Object> propMap = getWithoutEntryAccountProp(parentAcc);
        // 币种核算条目
        propMap.put("currencyentry", parentAcc.getDynamicObjectCollection("currencyentry"));
        // 核算维度条目
        propMap.put("checkitementry", parentAcc.getDynamicObjectCollection("checkitementry"));
        return propMap;
    }

    /**
     * 将数据包装到Map集合
     *
     * @param parentAcc 数据
     * @return map
     */
    public static Map<String, Object> getWithoutEntryAccountProp(DynamicObject parentAcc) {
        // Reads each scalar property of the account into a new HashMap under the same key that
        // validateAccountControlRelation looks up. orgcontrollevel is kept as a string.
        Map<String, Object> propMap = new HashMap<>();
        // 编码
        propMap.put("number", parentAcc.getString("number"));
        // 登记日记账
        propMap.put("isjournal", parentAcc.getBoolean("isjournal"));
        // 余额方向
        propMap.put("dc", parentAcc.getString("dc"));
        // 科目录入方向
        propMap.put("accrualdirection", parentAcc.getString("accrualdirection"));
        // 控制级次
        propMap.put("orgcontrollevel", parentAcc.getString("orgcontrollevel"));
        // 允许公司增加下级科目
        propMap.put("isallowca", parentAcc.getBoolean("isallowca"));
        // 手工录入
        propMap.put("ismanual", parentAcc.getBoolean("ismanual"));
        // 现金科目
        propMap.put("iscash", parentAcc.getBoolean("iscash"));
        // 银行科目
        propMap.put("isbank", parentAcc.getBoolean("isbank"));
        // 现金等价物
        propMap.put("iscashequivalent", parentAcc.getBoolean("iscashequivalent"));
        // 往来通知
        propMap.put("acnotice", parentAcc.getBoolean("acnotice"));
        // 期末调汇
        propMap.put("ischangecurrency", parentAcc.getBoolean("ischangecurrency"));
        // 数量核算
        propMap.put("isqty", parentAcc.getBoolean("isqty"));
        // 币种核算
        propMap.put("acctcurrency", parentAcc.getString("acctcurrency"));
        return propMap;
    }

    /**
     * Looks up bd_currency rows whose id is in ids and returns their names. No ordering is given,
     * so the names follow the order of the returned rows rather than the order of ids. The
     * try-with-resources block closes the DataSet even if reading fails.
     */
    protected static List<String> getCurrencyNames(List<Long> ids) {
        // 币种名称列表
        List<String> currencyNameList = new ArrayList<>(8);
        // 查询条件过滤
        QFilter idFilter = new QFilter("id", "in", ids);
        // 查询币种名称
        try (DataSet ds = QueryServiceHelper.queryDataSet(AccountPropCheckUtil.class.getName(), "bd_currency",
                "id, name", idFilter.toArray(), null)) {
            // 遍历并存储币种名称
            for (Row row : ds) {
                // Adds one name per returned row.
                currencyNameList.add(row.getString("name"));
            }
        }
        return currencyNameList;
    }
}
