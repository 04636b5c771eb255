package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;

public class AccountViewSaveValidator extends AbstractValidator {
    protected Map<Long, List<Long>> porgsMap = new HashMap<>();
    private Map<Long, Map<Long, List<Map<String, String>>>> acctsMap = new HashMap<>();
    private String checkOrgControllevel(DynamicObject account, Map<Long, DynamicObject> dataEntitiesMap, Map<Object, DynamicObject> parentMaps,
        Object acctsInDB, boolean isEdit) {
        boolean isFromRepairOrAssignOp = AccountVersionOpVars.isFromRepairOrAssignView(getOption());
        long parentId = account.getLong("parent_id");
        long masterid = account.getLong("masterid");
        long useorgId = account.getLong("useorg_id");
        long accounttableId = account.getLong("accounttable_id");
        long tableOrgId = account.getDynamicObject("accounttable").getLong("org_id");
        boolean isallowca = account.getBoolean("isallowca");
        int controllevel = Integer.parseInt(account.getString("orgcontrollevel"));
        Map<String, String> ctrlAcct = null;
        boolean isAssign = this.getOption().containsVariable("isassign");
        // Edits and assignments only recheck the allow-company-add flag and the control level, and
        // only when one of them changed; the creation rules below never run for them.
        if (isEdit || isAssign) {
            Iterable<IDataEntityProperty> it = account.getDataEntityState().getBizChangedProperties();
            boolean checkFlag = false;
            for (IDataEntityProperty iDataEntityProperty : it) {
                String changeKey = iDataEntityProperty.getName();
                if (changeKey.equals("isallowca") || changeKey.equals("orgcontrollevel")) {
                    checkFlag = true;
                    break;
                }
            }
            if (checkFlag) {
                long id = account.getLong("id");
                // acctsInDB must be a map keyed by account id that holds this account, or reading
                // isallowca on the stored row fails.
                DynamicObject acctInDB = ((Map<Long, DynamicObject>) acctsInDB).get(id);
                boolean isallowcaDB = acctInDB.getBoolean("isallowca");
                // The upper-org and parent checks run only when the flag is switched on; switching
                // it off is never blocked here.
                if (isallowca && !isallowcaDB) {
                    cacheAccts(this.acctsMap, useorgId, accounttableId);
                    ctrlAcct = getCtrlAcct(this.acctsMap, accounttableId, useorgId, account.getString("number"));
                    if (ctrlAcct != null) {
                        boolean ctrlIsallowca = Boolean.parseBoolean(ctrlAcct.get("isallowca"));
                        if (!ctrlIsallowca && !isFromRepairOrAssignOp) {
                            return ResManager.loadKDString("上级组织不勾选允许公司增加下级科目时，下级组织也不能勾选。",
                                "AccountViewSaveValidator_22", "fi-bd-opplugin");
                        }
                    }
                    if (parentId != 0L) {
                        // The parent is looked up in parentMaps first and then among the entities
                        // being saved in this batch, so a parent created in the same save is still
                        // found.
                        DynamicObject parent =
                            parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
                        if (parent != null) {
                            boolean pisallowca = (boolean)parent.getBoolean("isallowca");
                            if (!pisallowca && !isFromRepairOrAssignOp) {
                                return ResManager.loadKDString("上级科目不勾选允许公司增加下级科目时，下级科目也不能勾选。",
                                    "AccountViewSaveValidator_23", "fi-bd-opplugin");
                            }
                        }
                    }
                }
                int controllevelDB = Integer.parseInt(acctInDB.getString("orgcontrollevel"));
                // Lowering the control level is checked against the upper org's same-numbered
                // account and the parent; raising it is checked against subordinate orgs and
                // sub-accounts instead.
                if (controllevel < controllevelDB) {
                    cacheAccts(this.acctsMap, useorgId, accounttableId);
                    ctrlAcct = getCtrlAcct(this.acctsMap, accounttableId, useorgId, account.getString("number"));
                    if (ctrlAcct != null) {
                        int ctrlcontrollevel = Integer.parseInt(ctrlAcct.get("orgcontrollevel"));
                        if (controllevel < ctrlcontrollevel) {
                            return ResManager.loadKDString("当前组织科目的控制级次必须大于等于上级组织该科目的控制级次。",
                                "AccountViewSaveValidator_141", "fi-bd-opplugin");
                        }
                    }
                    if (parentId != 0L) {
                        DynamicObject parent =
                            parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
                        if (parent != null) {
                            int pcontrollevel = Integer.parseInt(parent.getString("orgcontrollevel"));
                            if (controllevel < pcontrollevel) {
                                return ResManager.loadKDString("当前科目的控制级次必须大于等于上级科目的控制级次。",
                                    "AccountViewSaveValidator_142", "fi-bd-opplugin");
                            }
                        }
                    }
                } else if(controllevel > controllevelDB) {
                    // Raising the level is blocked when a subordinate org or sub-account has a lower level
                    List<Long> subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, true);
                    boolean exist = false;
                    try(DataSet ds = BDUtil.getAllSubAccts(account, new HashSet<>(subOrgIds))) {
                        for (Row row : ds) {
                            // The account itself is among the returned rows and must not be
                            // compared with its own new level.
                            if (row.getLong("id") == account.getLong("id")) {
                                continue;
                            }
                            if (controllevel > Integer.parseInt(row.getString("controllevel"))) {
                                exist = true;
                                break;
                            }
                        }
                    }
                    if(exist) {
                        return ResManager.loadKDString("当前科目控制级次必须小于等于下级组织和下级科目的控制级次。",
                            "AccountViewSaveValidator_155", "fi-bd-opplugin");
                    }
                }
            }
            // An empty string means the account passed; any other value is the message to report.
            return "";
        }
        // A level-one account with no master may be created only by the organization that owns the
        // account table; accounts with a parent or a master skip this rule.
        if (useorgId != tableOrgId && masterid == 0L && parentId == 0L) {
            return ResManager.loadKDString("一级科目只能由科目表的创建组织创建。", "AccountViewSaveValidator_17",
                "fi-bd-opplugin");
        }
        if (parentId != 0L) {
            DynamicObject parent =
                parentMaps.get(parentId) == null ? dataEntitiesMap.get(parentId) : parentMaps.get(parentId);
            if (parent != null) {
                cacheAccts(this.acctsMap, useorgId, accounttableId);
                ctrlAcct = getCtrlAcct(this.acctsMap, accounttableId, useorgId, parent.getString("number"));
                if (ctrlAcct != null) {
                    // The flag comes from the parent, not from ctrlAcct; ctrlAcct only decides
                    // whether an upper-org account exists and supplies its number and control
                    // level.
                    boolean ctrlIsallowca = parent.getBoolean("isallowca");
                    if (!ctrlIsallowca) {
                        return String.format(
                            ResManager.loadKDString("上级组织%s科目勾选了'不允许下级组织增加科目'选项，下级组织不允许增加该科目的下级科目。",
                                "AccountViewSaveValidator_139", "fi-bd-opplugin"),
                            ctrlAcct.get("number"));
                    }
                    int ctrlOrgcontrollevel = Integer.parseInt(ctrlAcct.get("orgcontrollevel"));
                    int level = account.getInt("level");
                    // A new account at or above the upper org's control level falls inside the
                    // range that org controls, e.g. control level 2 rejects levels 1 and 2 and
                    // admits level 3.
                    if (level <= ctrlOrgcontrollevel) {
                        return String.format(
                            ResManager.loadKDString("上级组织%1$s科目控制到%2$d级，当前科目级次为%3$d，不允许新增。",
                                "AccountViewSaveValidator_19", "fi-bd-opplugin"),
                            ctrlAcct.get("number"), Integer.parseInt(ctrlAcct.get("orgcontrollevel")),
                            account.getInt("level"));
                    }
                }
                if (!isAssign) {
                    int level = account.getInt("level");
                    // porgsMap must already hold the parent orgs for useorgId; a missing entry
                    // passes null to the "in" filter.
                    List<Long> porgIds = this.porgsMap.get(useorgId);
                    QFilter forgId = new QFilter("org", "in", porgIds);
                    QFilter facctTableId = new QFilter("accounttable", "=", accounttableId);
                    // The prefix match on longnumber limits both queries to accounts under the
                    // same parent.
                    QFilter fnumber = QFilter.like("longnumber", parent.getString("longnumber") + "%");
                    QFilter flevel = new QFilter("level", "=", level);
                    DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "id",
                        new QFilter[] {forgId, fnumber, flevel, facctTableId});
                    if (Objects.nonNull(dyn)) {
                        return String.format(ResManager.loadKDString("上级“组织”创建了%s级“科目”，当前“组织”不能再创建同级次“科目”。",
                            "AccountViewSaveValidator_173", "fi-bd-opplugin"), level, level);
                    }
                    List<Long> subOrgIds = BDUtil.getAllSubordinateOrgs(useorgId, false);
                    // getAllSubordinateOrgs is called with false here, so the current org is added
                    // to split its own numbers from those of lower orgs below.
                    subOrgIds.add(useorgId);
                    DataSet subOrgDs = BatchProcessUtil.batchQueryDataSet(subOrgIds, (batchOrgs) -> {
                        String algoKey = this.getClass() + ".add";
                        DataSet datas = QueryServiceHelper.queryDataSet(algoKey, "bd_accountview", "number,org.id",
                            new QFilter[] {new QFilter("org", "in", batchOrgs), fnumber, flevel, facctTableId}, null);
                        return datas;
                    });
                    // Numbers found only in subordinate orgs mean a lower org already created this level
                    Set<String> mid1 = new HashSet<>(10);
                    Set<String> mid2 = new HashSet<>(10);
                    for (Row row : subOrgDs) {
                        if (row.getLong("org.id") == useorgId) {
                            mid1.add(row.getString("number"));
                        } else {
                            mid2.add(row.getString("number"));
                        }
                    }
                    // A number that exists both here and in a lower org is ignored; only a number
                    // found solely in a lower org blocks creating an account of this level.
                    mid2.removeAll(mid1);
                    if (!mid2.isEmpty()) {
                        return String.format(ResManager.loadKDString("下级组织创建了%s级科目，当前组织不能再创建同级次科目。",
                            "AccountViewSaveValidator_110", "fi-bd-opplugin"), level, level);
                    }
                    boolean pisallowca = (boolean)parent.getBoolean("isallowca");
                    int pcontrollevel = Integer.parseInt(parent.getString("orgcontrollevel"));
                    // Repair and assign-view operations may set the flag even when the parent does
                    // not allow it.
                    if ((!isFromRepairOrAssignOp && (!pisallowca && isallowca))) {
                        return ResManager.loadKDString("上级科目不允许公司增加下级科目时，下级科目也不允许。",
                            "AccountViewSaveValidator_20", "fi-bd-opplugin");
                    }
                    // The control-level comparison with the parent applies only when both parent
                    // and account allow company additions.
                    if (pisallowca && (isallowca && controllevel < pcontrollevel)) {
                        return ResManager.loadKDString("上级科目控制级次必须小于等于下级科目的控制级次。",
                            "AccountViewSaveValidator_140", "fi-bd-opplugin");
                    }
                }
            }
        }
        return "";
    }
    /**
     * Collects the number column of every row in the order the data set returns them; duplicates
     * are kept.
     */
    private List<String> getNumber(DataSet ds) {
        List<String> list = new ArrayList<String>(10);
        for (Row row : ds) {
            list.add(row.getString("number"));
        }
        return list;
    }

    /**
     * fieldKeys and fieldNames are parallel arrays; an index in one must name the same field in
     * the other.
     */
    private static String[] fieldKeys = new String[] {"acnotice", "ischangecurrency", "bw", "isqty"};
    private static String[] fieldNames = new String[] {
        ResManager.loadKDString("往来通知", "AccountViewSaveValidator_26", "fi-bd-opplugin"),
        ResManager.loadKDString("期末调汇", "AccountViewSaveValidator_27", "fi-bd-opplugin"),
        ResManager.loadKDString("表外科目", "AccountViewSaveValidator_28", "fi-bd-opplugin"),
        ResManager.loadKDString("数量核算", "AccountViewSaveValidator_29", "fi-bd-opplugin")};
    /**
     * entryFields and entryFieldNames are parallel arrays in the same way and must stay the same
     * length.
     */
    protected static String[] entryFields = new String[] {"isrequire", "isdetail", "enaccheck"};
    private static String[] entryFieldNames = new String[] {ResManager.loadKDString("必录", "AccountViewSaveValidator_30", "fi-bd-opplugin"),
        ResManager.loadKDString("明细", "AccountViewSaveValidator_31", "fi-bd-opplugin"),
        ResManager.loadKDString("往来核算", "AccountViewSaveValidator_32", "fi-bd-opplugin")};

    private static final String ITEMCHECK_SUB = "SUB";
    private static final String ITEMCHECK_PAR = "PAR";
}
