/*
 * Validates a batch of associated-account rows before save in three stages that run in a fixed
 * order. First, doLock takes a distributed lock for each organization and dimension-combination
 * pair. Next, a first pass checks each row against the rows before it in the batch. Finally, a
 * second pass checks each account against associated accounts already stored. The first pass fills
 * the sets and maps keyed by organization, control strategy and account number that
 * buildAssociateAccountInfo then turns into one AssociateAccountInfo, which checkControl reads for
 * every account. Control strategy "5" is treated as shared across organizations, and "7" is
 * consulted only in the in-batch duplicate check.
 */
package kd.fi.bd.opplugin.descasstacttype;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.FibdApp;

/**
 * 保存操作校验器
 *
 */
public class AssociatedAccountSaveValidator extends AbstractValidator {
    /**
     * Locks keyed "orgId_groupId", supplied by the caller. doLock adds each lock it acquires and
     * treats a key already present as busy, so this map is state shared with whoever created the
     * validator.
     */
    private Map<String, DLock> locks;

    public AssociatedAccountSaveValidator(Map<String, DLock> locks) {
        this.locks = locks;
        setOperationName(ResManager.loadKDString("保存", "AssociatedAccountSaveValidator_2", FibdApp.instance.oppluginModule()));
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // 源单中同个组织和对应的维度组合不允许多次出现
        doLock(dataEntities);
        //用于缓存不同管控策略同一组织下的参与关联科目的科目编码信息
        Set<Long> descFlexIds = new HashSet<>(8);
        // Account numbers of strategy "5" rows. Only these are looked up across other
        // organizations in buildAssociateAccountInfo.
        Set<String> globalAssAccNums = new HashSet<>(8);
        // Numbers already accepted in this batch, grouped by control strategy string, so a later
        // row can see whether any organization took a number under strategy "5" or "7".
        Map<String, Set<String>> diffCtrlstrategyAccNums = new HashMap<>(8);
        // Numbers already accepted in this batch for each organization. Its keys also decide which
        // organizations' stored records are loaded later.
        Map<Long, Set<String>> orgToAccNums = new HashMap<>(8);
        // The first row's account table is the reference for the whole batch, so the array must
        // hold at least one entity. Rows with another table get an error below and add nothing to
        // the sets.
        long accountTableId = dataEntities[0].getDataEntity().getLong("accounttable.id");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject associateAccount =  dataEntity.getDataEntity();
            long accountTable = associateAccount.getLong("accounttable.id");
            if (accountTableId != accountTable) {
                addMessage(dataEntity, ResManager.loadKDString("不支持引入多科目表数据。", "AssociatedAccountSaveValidator_7",
                        "fi-bd-opplugin"), ErrorLevel.Error);
                continue;
            }
            long orgId = associateAccount.getLong("createorg.id");
            // The group id is collected before the empty-account check, so the groups of rows
            // rejected for missing accounts are still included in the membership lookup.
            descFlexIds.add(associateAccount.getLong("group_id"));
            DynamicObjectCollection accounts = associateAccount.getDynamicObjectCollection("mulaccount");
            String ctrlStrategy = associateAccount.getString("ctrlstrategy");
            DynamicObject accDy = associateAccount.getDynamicObject("account");
            // A row needs either the single account or at least one entry in mulaccount.
            if (CollectionUtils.isEmpty(accounts) && Objects.isNull(accDy)) {
                addMessage(dataEntity, ResManager.loadKDString("科目信息不允许为空。", "AssociatedAccountSaveValidator_4",
                        "fi-bd-opplugin"), ErrorLevel.Error);
                continue;
            }
            // When both fields are filled, both are checked. If the same number sits in both, the
            // second check fails because the first one has already recorded it for this
            // organization.
            if (!Objects.isNull(accDy)) {
                String accNumber = accDy.getString("number");
                // Example: row one for organization 100, strategy "7", number 1001 is recorded.
                // Row two for organization 200, strategy "5", number 1001 then fails, because 1001
                // is already in the strategy "7" set.
                Optional<String> numRepetition = isNumRepetition(ctrlStrategy, accNumber, diffCtrlstrategyAccNums, orgId, orgToAccNums);
                if (numRepetition.isPresent()) {
                    addMessage(dataEntity, numRepetition.get(), ErrorLevel.Error);
                    continue;
                }
                if ("5".equals(ctrlStrategy)) {
                    globalAssAccNums.add(accNumber);
                }
                // A number is recorded only after its check passes, so a rejected number never
                // blocks later rows.
                orgToAccNums.computeIfAbsent(orgId, k -> new HashSet<>(8)).add(accNumber);
                diffCtrlstrategyAccNums.computeIfAbsent(ctrlStrategy, x -> new HashSet<>(8)).add(accNumber);
            }
            // A failing entry here skips only that entry. Later entries of the same row are still
            // checked and recorded.
            for (DynamicObject account : accounts) {
                DynamicObject accountDy = (DynamicObject) account.get("fbasedataid");
                String accNumber = accountDy.getString("number");
                Optional<String> numRepetition = isNumRepetition(ctrlStrategy, accNumber, diffCtrlstrategyAccNums,
                        orgId, orgToAccNums);
                if (numRepetition.isPresent()) {
                    addMessage(dataEntity, numRepetition.get(), ErrorLevel.Error);
                    continue;
                }
                if ("5".equals(ctrlStrategy)) {
                    globalAssAccNums.add(accNumber);
                }
                orgToAccNums.computeIfAbsent(orgId, k -> new HashSet<>(8)).add(accNumber);
                diffCtrlstrategyAccNums.computeIfAbsent(ctrlStrategy, x -> new HashSet<>(8)).add(accNumber);
            }
        }
        // This map is empty when no account passed the first pass. In that case nothing stored is
        // loaded and the second pass does not run.
        if (CollectionUtils.isEmpty(orgToAccNums)) {
            return;
        }
        // descFlexIds is passed in and grows inside buildAssociateAccountInfo with the groups of
        // stored records.
        AssociateAccountInfo associateAccountInfo = buildAssociateAccountInfo(accountTableId, descFlexIds, orgToAccNums.keySet(),
                globalAssAccNums);
        // The second pass goes over every row, including rows already given errors by doLock or
        // the first pass.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection mulaccounts = dynamicObject.getDynamicObjectCollection("mulaccount");
            long descFlexId = dynamicObject.getLong("group_id");
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            long org =  dynamicObject.getLong("createorg.id");
            // 为空则为单科目关联方式
            Optional<String> checkRes;
            // An empty mulaccount means the row uses the single account field; a row with neither
            // was already rejected above and has nothing to check.
            if (CollectionUtils.isEmpty(mulaccounts) && !Objects.isNull(dynamicObject.getDynamicObject("account"))) {
                DynamicObject account = dynamicObject.getDynamicObject("account");
                checkRes = checkControl(associateAccountInfo, account, org, descFlexId, ctrlStrategy);
                if (checkRes.isPresent()) {
                    addMessage(dataEntity, checkRes.get(), ErrorLevel.Error);
                    // The row fails here and checking moves on to the next row.
                    continue;
                }
            }
            // When mulaccount is filled, only its entries are checked here. The first failing
            // entry stops the row, so each row gets at most one message from this pass.
            for (DynamicObject mulaccount : mulaccounts) {
                DynamicObject account = mulaccount.getDynamicObject("fbasedataid");
                checkRes = checkControl(associateAccountInfo, account, org, descFlexId, ctrlStrategy);
                if (checkRes.isPresent()) {
                    addMessage(dataEntity, checkRes.get(), ErrorLevel.Error);
                    break;
                }
            }
        }
    }

    /**
     * Gathers everything the second pass needs. Group names are loaded only when stored records
     * exist, because existsAssAccount reads a name only for a stored record's group; otherwise
     * descFlexesInfo stays empty.
     */
    private AssociateAccountInfo buildAssociateAccountInfo(long accountTableId, Set<Long> descFlexIds, Set<Long> orgIds,
                                                           Set<String> globalAssAccNums) {
        Map<Long, Map<String, Long>> orgAccNumToDescFlexMap = this.getAssociatedAccountInfoByOrg(orgIds, accountTableId);
        Map<Object, DynamicObject> descFlexesInfo = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(orgAccNumToDescFlexMap)) {
            // Adds the groups of stored records to the caller's descFlexIds, so the membership
            // lookup below also covers the parent groups that checkDescFlexControl compares
            // against.
            orgAccNumToDescFlexMap.values().stream().forEach(x -> {
                Collection<Long> values = x.values();
                descFlexIds.addAll(values);
            });
            descFlexesInfo = BusinessDataServiceHelper.loadFromCache("bd_desc_flexes",
                    "name,id", new QFilter("id", "in", descFlexIds.toArray()).toArray());
        }
        IAssociatedAccountService associatedAccountService
                = (IAssociatedAccountService) BDGLServiceFactory.getService(IAssociatedAccountService.class);
        // Maps each group id to its dimension ids. checkDescFlexControl compares these sets
        // between a parent's group and the row's group.
        Map<Long, Set<Long>> descFlexToDescAssMap = associatedAccountService.getDescAssTyeGroupByDescFlexId(descFlexIds);
        Map<String, Set<Long>> privateAccNumToOrgs = new HashMap<>(8);
        // The cross-organization query runs only when the batch holds strategy "5" accounts, since
        // only existsAssAccount's strategy "5" branch reads its result.
        if (!CollectionUtils.isEmpty(globalAssAccNums)) {
            privateAccNumToOrgs = getOtherOrgPrivateAssAccInfo(globalAssAccNums, accountTableId);
        }

        return new AssociateAccountInfo(descFlexToDescAssMap, orgAccNumToDescFlexMap, descFlexesInfo, privateAccNumToOrgs);
    }

    /**
     * Turns stored associated-account rows for the given organizations and account table into a
     * map from organization to account number to group id. If two rows share an organization and
     * number, the later row's group wins.
     */
    private Map<Long, Map<String, Long>> getAssociatedAccountInfoByOrg(Set<Long> orgIds, long accountTableId) {
        IAssociatedAccountService associatedAccountService
                = (IAssociatedAccountService) BDGLServiceFactory.getService(IAssociatedAccountService.class);
        DataSet dataSet = associatedAccountService.getAssociatedAccountInfo(orgIds, accountTableId);
        Map<Long, Map<String, Long>> orgAccNumToDescFlexMap = new HashMap<>(8);
        Map<String, Long> globalDescFlexs = new HashMap<>(8);

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String accNumber = row.getString("accNumber");
            Long orgId = row.getLong("forgid");
            long descFlexes = row.getLong("fdescflexesid");
            Map<String, Long> accNumToDescFlexMap = orgAccNumToDescFlexMap.computeIfAbsent(orgId, k -> new HashMap<>(8));
            accNumToDescFlexMap.put(accNumber, descFlexes);
            String ctrlStrategy = row.getString("fctrlstrategy");
            if ("5".equals(ctrlStrategy)) {
                globalDescFlexs.put(accNumber, descFlexes);
            }
        }
        dataSet.close();
        // 全局共享策略下的所有组织都可引入
        if (!CollectionUtils.isEmpty(globalDescFlexs)) {
            // Strategy "5" entries are copied into every requested organization, so a globally
            // shared record counts as existing in each organization being saved.
            for (Long orgId : orgIds) {
                orgAccNumToDescFlexMap.computeIfAbsent(orgId, x -> new HashMap<>(8))
                        .putAll(globalDescFlexs);
            }
        }
        return orgAccNumToDescFlexMap;
    }

    /**
     * 根据科目编码查询存在私有管控策略的关联科目所属的其他组织
     */
    private Map<String, Set<Long>> getOtherOrgPrivateAssAccInfo(Set<String> globalAccNumbers, long accountTableId) {
        Map<String, Set<Long>> privateAccNumToOrgs = new HashMap<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Matches by account number within the account table and does not filter on control
        // strategy, so every organization holding a stored associated account for one of the
        // numbers is returned.
        sqlBuilder.append("select a.forgid,b.fnumber from t_bd_associated_account a inner join t_bd_Account b "); //NOSONAR
        sqlBuilder.append(" on a.faccountid = b.fid where ");
        // The caller passes only a non-empty set, since buildAssociateAccountInfo checks
        // globalAssAccNums first.
        sqlBuilder.appendIn(" b.fnumber ", globalAccNumbers.toArray());
        sqlBuilder.append(" and b.faccounttableid = ? ", accountTableId);
        DataSet associateAccDataSet
                = DB.queryDataSet("getOtherOrgsAssociatedAccount", DBRoute.of("fi"), sqlBuilder);
        while (associateAccDataSet.hasNext()) {
            Row row = associateAccDataSet.next();
            long org = row.getLong("forgid");
            String accNumber = row.getString("fnumber");
            // Result maps each account number to its set of organization ids. Repeated rows for
            // the same pair collapse in the set.
            privateAccNumToOrgs.computeIfAbsent(accNumber, k -> new HashSet<>(8)).add(org);
        }
        associateAccDataSet.close();
        return privateAccNumToOrgs;
    }

    /**
     * 判断该组织下是否已经存在或其他组织存在同个科目且为全局共享策略时
     */
    private Optional<String> isNumRepetition(String ctrlStrategy, String accNumber,
                                             Map<String, Set<String>> diffCtrlstrategyAccNums,
                                             long orgId, Map<Long, Set<String>> orgToAccNums) {
        // Checks against the batch only, never against stored data. The first rule: one
        // organization may use a number only once in the batch, whatever the strategy.
        Set<String> accNumers = orgToAccNums.get(orgId);
        if (!CollectionUtils.isEmpty(accNumers) && accNumers.contains(accNumber)) {
            DynamicObject orgInfo = BDUtil.getOrgById(orgId);
            return Optional.of(ResManager.loadKDString("科目(%1$s)在组织(%2$s)已存在关联科目。", "AssociatedAccountSaveValidator_5",
                    "fi-bd-opplugin", accNumber, orgInfo.getString("name")));
        }
        // The second rule crosses organizations. A strategy "5" number clashes with earlier "5" or
        // "7" use anywhere in the batch, and any other strategy clashes only with earlier "5" use.
        // Earlier uses under other strategies are not looked at.
        boolean isGlobalShare = "5".equals(ctrlStrategy);
        if (isGlobalShare) {
            Set<String> privateAccNums = diffCtrlstrategyAccNums.get("7");
            Set<String> globalAccNums = diffCtrlstrategyAccNums.get("5");
            boolean isExistsPrivate = !CollectionUtils.isEmpty(privateAccNums) && privateAccNums.contains(accNumber);
            boolean isExistsGlobal = !CollectionUtils.isEmpty(globalAccNums) && globalAccNums.contains(accNumber);
            if (isExistsPrivate || isExistsGlobal) {
                // The message names the current row's organization, not the organization that used
                // the number first.
                DynamicObject orgInfo = BDUtil.getOrgById(orgId);
                return Optional.of(ResManager.loadKDString("科目(%1$s)在组织(%2$s)已存在关联科目。", "AssociatedAccountSaveValidator_5",
                        "fi-bd-opplugin", accNumber, orgInfo.getString("name")));
            }
        } else {
            Set<String> globalAccNums = diffCtrlstrategyAccNums.get("5");
            if (!CollectionUtils.isEmpty(globalAccNums) && globalAccNums.contains(accNumber)) {
                DynamicObject orgInfo = BDUtil.getOrgById(orgId);
                return Optional.of(ResManager.loadKDString("科目(%1$s)在组织(%2$s)已存在关联科目。", "AssociatedAccountSaveValidator_5",
                        "fi-bd-opplugin", accNumber, orgInfo.getString("name")));
            }
        }
        return Optional.empty();
    }

    /**
     * 是否需要管控规则
     */
    private Optional<String> checkControl(AssociateAccountInfo associateAccountInfo, DynamicObject account,
                                          long org, long descFlexId, String ctrlStrategy) {
        // The stored-record check runs first and its message is returned alone. The group-range
        // check runs only if it passes.
        Optional<String> checkRes = existsAssAccount(associateAccountInfo, org, account, ctrlStrategy);
        if (checkRes.isPresent()) {
            return checkRes;
        }
        return checkDescFlexControl(associateAccountInfo, org, descFlexId, account);
    }

    /**
     * 校验维度组合是否包含上级当前科目的维度组合范围
     */
    private Optional<String> checkDescFlexControl(AssociateAccountInfo associateAccountInfo, long org,
                                                  long descFlexId, DynamicObject account) {
        int accLevel =  account.getInt("level");
        // 如果为顶级科目则不做校验
        if (accLevel == 1) {
            return Optional.empty();
        }
        // Needs stored records in this organization, including copied strategy "5" ones. Without
        // them no parent can match.
        Map<String, Long> accNumToDescFlexMap = associateAccountInfo.getOrgAccNumToDescFlexMap().get(org);
        if (CollectionUtils.isEmpty(accNumToDescFlexMap)) {
            return Optional.empty();
        }
        Map<Long, Set<Long>> descFlexToDescAssMap = associateAccountInfo.getDescFlexToDescAssMap();
        String accLongNumber = account.getString("longnumber");
        // Segments of longnumber are used as account numbers. Example: "1001_100101_10010101" has
        // three segments. The loop starts at index 1 ("100101") and then index 0 ("1001"),
        // skipping the account's own segment.
        String[] accNumbers = accLongNumber.split("_");
        // 从直接上级科目开始逐级向上查找
        for (int i = accNumbers.length - 2; i >= 0; i--) {
            String pAccNumber = accNumbers[i];
            // Only the nearest parent with a stored record is compared. Once one is found the
            // method returns either way, so higher parents are never examined.
            if (accNumToDescFlexMap.containsKey(pAccNumber)) {
                long pAccDescFlexId = accNumToDescFlexMap.get(pAccNumber);
                Set<Long> pAccDescFlexs = descFlexToDescAssMap.get(pAccDescFlexId);
                Set<Long> currDescFlexs = descFlexToDescAssMap.get(descFlexId);
                // Fails when any dimension of the parent's group is missing from the row's group.
                // Example: a parent group with {11, 12} against a row group with {11} finds 12 and
                // returns the message. A row group with {11, 12, 13} passes.
                Optional<Long> isContainRes = pAccDescFlexs.stream()
                        .filter(x -> !currDescFlexs.contains(x)).findFirst();
                return !isContainRes.isPresent() ? Optional.empty()
                        : Optional.of(ResManager.loadKDString("科目“%1$s”未包含上级科目“%2$s”的维度组合范围。",
                        "AssociatedAccountSaveValidator_6", "fi-bd-opplugin", account.getString("number"), pAccNumber));
            }
        }
        return Optional.empty();
    }

    /**
     * 当前组织下已存在该维度组合的关联科目记录，则提示不允许新增
     */
    private Optional<String> existsAssAccount(AssociateAccountInfo associateAccountInfo, long orgId,
                                              DynamicObject account, String ctrlStrategy) {
        // Finding the number in this organization's stored map is an error whatever the row's
        // strategy; that map also includes copied strategy "5" records. The name shown is the
        // stored record's group, not the row's.
        String accNumber =  account.getString("number");
        Map<String, Long> accNumToDescFlexMap = associateAccountInfo.getOrgAccNumToDescFlexMap().get(orgId);
        if (!CollectionUtils.isEmpty(accNumToDescFlexMap) && accNumToDescFlexMap.containsKey(accNumber)) {
            long descFlexesId = accNumToDescFlexMap.get(accNumber);
            Map<Object, DynamicObject> descFlexesInfo = associateAccountInfo.getDescFlexesInfo();
            String descFlexesName = descFlexesInfo.get(descFlexesId).getString("name");
            return Optional.of(ResManager.loadKDString("当前组织已存在组合“%1$s”的关联科目“%2$s”。",
                    "AssociatedAccountSaveValidator_1", "fi-bd-opplugin", descFlexesName, account.getString("number")));
        }
        // For a strategy "5" row, any organization holding a stored record for the same number
        // blocks it.
        if ("5".equals(ctrlStrategy)) {
            Map<String, Set<Long>> privateAccNumToOrgs = associateAccountInfo.getPrivateAccNumToOrgs();
            if (!CollectionUtils.isEmpty(privateAccNumToOrgs) && privateAccNumToOrgs.containsKey(accNumber)) {
                // Several organizations may match. The first one from the HashSet iterator is
                // named, so which one appears is not fixed.
                long org = privateAccNumToOrgs.get(accNumber).iterator().next();
                DynamicObject orgInfo = BDUtil.getOrgById(org);
                return Optional.of(ResManager.loadKDString("科目(%1$s)在组织(%2$s)已存在关联科目。", "AssociatedAccountSaveValidator_5",
                        "fi-bd-opplugin", accNumber, orgInfo.getString("name")));
            }
        }
        return Optional.empty();
    }

    /**
     * 源单中同个组织和对应的维度组合不允许多次出现
     *
     * @param dataEntities 源单
     */
    protected void doLock(ExtendedDataEntity[] dataEntities) {
        // Rows sharing an organization and group go into one set, so a single lock covers them and
        // a busy key reports every row in that set.
        Map<String, Set<ExtendedDataEntity>> orgDescToDataEntityMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject associateAccount = dataEntity.getDataEntity();
            long orgId = associateAccount.getLong("createorg_id");
            long descFlexesId = associateAccount.getLong("group_id");

            // Example: organization 100 with group 200 gives the key "100_200".
            String key = orgId + "_" + descFlexesId;

            orgDescToDataEntityMap.computeIfAbsent(key, x -> new HashSet<>(8)).add(dataEntity);
        }

        // Errors added here do not stop validate. The later checks still run for the same rows.
        for (Map.Entry<String, Set<ExtendedDataEntity>> entry : orgDescToDataEntityMap.entrySet()) {
            String key = entry.getKey();
            // A key already in the shared map is treated as busy, the same as a failed tryLock.
            if(!locks.containsKey(key)){
                DLock lock = DLock.create(key)
                        .fastMode();
                // On success the lock is stored in locks. Nothing in this class unlocks it, so
                // releasing it is up to the map's owner.
                if(lock.tryLock()){
                    locks.put(key, lock);
                }else{
                    // 当前组织正在引入相同的的维度组合，请稍后再试。
                    buildErrMess(entry);
                    continue;
                }
            } else {
                // 当前组织正在引入相同的的维度组合，请稍后再试。
                buildErrMess(entry);
                continue;
            }
        }
    }

    /**
     * The placeholder is filled with the current request's user name, and the same text is added
     * to every row in the group.
     */
    private void buildErrMess(Map.Entry<String, Set<ExtendedDataEntity>> entry) {
        String errMess = ResManager.loadKDString("当前组织“%s”正在引入相同的组合，请稍后再试。", "AssociatedAccountSaveValidator_3",
                FibdApp.instance.oppluginModule(), RequestContext.get().getUserName());
        entry.getValue().forEach(x -> addMessage(x, errMess, ErrorLevel.Error));
    }

    /**
     * 封装关联科目信息
     */
    static class AssociateAccountInfo {
        /**
         * 维度组合对应的维度ID
         */
        private Map<Long, Set<Long>> descFlexToDescAssMap = new HashMap<>(8);
        /**
         * 组织下所有关联科目的科目编码/维度组合信息
         */
        private Map<Long, Map<String, Long>> orgAccNumToDescFlexMap = new HashMap<>(8);
        /**
         * 维度组合ID对应的维度组合名称
         */
        private Map<Object, DynamicObject> descFlexesInfo = new HashMap<>(8);

        /**
         * 存在私有管控策略的关联科目所属的其他组织集合
         */
        private Map<String, Set<Long>> privateAccNumToOrgs = new HashMap<>(8);

        /**
         * Stores the four maps by reference, replacing the empty initial maps. The getters hand
         * out these same instances.
         */
        public AssociateAccountInfo(Map<Long, Set<Long>> descFlexToDescAssMap,
                                    Map<Long, Map<String, Long>> orgAccNumToDescFlexMap,
                                    Map<Object, DynamicObject> descFlexesInfo,
                                    Map<String, Set<Long>> privateAccNumToOrgs) {
            this.descFlexToDescAssMap = descFlexToDescAssMap;
            this.orgAccNumToDescFlexMap = orgAccNumToDescFlexMap;
            this.descFlexesInfo = descFlexesInfo;
            this.privateAccNumToOrgs = privateAccNumToOrgs;
        }

        public Map<Long, Set<Long>> getDescFlexToDescAssMap() {
            return descFlexToDescAssMap;
        }

        public Map<Long, Map<String, Long>> getOrgAccNumToDescFlexMap() {
            return orgAccNumToDescFlexMap;
        }

        public Map<Object, DynamicObject> getDescFlexesInfo() {
            return descFlexesInfo;
        }

        public Map<String, Set<Long>> getPrivateAccNumToOrgs() {
            return privateAccNumToOrgs;
        }
    }
}
