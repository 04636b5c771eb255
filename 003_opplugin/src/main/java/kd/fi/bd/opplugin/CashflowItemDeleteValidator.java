/*
 * Blocks deletion of cashflow item records (entity "gl_cashflowitem") by adding an error message
 * to each selected record that fails one of a fixed sequence of checks. validate calls prepareMap
 * once for the whole batch to learn, per creating organisation, which of the batch's master ids
 * are parents of items created in subordinate organisations, and which organisations hold them. It
 * then runs each record through the checks in order and stops at the first failure, so a record
 * gets at most one message. Several checks depend on the operation option variables
 * "versiondelete" and "useorg" and on the assign flag read from getOption(). getOrgNames turns
 * organisation ids into "name(number)" text for those messages.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.cfversion.CashflowItemOptionVarManager;
import kd.fi.bd.cfversion.CashflowPropertyCheck;
import kd.fi.bd.cfversion.CheckResult;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.Dates;

/**
 * 删除现金流量项目时，校验是否可删除，主要逻辑：<br/>
 * 1. 如果分配给下级组织使用，不能直接删除，需要先取消分配；<br/>
 * 2. 如果被下级组织个性化，需要先删除个性化数据；<br/>
 * 3. 如果存在凭证、初始化或余额数据，不能直接删除。<br/>
 * 4. 如果删除后不满足上下级管控校验，不能直接删除。<br/>
 */
public class CashflowItemDeleteValidator extends AbstractValidator {


