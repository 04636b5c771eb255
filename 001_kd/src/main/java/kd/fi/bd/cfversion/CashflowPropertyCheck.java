/*
 * Validates a cash flow item on save against the items above and below it, both in its own
 * hierarchy and across the organization tree. saveCheck loads each counterpart record filtered by
 * the end date from CashflowItemVersionUtil.getEndDate(). It then runs two passes per pair: check
 * compares the accounting dimension rows in assistentry, and checkProperty compares scalar fields
 * from one of two field lists. In every pair the lower item is passed as the one that must carry
 * at least the upper item's dimensions and flags; the lower item is the current item, a child item
 * or a subordinate-organization item. The first failing pair stops the whole check, and its
 * CheckResult carries the status, the CheckType and a localized message built by countTip,
 * missTup, propertyTip or checkProperty.
 */
package kd.fi.bd.cfversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;

public class CashflowPropertyCheck {

    /**
     * Scalar fields compared between an item and its parent or child within one organization, in
     * this order; the first mismatch is the one reported.
     */
    private static final List<String> SUB_SUP_ITEM_CHECK = new ArrayList<>();
    /**
     * Fields compared across organization levels; it adds isprefit and isscheduleitem to the
     * in-organization list, and its order decides which mismatch is reported first.
     */
    private static final List<String> SUB_SUP_ORG_CHECK = new ArrayList<>();
    /**
     * Boolean flags on each dimension row; index t lines up with the localized names built in
     * check, so both arrays must keep the same order and length.
     */
    private static final String[] ENTRY_FIELD = {"isrequire", "isdetail"};
    /**
     * Columns requested for every item loaded here; it covers the fields in both compare lists and
     * the dimension rows read by check.
     */
    private static final String SELECT_FIELD = "createorg,assistentry.asstypeid,assistentry.isdetail,assistentry.isrequire,direction,isdealactivity,type,isexchangerate,isscheduleitem,isprefit,level";

    static {
        SUB_SUP_ITEM_CHECK.add("type");
        SUB_SUP_ITEM_CHECK.add("isdealactivity");
        SUB_SUP_ITEM_CHECK.add("isexchangerate");
        SUB_SUP_ITEM_CHECK.add("direction");
        SUB_SUP_ORG_CHECK.add("direction");
        SUB_SUP_ORG_CHECK.add("isprefit");
        SUB_SUP_ORG_CHECK.add("isscheduleitem");
        SUB_SUP_ORG_CHECK.add("type");
        SUB_SUP_ORG_CHECK.add("isdealactivity");
        SUB_SUP_ORG_CHECK.add("isexchangerate");
    }

    /**
     * Which relation a comparison covers: the parent item in the same hierarchy, a child item, the
     * same-number item in the parent organization, or an item in a subordinate organization. It
     * selects the message wording and, in checkProperty, the comparison rule.
     */
    public enum CheckType {
        CUR_SUPERIOR, CUR_SUBORDINATE, ORG_SUPERIOR, ORG_SUBORDINATE
    }

    /**
     * Outcome of one comparison: SIZE_DIFF when the lower item has fewer dimension rows, MISS when
     * one of the upper item's dimensions is absent, PROPERTY_DIFF for an entry flag or scalar
     * field mismatch.
     */
    public enum Status {
        SUCCESS, SIZE_DIFF, MISS, PROPERTY_DIFF
    }

