/*
 * Saves per-org copies of an account's latest version, using the save operation on bd_accountview
 * with the isPersonalizeData option, on valid accounting orgs that were assigned the account but
 * lie outside the creating org's subtree in the org tree. The public entry points build an
 * org-id-to-node map. checkAndBuildPersonalizedAccounts then picks the target orgs and loads one
 * account object per org, and callPersonizedOperation saves them one by one, stopping at the first
 * failure. Errors come back as an Optional message; an empty Optional means success. The
 * property-code switch in propReair is mirrored by reSetAccProp, and the last two methods read
 * current account data by SQL.
 */
package kd.fi.bd.accounthealth.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.accounthealth.vo.AccPropInfo;
import kd.fi.bd.accounthealth.vo.AccountRepairVO;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.enums.AccountPropCategory;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionPersonalizeUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.OrgVO;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static; the only shared state is the logger.
 */
public class AccountVersionRepairUtil {

    private static Log LOG = LogFactory.getLog(AccountVersionPersonalizeUtil.class);

    /**
     * Builds the org tree from org id 10, as passed to buildSubTreeByOrgId, on every call, then
     * delegates to the map-based overload. For many accounts the Set overload is cheaper because
     * it builds the tree once.
     */
    public static Optional<String> autoPersonalizedAccountOnOuterOrg(long accId) {
        //构建完整组织树
        BiTreeNode<Long, OrgVO> fullOrgTree = AccountCheckUtil.buildSubTreeByOrgId(10, Optional.empty());
        Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap = BiTreeNode.toMap(fullOrgTree);
        return autoPersonalizedAccountOnOuterOrg(accId, nodeIdMap);
    }

    // 按需修复属性后在指定组织上个性化科目
    public static Optional<String> autoPersonalizedAccountOnOuterOrg(Set<String> needRepairProps, long accId, Long orgId, OrgVO orgVO, String repairType, String parentAcc_Direction) {
        // Unlike the batch path, the target org comes from the caller instead of being computed,
        // and properties in needRepairProps are applied first when repairType equals the type of
        // AccountPropCategory.PROP. Throws KDBizException if the org no longer exists.
        DynamicObject dynamicObject = buildPersonalizedAccount(accId, orgId, needRepairProps, repairType, parentAcc_Direction);
        // These are the same option variables that callPersonizedOperation sets, so keep the two
        // sets in step.
        OperateOption personalizeOp = OperateOption.create();
        personalizeOp.setVariableValue("isPersonalizeData", "1");
        AccountVersionOpVars.setAutoAssignChildAfterVersioned(personalizeOp, true);
        AccountVersionOpVars.setIsFromRepairOrAssignView(personalizeOp, true);

        // No operation log entry is written on this path, unlike callPersonizedOperation.
        OperationResult personalizeResult = OperationServiceHelper.executeOperate("save", "bd_accountview", new DynamicObject[]{ dynamicObject }, personalizeOp);

        // 保存失败直接终止流程
        if (!personalizeResult.isSuccess()) {
            String failedMsg = BDUtil.buildOperationResultFailedMsg(personalizeResult, false);
            return Optional.of(failedMsg);
        }

        return Optional.empty();
    }

    /**
     * 对管控范围外的组织按需个性化科目.
     *
     * @param accId 科目id
     * @return error msg
     */
    public static Optional<String> autoPersonalizedAccountOnOuterOrg(long accId, Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap) {
        // The list is empty when the account is missing, is not the latest version, or has no
        // outer orgs left after filtering; in those cases nothing is saved.
        List<DynamicObject> personalizedAccs = checkAndBuildPersonalizedAccounts(accId, nodeIdMap);

        if (!personalizedAccs.isEmpty()) {
            return callPersonizedOperation(personalizedAccs, nodeIdMap);
        }

        return Optional.empty();
    }