    /**
     * Walks every selected record through checks in this order: latest version, version-table
     * routing, assignment to other organisations, customisation by subordinate organisations,
     * child items in subordinate organisations, existing business data, and finally control checks
     * against the previous version or the parent item. Each branch either adds one message and
     * ends that record, or falls through to the next check.
     */
    @Override
    public void validate() {

        // Keyed by a record's createorg_id: the master ids of the batch that are parents of items
        // created in that organisation's subordinate organisations.
        Map<Long, Set<Long>> org2ItemIds = new HashMap<>();
        // Keyed the same way: the ids of the subordinate organisations in which those child items
        // were created.
        Map<Long, Set<Long>> org2SubOrgIds = new HashMap<>();
        // Filled once before the loop, so the subordinate-item lookup costs one query per distinct
        // creating organisation rather than one per record.
        prepareMap(org2ItemIds, org2SubOrgIds);

        // In every branch below, each record receives at most one message, because every branch
        // that adds one either ends the if/else chain or uses continue.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            // id equal to masterid marks the initial (master) record of an item; any other id is a
            // later version of that master.
            long id = dyn.getLong("id");
            long masterId = dyn.getLong("masterid");
            long orgId = dyn.getLong("createorg_id");
            Date startDate = dyn.getDate("startdate");
            //如果存在版本，那么操作的数据一定是失效的，不是最新版本的数据则不允许删除
            //对于没有版本的数据，因为是最大结束日期，因此这里检查也是通过的
            //因此检查日期是否为初始日期的方式适用于版本不可用和版本可用两种场景
            if (CashflowItemVersionUtil.getEndDate().compareTo(dyn.getDate("enddate")) != 0) {
                // Reached when enddate differs from the maximum end date that
                // CashflowItemVersionUtil returns, so only the currently open record of an item
                // can pass this point.
                addErrorMessage(dataEntity, ResManager.loadKDString("不是最新版本记录，不允许删除，请刷新界面重试。",
                        "CashflowItemDeleteValidator_0", "fi-bd-opplugin"));
                //版本化删除的校验
            } else {
                // True only when the option holds "versiondelete" with the value "1", meaning the
                // delete was started from the version records.
                boolean isVersionDel = getOption().containsVariable("versiondelete")
                        && getOption().getVariableValue("versiondelete").equals("1");

                // With versioning on, a later version (id != masterId) may only be deleted through
                // a version delete.
                if (CashflowItemVersionUtil.isEnableVersion() && (!isVersionDel) && id != masterId) {
                    addMessage(dataEntity, ResManager.loadKDString("该项目已被版本化，请前往版本化记录表删除。",
                            "CashflowItemDeleteValidator_1", "fi-bd-opplugin"), ErrorLevel.Error);

                    //版本化删除
                } else if (isVersionDel && id == masterId) {
                    // A version delete must not remove the master record; that record is removed
                    // from the ordinary cashflow list.
                    addMessage(dataEntity, ResManager.loadKDString("现金流量项目的初始化版本，请前往现金流量列表删除。",
                            "CashflowItemDeleteValidator_2", "fi-bd-opplugin"), ErrorLevel.Error);
                } else {
                    // Precondition for every remaining check: the option must hold "useorg" as a
                    // decimal long, or Long.parseLong throws NumberFormatException.
                    long useOrg = Long.parseLong(getOption().getVariableValue("useorg"));
                    //强管控模式下数据默认分配给了使用组织，因此这里需要校验是否只分配给使用组织
                    if (CashflowItemVersionUtil.isEnableVersion() && id == masterId && useOrg == orgId
                            && CashflowItemVersionUtil.isAssignCtrlStrategy(dyn)) {
                        // Under the assignment control strategy the record is assigned to the
                        // using organisation itself, so that single assignment is allowed.
                        Set<Long> assignOrg = CashflowRelationFactory.get().queryAssignOrgIds(id);
                        // Passes when there is no assignment, or when the one assigned
                        // organisation is useOrg. For example, {useOrg} passes, while {useOrg,
                        // 2001} adds the error.
                        if (!assignOrg.isEmpty() && !(assignOrg.size() == 1 && assignOrg.iterator().next() == useOrg)) {
                            addMessage(dataEntity, ResManager.loadKDString("该项目已被分配给下级组织，请先取消分配。",
                                    "CashflowItemDeleteValidator_3", "fi-bd-opplugin"), ErrorLevel.Error);
                            // Skips the later checks so this record keeps a single message.
                            continue;
                        }
                    }
                    // The result is used again at the previous-version check below, so it is
                    // queried once per record, before the branch.
                    Set<Long> customizedOrgIds = CashflowRelationFactory.get().queryIndivisionOrgIds(id, null);
                    // Customisation blocks deletion of a master record here. For a later version
                    // it is only tested further down, against the previous version.
                    if (id == masterId && !customizedOrgIds.isEmpty()) {
                        String errTips = getOrgNames(customizedOrgIds);
                        addMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "请先删除下级核算组织该项目的个性化数据。（组织：%s）",
                                        "CashflowItemDeleteValidator_4", "fi-bd-opplugin"),
                                errTips), ErrorLevel.Error);
                    } else {
                        // Null when prepareMap found no child items under this creating
                        // organisation.
                        Set<Long> subAccts = org2ItemIds.get(orgId);
                        if (subAccts != null && subAccts.contains(masterId)) {
                            // Not null whenever subAccts is not null, because prepareMap fills
                            // both maps for the same key in the same row.
                            Set<Long> subOrgRange = org2SubOrgIds.get(orgId);
                            String errTips = getOrgNames(subOrgRange);
                            addMessage(dataEntity, String.format(ResManager.loadKDString(
                                            "请先删除下级核算组织该现金流量项目的下级。存在下级项目的组织为：%s。",
                                            "CashflowItemDeleteValidator_5",
                                            "fi-bd-opplugin"),
                                    errTips), ErrorLevel.Error);
                        } else if (CashflowItemCheckUtil.existsBizOnOrg(masterId, orgId, startDate)) {
                            // The check on business data uses the master id, the creating
                            // organisation and this record's start date.
                            addMessage(dataEntity, ResManager.loadKDString("当前现金流量项目存在凭证，初始化或余额数据，不允许删除。",
                                    "CashflowItemDeleteValidator_6", "fi-bd-opplugin"), ErrorLevel.Error);
                            //分配操作不做以下校验
                        } else if (!CashflowItemOptionVarManager.isAssign(getOption())) {
                            // The checks below do not run for an assign operation, and also not
                            // when any earlier check has failed.
                            if (id != masterId) {
                                //查找当前创建组织下的上一个版本
                                Optional<DynamicObject> preVersion = CashflowItemVersionUtil.findPreVersion(dyn, dyn.getLong("createorg_id"));
                                // With no earlier version under this creating organisation, the
                                // later version is accepted without further checks.
                                if (preVersion.isPresent()) {
                                    DynamicObject preDynObj = preVersion.get();
                                    //上一个版本已被下级组织个性化时不允许删除
                                    if (!customizedOrgIds.isEmpty()) {
                                        // Set when the previous version's own id appears among the
                                        // items that the customising organisations see under the
                                        // same number.
                                        boolean isCustom = false;
                                        // The DataSet is closed by try-with-resources even when
                                        // the loop leaves early through break.
                                        try (DataSet dataSet = CashflowRelationFactory.get().queryDataInfoByNumber(new ArrayList<>(customizedOrgIds),
                                                Collections.singletonList(preDynObj.getString("number")),
                                                "id")) {
                                            for (Row row : dataSet) {
                                                if (row.getLong("id") == preDynObj.getLong("id")) {
                                                    isCustom = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // Only a match on the previous version's id blocks
                                        // deletion; a customising organisation that holds only
                                        // other versions of the number does not.
                                        if (isCustom) {
                                            String errTips = getOrgNames(customizedOrgIds);
                                            addMessage(dataEntity, String.format(ResManager.loadKDString(
                                                            "请先删除下级核算组织该项目的个性化数据。（组织：%s）",
                                                            "CashflowItemDeleteValidator_4", "fi-bd-opplugin"),
                                                    errTips), ErrorLevel.Error);
                                            continue;
                                        }
                                    }
                                    //上一个版本不是使用组织创建时，若父项目由使用组织创建则不允许删除当前版本
                                    long _accCreateOrg = preDynObj.getLong("createorg_id");
                                    // When the previous version was not created by the using
                                    // organisation, deleting this version could leave a parent
                                    // owned by the using organisation with a child that it no
                                    // longer controls.
                                    if (_accCreateOrg != useOrg) {
                                        //获取当前版本的父项目
                                        DynamicObject parent = dyn.getDynamicObject("parent");
                                        if (parent != null) {
                                            // Reads the parent item from cache by id; the
                                            // comparison uses only the parent's createorg_id.
                                            DynamicObject prentItemObj = BusinessDataServiceHelper.loadSingleFromCache(parent.getLong("id"), "gl_cashflowitem");
                                            if (prentItemObj.getLong("createorg_id") == useOrg) {
                                                addMessage(dataEntity, String.format(ResManager.loadKDString("当前现金流量项目的版本化记录已经不可逆，请通过取消分配或在当前现金流量项目上版本化修改实现现金流量项目需求。",
                                                        "CashflowItemDeleteValidator_15", "fi-bd-opplugin")), ErrorLevel.Error);
                                                continue;
                                            }
                                        }
                                    }
                                    // Runs the save-time control checks on the previous version,
                                    // since that version becomes current once this one is removed.
                                    CashflowPropertyCheck check = new CashflowPropertyCheck();
                                    CheckResult result = check.saveCheck(preDynObj, false, Long.parseLong(getOption().getVariableValue("useorg")));
                                    if (result.getStatus() != CashflowPropertyCheck.Status.SUCCESS) {
                                        String msg = "";
                                        // Only the message template is chosen here. For any check
                                        // type not listed, msg stays empty, and String.format
                                        // yields an empty message.
                                        switch (result.getCheckType()) {
                                            case CUR_SUPERIOR:
                                                msg = ResManager.loadKDString("删除当前版本后，不满足当前组织核算维度上下级管控校验：%s",
                                                        "CashflowItemDeleteValidator_7", "fi-bd-opplugin");
                                                break;
                                            case ORG_SUPERIOR:
                                                msg = ResManager.loadKDString("删除当前版本后，不满足上级组织同一现金流量项目上下级管控校验：%s", "CashflowItemDeleteValidator_8", "fi-bd-opplugin");
                                                break;
                                            case CUR_SUBORDINATE:
                                                msg = ResManager.loadKDString("删除当前版本后，不满足下级组织同一现金流量项目上下级管控校验：%s",
                                                        "CashflowItemDeleteValidator_9", "fi-bd-opplugin");
                                                break;
                                            case ORG_SUBORDINATE:
                                                msg = ResManager.loadKDString("删除当前版本后，不满足分配现金流量项目的上下级管控校验：%s",
                                                        "CashflowItemDeleteValidator_10", "fi-bd-opplugin");
                                                break;
                                            default:
                                                break;
                                        }
                                        // The single %s in each template receives the detail text
                                        // from CheckResult.
                                        addMessage(dataEntity, String.format(msg, result.getErrorMsg()), ErrorLevel.Error);
                                    }
                                }
                            } else {
                                //主版本：有父项目且不是初始开始日期时，按父项目的上一个版本进行校验
                                DynamicObject parent = dyn.getDynamicObject("parent");
                                // Only a master record with a parent whose start date differs from
                                // the begin date goes on; a master at the begin date has no
                                // earlier parent version to fall back on.
                                if (parent != null && dyn.getDate("startdate").compareTo(CashflowItemVersionUtil.getBeginDate()) != 0) {
                                    String longNum = dyn.getString("longnumber");
                                    // Drops the last segment of the long number to get the
                                    // parent's long number, e.g. "1001@100101" gives "1001". A
                                    // long number without "@" makes lastIndexOf return -1, and
                                    // substring then throws.
                                    String number = longNum.substring(0, longNum.lastIndexOf("@"));
                                    //取当前版本的创建组织
                                    long userOrgId = dyn.getLong("createorg_id");
                                    //查询条件1:长编码以父项目长编码开头
                                    //查询条件2:不包含当前编号
                                    //查询条件3:只查询相同层级的节点
                                    //查询条件4:当前创建组织可用的数据
                                    QFilter fnum_like = new QFilter("longnumber", "like", number + "@%");
                                    // The like filter on number + "@%" together with the level
                                    // filter matches siblings at the same depth, and this filter
                                    // leaves the record itself out.
                                    QFilter fnum = new QFilter("number", "!=", dyn.getString("number"));
                                    QFilter flevel = new QFilter("level", "=", dyn.getInt("level"));
                                    // Limits the sibling search to data that the creating
                                    // organisation can use.
                                    QFilter forg = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", userOrgId);
                                    //是否存在同级的其他项目
                                    boolean isExistLeaf = QueryServiceHelper.exists("gl_cashflowitem", new QFilter[]{fnum_like, fnum, flevel, forg});
                                    //不存在同级项目时，校验父项目
                                    if (!isExistLeaf) {
                                        //查询父项目在当前创建组织下的各版本
                                        QFilter fnumber = new QFilter("number", "=", parent.getString("number"));
                                        // Only the parent's versions created by the same
                                        // organisation are compared, sorted by ascending start
                                        // date.
                                        QFilter fcreateOrg = new QFilter("createorg", "=", userOrgId);
                                        //按开始日期排序
                                        DynamicObjectCollection objects = QueryServiceHelper.query("CashflowItemDeleteValidator_validate",
                                                "gl_cashflowitem", "id, startdate",
                                                new QFilter[]{fnumber, fcreateOrg},
                                                "startdate");
                                        // Needs at least two parent versions; with fewer, no
                                        // earlier parent version exists, and the deletion passes.
                                        if (objects.size() >= 2) {
                                            //取倒数的第二条数据 通过它的范围与时间 检验是否可以删除当前版本
                                            CashflowPropertyCheck check = new CashflowPropertyCheck();
                                            // size()-2 is the second-latest parent version. With
                                            // versions starting at A < B < C, B is loaded.
                                            DynamicObject cashFlowItem = BusinessDataServiceHelper.loadSingle(objects.get(objects.size() - 2).getLong("id"), "gl_cashflowitem");
                                            // The check is run on that parent version, which
                                            // governs once this record is gone.
                                            CheckResult result = check.saveCheck(cashFlowItem, true, Long.parseLong(getOption().getVariableValue("useorg")));
                                            if (result.getStatus() != CashflowPropertyCheck.Status.SUCCESS) {
                                                String msg = "";
                                                switch (result.getCheckType()) {
                                                    case CUR_SUPERIOR:
                                                        msg = ResManager.loadKDString("删除当前版本后，上级现金流量项目“%1$s”"
                                                                        + " 不满足当前组织核算维度上下级管控校验：%2$s",
                                                                "CashflowItemDeleteValidator_11", "fi-bd-opplugin");
                                                        break;
                                                    case ORG_SUPERIOR:
                                                        msg = ResManager.loadKDString("删除当前版本后，上级现金流量项目“%1$s”"
                                                                + "不满足上级组织同一现金流量项目上下级管控校验：%2$s", "CashflowItemDeleteValidator_12", "fi-bd-opplugin");
                                                        break;
                                                    case CUR_SUBORDINATE:
                                                        msg = ResManager.loadKDString("删除当前版本后，上级现金流量项目“%1$s ”不满足下级组织同一现金流量项目上下级管控校验：%2$s",
                                                                "CashflowItemDeleteValidator_13", "fi-bd-opplugin");
                                                        break;
                                                    case ORG_SUBORDINATE:
                                                        msg = ResManager.loadKDString("删除当前版本后，上级现金流量项目“%1$s” 不满足分配现金流量项目的上下级管控校验：%2$s",
                                                                "CashflowItemDeleteValidator_14", "fi-bd-opplugin");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // %1$s receives the parent's number and %2$s the
                                                // detail text; with an unlisted check type, msg is
                                                // empty and so is the message.
                                                addMessage(dataEntity, String.format(msg, parent.getString("number"), result.getErrorMsg()), ErrorLevel.Error);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Builds comma-separated "name(number)" text for the given organisation ids. Collecting into a
     * set drops duplicates, and the order of the entries is not fixed.
     */
    private String getOrgNames(Set<Long> subOrgRange) {
        DynamicObjectCollection qryResult = QueryServiceHelper.query("bos_org",
                "number,name", new QFilter[]{new QFilter("id", "in",
                        subOrgRange)});
        Set<String> orgInfos = qryResult.stream()
                .map(d -> d.getString("name") + "(" + d.getString("number") + ")")
                .collect(Collectors.toSet());
        // With no matching organisations, the join returns an empty string.
        String errTips = String.join(",", orgInfos);
        return errTips;
    }

    /**
     * Fills both maps passed in, keyed by each distinct createorg_id in the batch. Each key gets
     * one entry only if a subordinate organisation holds an item whose parent master id belongs to
     * the batch.
     */
    private void prepareMap(Map<Long, Set<Long>> org2ItemIds, Map<Long, Set<Long>> org2SubOrgIds) {
        // Sets remove duplicates, so toMap below never meets a repeated key, and each organisation
        // is queried only once.
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        Set<Long> mids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            orgIds.add(dataEntity.getLong("createorg_id"));
            mids.add(dataEntity.getLong("masterid"));
        }
        // One lookup per distinct creating organisation returns the list of its subordinate
        // organisations.
        Map<Long, List<Long>> subMap = orgIds.stream().collect(Collectors.toMap(x -> x,
                x -> OrgUnitServiceHelper.getAllSubordinateOrgs(10L, Collections.singletonList(x), true)));
        for (Map.Entry<Long, List<Long>> entry : subMap.entrySet()) {
            long orgId = entry.getKey();
            List<Long> subOrgIds = entry.getValue();
            QFilter fcrateOrg = new QFilter("createorg", "in", subOrgIds);
            // Compares against the master ids of the whole batch, not only of records created by
            // this organisation. validate then tests membership for each record's own master id.
            QFilter fmid = new QFilter("parent.masterid", "in", mids);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("CashflowItemDeleteValidator#prepareMap",
                    "gl_cashflowitem", "id,createorg,parent.masterid",
                    new QFilter[]{fcrateOrg, fmid}, null)) {
                for (Row row : dataSet) {
                    // The key is created only when a row exists, so organisations without child
                    // items stay absent, and validate sees null for them.
                    Set<Long> itemIdsSet = org2ItemIds.computeIfAbsent(orgId,
                            k -> new HashSet<>());
                    itemIdsSet.add(row.getLong("parent.masterid"));

                    // Collects the creating organisation of every matched child item, and
                    // getOrgNames names them in the error message.
                    Set<Long> subOrgIdsSet = org2SubOrgIds.computeIfAbsent(orgId,
                            k -> new HashSet<>());
                    subOrgIdsSet.add(row.getLong("createorg"));
                }
            }
        }
    }

    private boolean checkVersionDates(List<Tuple<Date, Date>> versionDates) {
        if (CollectionUtils.isEmpty(versionDates)) {
            return true;
        }
        for (int i = 0; i < versionDates.size(); i++) {
            Tuple<Date, Date> curVersionDates = versionDates.get(i);
            for (int j = 0; j < versionDates.size() && j != i; j++) {
                Tuple<Date, Date> oneDates = versionDates.get(j);
                //判断日期是否存在重叠部分
                if (curVersionDates.item1.compareTo(oneDates.item2) < 0
                        || curVersionDates.item2.compareTo(oneDates.item1) < 0) {
                    return false;
                }
            }
        }
        //判断是否首尾相连
        Collections.sort(versionDates, new Comparator<Tuple<Date, Date>>() {
            @Override
            public int compare(Tuple<Date, Date> o1, Tuple<Date, Date> o2) {
                return o1.item1.compareTo(o2.item1);
            }
        });
        if (Dates.notEquals(versionDates.get(0).item1, CashflowItemVersionUtil.getBeginDate(), true)) {
            return false;
        }
        if (Dates.notEquals(versionDates.get(versionDates.size() - 1).item2, CashflowItemVersionUtil.getEndDate(),
                true)) {
            return false;
        }
        for (int i = 1; i < versionDates.size(); i++) {
            Tuple<Date, Date> previsouDate = versionDates.get(i - 1);
            Tuple<Date, Date> curDate = versionDates.get(i);
            if (Dates.notEquals(previsouDate.item2, curDate.item1, true)) {
                return false;
            }
        }
        return true;
    }
}
