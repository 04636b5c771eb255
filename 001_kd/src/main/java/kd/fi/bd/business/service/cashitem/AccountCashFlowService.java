/*
 * Works out, for each accounting org and one account table, which preset cash flow item relations
 * (account long number, dc, assgrp) that org should apply. It also builds new preset records by
 * cloning existing ones. The Set overload splits large org sets into batches of 1000 and passes
 * each batch to the List overload. That overload loads the presets created by each org and its
 * superior orgs and groups them by cash flow item group long number. It then adds a superior's
 * group only when the org lacks that group and may use a cash flow item with that long number;
 * getOrgItemLongnumber supplies that set from either the old or the new use-org model. The two
 * create methods each clone a given record and give the clone a fresh id.
 */
package kd.fi.bd.business.service.cashitem;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.ext.version.BaseDataOrgRelExtService;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.business.vo.PresetCashFlowItemRelation;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.DebugTrace;

/**
 * Holds no state: every method is static and only the logger is shared.
 */
public class AccountCashFlowService {

    private static final Log LOG = LogFactory.getLog(AccountCashFlowService.class);

    /**
     * query accountcashItemRel by orgIds
     * @param orgIdSet use org ids
     * @param accountTableId account system Id
     * @return cash item rel map
     */
    public static Map<Long, Set<PresetCashFlowItemRelation>> batchGetAccountCashItemRel(Set<Long> orgIdSet, long accountTableId) {

        Map<Long, Set<PresetCashFlowItemRelation>> relMap = new HashMap<>(8);
        long tick = System.currentTimeMillis();
        try {

            // A list is needed for subList batching, and copying it leaves the caller's set
            // untouched.
            List<Long> orgList = new ArrayList<>(orgIdSet);

            // 分批处理
            if (orgList.size() > 1000) {
                // Ceiling division: 2500 orgs give (2500 + 999) / 1000 = 3 batches, covering
                // 0-999, 1000-1999 and 2000-2499 through the Math.min bound below.
                int count = (orgList.size() + 999) / 1000;
                for (int i = 0; i < count; i++) {

                    List<Long> batchOrg = orgList.subList(i * 1000, Math.min(orgList.size(), (i + 1) * 1000));

                    // Passing a List selects the overload that runs the queries; all batch results
                    // are merged into one map, and later batches overwrite equal keys.
                    Map<Long, Set<PresetCashFlowItemRelation>> presetCFRelationMap = batchGetAccountCashItemRel(batchOrg, accountTableId);
                    if (!CollectionUtils.isEmpty(presetCFRelationMap)) {
                        relMap.putAll(presetCFRelationMap);
                    }
                }
            } else {

                Map<Long, Set<PresetCashFlowItemRelation>> presetCFRelationMap = batchGetAccountCashItemRel(orgList, accountTableId);
                if (!CollectionUtils.isEmpty(presetCFRelationMap)) {
                    relMap.putAll(presetCFRelationMap);
                }
            }
        } finally {
            // 调试跟踪相关信息
            if (DebugTrace.enable()) {
                // This runs in finally, so the elapsed time is logged even when a batch throws,
                // but only while debug tracing is on.
                LOG.info("batchGetAccountCashItemRel_cost: {}, accTableId: {}, orgIds: {}", System.currentTimeMillis() - tick, accountTableId, orgIdSet);
            }
        }
        return relMap;
    }