    /**
     * 批量处理，组织树只构建一次.
     *
     * @param accIds 科目id集合
     * @return error msg
     */
    public static Optional<String> autoPersonalizedAccountOnOuterOrg(Set<Long> accIds) {
        BiTreeNode<Long, OrgVO> fullOrgTree = AccountCheckUtil.buildSubTreeByOrgId(10, Optional.empty());
        Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap = BiTreeNode.toMap(fullOrgTree);

        // Objects for every id are gathered before any save, so a failure on one account also
        // stops the saves of all later accounts in the list, including those of other ids.
        List<DynamicObject> personalizedAccs = new ArrayList<>(8);
        for (Long accId : accIds) {
            List<DynamicObject> partAccs = checkAndBuildPersonalizedAccounts(accId, nodeIdMap);
            personalizedAccs.addAll(partAccs);
        }

        if (!personalizedAccs.isEmpty()) {
            return callPersonizedOperation(personalizedAccs, nodeIdMap);
        }

        return Optional.empty();
    }

    public static List<DynamicObject> checkAndBuildPersonalizedAccounts(long accId, Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap) {

        // Only number, enddate and createorg_id are needed to decide the target orgs; the full
        // object is loaded later, once per org.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview",
                String.join(",", "number", "enddate", "createorg_id"),
                new QFilter("id", "=", Long.valueOf(accId)).toArray());

        if (account == null) {
            LOG.info("account not exists id:" + accId);
            return Collections.emptyList();
        }

        // Only the version whose end date equals AccountVersionUtil.getEndDate() is processed; any
        // other version is skipped with a log line.
        if (AccountVersionUtil.getEndDate().compareTo(account.getDate("enddate")) != 0) {
            LOG.info("account is not latest version: " + account.getDate("enddate") + ", give up auto personalized.");
            return Collections.emptyList();
        }

        long createOrgId = account.getLong("createorg_id");
        String accNumber = account.getString("number");

        List<Long> workOuterOrgs = computeNeedPersonalizedOrgs(accId, accNumber, createOrgId, nodeIdMap);

        if (DebugTrace.enable()) {
            LOG.info(String.format("personalize_outer real account: %s(%s) - Orgs: %s",
                    accId, accNumber, String.join(",", workOuterOrgs.stream().map(String::valueOf).collect(Collectors.toList()))));
        }

