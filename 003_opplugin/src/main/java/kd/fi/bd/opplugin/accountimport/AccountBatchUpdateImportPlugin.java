/*
 * Validates imported account rows and then saves each one. The validator runs first. For each row
 * it trims check-item and currency entries to the lists kept in the distributed cache for the
 * session. It also derives the level and the hidden flags, rejects rows that break the import
 * rules, and may assign a parent-org account to the row's use org. It then turns a new row that
 * matches a stored account into an update of that stored object. For every passing row it leaves
 * an OperateOption in the thread cache, keyed by table, use org and number.
 * beforeExecuteOperationTransaction later reads those options in the same thread and saves each
 * row under a distributed lock.
 */
package kd.fi.bd.opplugin.accountimport;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.account.IgnoreIntegrationContext;
import kd.fi.bd.accountimport.AccountImportConfig;
import kd.fi.bd.assign.AssignResult;
import kd.fi.bd.assign.AssignServiceHelper;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.OrgVO;

import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>
 *  实现基础资料科目更新导入批量保存的钩子预留
 * </p>
 */
public class AccountBatchUpdateImportPlugin extends AbstractOperationServicePlugIn {

    /**
     * Prefix of the distributed lock key. The key adds the table id and account number but not the
     * org, so saves of the same number in one account table wait on each other whatever their org.
     */
    private static final String ACCOUNTIMPORTLOCK = "AccountImportLock";

    private static final Log logger = LogFactory.getLog(AccountBatchUpdateImportPlugin.class);

    /**
     * Registers the import validator. Its validation fills the thread cache that
     * beforeExecuteOperationTransaction reads, so a row with no cached option is not saved there.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AccountBatchImportValidator());
    }

    /**
     * <p>
     *  按校验阶段放入线程缓存的操作选项，逐个加锁保存导入的科目。
     * </p>
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Read from the operation option "isIntegration"; when the option is unset the flag is
        // false.
        boolean isIntegration = Boolean.parseBoolean(this.getOption().getVariableValue("isIntegration", Boolean.FALSE.toString()));
        DynamicObject[] dataEntities;
        // 已有科目余额时不忽略集成
        if(isIntegration) {
            // The exists call on gl_acctbalance is made with no filter. When it returns true the
            // flag is cleared, so no IgnoreIntegrationContext is opened below.
            isIntegration = !QueryServiceHelper.exists("gl_acctbalance", null);
        }
        // A null resource is allowed in try-with-resources and is simply not closed, so the
        // context exists only when the flag survived the balance check. It is closed before the
        // finally block runs.
        try (IgnoreIntegrationContext ignoreIntegrationContext = isIntegration ? new IgnoreIntegrationContext() : null) {
            dataEntities = args.getDataEntities();
            for (DynamicObject dynamicObject : dataEntities) {
                long tableId = dynamicObject.getLong("accounttable_id");
                long useOrgId = dynamicObject.getLong("useorg_id");
                String acctNum = dynamicObject.getString("number");
                // Must be built from the same table id, use org and number that dealEachAccOp uses
                // for ThreadCache.put, or the lookup misses. For an update the row here is the
                // database object the validator swapped in, and the validator has already required
                // its number to match the imported one.
                AccountKeyVO accountKeyVO = new AccountKeyVO(tableId, useOrgId, dynamicObject.getString("number"));
                // A row that got no cached option, either because it was rejected or because its
                // option had no variables, is not saved by this loop.
                OperateOption operateOption = (OperateOption) ThreadCache.get(accountKeyVO);
                // 如果不为空，证明之前是新增Dy，需要进行保存，保存到数据库
                if (null != operateOption) {
                    // Example: table 10 and number "1001" give "AccountImportLock_10_1001".
                    String lockKey = ACCOUNTIMPORTLOCK + "_" + tableId + "_" + acctNum;

                    try (DLock lock = DLock.create(lockKey).fastMode()) {
                        // If the lock cannot be taken within 10 seconds, the row is logged and
                        // skipped, and the operation is cancelled so that row is not silently
                        // lost.
                        if (lock.tryLock(TimeUnit.SECONDS.toMillis(10))) {
                            // 判断是否执行成功
                            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                                    "bd_accountview", new DynamicObject[] { dynamicObject }, operateOption);
                            String validateMsg = BDUtil.buildOperationResultFailedMsg(operationResult, true);
                            if (StringUtils.isNotBlank(validateMsg)) {
                                // The loop does not stop on a failed save, so later rows are still
                                // saved. A later failure message replaces this one.
                                args.setCancel(true);
                                args.setCancelMessage(validateMsg);
                            }
                            // 修复父级科目的是否叶子节点
                            if (operationResult.isSuccess() && "1".equals(operateOption.getVariableValue("isimportaddleaf", ""))) {
                                // Fetches the subordinate org ids of the use org. When none come
                                // back, no parent account is changed.
                                List<Long> allChildrenOrgIds = BDUtil.getAllSubordinateOrgs(useOrgId, false);
                                if (!CollectionUtils.isEmpty(allChildrenOrgIds)) {
                                    // 在下级组织创建的上级科目中查找（去除当前组织id）
                                    List<QFilter> qFilters = new ArrayList<>(10);
                                    Set<Long> createOrgIds = new HashSet<>(allChildrenOrgIds);
                                    // The use org is removed, so only accounts created by the
                                    // other orgs in the list are matched.
                                    createOrgIds.remove(useOrgId);
                                    qFilters.add(new QFilter("createorg_id", "in", createOrgIds));
                                    qFilters.add(new QFilter("accounttable_id", "=", tableId));
                                    // Assumes the row has a parent object. The parent is matched
                                    // by number within the same table, not by id, so every account
                                    // with that number created by those orgs is changed.
                                    qFilters.add(new QFilter("number", "=", dynamicObject.getDynamicObject("parent").getString("number")));
                                    // 可能修改上级叶子科目为否
                                    DynamicObject[] parentAccts = BusinessDataServiceHelper.load("bd_accountview",
                                            "isleaf,level,orgcontrollevel", qFilters.toArray(new QFilter[qFilters.size()]));
                                    for (DynamicObject pacct : parentAccts) {
                                        pacct.set("isleaf", Boolean.FALSE);
                                        // 同时刷新父科目的控制层级
                                        pacct.set("orgcontrollevel", dynamicObject.getString("level"));
                                    }
                                    // Saved through SaveServiceHelper rather than the "save"
                                    // operation used for the row itself. With no matches an empty
                                    // array is passed.
                                    SaveServiceHelper.save(parentAccts);
                                }
                            }
                        } else {
                            logger.error(lockKey + " Lock acquisition timed out after 10 seconds.");
                            args.setCancel(true);
                            args.setCancelMessage(String.format(ResManager.loadKDString(
                                    "科目编码“%s”正在被其他导入处理，请稍后重试。",
                                    "AccountBatchUpdateImportPlugin_13", "fi-bd-opplugin"), acctNum));
                        }
                    }
                }
            }
        } finally {
            // Runs after the context above has been closed. The base data cache is cleared only
            // when IgnoreIntegrationContext.instance returns non-null at this point.
            if (IgnoreIntegrationContext.instance.get() != null) {
                AccountVersionUtil.clearBaseDataCache(true, new HashSet<>());
            }
        }
    }

    /**
     * Validator for the import rows. It checks each row, fixes its derived fields, and may write a
     * parent-org assignment. It also converts rows that match stored accounts into updates and
     * leaves the per-row operate option in the thread cache for the save step.
     */
    static class AccountBatchImportValidator extends AbstractValidator {

