/*
 * Checks that an account keeps its control rules against related accounts at several levels. It
 * compares the account with its parent and child accounts in the operating org, with the same
 * account in the superior org, with its versions in child orgs, and then repeats those checks for
 * each child org the account was first assigned to. checkAccountControl is the entry point. It
 * resets a thread-scoped set of already compared account/org pairs, then calls
 * checkSpecificAccountControl per org and stops at the first failure. Each comparison turns both
 * accounts into property maps through getAccountProp and passes them to
 * validateAccountControlRelation, which joins localized rule messages with "##".
 * buildCheckResultTip turns a failed Result into a prefixed message, and the remaining helpers
 * compare assist entries and currency details between two snapshots of an account.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 科目版本控制校验工具
 * 科目上下级版本控制校验 -> 上下级组织科目版本控制校验 -> 分配科目版本控制校验
 */
public class AccountVersionControlChecker {

    /**
     * Comma-joined property list passed to every account load and to getParentAcct/getChildAccts.
     * Loaded objects therefore carry each field that getWithoutEntryAccountProp and
     * validateAccountControlRelation read, including the nested entry fields. A field read there
     * but left out of this list would not be loaded.
     */
    private static final String USED_PROPS = String.join(",",
            Arrays.asList("id",
                    "number",
                    "name",
                    "accounttable",
                    "accrualdirection",
                    "orgcontrollevel",
                    "isallowca",
                    "ismanual",
                    "createorg",
                    // 加以下的属性
                    // 现金属性
                    "iscash",
                    // 银行属性
                    "isbank",
                    // 现金等价物
                    "iscashequivalent",
                    // 往来通知
                    "acnotice",
                    // 期末调汇
                    "ischangecurrency",
                    // 数量核算
                    "isqty",
                    // 外币核算: 外币类型 (不核算 nocurrency,指定核算币别 descurrency, 所有币别 allcurrency)
                    "acctcurrency",
                    // 币别明细
                    "currencyentry",
                    "currencyentry.currency",
                    // 余额方向
                    "dc",
                    // 核算辅助核算维度项
                    "asstactitem",
                    // 辅助核算分录 勾选
                    // 辅助项必录
                    "checkitementry.isrequire",
                    // 辅助项明细
                    "checkitementry.isdetail",
                    // 启用往来核销
                    "checkitementry.enaccheck",
                    // 辅助核算维度标识
                    "asstactitem.flexfield"));
    /**
     * ThreadCache key under which checkAccountControl stores a Set<String> of compared pairs.
     * isChecked and addToCheckedList read the set without a null check, so they rely on
     * checkAccountControl having stored it first in the same thread.
     */
    private static final String CACHE_KEY_CHECKED_ACC_PAIR = AccountVersionControlChecker.class.getName() + "/checkedAccPairs";
    private static Log logger = LogFactory.getLog(AccountVersionControlChecker.class);
    private static final String FI_BD_OPPLUGIN = "fi-bd-opplugin";

    /**
     * 校验选项
     */
    public enum CheckType {
        /**
         * The values are distinct powers of two, so callers OR them into one int checkTypes mask.
         * For example ACC_UP|PARTENT_ORG = 1|4 = 5.
         */
        ACC_UP(1),
        ACC_DOWN(1 << 1),
        PARTENT_ORG(1 << 2),
        CHILD_ORG(1 << 3),
        ASSGIN_ACC(1 << 4);

        private int value;

        CheckType(int value) {
            this.value = value;
        }

        /**
         * ORs the value of every constant. With 1, 2, 4, 8 and 16 the result is 31, which turns on
         * every stage of the check.
         */
        public static int allTypes() {
            int result = 0;
            for(CheckType type : CheckType.values()){
                result |= type.value;
            }
            return result;
        }