        // Each org gets its own loaded object, built with an empty repair set and a null
        // repairType, so buildPersonalizedAccount only changes the use org.
        if (!CollectionUtils.isEmpty(workOuterOrgs)) {
            // 构造个性化数据.
            return workOuterOrgs.stream().map(
                    orgId -> buildPersonalizedAccount(accId, orgId,
                            new HashSet<>(8), null, null)).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Loads the full stored account by id and points useorg and useorg_id at useOrgId. Other
     * fields stay as loaded unless a property repair applies.
     */
    private static DynamicObject buildPersonalizedAccount(long accountId, long useOrgId, Set<String> needRepairProps, String repairType, String parentAcc_Direction) {
        DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");

        if (DebugTrace.enable()) {
            LOG.info(String.format("check_account_version start: startDate: %s, endDate: %s, full data: %s",
                    DateUtils.formatString(accountFromDb.getDate("startdate"), "yyyy-MM-dd HH:mm:ss"),
                    DateUtils.formatString(accountFromDb.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"),
                    accountFromDb.toString()));
        }

        // Only id, number and name are read from the cached org, which is enough for the reference
        // set below.
        DynamicObject useOrg = BusinessDataServiceHelper.loadSingleFromCache(useOrgId, "bos_org", String.join(",", "id", "number", "name"));

        // 核算组织不存在时抛出异常，避免插入脏数据
        if (null == useOrg) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算组织（ID=%s）已经不存在，要先清除脏数据才能继续操作。",
                    "AccountVersionPersonalizeUtil_2", "fi-bd-common", new Object[0]), useOrgId));
        }

        accountFromDb.set("useorg", useOrg);
        accountFromDb.set("useorg_id", useOrg.getLong("id"));

        // The blank check covers the batch path, which passes a null repairType and so never
        // repairs.
        if (StringUtils.isNotBlank(repairType) && AccountPropCategory.PROP.getType().equals(repairType)) {
            propReair(accountFromDb, needRepairProps, parentAcc_Direction);
        }

        return accountFromDb;
    }

    //计算需要个性化的管控范围外组织
    private static List<Long> computeNeedPersonalizedOrgs(long accId, String accNumber, long createOrgId, Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap) {
        // Worked example: create org C is assigned {D, E, F}, all valid. D is in C's subtree, E is
        // not, and F is E's child. Removing C and D leaves {E, F}, and F is dropped because its
        // ancestor E is also in the set, so the result is [E].
        Set<Long> assignRawOrgIds = AccountVersionUtil.queryAssignedRawOrgIds(accId);
        // 创建组织也参与计算
        assignRawOrgIds.add(createOrgId);

        //只保留有效的核算组织
        Set<Long> accountingOrgs = BDUtil.getValidAccountingOrgs();
        // This mutates the set returned by queryAssignedRawOrgIds in place. If the create org is
        // not a valid accounting org, the check below returns nothing.
        assignRawOrgIds.retainAll(accountingOrgs);

        if (CollectionUtils.isEmpty(assignRawOrgIds) || !assignRawOrgIds.contains(createOrgId)) {
            //创建组织不是有效核算组织时不处理
            return Collections.emptyList();
        }

        //移除创建组织
        assignRawOrgIds.remove(createOrgId);
        //移除管控范围内的组织
        Set<Long> childOrgIds = new HashSet<>(nodeIdMap.get(createOrgId).collect(BiTreeNode::getId));
        // Removes the ids collected from the create org's tree node, which the code treats as its
        // control range. createOrgId must be present in nodeIdMap here.
        assignRawOrgIds.removeAll(childOrgIds);

        //剩余组织为管控范围外
        Set<Long> outerOrgs = assignRawOrgIds;

        if (DebugTrace.enable()) {
            LOG.info(String.format("personalize_outer init account: %s(%s) - Orgs: %s",
                    accId, accNumber, String.join(",", outerOrgs.stream().map(String::valueOf).collect(Collectors.toList()))));
        }

        // Reached when every assigned org is inside the create org's subtree.
        if (outerOrgs.isEmpty()) {
            return Collections.emptyList();
        } else {
            // 移除outerOrgs中上级组织也在outerOrgs中的组织
            List<Long> workOuterOrgs = outerOrgs.stream().filter(outerOrgId -> {
                // Orgs missing from the tree cannot be checked for ancestors, so they are kept as
                // targets.
                BiTreeNode<Long, OrgVO> outerOrgNode = nodeIdMap.get(outerOrgId);
                if (null == outerOrgNode) {
                    return true;
                }
                // retainAll leaves only those ancestors that are themselves outer orgs. An org is
                // kept only if none remain, so only the topmost outer orgs are targets.
                List<Long> supervisorOrgIds = outerOrgNode.collectOnAncestors(BiTreeNode::getId);
                supervisorOrgIds.retainAll(outerOrgs);
                return supervisorOrgIds.isEmpty();
            }).collect(Collectors.toList());
            return workOuterOrgs;
        }
    }

    /**
     * Saves are done one account at a time, so each failure message names exactly one org and
     * account.
     */
    private static Optional<String> callPersonizedOperation(List<DynamicObject> personalizedAccs, Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap) {
        long tick = System.currentTimeMillis();

        // 个性化操作.
        OperateOption personalizeOp = OperateOption.create();
        // Keep these option variables the same as in the single-org overload.
        personalizeOp.setVariableValue("isPersonalizeData", "1");
        AccountVersionOpVars.setAutoAssignChildAfterVersioned(personalizeOp, true);
        AccountVersionOpVars.setIsFromRepairOrAssignView(personalizeOp, true);

        //逐条保存
        for (DynamicObject acc : personalizedAccs) {
            // Per-account timing; tick measures the whole batch for the summary line.
            long opTick = System.currentTimeMillis();

            OperationResult personalizeResult = OperationServiceHelper.executeOperate("save"
                    , "bd_accountview"
                    , new DynamicObject[]{ acc }
                    , personalizeOp);

            // The org name is empty when the use org is absent from the tree, and that empty name
            // then also appears in the error message.
            String orgName = "";
            if (null != nodeIdMap.get(acc.getLong("useorg_id"))) {
                orgName = nodeIdMap.get(acc.getLong("useorg_id")).getData().getName();
            }
            String accNum = acc.getString("number");

            //日志输出科目和组织.
            LOG.info(String.format("personalize_outer account done on account: %s on org: %s, cost %s",
                    accNum, orgName, System.currentTimeMillis() - opTick));

            // The entry is recorded as a success before the result is checked; on failure the same
            // entry object is marked false and given the message below.
            OperationLogEntry entry = new OperationLogEntry(acc.getLong("useorg_id"), acc.getLong("id"), AccountOperationType.PERSONAL, Boolean.TRUE);
            AccountOperationLogUtil.addLogEntryRow(entry);

            // 保存失败直接终止流程
            if (!personalizeResult.isSuccess()) {
                // The false argument is passed unchanged to BDUtil.buildOperationResultFailedMsg.
                String failedMsg = BDUtil.buildOperationResultFailedMsg(personalizeResult, false);
                //日志输出科目和组织.
                LOG.info(String.format("batch_personalized_account failed on account: %s on org: %s for %s",
                        accNum, orgName, failedMsg));
                // The format arguments are org, account, failure text, org, account, matching
                // placeholders 1 to 5 of the resource string.
                String errMsg = String.format(ResManager.loadKDString("保存失败，对管控范围外组织%1$s的科目%2$s个性化处理时失败: \"%3$s\"，请手动个性化组织：%4$s，科目：%5$s后再重新执行本次的版本化。",
                        "AccountVersionPersonalizeUtil_1", "fi-bd-common", new Object[0]),
                        orgName, accNum, failedMsg, orgName, accNum);
                entry.setSuccess(Boolean.FALSE);
                entry.setLog(errMsg);
                // Returns immediately, so later accounts are not attempted and the summary log is
                // not written.
                return Optional.of(errMsg);
            }
        }

        // Reached only when every save succeeded.
        LOG.info(String.format("auto_personalized account size: %s cost: %s", personalizedAccs.size(), System.currentTimeMillis() - tick));

        return Optional.empty();

    }

    /**
     * Maps each repair code to one field: 09 isjournal, 10 ischangecurrency and 11 acnotice are
     * set true; 12 copies the parent direction; 14 isallowca and 15 ismanual are set false.
     * reSetAccProp must use the same mapping.
     */
    protected static void propReair(DynamicObject account, Set<String> repairProps, String parentAcc_Direction) {
        for (String repairProp : repairProps){
            switch (repairProp){
                case "09":
                    account.set("isjournal",true);
                    break;
                case "10":
                    account.set("ischangecurrency",true);
                    break;
                case "11":
                    account.set("acnotice",true);
                    break;
                case "12":
                    // Code 12 leaves the direction as loaded when no parent direction is given.
                    if (StringUtils.isNotBlank(parentAcc_Direction)){
                        account.set("accrualdirection", parentAcc_Direction);
                    }
                    break;
                case "14":
                    account.set("isallowca",false);
                    break;
                case "15":
                    account.set("ismanual",false);
                    break;
                // Unknown codes are ignored, and an empty set changes nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Applies the same code-to-property mapping as propReair, but to an AccPropInfo value object
     * instead of a stored account.
     */
    public static void reSetAccProp(Set<String> needRepairProps,AccPropInfo accPropInfo,String parentAcc_Direction){
        for (String repairProp : needRepairProps){
            switch (repairProp){
                case "09":
                    accPropInfo.setJournal(true);
                    break;
                case "10":
                    accPropInfo.setChangeCurrency(true);
                    break;
                case "11":
                    accPropInfo.setAcNotice(true);
                    break;
                case "12":
                    if (StringUtils.isNotBlank(parentAcc_Direction)){
                        accPropInfo.setAccRualDirection(parentAcc_Direction);
                    }
                    break;
                case "14":
                    accPropInfo.setAllowca(false);
                    break;
                case "15":
                    accPropInfo.setManual(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true when at least one row in t_bd_accountasstactitem has fid equal to accId; top 1
     * stops the query at the first match.
     */
    public static boolean checkAcNotice(long accId){
        //检查科目下是否录入核算维度
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select top 1 fid from t_bd_accountasstactitem where fid = ? ", accId);

        // The query runs on the fi route, and try-with-resources closes the DataSet even when the
        // check returns early.
        try (DataSet dataSet = DB.queryDataSet("AccountVersionRepairUtil#checkAcNotice", DBRoute.of("fi"), sqlBuilder)) {
            return dataSet.hasNext();
        }
    }

    /**
     * Returns one AccountRepairVO per use org for the account number, limited to the given orgs
     * and account table, with the property values as currently stored.
     */
    public static Map<Long, AccountRepairVO> queryCurrAccInfo(String number, Set<Long> orgs,long accTableId) {
        String selectFields = "a.fid,"
                + "a.fnumber,"
                + "a.fctrlstrategy,"
                + "u.fuseorgid,"
                + "a.fcreateorgid,"
                + "a.fenddate,"
                + "a.fisjournal,"
                + "a.fischangecurrency,"
                + "a.facnotice,"
                + "a.faccrualdirection,"
                + "a.fisallowca,"
                + "a.fismanual, "
            + "a.fisqty";
        Map<Long, AccountRepairVO> accRepairInfoForOrgMap = new HashMap<>(8);
        // AccountCheckUtil.queryAccountDataSet applies the number, org and table filters; the
        // select list here must contain every column read below.
        try (DataSet dataSet = AccountCheckUtil.queryAccountDataSet(number, orgs, accTableId, selectFields)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long useOrgId = row.getLong("fuseorgid");
                // The VO is created with the number parameter, but setNumber below replaces it
                // with the row's fnumber.
                AccountRepairVO accountRepairVO = new AccountRepairVO(useOrgId,number);
                String accountNumber = row.getString("fnumber");
                Long accountId = row.getLong("fid");

                Long createOrgId = row.getLong("fcreateorgid");
                Boolean journal = row.getBoolean("fisjournal");
                Boolean changeCurrency = row.getBoolean("fischangecurrency");
                Boolean acNotice = row.getBoolean("facnotice");
                String accRualDirection = row.getString("faccrualdirection");
                Boolean allowca = row.getBoolean("fisallowca");
                Boolean manual = row.getBoolean("fismanual");
                Boolean isQty = row.getBoolean("fisqty");

                accountRepairVO.setCreateOrgId(createOrgId);
                accountRepairVO.setLastVersionId(accountId);
                accountRepairVO.setNumber(accountNumber);
                // fisqty is paired with Boolean.FALSE in the Tuple; the other fields are passed in
                // column order.
                AccPropInfo  accPropInfo = new AccPropInfo(journal, changeCurrency, acNotice, accRualDirection,
                    allowca, manual,Tuple.create(isQty,Boolean.FALSE));
                accountRepairVO.setAccPropInfo(accPropInfo);
                // If two rows share a use org, the later row replaces the earlier one in the map.
                accRepairInfoForOrgMap.put(useOrgId, accountRepairVO);
            }
        }
        return accRepairInfoForOrgMap;
    }
}