        private static final String USED_PROPS = String.join(",",
                Arrays.asList("id", "number", "name", "accounttable", "accounttype", "accrualdirection",
                "orgcontrollevel", "isallowca", "ismanual", "createorg", "iscash", "isbank", "iscashequivalent",
                "acnotice", "ischangecurrency", "isqty", "acctcurrency", "currencyentry", "currencyentry.currency",
                "dc", "asstactitem", "accounttable", "checkitementry.asstactitem",
                "checkitementry.isrequire", "checkitementry.isdetail", "checkitementry.enaccheck", "asstactitem.flexfield", "pltype"));

        /**
         * Maps the id of each new row handled so far in this batch to its level. setRealLevel
         * reads it when a row has only a parent_id, so a parent must come before its children in
         * the batch to be found.
         */
        private Map<Long, Integer> levelMap = new HashMap<Long, Integer>(10);
        private static final String PREFIX_LOG = "AccountBatchImportValidator_";

        /**
         * Control strategy codes of a parent-org account that allow it to be assigned down to the
         * use org. A null strategy, or any other code, skips the assignment.
         */
        private static final List<String> assignAbleCtrl = Arrays.asList("1", "2");

        /**
         * Each row is first fixed up: its entries are trimmed, then its level and hidden flags are
         * set. It is then rejected if it duplicates a stored account in "new" mode or fails
         * normalCheck. The ids it needs are collected. One bulk load follows, and dealEachAccOp
         * then handles only the rows that passed.
         */
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // An empty batch makes Guava's Preconditions throw IllegalArgumentException.
            Preconditions.checkArgument(dataEntities.length > 0);
            // 此处获取缓存的数据，为后面使用
            AccountImportContext currImportContext = new AccountImportContext(dataEntities);

            // The entry info is read under a key tied to the global session id. When it is absent
            // or blank, entryInfoObj stays null and fixEntry treats every check-item and currency
            // row as not allowed.
            String cacheKey = "accountupdateimport_" + RequestContext.get().getGlobalSessionId();
            String importEntryInfo = CacheHelper.getDistributeCache(CacheModule.report).get(cacheKey);
            Map<String,Map<String,List<String>>> entryInfoObj = null;
            if (StringUtils.isNotBlank(importEntryInfo)) {
                // Expected shape: top-level keys "asstactitem" and "currency". Each maps an org
                // number, table number and account number key from AccountImportContext.buildKey
                // to the list of item numbers allowed for that row.
                entryInfoObj = SerializationUtils.fromJsonString(importEntryInfo, Map.class);
            }
            if(DebugTrace.enable()) {
                logger.info(PREFIX_LOG + "requestId: {}; accountImportEntryVo: {}", cacheKey, importEntryInfo);
            }