        /**
         * True only when all bits of this constant are set in the mask. For example CHILD_ORG (8)
         * against mask 5 gives 5&8 = 0, so it is false.
         */
        public boolean isIn(int value) {
            return ((value & this.value) == this.value);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 科目属性类型
     */
    public enum AccPropType {
        /**
         * Selects which groups validateAccountControlRelation compares: ASSIST for the
         * assist-entry rows, OTHERS for the scalar flags and currency settings. allTypes returns
         * 1|2 = 3.
         */
        ASSIST(1),
        OTHERS(1 << 1);

        private int value;

        AccPropType(int value) {
            this.value = value;
        }

        public static int allTypes() {
            int result = 0;
            for(AccPropType type : AccPropType.values()){
                result |= type.value;
            }
            return result;
        }

        public boolean isIn(int value) {
            return ((value & this.value) == this.value);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 校验状态
     */
    public enum Status {
        /**
         * Failures of a child account in the same org also report ACC_UP_FAIL. Any failure inside
         * the assigned-org loop is rewrapped as ASSGIN_ACC_FAIL, whatever the inner status was.
         */
        SUCCESS,
        ACC_UP_FAIL,
        PARTENT_ORG_FAIL,
        CHILD_ORG_FAIL,
        ASSGIN_ACC_FAIL;
    }

    /**
     * 检验结果
     */
    public static class Result {
        /**
         * Outcome of one check. errMsg is null for success; otherwise it holds the concatenated
         * localized rule messages plus a sentence naming the related org and account.
         */
        private Status status;
        private String errMsg;

        public Result(Status status, String errMsg) {
            this.status = status;
            this.errMsg = errMsg;
        }

        /**
         * Builds a new success Result with a null message on every call.
         */
        public static Result success() {
            return new Result(Status.SUCCESS, null);
        }

        public Status getStatus() {
            return status;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }

    /**
     * Gets the (accountId, orgId) usage pairs for this number and masterId within specificOrgIds,
     * then loads all referenced accounts in one query with USED_PROPS. It maps each orgId to its
     * loaded account. processAccId is not read here.
     */
    public static class DefaultOrgAccountFunction implements RetrieveOrgAccountFunction {
        @Override
        public Map<Long/**orgId**/, DynamicObject> apply(String accNumber, long masterId, Set<Long> specificOrgIds, long processAccId) {
            Set<Tuple<Long, Long>> accOrgUseRelations = AccountVersionUtil.listOrgUsedAccRelation(specificOrgIds, accNumber, masterId);
            // No org in the set uses the account. Callers treat an empty map as nothing to
            // compare.
            if (accOrgUseRelations.isEmpty()) {
                return Collections.EMPTY_MAP;
            }
            Set<Long> accIds = accOrgUseRelations.stream().map(x -> x.item1).collect(Collectors.toSet());
            // Indexes the loaded accounts by id, so the loop below can resolve each relation
            // without another query.
            Map<Long, DynamicObject> accIdMap = Arrays.stream(BusinessDataServiceHelper.load("bd_accountview", USED_PROPS, new QFilter("id", "in", accIds).toArray()))
                    .collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
            Map<Long, DynamicObject> orgIdAccMap = new HashMap<>(8);
            // When two relations share an orgId, the later one overwrites the earlier, so each org
            // keeps a single account.
            for (Tuple<Long, Long> relation : accOrgUseRelations) {
                long accId = relation.item1.longValue();
                long orgId = relation.item2.longValue();
                orgIdAccMap.put(orgId, accIdMap.get(accId));
            }
            return orgIdAccMap;
        }
    }

    /**
     * Does the same lookup as the default function, then drops entries whose account id equals
     * processAccId. The account being processed is therefore never returned as its own superior or
     * child-org counterpart.
     */
    public static class DelRevisionOrgAccountFunction implements RetrieveOrgAccountFunction {
        @Override
        public Map<Long/**orgId**/, DynamicObject> apply(String accNumber, long masterId, Set<Long> specificOrgIds, long processAccId) {
            // 排除当前处理的科目
            return new DefaultOrgAccountFunction().apply(accNumber, masterId, specificOrgIds, processAccId).entrySet().stream()
                    .filter(x -> processAccId != (x.getValue().getLong("id")))
                    .collect(Collectors.toMap(x -> x.getKey(), y -> y.getValue()));
        }
    }

    /**
     * 三、科目分配校验
     * <li>根据科目-组织分配关系，校验上级组织和下级组织的科目</li>
     * <li>下级组织科目的版本在编辑科目页面的存在时间内（给该科目分配的下级组织版本，在编辑科目的存在时间内）的历史版本必须满足科目上下级管控的控制</li>
     * <li>处理简易修改历史科目被分配时，必须找到最新版本进行校验</li>
     */
    public static Result checkAccountControl(DynamicObject newAcc, long operateOrgId, boolean forceLatestVersion, long processAccId, int checkTypes, int propTypes, OperateOption option) {
        // Resolves newAcc's parent account in operateOrgId, loaded with USED_PROPS and optionally
        // forced to the latest version. It then delegates with the default org lookup. A null
        // parent becomes an empty Optional, which skips the ACC_UP comparison.
        DynamicObject parentAcc = AccountVersionUtil.getParentAcct(newAcc, operateOrgId, Optional.of(USED_PROPS), forceLatestVersion);
        return checkAccountControl(newAcc, Optional.ofNullable(parentAcc), operateOrgId, new DefaultOrgAccountFunction(), forceLatestVersion, processAccId, checkTypes, propTypes, option);
    }

    /**
     * Same as the overload above, but the caller supplies the org-account lookup, for example
     * DelRevisionOrgAccountFunction.
     */
    public static Result checkAccountControl(DynamicObject newAcc, long operateOrgId, RetrieveOrgAccountFunction accountVersionRetrieveFunc, boolean forceLatestVersion, long processAccId, int checkTypes, int propTypes, OperateOption option) {
        DynamicObject parentAcc = AccountVersionUtil.getParentAcct(newAcc, operateOrgId, Optional.of(USED_PROPS), forceLatestVersion);
        return checkAccountControl(newAcc, Optional.ofNullable(parentAcc), operateOrgId, accountVersionRetrieveFunc, forceLatestVersion, processAccId, checkTypes, propTypes, option);
    }

    /**
     * The caller already knows the parent account, so no parent lookup is done here.
     */
    public static Result checkAccountControl(DynamicObject newAcc, Optional<DynamicObject> newAccParent, long operateOrgId, boolean forceLatestVersion, long processAccId, int checkTypes, int propTypes, OperateOption option) {
        return checkAccountControl(newAcc, newAccParent, operateOrgId, new DefaultOrgAccountFunction(), forceLatestVersion, processAccId, checkTypes, propTypes, option);
    }

            public static Result checkAccountControl(DynamicObject newAcc,
                                             Optional<DynamicObject> newAccParent,
                                             long operateOrgId,
                                             RetrieveOrgAccountFunction accountVersionRetrieveFunc,
                                             boolean forceLatestVersion,
                                             long processAccId,
                                             int checkTypes,
                                             int propTypes,
                                             OperateOption option) {
        // Start time for the two cost log lines below.
        long tick = System.currentTimeMillis();
        // A fresh set per call means pairs compared in an earlier call on the same thread are
        // compared again. It must be stored before any checkSpecificAccountControl call, because
        // isChecked dereferences it directly.
        ThreadCache.put(CACHE_KEY_CHECKED_ACC_PAIR, new HashSet<>(8));
        // 本次分配的原分配组织中属于下级组织的部分 + 当前组织
        Set<Long> assignRawChildOrgIds = AccountVersionUtil.queryAssignedRawOrgIds(processAccId);
        // retainAll keeps only those raw assigned orgs of processAccId that are children of
        // operateOrgId, and then the operating org is added. For example, raw {A,B,X} with
        // children {A,B,C} gives {A,B,op}, so the set always contains at least operateOrgId. The
        // set returned by queryAssignedRawOrgIds is changed in place.
        Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(operateOrgId, false);
        assignRawChildOrgIds.retainAll(childOrgIds);
        assignRawChildOrgIds.add(operateOrgId);
        // The set is only joined into a string when debug tracing is on.
        if (DebugTrace.enable()) {
            logger.info(String.format("checkAccountControl assignRawChildOrgIds=%s", String.join(",", assignRawChildOrgIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet()))));
        }
        // Acc-组织上下级，组织上下级
        Result curAccCheckResult = checkSpecificAccountControl(newAcc, newAccParent, operateOrgId, accountVersionRetrieveFunc, forceLatestVersion, processAccId, assignRawChildOrgIds, checkTypes, propTypes);
        // A failure in the operating org is returned unchanged, and the assigned-org loop never
        // runs.
        if (Status.SUCCESS != curAccCheckResult.status) {
            return curAccCheckResult;
        }
        logger.info(String.format("checkAccountControl costcurAccCheckResult: %s on operateAcc:[%s][Org:%s], processAccId: %s", System.currentTimeMillis() - tick, newAcc.getString("number"), operateOrgId, processAccId));
        tick = System.currentTimeMillis();

        // The flag is read from the operate option. When it is set, the assigned-org loop is
        // skipped.
        boolean isBatchAddingAssist = AccountVersionOpVars.isBatchAddingAssist(option);
        // 处理的科目与当前科目不同时视为删除操作
        boolean isDelOperation =  (newAcc.getLong("id") != processAccId);
        // The loop runs only when newAcc's id equals processAccId (not a deletion), no batch
        // assist add is running, and the ASSGIN_ACC bit is set. Each assigned child org gets its
        // own parent lookup, and newAcc is checked again with that org as the operating org. The
        // checked-pair set is shared across iterations, so pairs already compared for the
        // operating org are not repeated.
        if (!isDelOperation && !isBatchAddingAssist && CheckType.ASSGIN_ACC.isIn(checkTypes)) {
            for (Long orgId : assignRawChildOrgIds) {
                // The operating org was already checked above.
                if (operateOrgId == orgId.longValue()) {
                    continue;
                }
                DynamicObject parentAcc = AccountVersionUtil.getParentAcct(newAcc, orgId, Optional.of(USED_PROPS), forceLatestVersion);
                Result assignAccCheckResult = checkSpecificAccountControl(newAcc, Optional.ofNullable(parentAcc), orgId, accountVersionRetrieveFunc, forceLatestVersion, processAccId, assignRawChildOrgIds, checkTypes, propTypes);
                if (Status.SUCCESS != assignAccCheckResult.status) {
                    // The inner status is replaced by ASSGIN_ACC_FAIL and only its message is
                    // kept.
                    return new Result(Status.ASSGIN_ACC_FAIL, assignAccCheckResult.getErrMsg());
                }
            }
        }
        // tick was reset after the first log, so this line reports only the time of the
        // assigned-org loop.
        logger.info(String.format("checkAccountControl cost: %s on operateAcc:[%s][Org:%s], processAccId: %s", System.currentTimeMillis() - tick, newAcc.getString("number"), operateOrgId, processAccId));
        return Result.success();
    }

    /**
     * The key puts child account, child org, parent account and parent org in that fixed order.
     * For example (11,1,10,1) gives "11_org:1_10_org:1". The same two accounts with their roles
     * swapped form a different key.
     */
    private static boolean isChecked(long relativeChildAccId, long relativeChildOrgId,
                                     long relativeParentAccId, long relativeParentOrgId) {
        String key = String.format("%s_org:%s_%s_org:%s", relativeChildAccId, relativeChildOrgId, relativeParentAccId, relativeParentOrgId);
        Set<String> checkAccCache = (Set<String>) ThreadCache.get(CACHE_KEY_CHECKED_ACC_PAIR);
        return checkAccCache.contains(key);
    }

    /**
     * Adds a key in the same format isChecked reads. Callers add the key before checking the
     * error, so a failing pair also counts as checked.
     */
    private static void addToCheckedList(long relativeChildAccId, long relativeChildOrgId,
                                         long relativeParentAccId, long relativeParentOrgId) {
        String key = String.format("%s_org:%s_%s_org:%s", relativeChildAccId, relativeChildOrgId, relativeParentAccId, relativeParentOrgId);
        Set<String> checkAccCache = (Set<String>) ThreadCache.get(CACHE_KEY_CHECKED_ACC_PAIR);
        checkAccCache.add(key);
    }

    // 指定 Account + orgId(单个) + controlType 执行校验
    private static Result checkSpecificAccountControl(DynamicObject specificAcc, Optional<DynamicObject> specificAccParent, long operateOrgId,
                                                      RetrieveOrgAccountFunction accountVersionRetrieveFunc, boolean forceLatestVersion, long processAccId, Set<Long> assignRawChildOrgIds,
                                                      int checkTypes, int propTypes) {
        // Throws IllegalArgumentException when no lookup function is given, before any work is
        // done.
        Preconditions.checkArgument(Objects.nonNull(accountVersionRetrieveFunc));
        long currentAccId = specificAcc.getLong("id");
        long currentAccMasterId = specificAcc.getLong("masterid");
        String accNumber = specificAcc.getString("number");
        // Read here and used further down to decide whether the org-level stages run at all.
        String controlStrategy = specificAcc.getString("ctrlstrategy");

        if (DebugTrace.enable()) {
            logger.info(String.format("checkAccountControl.checkSpecificAccountControl on AccId: %s, AccMasterId: %s, Org: %s",
                    currentAccId, currentAccMasterId, operateOrgId));
        }
        // Property map of the account under check. It is the child side for the ACC_UP and
        // PARTENT_ORG comparisons and the super side for ACC_DOWN and CHILD_ORG.
        Map<String/**prop**/, Object/**value**/> prop = getAccountProp(specificAcc);
        // The account is the child and its parent in the same org is the super side. This pair is
        // not recorded in the checked set.
        if (CheckType.ACC_UP.isIn(checkTypes) && specificAccParent.isPresent()) {
            Map<String, Object> parentProp = getAccountProp(specificAccParent.get());
            Optional<String> errMsg = validateAccountControlRelation(prop, parentProp, propTypes);
            if (errMsg.isPresent()) {
                DynamicObject specificParentAcc = specificAccParent.get();
                // The rule messages are followed by a sentence naming the parent's creating org
                // (name and number) and the parent account number.
                String resultTip = errMsg.get() +
                        String.format(ResManager.loadKDString("与当前组织“%1$s”的“%2$s”科目不满足管控关系。", "AccountVersionControlChecker_15", FI_BD_OPPLUGIN, new Object[0]),
                                specificParentAcc.getString("createorg.name") + "(" + specificParentAcc.getString("createorg.number") + ")",
                                specificParentAcc.getString("number"));
                return new Result(Status.ACC_UP_FAIL, resultTip);
            }
        }
        // check the arg's potential child-acc
        if (CheckType.ACC_DOWN.isIn(checkTypes)) {
            // Each child account returned for this org is validated with the child as the child
            // side and the current account as the super side.
            DynamicObject[] childAccs = AccountVersionUtil.getChildAccts(specificAcc, operateOrgId, Optional.of(USED_PROPS), forceLatestVersion);
            for (DynamicObject childDy : childAccs) {
                // 同一科目without版本 & 未校验的下级科目, 防止被轮循到上层时重复校验
                if (isChecked(childDy.getLong("id"), operateOrgId, currentAccId, operateOrgId)) {
                    continue;
                }
                Map<String, Object> childProp = getAccountProp(childDy);
                Optional<String> errMsg = validateAccountControlRelation(childProp, prop, propTypes);
                addToCheckedList(childDy.getLong("id"), operateOrgId, currentAccId, operateOrgId);
                if (errMsg.isPresent()) {
                    String resultTip = errMsg.get() +
                            String.format(ResManager.loadKDString("与当前组织“%1$s”的“%2$s”科目不满足管控关系。", "AccountVersionControlChecker_15", FI_BD_OPPLUGIN, new Object[0]),
                                    childDy.getString("createorg.name") + "(" + childDy.getString("createorg.number") + ")",
                                    childDy.getString("number"));
                    // A child-account failure is also reported as ACC_UP_FAIL, and the message
                    // names the child's creating org and number.
                    return new Result(Status.ACC_UP_FAIL, resultTip);
                }
            }
        }
        // For strategy codes "6" and "5" only the same-org stages above run; the superior-org and
        // child-org stages are skipped.
        if ("6".equals(controlStrategy) || "5".equals(controlStrategy)) {
            // 不受组织制约 && 简单核算项
            return Result.success();
        }
        // without version: 单层
        if (CheckType.PARTENT_ORG.isIn(checkTypes)) {
            // Only the first superior org returned is used, so the comparison reaches one level
            // up.
            List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs("10", operateOrgId);
            if(!CollectionUtils.isEmpty(superiorOrgs)) {
                long superiorOrgId = superiorOrgs.get(0);
                // The lookup is limited to that single org. processAccId is passed on so that a
                // lookup such as DelRevisionOrgAccountFunction can exclude it.
                Map<Long, DynamicObject> superiorOrgAccs = accountVersionRetrieveFunc.apply(accNumber, currentAccMasterId, Collections.singleton(superiorOrgId), processAccId);
                // 上级组织未使用该科目时不校验
                if (!superiorOrgAccs.isEmpty()) {
                    // The map is keyed by orgId and the query covers one org, so exactly one entry
                    // is expected here. Preconditions throws IllegalStateException otherwise.
                    Preconditions.checkState(superiorOrgAccs.size() == 1);
                    DynamicObject superAccDyn = superiorOrgAccs.values().iterator().next();
                    long superAccId = superAccDyn.getLong("id");
                    // 当前科目的上级 是否已校验
                    boolean isChecked = isChecked(currentAccId, operateOrgId, superAccId, superiorOrgId);
                    // 同一科目, 原始分配组织
                    BiPredicate<Long, Long> isSameAcc = (accId, useOrgId) -> (accId == specificAcc.getLong("id") &&
                            assignRawChildOrgIds.contains(useOrgId));
                    // Skips the case where the superior org uses this very account id and that org
                    // is in the assigned set, since that would compare the record with itself. The
                    // Long argument is unboxed, so ids are compared by value.
                    boolean isSame = isSameAcc.test(superAccId, superiorOrgId);
                    if (DebugTrace.enable()) {
                        logger.info(String.format("checkAccountControl.checkSpecificAccountControl on super org acc validation: curAccId: %s, opOrgId: %s, superAccId: %s, superOrgId: %s: isChecked: %s, isSame: %s",
                                currentAccId, operateOrgId, superAccId, superiorOrgId, isChecked, isSame));
                    }
                    // The superior account is reloaded by id with USED_PROPS, and each
                    // child/superior pair is compared at most once per call.
                    if (!isChecked && !isSame) {
                        Map superiorAccProp = getAccountProp(superAccId);
                        Optional<String> errMsg = validateAccountControlRelation(prop, (Map<String, Object>) superiorAccProp, propTypes);
                        // Recorded before the error is inspected, so a failing pair is also
                        // remembered.
                        addToCheckedList(currentAccId, operateOrgId, superAccId, superiorOrgId);
                        if (errMsg.isPresent()) {
                            // The superior org is loaded only to name it in the message.
                            DynamicObject superiorOrg = BDUtil.getOrgById(superiorOrgId);
                            String resultTip = errMsg.get() +
                                    String.format(ResManager.loadKDString("与“%1$s”组织的“%2$s”科目不满足管控关系。", "AccountVersionControlChecker_14", FI_BD_OPPLUGIN, new Object[0]),
                                            superiorOrg.getString("name") + "(" + superiorOrg.getString("number") + ")",
                                            superAccDyn.getString("number"));
                            return new Result(Status.PARTENT_ORG_FAIL, resultTip);
                        }
                    }
                }
            }
        }
        // with version: n层
        if (CheckType.CHILD_ORG.isIn(checkTypes)) {
            // 子组织的版本范围在当前科目的版本期间版本范围内才进行校验
            Set<Long> childOrgIds = BDUtil.getAllChildrenOrgIds(operateOrgId, false);
            // checkChildOrgAccVersion returns, per child org, the account versions that are
            // compared here. The current account is the super side of each comparison.
            if (!childOrgIds.isEmpty()) {
                Map<Long/**orgId**/, List<DynamicObject>/**accounts**/> childOrgAccountsMap = AccountVersionUtil.checkChildOrgAccVersion(specificAcc, childOrgIds);
                if (!childOrgAccountsMap.isEmpty()) {
                    for (Map.Entry<Long, List<DynamicObject>> childOrgAccEntry : childOrgAccountsMap.entrySet()) {
                        long childOrgId = childOrgAccEntry.getKey();
                        List<DynamicObject> childOrgAccList = childOrgAccEntry.getValue();
                        for (DynamicObject childOrgAcc : childOrgAccList) {
                            // A child org can return several versions, and each version id is
                            // checked and recorded separately.
                            long childAccId = childOrgAcc.getLong("id");
                            // 当前科目的子级 是否已校验
                            boolean isChecked = isChecked(childAccId, childOrgId, currentAccId, operateOrgId);
                            // 本次执行分配到的
                            BiPredicate<Long, Long> isSameAcc = (accId, useOrgId) -> (accId == specificAcc.getLong("id") && assignRawChildOrgIds.contains(useOrgId)) || accId == processAccId;
                            // Unlike the superior-org case, isSame is also true when the child
                            // version's id equals processAccId, so the processed record is never
                            // checked as a child of itself.
                            boolean isSame = isSameAcc.test(childAccId, childOrgId);
                            if (DebugTrace.enable()) {
                                logger.info(String.format("checkAccountControl.checkSpecificAccountControl on child org acc validation: childAccId: %s, childOrgId: %s, currentAccId: %s, opOrgId: %s: isChecked: %s, isSame: %s",
                                        childAccId, childOrgId, currentAccId, operateOrgId, isChecked, isSame));
                            }
                            // Already compared or the same record: move on to the next version.
                            if (isSame || isChecked) {
                                continue;
                            }
                            // Despite its name, this map holds the child version's properties and
                            // is passed as the child side, with the current account's props as the
                            // super side.
                            Map superiorAccProp = getAccountProp(childAccId);
                            Optional<String> errMsg = validateAccountControlRelation((Map<String, Object>) superiorAccProp, prop, propTypes);
                            // Recorded before the result is inspected, as in the other stages.
                            addToCheckedList(childAccId, childOrgId, currentAccId, operateOrgId);
                            if (errMsg.isPresent()) {
                                DynamicObject childOrg = BDUtil.getOrgById(childOrgId);
                                // The message names the child org, the child account number and
                                // the version's startdate as the failing period.
                                String resultTip = errMsg.get() +
                                        String.format(ResManager.loadKDString("与组织“%1$s”的科目“%2$s”在期间“%3$s”不满足管控关系。", "AccountVersionControlChecker_16", FI_BD_OPPLUGIN, new Object[0]),
                                                childOrg.getString("name") + "(" + childOrg.getString("number") + ")",
                                                childOrgAcc.getString("number"),
                                                childOrgAcc.getString("startdate"));
                                return new Result(Status.CHILD_ORG_FAIL, resultTip);
                            }
                        }
                    }
                }
            }
        }
        // Every requested stage passed, or the skipped stages did not apply.
        return Result.success();
    }

    /**
     * Each violated rule appends its localized message. Every message except the accrual-direction
     * one is prefixed with "##", so the messages read as a "##"-joined list. For example, with
     * only the manual-entry rule broken, the result starts with "##". With no violations the
     * result is Optional.empty.
     */
    public static Optional<String> validateAccountControlRelation(Map<String/**prop**/, Object/**value**/> relativeChildProp, Map<String/**prop**/, Object/**value**/> relativeSuperProp, int propTypes) {
        StringBuilder msg = new StringBuilder();
        // 核算项 check
        if (AccPropType.OTHERS.isIn(propTypes)) {
            // 余额方向管控
            if (!"nocontrol".equals(relativeSuperProp.get("accrualdirection"))) {
                // When the super side's direction is anything other than "nocontrol", the child
                // must carry the exact same value. A child set to "nocontrol" fails as well.
                if (!relativeSuperProp.get("accrualdirection").equals(relativeChildProp.get("accrualdirection"))) {
                    msg.append(ResManager.loadKDString("上级科目录入方向为借方（贷方），下级科目不能改为贷方（借方）或不控制。", "AccountVersionControlChecker_1", FI_BD_OPPLUGIN, new Object[0]));
                }
            }
            // 组织 - 管控级次
            if (Integer.parseInt(relativeChildProp.get("orgcontrollevel").toString()) < Integer.parseInt(relativeSuperProp.get("orgcontrollevel").toString())) {
                // Control levels are stored as strings and parsed. The check fails when the child
                // level is lower than the super level: super 2 with child 1 fails, and equal
                // levels pass. A non-numeric value throws NumberFormatException.
                msg.append("##").append(ResManager.loadKDString("上级科目控制级次必须小于等于下级科目控制级次。", "AccountVersionControlChecker_2", FI_BD_OPPLUGIN, new Object[0]));
            }
            // 是否允许公司增加下级科目
            if (!(boolean) relativeSuperProp.get("isallowca") && (boolean) relativeChildProp.get("isallowca")) {
                // Only this direction is rejected: super false with child true. When the super
                // side allows it, any child value passes.
                msg.append("##").append(ResManager.loadKDString("上级科目不允许公司增加下级科目，下级科目不能改为允许。", "AccountVersionControlChecker_3", FI_BD_OPPLUGIN, new Object[0]));
            }
            // 是否手工录入
            if (!(boolean) relativeSuperProp.get("ismanual") && (boolean) relativeChildProp.get("ismanual")) {
                // Same rule as isallowca: a child may not allow manual entry when its super side
                // does not.
                msg.append("##").append(ResManager.loadKDString("上级科目不允许手工录入，下级科目不能改为允许。", "AccountVersionControlChecker_4", FI_BD_OPPLUGIN, new Object[0]));
            }
            /** 现金信息——同锁定：上级科目勾选了现金属性，则下级科目必须与上级科目保持一致。 */
            if ((boolean) relativeSuperProp.get("iscash")) {
                // A super side with the cash flag requires the child to have it too. A super side
                // without it places no limit on the child.
                if (!(boolean) relativeChildProp.get("iscash")) {
                    msg.append("##").append(ResManager.loadKDString("上级科目勾选现金科目属性时，下级科目必须与上级科目保持一致。", "AccountVersionControlChecker_22", FibdApp.instance.commonModule(), new Object[0]));
                }
            }
            /** 银行信息——同锁定：上级科目勾选了银行科目属性，则下级科目必须与上级科目保持一致。*/
            if ((boolean) relativeSuperProp.get("isbank")) {
                // Same rule as cash for the bank flag. These messages come from the commonModule
                // resource rather than FI_BD_OPPLUGIN.
                if (!(boolean) relativeChildProp.get("isbank")) {
                    msg.append("##").append(ResManager.loadKDString("上级科目勾选银行科目属性时，下级科目必须与上级科目保持一致。", "AccountVersionControlChecker_23", FibdApp.instance.commonModule(), new Object[0]));
                }
            }
            // 现金等价物
            if ((boolean) relativeSuperProp.get("iscashequivalent") && !(boolean) relativeChildProp.get("iscashequivalent")) {
                // Fails only when the super side has the cash-equivalent flag and the child lacks
                // it.
                msg.append("##").append(ResManager.loadKDString("下级科目未勾选现金等价物属性，上级科目不允许勾选现金等价物属性。", "AccountVersionControlChecker_17", FibdApp.instance.commonModule(), new Object[0]));
            }
            // 往来通知
            if ((boolean) relativeSuperProp.get("acnotice")) {
                if (!(boolean) relativeChildProp.get("acnotice")) {
                    // Super side checked means the child must be checked. The same pattern repeats
                    // for ischangecurrency and isqty below.
                    msg.append("##").append(ResManager.loadKDString("上级科目勾选往来通知属性，下级科目不允许取消勾选。", "AccountVersionControlChecker_6", FI_BD_OPPLUGIN, new Object[0]));
                }
            }
            // 期末调汇
            if ((boolean) relativeSuperProp.get("ischangecurrency")) {
                if (!(boolean) relativeChildProp.get("ischangecurrency")) {
                    // Period-end exchange flag: super true requires child true.
                    msg.append("##").append(ResManager.loadKDString("上级科目勾选期末调汇属性，下级科目不允许取消勾选。", "AccountVersionControlChecker_7", FI_BD_OPPLUGIN, new Object[0]));
                }
            }
            // 数量核算
            if ((boolean) relativeSuperProp.get("isqty")) {
                if (!(boolean) relativeChildProp.get("isqty")) {
                    // Quantity accounting flag: super true requires child true.
                    msg.append("##").append(ResManager.loadKDString("上级科目勾选数量核算属性，下级科目不允许取消勾选。", "AccountVersionControlChecker_8", FI_BD_OPPLUGIN, new Object[0]));
                }
            }
            // 外币核算
            if ("nocurrency".equals(relativeSuperProp.get("acctcurrency"))) {
                // A super side that keeps no foreign currency requires the child to have exactly
                // "nocurrency".
                if (!"nocurrency".equals(relativeChildProp.get("acctcurrency"))) {
                    msg.append("##").append(ResManager.loadKDString("不核算外币，上下级必须相同。", "AccountVersionControlChecker_9", FI_BD_OPPLUGIN, new Object[0]));
                }
            }
            if ("descurrency".equals(relativeSuperProp.get("acctcurrency")) && "allcurrency".equals(relativeChildProp.get("acctcurrency"))) {
                // Only descurrency to allcurrency is rejected here. A child with "nocurrency"
                // under a descurrency super passes this rule.
                msg.append("##").append(ResManager.loadKDString("指定核算币种，则下级不能改为核算所有币种。", "AccountVersionControlChecker_10", FI_BD_OPPLUGIN, new Object[0]));
            }

            // Child currency ids must be a subset of the super's, whatever the child's own
            // currency type. For example, super {1,2} with child {2,3} fails because 3 is missing.
            // A child with no rows passes, since containsAll of an empty list is true.
            if ("descurrency".equals(relativeSuperProp.get("acctcurrency"))) {
                DynamicObjectCollection parDycol = (DynamicObjectCollection) relativeSuperProp.get("currencyentry");
                DynamicObjectCollection subDycol = (DynamicObjectCollection) relativeChildProp.get("currencyentry");
                List<Long> parList = new ArrayList<>(parDycol.size());
                List<Long> subList = new ArrayList<>(subDycol.size());
                // 父
                if (parDycol != null) {
                    for (DynamicObject parDy : parDycol) {
                        parList.add(parDy.getLong("currency_id"));
                    }
                }
                // 子
                if (subDycol != null) {
                    for (DynamicObject subDy : subDycol) {
                        subList.add(subDy.getLong("currency_id"));
                    }
                }
                if (!parList.containsAll(subList)) {
                    msg.append("##").append(ResManager.loadKDString("指定核算币种，则上级币种必须包含下级币种。", "AccountVersionControlChecker_11", FI_BD_OPPLUGIN, new Object[0]));
                }
            }
        }
        if (AccPropType.ASSIST.isIn(propTypes)) {
            // 业务属性——辅助核算分录
            DynamicObjectCollection parAssistEntry = (DynamicObjectCollection) relativeSuperProp.get("checkitementry");
            DynamicObjectCollection assistEntry = (DynamicObjectCollection) relativeChildProp.get("checkitementry");
            Map<String/**flexfield**/, ArrayList<Boolean>> parFlexfields = new HashMap<>(parAssistEntry.size());
            Map<String, String> parAssNameMap = new HashMap<>(parAssistEntry.size());
            for (DynamicObject dyn : parAssistEntry) {
                DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
                ArrayList<Boolean> propList = new ArrayList<>(3);
                propList.add(dyn.getBoolean("isrequire"));
                propList.add(dyn.getBoolean("isdetail"));
                propList.add(dyn.getBoolean("enaccheck"));
                String assKey = assgrp.getString("flexfield");
                parFlexfields.put(assKey, propList);
                // Display names are kept only for the super side, because only super-side
                // dimensions appear in messages.
                parAssNameMap.put(assKey, assgrp.getString("name"));
            }
            Map<String, ArrayList<Boolean>> subflexfields = new HashMap<>(assistEntry.size());

            for (DynamicObject dyn : assistEntry) {
                DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
                ArrayList<Boolean> propList = new ArrayList<>(3);
                propList.add(dyn.getBoolean("isrequire"));
                propList.add(dyn.getBoolean("isdetail"));
                propList.add(dyn.getBoolean("enaccheck"));
                String assKey = assgrp.getString("flexfield");
                subflexfields.put(assKey, propList);
            }
            // Only the super side's dimensions are iterated, so a child may carry extra dimensions
            // without failing.
            for (Map.Entry<String, ArrayList<Boolean>> parent : parFlexfields.entrySet()) {
                ArrayList<Boolean> subPropList = subflexfields.get(parent.getKey());
                ArrayList<Boolean> parPropList = parFlexfields.get(parent.getKey());
                // parPropList comes from the map being iterated, so a null here means the child
                // lacks that dimension.
                if (subPropList == null || parPropList == null) {
                    // 上级科目有'%s'核算维度，下级科目未包含该维度。
                    msg.append("##").append(String.format(ResManager.loadKDString("上级科目有'%s'核算维度，下级科目未包含该维度。", "AccountVersionControlChecker_13", FI_BD_OPPLUGIN, new Object[0]), parAssNameMap.get(parent.getKey())));
                } else {
                    // 上级科目'%s'核算勾选必录（明细、往来核算），下级科目不允许取消勾选。
                    boolean parIsRequire = parPropList.get(0);
                    boolean parIsDetail = parPropList.get(1);
                    boolean parEnAccheck = parPropList.get(2);
                    boolean subIsRequire = subPropList.get(0);
                    boolean subIsDetail = subPropList.get(1);
                    boolean subEnAccheck = subPropList.get(2);
                    // Each flag checked on the super side must be checked on the child. For
                    // example, super isrequire true with child false fails, and super false passes
                    // any child value. Each dimension adds at most one message, even when several
                    // of its flags fail.
                    if ((parIsRequire && !subIsRequire)
                            || (parIsDetail && !subIsDetail)
                            || (parEnAccheck && !subEnAccheck)) {
                        msg.append("##").append(String.format(ResManager.loadKDString("上级科目“%s”核算勾选必录（明细、往来核算），下级科目不允许取消勾选。", "AccountVersionControlChecker_12", FI_BD_OPPLUGIN, new Object[0]), parAssNameMap.get(parent.getKey())));
                    }
                }
            }
        }
        // An empty builder means no rule failed.
        return StringUtils.isBlank(msg.toString()) ? Optional.empty() : Optional.ofNullable(msg.toString());
    }

    /**
     * Loads one account by id with USED_PROPS. The superior-org and child-org stages use this,
     * since their lookups yield only ids to compare.
     */
    private static Map<String/**prop**/, Object/**value**/> getAccountProp(Long accId) {
        DynamicObject accDy = BusinessDataServiceHelper.loadSingle(accId, "bd_accountview", USED_PROPS);
        return getAccountProp(accDy);
    }

    /**
     * Adds the raw entry collections to the scalar map. validateAccountControlRelation casts them
     * back to DynamicObjectCollection.
     */
    public static Map<String, Object> getAccountProp(DynamicObject parentAcc) {
        Map<String, Object> propMap = getWithoutEntryAccountProp(parentAcc);
        propMap.put("currencyentry", parentAcc.getDynamicObjectCollection("currencyentry"));
        propMap.put("checkitementry", parentAcc.getDynamicObjectCollection("checkitementry"));
        return propMap;
    }

    /**
     * Flags are stored as Boolean so validateAccountControlRelation can cast and unbox them.
     * orgcontrollevel is stored as a string and parsed there. name and dc are included but are not
     * read by the validation.
     */
    public static Map<String, Object> getWithoutEntryAccountProp(DynamicObject parentAcc) {
        Map<String, Object> propMap = new HashMap();
        propMap.put("name",parentAcc.getString("name"));
        propMap.put("dc", parentAcc.getString("dc"));
        propMap.put("accrualdirection", parentAcc.getString("accrualdirection"));
        propMap.put("orgcontrollevel", parentAcc.getString("orgcontrollevel"));
        propMap.put("isallowca", parentAcc.getBoolean("isallowca"));
        propMap.put("ismanual", parentAcc.getBoolean("ismanual"));
        propMap.put("iscash", parentAcc.getBoolean("iscash"));
        propMap.put("isbank", parentAcc.getBoolean("isbank"));
        propMap.put("iscashequivalent", parentAcc.getBoolean("iscashequivalent"));
        propMap.put("acnotice", parentAcc.getBoolean("acnotice"));
        propMap.put("ischangecurrency", parentAcc.getBoolean("ischangecurrency"));
        propMap.put("isqty", parentAcc.getBoolean("isqty"));
        propMap.put("acctcurrency", parentAcc.getString("acctcurrency"));
        return propMap;
    }

    /**
     * Each failure status picks a template with one %s that receives errMsg. SUCCESS, or any
     * status not listed, gives an empty result.
     */
    public static Optional<String> buildCheckResultTip(Result resultCheck) {
        if (resultCheck.status == Status.SUCCESS) {
            return Optional.empty();
        }
        String msgTempate = null;
        if (Status.ACC_UP_FAIL == resultCheck.getStatus()) {
            msgTempate = ResManager.loadKDString("科目不满足当前组织科目上下级管控：%s", "AccountVersionControlChecker_18", "fi-bd-common", new Object[0]);
        } else if (Status.PARTENT_ORG_FAIL == resultCheck.getStatus()) {
            msgTempate = ResManager.loadKDString("科目不满足上级组织科目上下级管控：%s", "AccountVersionControlChecker_19", "fi-bd-common", new Object[0]);
        } else if (Status.CHILD_ORG_FAIL == resultCheck.getStatus()) {
            msgTempate = ResManager.loadKDString("科目不满足下级组织科目上下级管控：%s", "AccountVersionControlChecker_20", "fi-bd-common", new Object[0]);
        } else if (Status.ASSGIN_ACC_FAIL == resultCheck.getStatus()) {
            msgTempate = ResManager.loadKDString("科目的分配科目不满足上下级管控：%s", "AccountVersionControlChecker_21", "fi-bd-common", new Object[0]);
        } else {
            return Optional.empty();
        }
        return Optional.of(String.format(msgTempate, resultCheck.getErrMsg()));
    }

    public static Boolean compareAccountEntryIsEqual(DynamicObject dynamicObject, DynamicObject dbDynamicObject) {
        // Full comparison: assist entries and currency rows.
        return compareAccountEntryIsEqual(dynamicObject, dbDynamicObject, false);
    }

    /**
     * Compares assist entries keyed by asstactitem id, requiring the same keys and the same three
     * flags. Unless isOnlyCheckAssistEntry is set, it then requires the same set of currency ids.
     * Any difference returns false at once.
     */
    public static Boolean compareAccountEntryIsEqual(DynamicObject dynamicObject, DynamicObject dbDynamicObject, boolean isOnlyCheckAssistEntry) {
        Map<Long,Map<String, Boolean>> currAssEntryInfoMap = getFlexFieldsProp(dynamicObject);
        Map<Long,Map<String, Boolean>> dbAssEntryInfoMap = getFlexFieldsProp(dbDynamicObject);
        // Different entry counts already prove the assist entries differ.
        if (currAssEntryInfoMap.size() != dbAssEntryInfoMap.size()) {
            return false;
        } else {
            // 辅助核算勾选信息是否相同
            Set<Long> currAssistIds = currAssEntryInfoMap.keySet();
            Set<Long> dbAssistIds = dbAssEntryInfoMap.keySet();
            // 当前被添加的辅助核算
            List<Long> currAssReduce = currAssistIds.stream().filter(item -> !dbAssistIds.contains(item)).collect(Collectors.toList());
            // 当前被删除的辅助核算
            List<Long> dbAssReduce = dbAssistIds.stream().filter(item -> !currAssistIds.contains(item)).collect(Collectors.toList());
            // Sizes are equal here, so both differences being empty means the key sets are
            // identical.
            if (currAssReduce.isEmpty() && dbAssReduce.isEmpty()) {
                // 相同的辅助核算，校验核算勾选信息是否相同
                for (Map.Entry<Long, Map<String, Boolean>> dbEntryInfo : dbAssEntryInfoMap.entrySet()) {
                    Map<String, Boolean> dbFlexFields = dbEntryInfo.getValue();
                    Map<String,Boolean> currFlexFields = currAssEntryInfoMap.get(dbEntryInfo.getKey());
                    // Guards the flag reads below when the current side has no flags for this
                    // dimension.
                    if (CollectionUtils.isEmpty(currFlexFields)) {
                        return false;
                    }
                    boolean dbIsDetail = dbFlexFields.get("isdetail");
                    boolean dbIsRequire = dbFlexFields.get("isrequire");
                    boolean dbEnAccheck = dbFlexFields.get("enaccheck");
                    boolean currIsDetail = currFlexFields.get("isdetail");
                    boolean currIsRequire = currFlexFields.get("isrequire");
                    boolean currEnAccheck = currFlexFields.get("enaccheck");
                    // A single differing flag makes the entries unequal.
                    if (dbIsDetail != currIsDetail || dbIsRequire != currIsRequire || dbEnAccheck != currEnAccheck) {
                        return false;
                    }
                }
            } else {
                return false;
            }
            // 币别是否相同
            if (!isOnlyCheckAssistEntry) {
                Set<Long> currCurrencys = getCurrencyProp(dynamicObject);
                Set<Long> dbCurrencys = getCurrencyProp(dbDynamicObject);
                // Currency rows are compared as sets, so row order and duplicate rows do not
                // matter.
                if (currCurrencys.size() != dbCurrencys.size()) {
                    return false;
                } else {
                    List<Long> currReduce = currCurrencys.stream().filter(item -> !dbCurrencys.contains(item)).collect(Collectors.toList());
                    List<Long> dbReduce = dbCurrencys.stream().filter(item -> !currCurrencys.contains(item)).collect(Collectors.toList());
                    if (!currReduce.isEmpty() || !dbReduce.isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Collects currency_id values from the currency entry rows. Two rows with the same currency
     * count once.
     */
    public static Set<Long> getCurrencyProp(DynamicObject dynamicObject) {
        Set<Long> currencyInfos = new HashSet<>(8);
        DynamicObjectCollection currencyEntrys = dynamicObject.getDynamicObjectCollection("currencyentry");
        for (DynamicObject currency : currencyEntrys) {
            currencyInfos.add(currency.getLong("currency_id"));
        }
        return currencyInfos;
    }

    /**
     * Keyed by asstactitem id, unlike validateAccountControlRelation, which keys by flexfield. A
     * later row with the same id overwrites the earlier one.
     */
    public static Map<Long,Map<String, Boolean>> getFlexFieldsProp(DynamicObject dynamicObject) {
        Map<Long,Map<String, Boolean>> entryInfoMap = new HashMap<>(8);
        DynamicObjectCollection assistEntries = dynamicObject.getDynamicObjectCollection("checkitementry");
        for (DynamicObject assistEntry : assistEntries) {
            Long currAssistId = assistEntry.getDynamicObject("asstactitem").getLong("id");
            Map<String, Boolean> itemMap = new HashMap<>(8);
            itemMap.put("isdetail", assistEntry.getBoolean("isdetail"));
            itemMap.put("isrequire", assistEntry.getBoolean("isrequire"));
            itemMap.put("enaccheck", assistEntry.getBoolean("enaccheck"));
            entryInfoMap.put(currAssistId, itemMap);
        }
        return entryInfoMap;
    }

    /**
     * True when the currency type changed, or when both are "descurrency" and the currency sets
     * differ. When both are "allcurrency" with different rows it returns false, because the rows
     * are compared only for "descurrency".
     */
    public static boolean checkCurrencyChange(DynamicObject accountDB, DynamicObject account) {
        String acctcurrency = account.getString("acctcurrency");
        String dbCurrency = accountDB.getString("acctcurrency");
        if (!dbCurrency.equals(acctcurrency)) {
            return true;
        } else {
            if (dbCurrency.equals("descurrency") && acctcurrency.equals("descurrency")) {
                Set<Long> accDBCurrencySet = getCurrencyProp(accountDB);
                Set<Long> accCurrencySet = getCurrencyProp(account);
                if (!accDBCurrencySet.equals(accCurrencySet)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True when the new settings narrow the old ones: allcurrency to descurrency or nocurrency,
     * descurrency to nocurrency, or a currency in the old rows that is missing from the new rows.
     */
    public static boolean accountCurrencyControlCheck(DynamicObject oldAccount, DynamicObject newAccount) {
        String newCurrType = newAccount.getString("acctcurrency");
        String oldCurrType = oldAccount.getString("acctcurrency");
        // 指定
        if ((newCurrType.equals("descurrency") || newCurrType.equals("nocurrency")) && oldCurrType.equals("allcurrency")) {
            // 外币核算从所有币别改为指定或不核算
            return true;
        } else if (oldCurrType.equals("descurrency") && newCurrType.equals("nocurrency")) {
            // 外币核算从指定核算改为不核算
            return true;
        } else {
            //原币别明细处理
            DynamicObjectCollection currencyEntry_new = newAccount.getDynamicObjectCollection("currencyentry");
            DynamicObjectCollection currencyEntry_old = oldAccount.getDynamicObjectCollection("currencyentry");
            // Ids of the new rows, skipping rows without a currency.
            Set<Long> pcid = new HashSet<>(currencyEntry_new.size());

            for (DynamicObject row : currencyEntry_new) {
                DynamicObject cur = row.getDynamicObject("currency");
                if (cur != null) {
                    pcid.add(cur.getLong("id"));
                }
            }
            // 原币别明细中有币别被移除时返回 true
            for (DynamicObject row : currencyEntry_old) {
                DynamicObject cur = row.getDynamicObject("currency");
                // With an empty new set, or an old row without a currency, no removal is reported.
                // For example, old {1,2} with new {} returns false in this branch, while old {1,2}
                // with new {1} returns true.
                if (CollectionUtils.isEmpty(pcid) || cur == null) {
                    continue;
                }
                if (!pcid.contains(cur.getLong("id"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Lookup used by the superior-org stage. Given the account number, masterId, org ids and
     * processAccId, it returns orgId to account in that org. An empty map means no org in the set
     * uses the account.
     */
    @FunctionalInterface
    public interface RetrieveOrgAccountFunction {
        Map<Long/**childOrgId**/, DynamicObject/**childOrgAcct**/> apply(String accNumber, long masterId, Set<Long> specificOrgIds, long processAccId);
    }
}
