/*
 * Guards deletion of account links to groups and clears their cache afterward. The validator
 * groups each record's account long number by group id, separating control strategy "5" records
 * from the rest. checkAssAccBizInfo expands each long number to every account in the table whose
 * long number starts with it. checkHasVoucherByDescFlexAndAccId then asks whether any voucher
 * entry in the related organisations and periods uses one of those accounts with one of those
 * groups. A match throws and blocks the whole batch. After a delete, the cache entry for the first
 * record's creating org and account table is removed.
 */
package kd.fi.bd.opplugin.descasstacttype;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BDUtil;

public class AssociatedAccountDelPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The account is loaded as an object so the validator can read its longnumber; group and
        // ctrlstrategy decide which map and set it goes into.
        fieldKeys.add("account");
        fieldKeys.add("group");
        fieldKeys.add("accounttable");
        fieldKeys.add("ctrlstrategy");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Org and account table come from the first record only and are used for the whole
                // batch's voucher check.
                long orgId = dataEntities[0].getDataEntity().getLong("createorg.id");
                long accountTableId = dataEntities[0].getDataEntity().getLong("accounttable.id");
                // 当前业务组织，0 表示未指定
                Long useOrgID = Long.parseLong(getOption().getVariableValue("useorg_id", "0"));

                Map<Long, Set<String>> globalDescFlexToAccInfo = new HashMap<>(8);
                Map<Long, Set<String>> privateDescFlexToAccInfo = new HashMap<>(8);

                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // 特殊控制：如果不是基础数据创建组织，不允许删除
                    if (useOrgID != 0L && !useOrgID.equals(dataEntity.getLong("createorg.id"))) {
                        this.addErrorMessage(extendedDataEntity, ResManager
                            .loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。", "AssociatedAccountDelPlugin_1", "fi-bd-opplugin", new Object[0]));
                        continue;
                    }

                    Set<String> accLongNumbers;
                    long descGroupId = dataEntity.getLong("group.id");
                    DynamicObject account = dataEntity.getDynamicObject("account");
                    // A record with no account adds nothing to either map.
                    if (Objects.isNull(account)) {
                        continue;
                    }
                    String accLongNumber = account.getString("longnumber");
                    // 根据两个控制策略选择区分
                    String ctrlStrategy = dataEntity.getString("ctrlstrategy");
                    // Strategy "5" records go to the global map, whose pass reads the whole
                    // account table and passes org 0; any other strategy goes to the private map,
                    // searched within the org.
                    if ("5".equals(ctrlStrategy)) {
                        // 体系级的查询
                        accLongNumbers = globalDescFlexToAccInfo.computeIfAbsent(descGroupId, x -> new HashSet<>(8));
                    } else {
                        // 业务组织级的查询
                        accLongNumbers = privateDescFlexToAccInfo.computeIfAbsent(descGroupId, x -> new HashSet<>(8));
                    }
                    // Each group's long numbers form a set, so the same account listed twice under
                    // one group is checked once.
                    accLongNumbers.add(accLongNumber);
                }
                // Called once after the loop; if it throws, every record in the batch fails, not
                // only the one whose account is used.
                checkAssAccBizInfo(privateDescFlexToAccInfo, globalDescFlexToAccInfo, orgId, accountTableId);
            }

        });
    }

    /**
     * 校验 维度组合关联的科目是否被凭证引用
     * 
     * @param accMasterIds: 维度组合关联的科目的主数据id
     * @param accIdToAccNumInfoMap: key=科目id value=(科目编码，长编码)
     * @param descGroupIds: 维度组合的id
     * @param orgId: 查询所依赖的组织id
     * @return 被引用时的错误信息
     */
    private Optional<String> checkHasVoucherByDescFlexAndAccId(Set<Long> accMasterIds,
            Map<Long, Tuple<String, String>> accIdToAccNumInfoMap, Set<Long> descGroupIds, long orgId) {
        Set<Long> accountIds = accIdToAccNumInfoMap.keySet();
        // Account ids are merged into the caller's set. In checkAssAccBizInfo that set is shared
        // by both passes, so the global pass also carries ids gathered by the private pass.
        accMasterIds.addAll(accountIds);
        // item1 holds the organisations and item2 the periods, as unpacked below.
        Tuple<Set<Long>, Set<Long>> bizPeriodAndOrgs = VoucherQueryUtils.getBizPeroidAndOrgsByAccountId(accMasterIds, orgId);
        Set<Long> bizOrgs = bizPeriodAndOrgs.item1;
        Set<Long> bizPeriodIds = bizPeriodAndOrgs.item2;

        // With no organisation or no period there is nothing to search, so no error is returned.
        if (CollectionUtils.isEmpty(bizPeriodIds) || CollectionUtils.isEmpty(bizOrgs)) {
            return Optional.empty();
        }

        // 构造分表条件
        HintCondition orgHint = new HintCondition("forgid", FilterType.in_range, bizOrgs);
        HintCondition periodHint = new HintCondition("fperiodid", FilterType.in_range, bizPeriodIds);
        try (ShardingHintContext ignored =
            ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[] {orgHint, periodHint}).prepareShardingIndex()) {
            Optional<String> errMess = hasBizVoucher(accIdToAccNumInfoMap, descGroupIds, bizOrgs, bizPeriodIds, accountIds);
            if (errMess.isPresent()) {
                return errMess;
            }
        }
        return Optional.empty();
    }

    /**
     * 校验指定条件下的分录是否被凭证引用了，被引用就需要报错
     * 
     * @param accIdToAccNumInfoMap key=科目id value=(科目编码，长编码)
     * @return 被引用时的错误信息
     */
    private Optional<String> hasBizVoucher(Map<Long, Tuple<String,String>> accIdToAccNumInfoMap, Set<Long> descGroupIds, Set<Long> orgIds,
        Set<Long> bizPeriodIds, Set<Long> accountIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // One matching row is enough to build the single error message.
        sqlBuilder.append("select top 1 faccountid,forgid from t_gl_voucherentry where ");
        sqlBuilder.appendIn(" faccountid ", accountIds.toArray());
        sqlBuilder.appendIn(" and forgid ", orgIds.toArray());
        sqlBuilder.appendIn(" and fperiodid ", bizPeriodIds.toArray());
        sqlBuilder.appendIn(" and fdescflexesid ", descGroupIds.toArray());
        // Only entries with a positive fdescassgrpid are counted as uses.
        sqlBuilder.append(" and fdescassgrpid > 0 ");
        DataSet dataSet = DB.queryDataSet("getVoucherEntry", DBRoute.of("fi"), sqlBuilder);
        if (dataSet.hasNext()) {
            Row row = dataSet.next();
            long accountId = row.getLong("faccountid");
            Long org = row.getLong("forgid");
            // The id comes from accountIds, which are this map's keys, so the lookup finds the
            // account's short number for the message.
            String accNumber = accIdToAccNumInfoMap.get(accountId).item1;
            DynamicObject orgInfo = BDUtil.getOrgById(org);
            return Optional.of(ResManager.loadKDString("科目“%1$s”的维度组合已被组织“%2$s”凭证引用，不允许删除。",
                "AssociatedAccountDelPlugin_0", "fi-bd-opplugin", new Object[] {accNumber, orgInfo.getString("name")}));
        }
        return Optional.empty();
    }

    /**
     * 删除缓存配置
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The key comes from the first record only; for org 100 and table 7 it is
        // "bd_associated_account_100_7", and only that entry is removed.
        DynamicObject dataEntity = e.getDataEntities()[0];
        long orgId = dataEntity.getLong("createorg.id");
        long accountTableId = dataEntity.getLong("accounttable.id");
        String paramKey = "bd_associated_account_" + orgId + '_' + accountTableId;
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.BD_ASSOCIATED_ACCOUNT);
        cache.remove(paramKey);
    }

    /**
     * 本方法只做凭证检查
     * 
     * @param privateDescFlexToAccInfo： 业务组织级的维度组合所关联科目的长编码
     * @param globalDescFlexToAccInfo：体系级的维度组合所关联科目的长编码
     * @param orgId：组织id
     * @param accTableId:科目表id
     */
    private void checkAssAccBizInfo(Map<Long, Set<String>> privateDescFlexToAccInfo, Map<Long, Set<String>> globalDescFlexToAccInfo,
            long orgId, long accTableId) {
        Set<Long> accMasterIdSet = new HashSet<>(8);
        if (!CollectionUtils.isEmpty(privateDescFlexToAccInfo)) {
            // 业务组织级：在组织与科目表下的科目中，找出属于配置科目（含下级）的科目做后续凭证检查
            Set<String> privateAccLongNumbers = new HashSet<>(8);
            // Long numbers from all groups are merged, so an account matched through one group is
            // checked against every group in the map.
            privateDescFlexToAccInfo.values().stream().forEach(x -> privateAccLongNumbers.addAll(x));
            Map<Long, Tuple<String, String>> privateIdToAccNumInfoMap = new HashMap<>(8);
            // 先过滤组织下的科目是否在配置中存储
            DataSet accouontInfo = AccountUtils.queryAccountDataSet(orgId, accTableId, "number, longnumber, id, masterid", null);
            while (accouontInfo.hasNext()) {
                Row row = accouontInfo.next();
                String accNumber = row.getString("number");
                String accLongNumber = row.getString("longnumber");
                // A prefix match: a configured long number 1001 selects account 1001 itself and
                // every account whose long number begins with 1001.
                Optional<String> childAccNumber = privateAccLongNumbers.stream().filter(x -> accLongNumber.startsWith(x)).findFirst();
                if(childAccNumber.isPresent()) {
                    long accountId = row.getLong("id");
                    long accMasterId = row.getLong("masterid");
                    accMasterIdSet.add(accMasterId);
                    privateIdToAccNumInfoMap.put(accountId, Tuple.create(accNumber, accLongNumber));
                }
            }
            // The voucher check is skipped when no account in the org matched.
            if (!CollectionUtils.isEmpty(privateIdToAccNumInfoMap)) {
                Optional<String> checkBiz = checkHasVoucherByDescFlexAndAccId(accMasterIdSet, privateIdToAccNumInfoMap,
                    privateDescFlexToAccInfo.keySet(), orgId);
                if (checkBiz.isPresent()) {
                    throw new KDBizException(checkBiz.get());
                }
            }
        }

        if (!CollectionUtils.isEmpty(globalDescFlexToAccInfo)) {
            // 体系级：在科目表下的科目中，找出属于配置科目（含下级）的科目做后续凭证检查
            Map<Long, Tuple<String, String>> globalIdToAccNumInfoMap = new HashMap<>(8);
            Set<String> globalAccLongNumbers = new HashSet<>(8);
            globalDescFlexToAccInfo.values().stream().forEach(x -> globalAccLongNumbers.addAll(x));
            // Reads every account in the table straight from bd_accountview, with no org filter.
            QFilter filter = new QFilter("accounttable_id", "=", accTableId);
            DataSet dataSet = QueryServiceHelper.queryDataSet("getAllAccountNum", "bd_accountview", "id,number,longnumber, masterid",
                filter.toArray(), null);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String accNumber = row.getString("number");
                String accLongNumber = row.getString("longnumber");
                Optional<String> childAccNumber = globalAccLongNumbers.stream().filter(x -> accLongNumber.startsWith(x)).findFirst();
                if (childAccNumber.isPresent()) {
                    long accountId = row.getLong("id");
                    long accMasterId = row.getLong("masterid");
                    globalIdToAccNumInfoMap.put(accountId, Tuple.create(accNumber, accLongNumber));
                    accMasterIdSet.add(accMasterId);
                }
            }
            Optional<String> checkBiz = checkHasVoucherByDescFlexAndAccId(accMasterIdSet, globalIdToAccNumInfoMap,
                globalDescFlexToAccInfo.keySet(), 0);
            if (checkBiz.isPresent()) {
                throw new KDBizException(checkBiz.get());
            }
        }
    }
}