            // 需要从数据库加载的科目
            Set<Long> updateImportAccounts = new HashSet<>(8);
            // 记录需要做组织分配的组织集合
            Set<Long> assignOrgs = new HashSet<>(10);
            // 记录需要做组织分配的科目集合
            Set<String> assignNumbers = new HashSet<>(10);
            List<ExtendedDataEntity> checked = new ArrayList<>(dataEntities.length);

            for (ExtendedDataEntity entry : dataEntities) {
                DynamicObject dynamicObject = entry.getDataEntity();

                // Taken from the context, not from the row, so every row is keyed by the same
                // account table.
                long accTableId = currImportContext.getAccTableId();

                long currAccId = dynamicObject.getLong("id");
                // The order matters. fixEntry removes entries before setHiddenProperty derives
                // isassist and accheck from the rows that remain. setRealLevel sets the level
                // before normalCheck reads it.
                fixEntry(dynamicObject,entryInfoObj);

                // 没有上级科目的科目，级次为1
                setRealLevel(dynamicObject);

                //设置科目设置的隐藏属性
                setHiddenProperty(dynamicObject);

                long useOrgId = dynamicObject.getLong("useorg_id");

                String number = dynamicObject.getString("number");
                // 当前数据库的maps，本批次数据
                Map<AccountKeyVO, Long> currOrgAccountMap = currImportContext.getCurrOrgAccountMap();
                AccountKeyVO key = new AccountKeyVO(accTableId, useOrgId, number);
                // In "new" import mode, an account already present for this table, org and number
                // is rejected; a refused row is skipped and the rows after it are still checked.
                if("new".equals(this.getOption().getVariableValue("importtype")) && !CollectionUtil.isEmpty(currOrgAccountMap)
                        && null != currOrgAccountMap.get(key)) {
                    String orgNumber = dynamicObject.getDynamicObject("useorg").getString("number");
                    // 导入方式为新增导入的情况下，导入科目在组织编号已存在时提示不允许新增！
                    addErrorMessage(entry, String.format(
                            ResManager.loadKDString("科目编码“%1$s”的科目在组织编码“%2$s”已存在，无法新增。", "AccountBatchUpdateImportPlugin_11", "fi-bd-opplugin"), number, orgNumber));
                    continue;
                }
                // 记录需要从数据库加载的科目
                updateImportAccounts.add(currAccId);
                // The stored account this row updates (same table, org and number) is loaded too.
                if (null != currOrgAccountMap.get(key)) {
                    updateImportAccounts.add(currOrgAccountMap.get(key));
                }

                // 每个操作组织都需要校验
                Optional<String> checkRes = normalCheck(dynamicObject, currImportContext, assignOrgs, assignNumbers);

                if (checkRes.isPresent()) {
                    addErrorMessage(entry, checkRes.get());
                    continue;
                }
                checked.add(entry);
                // assignNumbers grows over the loop. Once any row has been assigned, each later
                // passing row queries accounts again for all numbers gathered so far.
                if(!assignNumbers.isEmpty()) {
                    // 如果分配了组织，需要加载分配后的科目
                    // 记录科目编码和已有账簿组织的Map
                    Map<Long, Set<Long>> orgAccMap = new HashMap<>(8);
                    // 此map 为当前账簿 科目编码+组织+ 科目编码对应的AccountId
                    Map<AccountKeyVO, Long> currOrgAccount = AccountImportUtil.getCurrOrgAccount(accTableId,
                            assignNumbers, orgAccMap, new HashMap<>(8));
                    // 为了可以获取到分配组织
                    currImportContext.getCurrOrgAccountMap().putAll(currOrgAccount);
                    for (Map.Entry<Long, Set<Long>> orgAccountEntry : orgAccMap.entrySet()) {
                        // Every id set filled into orgAccMap is added to the ids loaded below.
                        updateImportAccounts.addAll(new HashSet<>(orgAccountEntry.getValue()));
                    }
                }
            }

            Map<Object, DynamicObject> dbDynamicObjectMap = new HashMap<>(8);
            // 如果没有那么说明是全新数据的插入
            if(!updateImportAccounts.isEmpty()) {
                // A single bulk load keyed by primary key. When nothing was collected the map
                // stays empty, and dealEachAccOp sends every row down the new-account path.
                dbDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(updateImportAccounts.toArray(), "bd_accountview");
                logger.info(PREFIX_LOG + "dbDynamicObjectMap :", dbDynamicObjectMap.size());
            }
            // 按照每个对应的操作组织进行处理
            dealEachAccOp(currImportContext, checked.toArray(new ExtendedDataEntity[0]), dbDynamicObjectMap);

            currImportContext.getCurrOrgAccountMap().putAll(currImportContext.getCurrOrgAccountMap());
        }