    /**
     * query accountcashItemRel by orgIds
     * @param orgIds use org ids
     * @param accountTableId account system Id
     * @return cash item rel map
     */
    public static Map<Long, Set<PresetCashFlowItemRelation>> batchGetAccountCashItemRel(List<Long> orgIds, long accountTableId) {

        Map<Long, Set<PresetCashFlowItemRelation>> relMap = new HashMap<>(8);

        // 核算组织上级组织信息collection
        Map<Long, List<Long>> superOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("10", new ArrayList<>(orgIds));

        // superOrgMap maps each org to its superior org ids, and its keys drive the final loop, so
        // only orgs returned as keys get an entry in the result.
        Collection<List<Long>> collection = superOrgMap.values();
        Set<Long> supOrgs = new HashSet<>(collection.size());

        // A superior shared by several orgs collapses into one set entry, so each creating org is
        // queried once.
        collection.forEach(supOrgs::addAll);
        // 添加本级组织
        supOrgs.addAll(superOrgMap.keySet());

        // Only presets created by this org set for the given account table are loaded.
        QFilter orgFilter = new QFilter("createorg", "in", supOrgs);
        orgFilter.and(new QFilter("accounttable", "=", accountTableId));

        // query able cashflow item by current org and its superior orgs
        Map<Long/*orgId*/,
                Map<String/*cfiLongNum*/, List<PresetCashFlowItemRelation>>> info = new HashMap<>();

        // Selecting entryentity fields returns one row per entry, so a preset with several entries
        // gives several rows with the same createorg and group.
        DynamicObjectCollection cashFlowItems = QueryServiceHelper.query(
                "AccountCashFlowService#queryAccountCashItemRel",
                "gl_presetcashflowitem",
                "id,createorg,group.longnumber,entryentity.account.longnumber,entryentity.dc,entryentity.assgrp_id",
                orgFilter.toArray(),
                "");

        Map<String/*key*/, PresetCashFlowItemRelation> existPresetCFRelMap = new HashMap<>(8);

        // 借助相同的group 来判断，手工录入的现金流量账户的上下级关系
        for (DynamicObject dynamicObject : cashFlowItems) {

            long orgId = dynamicObject.getLong("createorg");
            String groupNumber = dynamicObject.getString("group.longnumber");

            // A missing per-org map is created here and stored by the put at the end of the loop
            // body.
            Map<String, List<PresetCashFlowItemRelation>> curOrgItemInfoMap = info.get(orgId);
            if (curOrgItemInfoMap == null) {
                curOrgItemInfoMap = new HashMap<>(8);
            }

            // check by assgrp dc account longnumber
            Long assgrp = dynamicObject.getLong("entryentity.assgrp_id");
            String dc = dynamicObject.getString("entryentity.dc");
            String accLongNumber = dynamicObject.getString("entryentity.account.longnumber");

            // The key joins assgrp, dc and account long number, in that order, with '*' between
            // them.
            String key = buildKey(new Object[]{assgrp, dc, accLongNumber});

            PresetCashFlowItemRelation cashFlowItemRelation = existPresetCFRelMap.get(key);
            if (!existPresetCFRelMap.containsKey(key)) {
                cashFlowItemRelation = new PresetCashFlowItemRelation(accLongNumber, dc, assgrp);
            }

            // Relations are grouped by the group long number of their preset; a whole group is the
            // unit that is inherited from superiors below.
            curOrgItemInfoMap.computeIfAbsent(groupNumber,
                    k -> new ArrayList<>(8)).add(cashFlowItemRelation);
            info.put(orgId, curOrgItemInfoMap);
        }

        // get currently available org cashitem longnumber info
        Map<Long, Set<String>> useLongNumberMap = getOrgItemLongnumber(orgIds);

        // loop current org's parent org, compute that used relational information
        for (Map.Entry<Long, List<Long>> supOrgMap : superOrgMap.entrySet()) {

            long currOrg = supOrgMap.getKey();
            // Working on a copy means that appending the org itself leaves superOrgMap unchanged.
            List<Long> superOrgIds = new ArrayList<>(supOrgMap.getValue());

            // add current org id
            superOrgIds.add(currOrg);

            // When the org has its own presets, this is the same map stored in info, so groups
            // inherited below are also written into info for this org.
            Map<String/*cfiLongNum*/, List<PresetCashFlowItemRelation>> currPresetCashFlowMap = info.get(currOrg);
            if (CollectionUtils.isEmpty(currPresetCashFlowMap)) {
                // An org without presets starts empty and can receive only inherited groups.
                currPresetCashFlowMap = new HashMap<>(8);
            }

            // These are the long numbers of cash flow items this org may use; an org absent from
            // the lookup can inherit nothing.
            Set<String> currUseLongNumbers = useLongNumberMap.getOrDefault(currOrg, Collections.emptySet());

            // The loop walks from the end of the list, so the org itself comes first and adds
            // nothing, then superiors from the last listed to the first. The first org to supply a
            // group wins, because containsKey skips that group afterwards. Example: the org has
            // group 02, superior P has 01 and 02, and the org may use both; the result holds the
            // org's own 02 plus P's 01.
            for (int i = superOrgIds.size() - 1; i >= 0; i--) {

                // loop super org data
                Map<String/*cfiLongNum*/, List<PresetCashFlowItemRelation>> superPresetItemMap = info.get(superOrgIds.get(i));
                if (CollectionUtils.isEmpty(superPresetItemMap)) {
                    continue;
                }
                for (Map.Entry<String/*cfiLongNum*/, List<PresetCashFlowItemRelation>> entry : superPresetItemMap.entrySet()) {

                    String cfiLongNum = entry.getKey();

                    // 如果当前组织没有该现金流量项目分组 且 当前组织可用，则添加
                    if (!currPresetCashFlowMap.containsKey(cfiLongNum) &&
                            currUseLongNumbers.contains(cfiLongNum)) {
                        // The org's own groups are kept whether or not their long number is
                        // usable; only inherited groups are checked against currUseLongNumbers.
                        currPresetCashFlowMap.computeIfAbsent(cfiLongNum, k -> new ArrayList<>(8)).addAll(entry.getValue());
                    }
                }
            }
            // 合并结果集
            Set<PresetCashFlowItemRelation> result = new HashSet<>(8);
            // All groups are flattened into one set; duplicates collapse only as far as
            // PresetCashFlowItemRelation equality allows.
            currPresetCashFlowMap.values().forEach(result::addAll);

            relMap.put(currOrg, result);
        }
        return relMap;
    }