    /**
     * Message for SIZE_DIFF, worded for the relation; a null checkType fails on the switch with a
     * NullPointerException before reaching default.
     */
    public String countTip(CheckType checkType) {
        String err;
        switch (checkType) {
            case CUR_SUPERIOR:
                err = ResManager.loadKDString("当前现金流量项目的核算维度应大于等于上级现金流量项目的核算维度。","CashflowPropertyCheck_0",
                    "fi-bd-common");
                break;
            case ORG_SUPERIOR:
                err = ResManager.loadKDString("当前现金流量项目的核算维度不能少于上级组织现金流量项目的核算维度。","CashflowPropertyCheck_1",
                    "fi-bd-common");
                break;
            case CUR_SUBORDINATE:
                err = ResManager.loadKDString("当前现金流量项目的核算维度不能多于下级现金流量项目的核算维度。","CashflowPropertyCheck_2",
                    "fi-bd-common");
                break;
            case ORG_SUBORDINATE:
                err = ResManager.loadKDString("当前现金流量项目的核算维度应少于等于下级组织现金流量项目的核算维度。","CashflowPropertyCheck_3",
                    "fi-bd-common");
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + checkType);
        }
        return err;
    }

    /**
     * Message for MISS, with the missing dimension's name inserted as the first format argument.
     */
    public String missTup(CheckType checkType, String assistName) {
        String err;
        switch (checkType) {
            case CUR_SUPERIOR:
                err = String.format(ResManager.loadKDString("上级流量项目包含核算维度“%1$s”时，当前现金流量项目必须包含该维度。","CashflowPropertyCheck_4",
                    "fi-bd-common"), assistName);
                break;
            case ORG_SUPERIOR:
                err = String.format(ResManager.loadKDString("上级组织流量项目包含核算维度“%1$s”时，当前现金流量项目必须包含该维度。","CashflowPropertyCheck_5",
                    "fi-bd-common"), assistName);
                break;
            case CUR_SUBORDINATE:
                err = String.format(ResManager.loadKDString("当前现金流量项目包含核算维度“%1$s”，下级现金流量项目也需要包含该维度。","CashflowPropertyCheck_6",
                    "fi-bd-common"), assistName);
                break;
            case ORG_SUBORDINATE:
                err = String.format(ResManager.loadKDString("当前现金流量项目包含核算维度%1$s，下级组织现金流量项目也需要包含该维度。","CashflowPropertyCheck_7",
                    "fi-bd-common"), assistName);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + checkType);
        }
        return err;
    }

    /**
     * Message for an entry flag set on the upper item's dimension row but cleared on the lower
     * item's; fieldName is the localized flag label passed from check.
     */
    public String propertyTip(CheckType checkType, String assistName, String fieldName) {
        String err;
        switch (checkType) {
            case CUR_SUPERIOR:
                err = String.format(ResManager.loadKDString("当上级现金流量项目核算维度“%1$s”的属性“%2$s”勾选时，下级不能取消勾选。","CashflowPropertyCheck_8",
                    "fi-bd-common"), assistName, fieldName);
                break;
            case ORG_SUPERIOR:
                err = String.format(ResManager.loadKDString("当上级组织现金流量项目核算维度“%1$s”的“%2$s”属性勾选时，下级不能取消勾选。","CashflowPropertyCheck_9",
                    "fi-bd-common"), assistName, fieldName);
                break;
            case CUR_SUBORDINATE:
                err = String.format(ResManager.loadKDString("下级现金流量项目核算维度“%1$s”的属性“%2$s”未勾选时，当前现金流量项目不能勾选。","CashflowPropertyCheck_10",
                    "fi-bd-common"), assistName, fieldName);
                break;
            case ORG_SUBORDINATE:
                err = String.format(ResManager.loadKDString("下级组织现金流量项目核算维度“%1$s”的“%2$s”属性没勾选时，当前现金流量项目不能勾选。","CashflowPropertyCheck_11",
                    "fi-bd-common"), assistName, fieldName);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + checkType);
        }
        return err;
    }

    /**
     * Compares dimension rows, treating curObj as the lower item and parent as the upper one. A
     * null parent, such as a counterpart that was not found, counts as success. The row count test
     * compares raw sizes, including rows with no dimension type; for example, 2 current rows
     * against 3 upper rows gives SIZE_DIFF before any dimension is looked at.
     */
    private CheckResult check(DynamicObject curObj, DynamicObject parent, CheckType checkType) {
        CheckResult result = new CheckResult();
        result.setStatus(Status.SUCCESS);
        if (parent == null) {
            return result;
        }
        String[] entryFieldNames = {
            ResManager.loadKDString("必录","CashflowPropertyCheck_12","fi-bd-common"),
            ResManager.loadKDString("明细","CashflowPropertyCheck_13","fi-bd-common")
        };
        DynamicObjectCollection checkitementry = curObj.getDynamicObjectCollection("assistentry");
        // Keyed by dimension type id; rows without a type are left out, and two rows with the same
        // type id make Collectors.toMap throw IllegalStateException.
        Map<Long, DynamicObject> checkitemMap = checkitementry.stream().filter(x -> x.getDynamicObject("asstypeid") != null)
            .collect(Collectors.toMap(x -> x.getDynamicObject("asstypeid").getLong("id"), x -> x));
        DynamicObjectCollection parentcheckitementry = parent.getDynamicObjectCollection("assistentry");
        if (checkitementry.size() < parentcheckitementry.size()) {
            String err = countTip(checkType);
            result.setErrorMsg(err);
            result.setStatus(Status.SIZE_DIFF);
            return result;
        }

        // Each upper dimension must exist in the lower item, and each flag in ENTRY_FIELD that is
        // set above must also be set below; a flag set only below is allowed. The first failure is
        // returned at once.
        for (DynamicObject dynamicObject : parentcheckitementry) {
            DynamicObject assist = dynamicObject.getDynamicObject("asstypeid");
            if (assist == null) {
                continue;
            }
            long parentasstactTypeId = assist.getLong("id");
            if (!checkitemMap.containsKey(parentasstactTypeId)) {
                String err = missTup(checkType, assist.getString("name"));
                result.setErrorMsg(err);
                result.setStatus(Status.MISS);
                return result;
            }

            DynamicObject curItem = checkitemMap.get(parentasstactTypeId);
            for (int t = 0; t < ENTRY_FIELD.length; t++) {
                if (dynamicObject.getBoolean(ENTRY_FIELD[t]) && !curItem.getBoolean(ENTRY_FIELD[t])) {
                    // The label comes from entryFieldNames at the same index t as the failing
                    // flag.
                    String err = propertyTip(checkType, curItem.getDynamicObject("asstypeid").getString("name"), entryFieldNames[t]);
                    result.setErrorMsg(err);
                    result.setStatus(Status.PROPERTY_DIFF);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Loads the gl_cashflowitem visible to orgId that has the same number as item and the end date
     * from CashflowItemVersionUtil.getEndDate(). A null result is treated as success by both check
     * and checkProperty.
     */
    private DynamicObject getParentCashflow(long orgId, DynamicObject item) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter fnumber = new QFilter("number", "=", item.getString("number"));
        QFilter fenddate = new QFilter("enddate", "=", CashflowItemVersionUtil.getEndDate());
        return BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", SELECT_FIELD,
            new QFilter[] {filter, fnumber, fenddate});
    }

    /**
     * Runs the comparisons in a fixed order: parent item, parent-organization item, then, unless
     * onlyCheckParent, child items and subordinate-organization items. Within each pair the
     * property check runs only if the dimension check passed, and the first non-success result is
     * returned with its CheckType set. If every pair passes, the last SUCCESS result is returned;
     * if nothing is compared, the initial SUCCESS result with no CheckType is returned.
     */
    public CheckResult saveCheck(DynamicObject item, boolean onlyCheckParent, long useOrgId) {
        CheckResult check = new CheckResult();
        check.setStatus(Status.SUCCESS);
        DynamicObject parent = item.getDynamicObject("parent");
        if (parent != null) {
            // Replaces the parent reference with the record of the same number loaded for useOrgId
            // with the SELECT_FIELD columns; if none is found, both checks below pass.
            parent = getParentCashflow(useOrgId, parent);
            check = check(item, parent, CheckType.CUR_SUPERIOR);
            if (check.getStatus() == Status.SUCCESS) {
                check = checkProperty(item, parent, SUB_SUP_ITEM_CHECK, CheckType.CUR_SUPERIOR);
            }
            check.setCheckType(CheckType.CUR_SUPERIOR);
            if (check.getStatus() != Status.SUCCESS) {
                return check;
            }
        }

        // A zero id means there is no parent organization, so the cross-organization upward check
        // is skipped.
        long parentOrgId = CashflowItemCheckUtil.getParentOrgId(useOrgId);
        if (parentOrgId != 0) {
            // The counterpart is the item with the same number as item, loaded for the parent
            // organization.
            DynamicObject parentItem = getParentCashflow(parentOrgId, item);
            check = check(item, parentItem, CheckType.ORG_SUPERIOR);
            if (check.getStatus() == Status.SUCCESS) {
                check = checkProperty(item, parentItem, SUB_SUP_ORG_CHECK, CheckType.ORG_SUPERIOR);
            }
            check.setCheckType(CheckType.ORG_SUPERIOR);
            if (check.getStatus() != Status.SUCCESS) {
                return check;
            }
        }

        if (!onlyCheckParent) {
            QFilter fenddate = new QFilter("enddate", "=", CashflowItemVersionUtil.getEndDate());
            QFilter forgid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", useOrgId);
            // Children are the items whose parent's masterid equals this item's masterid.
            QFilter fparent = new QFilter("parent.masterid", "=", item.getLong("masterid"));
            // 校验子级现金流量项目
            Map<Object, DynamicObject> subItems = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", SELECT_FIELD,
                new QFilter[] {fenddate, forgid, fparent});

            for (DynamicObject obj : subItems.values()) {
                // Argument order flips here: the child is the lower item, checked against the
                // current item. The current item may therefore not add dimensions or flags that
                // its children lack.
                check = check(obj, item, CheckType.CUR_SUBORDINATE);
                if (check.getStatus() == Status.SUCCESS) {
                    check = checkProperty(obj, item, SUB_SUP_ITEM_CHECK, CheckType.CUR_SUBORDINATE);
                }
                check.setCheckType(CheckType.CUR_SUBORDINATE);
                if (check.getStatus() != Status.SUCCESS) {
                    return check;
                }
            }

            // 校验下级组织项目
            List<Long> orgs = OrgServiceHelper.getAllSubordinateOrgs("10", Collections.singletonList(useOrgId), false);
            // Candidates are items created in subordinate organizations whose longnumber starts
            // with this item's longnumber and whose level is the same or one deeper.
            QFilter fcreorg = new QFilter("createorg", "in", orgs);
            QFilter fnumber = new QFilter("longnumber", "like", item.getString("longnumber") + "%");
            int level = item.getInt("level");
            QFilter flevel = new QFilter("level", "in", new Integer[] { level, level + 1 });
            Map<Object, DynamicObject> subOrgObjs = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", SELECT_FIELD,
                new QFilter[] { fenddate, fcreorg, fnumber, flevel });
            // 获取本级项目的下级组织项目
            Map<Long, Long> subOrgItemMasterIds = new HashMap<>(orgs.size());
            for (Map.Entry<Object, DynamicObject> entry : subOrgObjs.entrySet()) {
                DynamicObject subOrgItem = entry.getValue();
                if (subOrgItem.getString("number").equals(item.getString("number"))) {
                    subOrgItemMasterIds.put(subOrgItem.getLong("createorg_id"), subOrgItem.getLong("masterid"));
                }
            }
            // Skips every candidate from an organization whose same-number item has a different
            // masterid. It also skips a candidate at the same level with another number, or one
            // deeper that is not under this item's longnumber followed by "@". For example, with
            // longnumber 1001 at level 2, 1001@01 at level 3 is checked, while 10010 at level 2
            // and 10010@01 at level 3 are skipped.
            for (DynamicObject obj : subOrgObjs.values()) {
                Long subOrgItemMasterid = subOrgItemMasterIds.get(obj.getLong("createorg_id"));
                if ((subOrgItemMasterid != null && subOrgItemMasterid.compareTo(item.getLong("masterid")) != 0)
                    || (obj.getString("level").equals(item.getString("level")) && !obj.getString("number").equals(item.getString("number")))
                    || (obj.getInt("level") > item.getInt("level")
                    && !obj.getString("longnumber").startsWith(item.getString("longnumber") + "@"))) {
                    continue;
                }
                // Same-number items and their direct children in subordinate organizations are
                // checked as the lower side against this item.
                check = check(obj, item, CheckType.ORG_SUBORDINATE);
                if (check.getStatus() == Status.SUCCESS) {
                    check = checkProperty(obj, item, SUB_SUP_ORG_CHECK, CheckType.ORG_SUBORDINATE);
                }
                check.setCheckType(CheckType.ORG_SUBORDINATE);
                if (check.getStatus() != Status.SUCCESS) {
                    return check;
                }
            }
        }
        return check;
    }

    /**
     * Compares scalar fields by string value and reports the first field in checkField that
     * differs; the rule depends on checkType. A null parent passes.
     */
    protected CheckResult checkProperty(DynamicObject item, DynamicObject parent, List<String> checkField,
        CheckType checkType) {
        CheckResult result = new CheckResult();
        result.setStatus(Status.SUCCESS);
        if (parent == null) {
            return result;
        }
        String err = null;
        switch (checkType) {
            case CUR_SUPERIOR:
                for (String property : checkField) {
                    // Direction is enforced only when the upper item's direction is not "b"; with
                    // "b" above, any direction below is accepted.
                    if (property.equals("direction")) {
                        if (!parent.getString(property).equals("b") && !item.getString(property).equals(parent.getString(property))) {
                            err = String.format(ResManager.loadKDString("当前现金流量项目的属性值“%1$s”跟上级现金流量项目不一致。","CashflowPropertyCheck_14",
                                "fi-bd-common"), getPropetyName(property));
                            // This break leaves the field loop, not the switch, so only the first
                            // mismatch is reported.
                            break;
                        }
                    } else if (!item.getString(property).equals(parent.getString(property))) {
                        err = String.format(ResManager.loadKDString("当前现金流量项目的属性值“%1$s”跟上级现金流量项目不一致。","CashflowPropertyCheck_14",
                            "fi-bd-common"), getPropetyName(property));
                        break;
                    }
                }
                break;
            case ORG_SUPERIOR:
                // Across organizations upward, every listed field, direction included, must match
                // exactly.
                for (String property : checkField) {
                    if (!item.getString(property).equals(parent.getString(property))) {
                        err = String.format(ResManager.loadKDString("当前现金流量项目的“%1$s”属性值跟上级组织现金流量项目不一致。","CashflowPropertyCheck_15",
                            "fi-bd-common"), getPropetyName(property));
                        break;
                    }
                }
                break;
            // Here item is the child and parent is the current item, as passed from saveCheck.
            case CUR_SUBORDINATE:
                for (String property : checkField) {
                    if (property.equals("direction")) {
                        if (!parent.getString(property).equals("b") && !item.getString(property).equals(parent.getString(property))) {
                            err = String.format(ResManager.loadKDString("当前现金流量项目的属性值“%1$s”跟下级现金流量项目不一致。","CashflowPropertyCheck_16",
                                "fi-bd-common"), getPropetyName(property));
                            break;
                        }
                    } else if (!item.getString(property).equals(parent.getString(property))) {
                        err = String.format(ResManager.loadKDString("当前现金流量项目的属性值“%1$s”跟下级现金流量项目不一致。","CashflowPropertyCheck_16",
                            "fi-bd-common"), getPropetyName(property));
                        break;
                    }
                }
                break;
            case ORG_SUBORDINATE:
                for (String property : checkField) {
                    if (property.equals("direction")) {
                        if (!parent.getString(property).equals("b") && !item.getString(property).equals(parent.getString(property))) {
                            err = String.format(ResManager.loadKDString("当前现金流量项目的“%1$s”属性值跟下级组织现金流量项目不一致。","CashflowPropertyCheck_17",
                                "fi-bd-common"), getPropetyName(property));
                            break;
                        }
                    } else {
                        // Fields other than direction are compared only for the same-number
                        // counterpart, so a child item one level deeper in a subordinate
                        // organization is checked for direction only.
                        if (item.getString("number").equals(parent.getString("number")) && !item.getString(property).equals(parent.getString(property))) {
                            err = String.format(ResManager.loadKDString("当前现金流量项目的“%1$s”属性值跟下级组织现金流量项目不一致。","CashflowPropertyCheck_17",
                                "fi-bd-common"), getPropetyName(property));
                            break;
                        }
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + checkType);
        }
        // err stays null when nothing differs, which leaves the status at SUCCESS.
        if (StringUtils.isNotEmpty(err)) {
            result.setStatus(Status.PROPERTY_DIFF);
            result.setErrorMsg(err);
        }
        return result;
    }

    /**
     * Localized label for a field in the compare lists; any other name gives an empty label, which
     * leaves the message placeholder blank.
     */
    protected String getPropetyName(String property) {
        String name = "";
        switch (property) {
            case "direction":
                name = ResManager.loadKDString("现金流向","CashflowPropertyCheck_18","fi-bd-common");
                break;
            case "isprefit":
                name = ResManager.loadKDString("净利润","CashflowPropertyCheck_19","fi-bd-common");
                break;
            case "isscheduleitem":
                name = ResManager.loadKDString("附表项目","CashflowPropertyCheck_20","fi-bd-common");
                break;
            case "type":
                name = ResManager.loadKDString("项目类别","CashflowPropertyCheck_21","fi-bd-common");
                break;
            case "isdealactivity":
                name = ResManager.loadKDString("经营活动","CashflowPropertyCheck_22","fi-bd-common");
                break;
            case "isexchangerate":
                name = ResManager.loadKDString("汇率变动","CashflowPropertyCheck_23","fi-bd-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    public static CheckResult deleteCheck() {
        return null;
    }

}