        /**
         * Returns the first error for a row, or empty when it passes. The checks run in order. The
         * use org must be allowed to create base data. A row above level 1 needs a parent. No
         * business may exist on the parent or on this account in the subordinate orgs. The row may
         * not repeat within the batch. Finally, for new rows outside override mode, the parent-org
         * account is looked up and assigned. Passing may change the data: the assignment is
         * written and orgcontrollevel may be raised.
         */
        private Optional<String> normalCheck(DynamicObject dynamicObject, AccountImportContext currImportContext,
                                             Set<Long> assignOrgs, Set<String> assignNumbers) {
            long useOrgId = dynamicObject.getLong("useorg_id");
            final Supplier<List<Long>> createOrgSupplier =
                    () -> BaseDataServiceHelper.getCreateOrgList("bd_accountview", "fibd");
            Set<Long> createOrgs;
            // With IMPORT_NEW_BY_COLUMN on, the create-org list is kept in a local cache for
            // bos_org under one fixed key, with a lifetime argument of 15*60 = 900. Otherwise
            // every row queries the list again.
            if (AccountImportConfig.IMPORT_NEW_BY_COLUMN.getBoolean()) {
                EntityLocalCacheService localCacheService = new EntityLocalCacheService("bos_org");
                createOrgs =
                        new HashSet<>((Collection<Long>)localCacheService.getOrLoad("AccountBatchUpdateImportPlugin#createOrg",
                                createOrgSupplier, 15 * 60));
            } else {
                createOrgs = new HashSet<>(createOrgSupplier.get());
            }

            if (!createOrgs.contains(useOrgId)) {
                DynamicObject useOrg = dynamicObject.getDynamicObject("useorg");
                OrmLocaleValue orgNameInfo = (OrmLocaleValue) useOrg.get("name");
                // The org name in the message is the zh_CN value of the org's localized name.
                String orgName = orgNameInfo.get("zh_CN");
                return Optional.ofNullable(String.format(ResManager
                        .loadKDString("当前组织(%s)不允许创建基础数据。", "AccountBatchUpdateImportPlugin_10",
                                "fi-bd-opplugin"), orgName));
            }
            String number = dynamicObject.getString("number");
            // 当前数据库的maps，本批次数据
            Map<AccountKeyVO, Long> currOrgAccountMap = currImportContext.getCurrOrgAccountMap();

            DynamicObject parentDy = dynamicObject.getDynamicObject("parent");
            // The level was set by setRealLevel. A row above level 1 with no loaded parent object
            // is rejected here, before the later checks that read the parent.
            if (dynamicObject.getInt("level") != 1 && (parentDy == null)) {
                // 非一级科目需要先有上级科目
                DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
                return Optional.ofNullable(
                        String.format(ResManager.loadKDString(
                                        "当前组织%1$s(%2$s)，%3$s科目无上级科目或未分配上级科目，请先创建上级科目。",
                                        "AccountBatchUpdateImportPlugin_2", "fi-bd-opplugin"),
                                createOrg.getString("name"), createOrg.getString("number"), number));
            }

            String importType = this.getOption().getVariableValue("importtype");
            // This is the raw option value. The gl_acctbalance check applied at execution is not
            // applied here.
            boolean isIntegration = Boolean.parseBoolean(this.getOption().getVariableValue("isIntegration", Boolean.FALSE.toString()));
            boolean isNewFirstLevelAccount = "new".equals(importType) && dynamicObject.getInt("level") == 1;
            /*
             * 校验分为以下几个点：
             *     1）上级科目或其关联组织下科目已有业务发生，暂不支持更新；
             *     2）集成及新增一级科目时不校验业务发生；
             *     3）如果上级组织科目的控制方式允许分配，则分配到当前组织。
             */
            if (!isIntegration && !isNewFirstLevelAccount) {
                BiTreeNode<Long, OrgVO> currAccTableOrgTreeNode  = currImportContext.getAccTableOrgTreeNode();
                Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap = BiTreeNode.toMap(currAccTableOrgTreeNode);
                // Assumes the use org is a node in the account table's org tree. childOrgIds is
                // collected from that node's subtree.
                BiTreeNode<Long, OrgVO> currOpOrgTreeNode = nodeIdMap.get(useOrgId);
                // 需要该科目的下级组织
                Set<Long> childOrgIds = new HashSet<>(currOpOrgTreeNode.collect(BiTreeNode::getId));
                dynamicObject.getString("longnumber");
                if (dynamicObject.getInt("level") != 1 &&
                        BizHappenUtils.existOnLaterPeriods(parentDy.getLong("masterid"), childOrgIds, null)) {
                    return Optional.ofNullable(
                            String.format(ResManager.loadKDString(
                                    "上级科目(%s)已有业务发生，暂不支持更新导入。",
                                    "AccountBatchUpdateImportPlugin_12", "fi-bd-opplugin"),
                                    parentDy.getString("number")));
                }
                QFilter accFilter = new QFilter("accounttable", "=", dynamicObject.get("accounttable_id"))
                        .and("masterid", "=", dynamicObject.getLong("masterid"));
                // Finds account ids with this row's master id in the same account table across
                // childOrgIds. Business found in any of them rejects the row.
                Set<Long> acctIds = AccountVersionUtil.queryAllAccIdsByUseOrgs(childOrgIds, true, accFilter);
                if (!CollectionUtils.isEmpty(acctIds) && BizHappenUtils.batchExist(acctIds, childOrgIds)) {
                    return Optional.ofNullable(
                            String.format(ResManager.loadKDString(
                                    "科目(%s)已有业务发生，暂不支持更新导入。",
                                    "AccountBatchUpdateImportPlugin_5", "fi-bd-opplugin"),
                                    number));
                }
            }
            DynamicObject accTableDy = dynamicObject.getDynamicObject("accounttable");
            String accTableNumber = accTableDy.getString("number");
            long accountTableId = accTableDy.getLong("id");
            // 进行(组织、科目编号)查重判断
            String numberCountKey = useOrgId + accTableNumber + number;
            // key:组织+科目表编号+科目编码
            int count = currImportContext.getNumberCountMap().get(numberCountKey);
            // Example: when three rows share a key, each of them gets this message with the count
            // 3. A count of 1 passes.
            if (count > 1) {
                return Optional
                        .ofNullable(String.format(
                                ResManager.loadKDString("导入列表中存在%1$s个编码为%2$s的科目。",
                                        "AccountBatchUpdateImportPlugin_4", "fi-bd-opplugin"),
                                count, number));
            }
            long createOrgId = currImportContext.getAccTableOrgId();
            // Only new rows outside override mode look up the parent org's account and may assign
            // it. Rows loaded from the database skip this block.
            if(!"override".equals(importType) && !dynamicObject.getDataEntityState().getFromDatabase()) {
                long parentOrg = AccountImportUtil.getParentOrg(useOrgId, currImportContext.getAccTableOrgTreeNode());
                AccountKeyVO accountKeyVO = new AccountKeyVO(accountTableId, parentOrg, number);
                Long parentOrgCurrAccId = currOrgAccountMap.get(accountKeyVO);
                // On a miss, the stored accounts for this number are queried. The call also fills
                // the context's strategy map read just below. The result is merged in, so later
                // rows with the same number find it in the map.
                if(null == parentOrgCurrAccId) {
                    Map<Long, Set<Long>> orgAccMap = new HashMap<>(8);
                    Map<AccountKeyVO, Long> parentOrgAccount =  AccountImportUtil.getCurrOrgAccount(accountTableId, new HashSet<>(Collections.singletonList(number)),
                            orgAccMap, currImportContext.getAccCtrlStrategyMap());
                    currOrgAccountMap.putAll(parentOrgAccount);
                    parentOrgCurrAccId = parentOrgAccount.get(accountKeyVO);
                }
                // Only a level-1 row is rejected here. Deeper rows with no parent-org account pass
                // and skip the assignment below.
                if (createOrgId != dynamicObject.getLong("useorg_id") && parentOrgCurrAccId == null) {
                    //不是科目表创建组织且上级组织科目不存在时，不允许创建一级科目
                    if (dynamicObject.getInt("level") == 1) {
                        return Optional.ofNullable(
                                ResManager.loadKDString("一级科目只能由科目表的创建组织创建。", "AccountBatchUpdateImportPlugin_0",
                                        "fi-bd-opplugin"));
                    }
                }
                //获取上级组织科目的控制策略和控制级次，默认控制级次为1
                String ctrlStrategy = null;
                Tuple<String, Integer> tuple = currImportContext.getAccCtrlStrategyMap().get(parentOrgCurrAccId);
                // With no strategy entry, for example when no parent-org account exists, the
                // control level stays 1 and the strategy stays null, so no assignment is made.
                Integer parentOrgControlLevel = 1;
                if (tuple != null) {
                    ctrlStrategy = tuple.item1;
                    parentOrgControlLevel = tuple.item2;
                }
                //上级组织科目存在且控制策略允许分配时，分配到当前组织
                if (null != parentOrgCurrAccId && 0L != parentOrgCurrAccId && assignAbleCtrl.contains(ctrlStrategy)) {
                    //集成时直接写入分配关系，否则走分配服务
                    if(isIntegration) {
                        assign(parentOrgCurrAccId, parentOrg,
                                useOrgId);
                    } else {
                        AssignResult assignRes = AssignServiceHelper.assign(parentOrg, Collections.singletonList(useOrgId),
                                parentOrgCurrAccId, "1");
                        if (!assignRes.getResultType().name().equals("success")) {
                            return Optional.ofNullable(String.join(",", assignRes.getMsgs()));
                        }
                    }
                    // Example: a row control level of 1 under a parent-org level of 3 is raised to
                    // 3; a row level of 4 stays 4.
                    if (dynamicObject.getInt("orgcontrollevel") < parentOrgControlLevel) {
                        dynamicObject.set("orgcontrollevel", parentOrgControlLevel);
                    }
                    // The assignment is written during validation, before the row is saved. The
                    // number is recorded so validate reloads the accounts for it.
                    assignOrgs.add(useOrgId);
                    assignNumbers.add(number);
                }
            }
            return Optional.empty();
        }