    private static String buildKey(Object[] field) {
        return StringUtils.join(field, "*");
    }

    /**
     * get currently available orgs all cashflowitem longnumber info
     * @param orgIds org id list
     * @return result map
     */
    private static Map<Long, Set<String>> getOrgItemLongnumber(List<Long> orgIds) {

        // This filter selects the gl_cashflowitem records available to these orgs, and
        // queryPrimaryKeys below returns their ids.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", new ArrayList<>(orgIds), true);
        // 核算组织可用的现金流量项目信息
        Map<Long /* org id */, Set<String> /* CashFlow item longnumber */> useLongNumberMap = new HashMap<>(8);

        List<Object> useCashFlowItems = QueryServiceHelper.queryPrimaryKeys(
                "gl_cashflowitem",
                orgFilter.toArray(),
                null, -1);

        // With no usable item, every org is left out of the map, and callers read that as an empty
        // set.
        if (CollectionUtils.isEmpty(useCashFlowItems)) {
            return useLongNumberMap;
        }

        // 判断是否是老的使用组织模式，所有信息都从老的使用组织模式查询
        if (!CashflowItemVersionUtil.isNewModel("gl_cashflowitem")) {
            // query based old model
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Old model: the _u table lists use orgs per item, so joining on fdataid yields one
            // row per item and use org, limited to both the usable ids and the requested orgs.
            sqlBuilder.append("select flongnumber,fuseorgid from t_gl_cashflowitem a inner join ");
            sqlBuilder.append(" t_gl_cashflowitem_u b on a.fid = b.fdataid where ");
            sqlBuilder.appendIn(" a.fid ", useCashFlowItems).append(" and ");
            sqlBuilder.appendIn(" b.fuseorgid ", orgIds.toArray());

            try (DataSet dataSet = DB.queryDataSet("AccountCashFlowService.getOrgItemLongnumber", DBRoute.of("fi"), sqlBuilder)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Rows for the same use org gather their long numbers into one set.
                    useLongNumberMap.computeIfAbsent(row.getLong("fuseorgid"), k -> new HashSet<>(8)).add(row.getString("flongnumber"));
                }
            }
        } else {
            // query based new model
            // query item longnumbers
            Map<Long /*item id*/, String /*number*/> idAndNumber = new HashMap<>(16);
            SqlBuilder sqlBuilder = new SqlBuilder();

            // New model: only long numbers are read here; use orgs come from the relation service
            // below.
            sqlBuilder.appendIn("select fid,flongnumber from t_gl_cashflowitem where fid ", useCashFlowItems);
            try (DataSet dataSet = DB.queryDataSet("getOrgItemLongnumber", DBRoute.of("gl"), sqlBuilder)) {
                for (Row row : dataSet) {
                    // save map info
                    idAndNumber.put(row.getLong("fid"), row.getString("flongnumber"));
                }
            }
            // When none of the ids matched a row, there is nothing to relate to orgs, so the empty
            // map is returned.
            if (CollectionUtils.isEmpty(idAndNumber)) {
                return useLongNumberMap;
            }

            // 查询现金流量可用组织信息
            Map<Long /*item id*/, Set<Long> /*org id*/> dataOrgRelation = new HashMap<>(idAndNumber.size());
            // Item ids are sent in batches of 500; for example, 1200 ids give calls of 500, 500
            // and 200, and the results are merged into dataOrgRelation.
            BaseDataOrgRelExtService service = new BaseDataOrgRelExtService("gl_cashflowitem");

            // 现金流量项目分批次处理
            Lists.partition(new ArrayList<>(idAndNumber.keySet()), 500)
                    .forEach(itemIds -> dataOrgRelation.putAll(service.getDataOrgRelation(itemIds)));

            // 核算组织 集合
            Set<Long> orgIdSet = new HashSet<>(orgIds);

            // The relation may name orgs outside the request; the orgIdSet check drops them.
            for (Map.Entry<Long /*item id*/, Set<Long> /*org id*/> entry : dataOrgRelation.entrySet()) {
                for (Long useOrgId : entry.getValue()) {
                    // 如果在核算组织集合内，则填充当前核算组织使用的现金流量项目信息
                    if (orgIdSet.contains(useOrgId)) {
                        useLongNumberMap.computeIfAbsent(useOrgId, k -> new HashSet<>(8)).add(idAndNumber.get(entry.getKey()));
                    }
                }
            }
        }
        return useLongNumberMap;
    }

    /**
     * new preset cash item relation
     * @param dynamicObject exist before relation
     * @param accountTableId new accountTable system Id
     * @return new rel
     */
    public static DynamicObject newPresetCashItem(DynamicObject dynamicObject, long accountTableId) {

        // The clone keeps the source's field values; only the account table and id are replaced
        // below.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject newAccCashFlowItemRel = (DynamicObject) cloneUtils.clone(dynamicObject);

        // The account table is loaded once per thread cache under its id, so cloning many records
        // for the same table reuses one object.
        DynamicObject tableDyn = (DynamicObject) ThreadCache.get(accountTableId,
                () -> BusinessDataServiceHelper.loadSingleFromCache(accountTableId, "bd_accounttable"), true);
        newAccCashFlowItemRel.set("accounttable", tableDyn);
        // A new long id for gl_presetcashflowitem means the clone does not reuse the source's id.
        newAccCashFlowItemRel.set("id", ORM.create().genLongId("gl_presetcashflowitem"));
        return newAccCashFlowItemRel;
    }

    /**
     * clone to create rel
     * @param dynamicObject old object
     * @param presetCashFlowItemRelation new account's cashitem info
     * @param newAccountId new account Id
     * @return new preset rel
     */
    public static DynamicObject createRelationShip(DynamicObject dynamicObject,
                                                   PresetCashFlowItemRelation presetCashFlowItemRelation,
                                                   long newAccountId) {

        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject newAccCashFlowItemRel = (DynamicObject) cloneUtils.clone(dynamicObject);
        // Only account, dc and assgrp come from the arguments; the account is set by id, and the
        // relation's account long number is not used.
        newAccCashFlowItemRel.set("account_id", newAccountId);
        newAccCashFlowItemRel.set("dc", presetCashFlowItemRelation.getDc());
        newAccCashFlowItemRel.set("assgrp_id", presetCashFlowItemRelation.getAssgrp());
        // As in newPresetCashItem, a fresh id means the clone does not carry the source's id.
        newAccCashFlowItemRel.set("id", ORM.create().genLongId("gl_presetcashflowitem"));

        return newAccCashFlowItemRel;
    }
}