        /**
         * Writes the assignment of the parent-org account to the use org straight into
         * t_bd_accountusereg and t_bd_account_u on the "gl" route. It returns without writing when
         * no account has that id.
         */
        private void assign(Long parentOrgCurrAccId, Long parentOrgId, Long useOrgId) {
            DynamicObject parentOrgAcc = QueryServiceHelper.queryOne("bd_accountview",
                    "id,ctrlstrategy,createorg.id", new QFilter[]{new QFilter("id", "=", parentOrgCurrAccId)});
            if (parentOrgAcc == null) {
                return;
            }
            // requiresNew opens a transaction that commits or rolls back apart from any calling
            // transaction.
            try (TXHandle tx = TX.requiresNew("AccountBatchUpdateImportPlugin.assign")) {
                try {
                    long createOrgId = parentOrgAcc.getLong("createorg.id");
                    Object[] delParams = new Object[]{parentOrgCurrAccId, createOrgId, useOrgId};
                    // Deleting first and then inserting with the same keys leaves one registration
                    // row per account, create org and use org, even when called again.
                    DB.execute(DBRoute.of("gl"), "delete from t_bd_accountusereg where fdataid = ? and fcreateorgid = ? and fuseorgid = ?", delParams);
                    String ctrlstrategy = parentOrgAcc.getString("ctrlstrategy");
                    String insertUseRegSql = "insert into t_bd_accountusereg(fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid) values(?,?,?,?,?,?,?)";
                    // The create org fills both the create and admin org columns. The row is
                    // marked assigned with "1", the assigning org is parentOrgId, and the control
                    // strategy is copied from the parent-org account.
                    Object[] uparam = new Object[]{useOrgId, parentOrgCurrAccId, createOrgId, createOrgId, ctrlstrategy, "1", parentOrgId};
                    DB.execute(DBRoute.of("gl"), insertUseRegSql, uparam);
                    Object[] uParam = new Object[]{parentOrgCurrAccId, useOrgId};
                    // The same delete-then-insert pattern is applied to the account and use-org
                    // pair.
                    DB.execute(DBRoute.of("gl"), "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?", uParam);
                    DB.execute(DBRoute.of("gl"), "insert into t_bd_account_u(fdataid,fuseorgid) values(?,?)", uParam);
                } catch (Exception e) {
                    // The rollback is marked and the error logged, then the exception is thrown
                    // again so the validation fails.
                    tx.markRollback();
                    logger.error("AccountBatchUpdateImportPlugin assign error.", e);
                    throw e;
                }
            }
        }

        /**
         * For each passing row, decides between update and new. For updates it requires the
         * number, account type, account table and pltype to be unchanged. It then builds the
         * operate option through AccountImportContext.dealImportAccount and caches it for the save
         * step.
         */
        private void dealEachAccOp(AccountImportContext importContext, ExtendedDataEntity[] dataEntities, Map<Object, DynamicObject> dbDynamicObjectMap) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                String number = dynamicObject.getString("number");
                long useOrgId = dynamicObject.getLong("useorg_id");
                long currAccId = dynamicObject.getLong("id");
                long accTableId = dynamicObject.getLong("accounttable_id");
                boolean fromDatabase = dynamicObject.getDataEntityState().getFromDatabase();
                AccountKeyVO accountKeyVO = new AccountKeyVO(accTableId, useOrgId, number);
                // Looks the row up in the key map merged during validate, which also holds entries
                // added after assignment.
                Long dbAccountId = importContext.getCurrOrgAccountMap().get(accountKeyVO);
                // A new row that matches an existing account for the same table, org and number
                // becomes an update. The database id, create org and master id are copied in; the
                // validate loop loaded that account.
                if (!fromDatabase && null != dbAccountId && 0L != dbAccountId) {
                    fromDatabase = true;
                    dynamicObject.set("id", dbAccountId);
                    // Relies on dbAccountId having been loaded in validate, where the stored
                    // account for this key was added to the load set.
                    DynamicObject dbAccount = dbDynamicObjectMap.get(dbAccountId);
                    dynamicObject.set("createorg_id", dbAccount.getLong("createorg_id"));
                    dynamicObject.set("createorg", dbAccount.getDynamicObject("createorg"));
                    dynamicObject.set("masterid", dbAccount.getLong("masterid"));
                }
                String key = AccountImportContext.buildKey(currAccId, accTableId, useOrgId);
                OperateOption opRes = OperateOption.create();
                // A row treated as coming from the database, but with an empty loaded map, falls
                // through to the new-account branch.
                if (fromDatabase && null != dbDynamicObjectMap && !dbDynamicObjectMap.isEmpty()) {
                    logger.info(PREFIX_LOG + key + " ：", currAccId, useOrgId);
                    // currAccId still holds the row's id from before any replacement, so the
                    // lookup falls back to dbAccountId when that id was not loaded.
                    DynamicObject dbAccount = dbDynamicObjectMap.get(currAccId);
                    if (null == dbAccount) {
                        dbAccount = dbDynamicObjectMap.get(dbAccountId);
                    }
                    long dbAccTypeId = dbAccount.getLong("accounttype_id");
                    long accountTypeId = dynamicObject.getLong("accounttype_id");
                    // Each failed check adds the error and skips the row. The row gets no thread
                    // cache entry and is not saved later.
                    if(!dynamicObject.getString("number").equals(dbAccount.getString("number"))){
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "更新导入不支持修改科目编码。", "AccountBatchUpdateImportPlugin_9", "fi-bd-opplugin"));
                        continue;
                    }
                    if (dbAccTypeId != accountTypeId) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "更新导入不支持修改科目类型。", "AccountBatchUpdateImportPlugin_7", "fi-bd-opplugin"));
                        continue;
                    }
                    long dbAccTableId;
                    dbAccTableId = dbAccount.getLong("accounttable_id");
                    if (accTableId != dbAccTableId) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "更新导入不支持修改科目表。", "AccountBatchUpdateImportPlugin_3", "fi-bd-opplugin"));
                        continue;
                    }
                    if(!dynamicObject.getString("pltype").equals(dbAccount.getString("pltype"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(
                                "更新导入不支持修改损益类型。", "AccountBatchUpdateImportPlugin_8", "fi-bd-opplugin"));
                        continue;
                    }
                    // The option is built from the database object and the imported values; false
                    // selects the update path.
                    opRes = AccountImportContext.dealImportAccount(false, dbAccount, dynamicObject);
                    // 1、更新从数据库拿到的dy对象
                    dataEntity.setDataEntity(dbAccount);
                } else {
                    //  2、全新的dy，按新增处理
                    opRes = AccountImportContext.dealImportAccount(true, null, dynamicObject);
                }
                // 有变量的操作选项放入线程缓存，保存时按此执行
                if( null != opRes.getVariables() && !opRes.getVariables().isEmpty()) {
                    ThreadCache.put(accountKeyVO, opRes);
                }
            }

        }

        /**
         * When the option fixEntry is true (true is also used when the option is unset), removes
         * check-item and currency entry rows whose item number is not listed for this row in the
         * cached entry info. When it is false, the entries stay as imported.
         */
        private void fixEntry(DynamicObject dynamicObject, Map entryInfoObj) {
            boolean fixEntry = Boolean.parseBoolean(this.getOption().getVariableValue("fixEntry", Boolean.TRUE.toString()));
            DynamicObjectCollection checkitems = dynamicObject.getDynamicObjectCollection("checkitementry");
            if (fixEntry) {
                String useOrgNumber = dynamicObject.getDynamicObject("useorg").getString("number");
                String accTableNumber = dynamicObject.getDynamicObject("accounttable").getString("number");
                String number = dynamicObject.getString("number");
                String key = AccountImportContext.buildKey(useOrgNumber, accTableNumber, number);

                Map<String, List<String>> currAccountAssitemMap = null;
                Map<String, List<String>> currencyMap = null;
                // A missing or empty part leaves its map null, which makes dealCurrEntry remove
                // every row of that entry.
                if (ObjectUtils.isNotEmpty(entryInfoObj)) {
                    if (entryInfoObj.containsKey("asstactitem") && ObjectUtils.isNotEmpty(entryInfoObj.get("asstactitem"))) {
                        currAccountAssitemMap =(Map<String, List<String>>) entryInfoObj.get("asstactitem");
                    }
                    if (entryInfoObj.containsKey("currency") && ObjectUtils.isNotEmpty(entryInfoObj.get("currency"))) {
                        currencyMap = (Map<String, List<String>>)entryInfoObj.get("currency");
                    }
                }
                dealCurrEntry(checkitems, key, "asstactitem", currAccountAssitemMap);

                DynamicObjectCollection currencys = dynamicObject.getDynamicObjectCollection("currencyentry");
                dealCurrEntry(currencys, key, "currency", currencyMap);
            }
        }

        /**
         * Walks backwards, so removing row i does not shift rows not yet visited. A row is removed
         * when its item is empty, the map is empty, the map has no list for the key, or the item
         * number is not in the list. Example: with the allowed list ["A","B"] and rows holding A,
         * C and no item, only the A row remains.
         */
        private void dealCurrEntry(DynamicObjectCollection entrys, String key, String idefication, Map<String, List<String>> entryInfos) {
            for (int i = entrys.size() - 1; i >= 0; i--) {
                DynamicObject item = ((DynamicObject) entrys.get(i)).getDynamicObject(idefication);
                boolean isNeedRemoveEntry = item == null || CollectionUtil.isEmpty(entryInfos)
                        || CollectionUtil.isEmpty(entryInfos.get(key))
                        || !entryInfos.get(key).contains(item.getString("number"));
                if(DebugTrace.enable()) {
                    String currAssistNumber = item == null ? null : item.getString("number");
                    writeOutLog(key, entryInfos, currAssistNumber);
                }
                if (isNeedRemoveEntry) {
                    // 不存在则需要移除该条分录，避免出现无该核算项目，但是却产生相关引用，导致的单据核算项目已删除打不开。
                    entrys.remove(i);
                }
            }
        }

        /**
         * Under debug tracing, logs what drove the removal decision: whether the map is empty, the
         * isExistAssistEntry flag (true when the key's list is empty), whether the current number
         * is in the list, the list itself and the number.
         */
        private void writeOutLog(String key, Map<String, List<String>> entryInfos, String currAssistNumber) {
            boolean empty = CollectionUtil.isEmpty(entryInfos);
            boolean isExistAssistEntry = false;
            List<String> asstactitemNumberSet = null;
            boolean contains = false;
            if(!empty) {
                asstactitemNumberSet = entryInfos.get(key);
                isExistAssistEntry = CollectionUtil.isEmpty(asstactitemNumberSet);
                if(!isExistAssistEntry && StringUtils.isNotBlank(currAssistNumber)){
                    contains = asstactitemNumberSet.contains(currAssistNumber);
                }
            }
            logger.info(PREFIX_LOG +"CollectionUtil.isEmpty(entryInfos):{}, CollectionUtil.isEmpty(entryInfos.get(key)): {},!entryInfos.get(key).contains(item.getString(NUMBER) " +
                            "remove_entry： {}, entryInfos.get(key): {}item.getString(NUMBER): {}", empty,  isExistAssistEntry
                    , contains, asstactitemNumberSet, currAssistNumber);
        }

        private void removeDupEntryRow (DynamicObjectCollection entry, String keyField) {
            List<Object> ids = new ArrayList<>();
            List<Integer> indexs = new ArrayList<>();
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject dyo = ((DynamicObject) entry.get(i)).getDynamicObject(keyField);
                if (dyo != null) {
                    Object pkValue = dyo.getPkValue();
                    if (ids.contains(pkValue)) {
                        indexs.add(i);
                    } else {
                        ids.add(pkValue);
                    }
                }
            }

            for (int i = indexs.size(); i > 0; i--) {
                int index = indexs.get(i-1);
                entry.remove(index);
            }
        }

        /**
         * Sets level and orgcontrollevel for new rows and records each new row's level for the
         * children that follow it.
         */
        private void setRealLevel(DynamicObject dynamicObject){
            DynamicObject parent = dynamicObject.getDynamicObject("parent");
            //更新导入时，已有的科目不需要重新刷新层次
            if(dynamicObject.getDataEntityState().getFromDatabase()) {
                return ;
            }
            if(parent == null) {
                long parentId = dynamicObject.getLong("parent_id");
                if(parentId != 0L) {
                    //取本批次中记录的父级级次
                    int plevel = levelMap.get(parentId) == null ? 0 : levelMap.get(parentId);
                    dynamicObject.set("level", plevel + 1);
                    dynamicObject.set("orgcontrollevel", plevel + 1);
                } else {
                    // Only the level is set; orgcontrollevel keeps its imported value.
                    dynamicObject.set("level", 1);
                }
            } else {
                // The level comes from the loaded parent object.
                dynamicObject.set("level", parent.getInt("level") + 1);
                //控制级次不小于当前科目的级次，且不小于上级科目的控制级次
                int controLevel = dynamicObject.getInt("orgcontrollevel");
                controLevel = controLevel >= dynamicObject.getInt("level") ? controLevel : dynamicObject.getInt("level");
                int pControlLevel = parent.getInt("orgcontrollevel");
                // If the control level is below the parent's control level, it becomes the
                // parent's control level. Example: own 3 and parent 4 gives 4; own 5 and parent 4
                // keeps 5.
                int relControlLevel = controLevel >= pControlLevel ? controLevel : pControlLevel;
                dynamicObject.set("orgcontrollevel", relControlLevel);
                // The enable value is copied from the parent.
                dynamicObject.set("enable", parent.get("enable"));
            }
            // Recorded under the row's id so children later in the batch can read it.
            levelMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("level"));
        }

        /**
         * isassist becomes true when any check-item row has an asstactitem. accheck becomes true
         * only when such a row also has enaccheck. Example: one row with an item and no enaccheck,
         * plus one empty row with enaccheck, gives isassist true and accheck false.
         */
        private void setHiddenProperty(DynamicObject dynamicObject) {
            DynamicObjectCollection checkitems = dynamicObject.getDynamicObjectCollection("checkitementry");
            boolean isAssist = false;
            boolean isAccheck = false;
            for (DynamicObject entry : checkitems) {
                DynamicObject item = entry.getDynamicObject("asstactitem");
                if (item != null) {
                    isAssist = true;
                    if (entry.getBoolean("enaccheck")) {
                        isAccheck = true;
                    }
                }
            }
            dynamicObject.set("isassist", isAssist);
            dynamicObject.set("accheck", isAccheck);
        }
    }
}
