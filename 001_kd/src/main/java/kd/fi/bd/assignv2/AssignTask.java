/*
 * Assigns the accounts of one account table down an organization tree, with one task per
 * organization. Each task builds a per-organization view of accounts keyed by account number,
 * first for the parent organization (the source) and then for its own organization (the target):
 * accounts the organization created, its exception rows, its use-registration rows and the details
 * of each parent account. It personalizes accounts created outside the organization's superior
 * chain and marks which numbers still need handling. It then either writes use-registration and
 * exception rows directly or saves a versioned clone of the account under the target organization.
 * Only after its own organization finishes does a task submit one new task per child organization;
 * all of them share the same AssignCtx and future queue.
 */
package kd.fi.bd.assignv2;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.assign.AssignAccountNumTreeNode;
import kd.fi.bd.assign.AssignCtx;
import kd.fi.bd.assign.AssignServiceHelper;
import kd.fi.bd.assign.CloneUtilFactory;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionOpVars;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * Each instance handles exactly one organization, useOrgId. call() returns that id once its own
 * assignment is done; its child tasks have only been submitted at that point, not completed.
 */
public class AssignTask implements Callable<Object> {

    private final static Log logger = LogFactory.getLog(AssignTask.class);

    /**
     * 当前分配主线程CTX
     */
    private AssignCtx ctx;

    /**
     * 待分配的核算组织
     */
    private long useOrgId;

    /**
     * Shared with the submitting task and with every descendant. Each task appends the futures of
     * the child tasks it submits, so the queue keeps growing while the tree is walked.
     */
    private Queue<Future> futures;

    /**
     * useOrgId is unboxed into a primitive field, so a null id throws NullPointerException here.
     * ctx and futures are stored by reference.
     */
    public AssignTask(AssignCtx ctx, Long useOrgId, Queue<Future> futures) {
        this.useOrgId = useOrgId;
        this.ctx = ctx;
        this.futures = futures;
    }

    /**
     * Runs the per-organization pipeline in a fixed order: source context, target context,
     * comparison, then assignment. Any exception propagates out of call(), and in that case no
     * child tasks are submitted for this organization.
     */
    @Override
    public Object call() throws Exception {

        Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = ctx.getAssignOrgTreeNodeMap();

        // The node for this task's own organization must be in the map. Its parent id names the
        // organization whose accounts act as the template for this one.
        AssignOrgTreeNode assignOrgTreeNode = assignOrgTreeNodeMap.get(useOrgId);

        // 1、获取上级核算组织
        long parentId = assignOrgTreeNode.getParentId();

        // 2、拷贝主上下文
        OrgSingleAssignCtx sourceOrgSingleAssignCtx = new OrgSingleAssignCtx(ctx);

        // The source context describes the parent organization. Its entries are what the target is
        // compared against and cloned from.
        sourceOrgSingleAssignCtx.setUseOrgid(parentId);
        // 3、构建本组织上下文（上级核算组织）
        buildOrgAcctParentAndOtherParentsAssign(sourceOrgSingleAssignCtx);
        // Must follow the first builder, because it only fills in parent-account name, number and
        // master id for entries the first builder has already created.
        buildOrgAcctParents(sourceOrgSingleAssignCtx);
        //个性化上级核算组织
        personalizedAccountOnOuterOrg(sourceOrgSingleAssignCtx);

        // Besides logging, this loads organization names into ctx.getOrgNameMap().
        // makeAssignExcuter and loopAssignExplain read that map, so this runs before the
        // assignment starts.
        processExplain(assignOrgTreeNodeMap, parentId);

        String requestId = RequestContext.getOrCreate().getRequestId();
        RequestContext.getOrCreate().setRequestId(requestId);

        // 4、拷贝主上下文
        OrgSingleAssignCtx targetOrgSingleAssignCtx = new OrgSingleAssignCtx(ctx);
        // A separate OrgSingleAssignCtx for useOrgId, built by the same three steps, so the two
        // oapopMaps can be compared number by number.
        targetOrgSingleAssignCtx.setUseOrgid(useOrgId);
        // 5、构建本组织上下文（当前依赖组织）
        buildOrgAcctParentAndOtherParentsAssign(targetOrgSingleAssignCtx);
        buildOrgAcctParents(targetOrgSingleAssignCtx);

        //个性化当前组织
        personalizedAccountOnOuterOrg(targetOrgSingleAssignCtx);

        // 6、标记本组织已存在的科目，克隆上级核算组织中本组织没有的科目
        removeAlreadyAssignAcctId(sourceOrgSingleAssignCtx, targetOrgSingleAssignCtx);
        // 7、检查当前组织的科目是否与上级组织的科目是同一个主数据
        checkAssignOrgCreateSameAcctByNum(sourceOrgSingleAssignCtx, targetOrgSingleAssignCtx);
        // 8、分配分发
        makeAssignExcuter(sourceOrgSingleAssignCtx, targetOrgSingleAssignCtx);

        // Children are submitted only after makeAssignExcuter has returned normally, so a child
        // task always starts after its parent organization's accounts have been assigned or
        // versioned.
        Set<Long> childIds = assignOrgTreeNode.getChildIds();
        if (childIds != null && childIds.size() > 0) {
            // Logs the subtree below this organization and refreshes the shared organization name
            // map before the child tasks start.
            processExplain(assignOrgTreeNodeMap, useOrgId);
            for (Long childId : childIds) {
                //把任务投放到线程池中
                Future<Object> future = ThreadService.submit(new AssignTask(ctx, childId, futures),
                    TaskType.FIBD_ACCOUNT_ASSIGN_TASK); //投放任务
                // The future is queued, not awaited, and this task returns without waiting for its
                // children.
                futures.add(future);
            }
        }
        return useOrgId;
    }

    /**
     * Walks the account-number tree level by level from the roots. For each number whose current
     * account in this organization was created by an organization that is neither this one nor one
     * of its superiors, it saves a personalized copy owned by this organization. Parents are
     * handled before children, and the context is rebuilt after every level, so a child's parent
     * lookup sees the parent's personalized account id. A failed save throws and stops the task.
     */
    private void personalizedAccountOnOuterOrg(OrgSingleAssignCtx orgSingleAssignCtx) {
        Long useOrgid = orgSingleAssignCtx.getUseOrgid();
        if (DebugTrace.enable()) {
            logger.info("personalizedAccountOnOuterOrg_orgid:{} process start", useOrgid);
        }

        //先查询组织的所有上级组织
        List<Long> superiorOrgIds = BDUtil.getAllSuperiorOrgIds(useOrgid, true);
        //找出所有科目树的根节点，从最上层开始遍历
        Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = orgSingleAssignCtx.getAssignCtx().getAssignAcctountNumTreeNodeMap();
        // Numbers whose parent number is empty are the roots; they form the first level of the
        // walk.
        List<String> accountNumbers = new ArrayList<>(10);
        for (Map.Entry<String, AssignAccountNumTreeNode> x : accountNumTreeNodeMap.entrySet()) {
            if (StringUtils.isEmpty(x.getValue().getPnumber())) {
                String number = x.getValue().getNumber();
                accountNumbers.add(number);
            }
        }
        List<String> childAccountNumbers;
        // Each pass handles one level and collects the next. For example, roots {1001} with the
        // single child 100101 take two passes, and the loop ends when a level yields no children.
        while (accountNumbers.size() > 0) {
            childAccountNumbers = new ArrayList<>(10);
            Map<String, OrgAcctParent> oapopMap = orgSingleAssignCtx.getOapopMap();
            for (String accountNumber : accountNumbers) {
                AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(accountNumber);
                Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
                childAccountNumbers.addAll(childNumbers);

                //判断科目是否在本级组织已存在
                OrgAcctParent orgAcctParent = oapopMap.get(accountNumber);
                // No entry, or an entry without a current-version account id (0), means this
                // organization holds nothing to personalize for that number.
                if (orgAcctParent == null || orgAcctParent.getAcctId() == 0) {
                    continue;
                }
                //创建组织既不是本组织也不是上级组织时，在本组织个性化
                Long createOrgId = orgAcctParent.getCreateOrgId();
                // The superior list comes from BDUtil.getAllSuperiorOrgIds(useOrgid, true).
                // Example: useOrgid 30 with superiors [20, 10]; an account created by 10 is left
                // alone, while one created by 40 is personalized.
                if (!createOrgId.equals(useOrgid) && !superiorOrgIds.contains(createOrgId)) {
                    //加载科目的实体，
                    DynamicObject parentAccountFromDb = BusinessDataServiceHelper.loadSingle(
                            orgAcctParent.getAcctId(), "bd_accountview");

                    //当前组织
                    DynamicObject useOrg = BusinessDataServiceHelper.loadSingleFromCache(useOrgid,
                            "bos_org", "id,number,name");
                    // A missing organization row is reported as dirty data that must be cleared,
                    // rather than skipped.
                    if (null == useOrg) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("核算组织（ID=%s）已经不存在，要先清除脏数据才能继续操作。",
                                        "AccountVersionPersonalizeUtil_2", "fi-bd-common",
                                        new Object[0]), useOrgid));
                    }
                    parentAccountFromDb.set("useorg", useOrg);
                    parentAccountFromDb.set("useorg_id", useOrgid);
                    // The parent link moves to this organization's account for the parent number
                    // when an entry exists. Parents were handled and the map rebuilt on an earlier
                    // level, so that id is already the personalized one.
                    String parentAcctNum = orgAcctParent.getpAcctNum();
                    if (StringUtils.isNotEmpty(parentAcctNum)) {
                        OrgAcctParent parentOrgAcctParent = oapopMap.get(parentAcctNum);
                        if (parentOrgAcctParent != null) {
                            parentAccountFromDb.set("parent", BusinessDataServiceHelper.loadSingle(
                                    parentOrgAcctParent.getAcctId(), "bd_accountview"));
                            parentAccountFromDb.set("parent_id", parentOrgAcctParent.getAcctId());
                        }
                    }

                    // The save runs with variables that mark personalized data, automatic
                    // assignment of children after versioning, and origin from repair or
                    // assignment. What these flags do is decided inside the save operation.
                    OperateOption personalizeOp = OperateOption.create();
                    //标识为个性化数据
                    personalizeOp.setVariableValue("isPersonalizeData", "1");
                    //版本化后自动分配下级
                    AccountVersionOpVars.setAutoAssignChildAfterVersioned(personalizeOp, true);
                    //标识来自修复或分配
                    AccountVersionOpVars.setIsFromRepairOrAssignView(personalizeOp, true);
                    //save操作，版本化
                    OperationResult personalizeResult = OperationServiceHelper.executeOperate("save",
                            "bd_accountview", new DynamicObject[]{parentAccountFromDb},
                            personalizeOp);
                    // A failed save is logged with the account number and organization name, then
                    // thrown, so no further accounts of this organization are personalized.
                    if (!personalizeResult.isSuccess()) {
                        String failedMsg = BDUtil.buildOperationResultFailedMsg(personalizeResult, false);
                        logger.info(
                                "batch_personalized_account failed on account: {} on org: {} for {}",
                                accountNumber, useOrg.getString("name"), failedMsg);
                        String errMsg = String.format(ResManager.loadKDString(
                                        "保存失败，对组织“%1$s”的科目“%2$s”个性化处理时失败: \"%3$s\"",
                                        "AssignTask_0", "fi-bd-common", new Object[0]),
                                useOrg.getString("name"), accountNumber, failedMsg);
                        throw new KDBizException(errMsg);
                    }
                }
            }

            //个性化后再次构建科目主子关系,继续处理子科目
            orgSingleAssignCtx.getOapopMap().clear();
            // The map is cleared and both builders run again even when nothing was saved on this
            // level. The next level therefore reads the state left by this level's saves.
            buildOrgAcctParentAndOtherParentsAssign(orgSingleAssignCtx);
            buildOrgAcctParents(orgSingleAssignCtx);

            // Children of every number on this level, skipped ones included, become the next
            // level.
            accountNumbers = childAccountNumbers;
        }
    }

    /**
     * 构建分配所涉及的账号以及基础数据<br>
     * oapopMap -> OrgAcctParent
     */
    private void buildOrgAcctParentAndOtherParentsAssign(
            OrgSingleAssignCtx orgSingleAssignCtx) {
        // Fills oapopMap, keyed by account number, from three queries on the gl route. Each query
        // is limited to the assignment's account table, to this context's organization and to
        // numbers in the account-number tree: accounts the organization created, its exception
        // rows, and its use-registration rows. Entries are created on demand and reused, so
        // running it on a non-empty map merges into existing entries; callers clear the map first
        // when rebuilding.
        AssignCtx assignCtx = orgSingleAssignCtx.getAssignCtx();

        Map<String, OrgAcctParent> oapopMap = orgSingleAssignCtx.getOapopMap();

        // Query 0 reads accounts whose creating organization is this organization, joined to their
        // name in the request language.
        SqlBuilder sqlBuilder = new SqlBuilder();
        // 0、 查询本组织的账户
        sqlBuilder.append(
                " select a.fid,a.fmasterid,a.fparentid, a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname ");
        sqlBuilder.append(" from  t_bd_account a");

        Locale locale = RequestContext.get().getLang().getLocale();
        // The locale id is language_country; for example, Locale zh_CN gives "zh_CN", and a locale
        // without a country gives "zh_".
        String lang = locale.getLanguage() + "_" + locale.getCountry();
        sqlBuilder.append(" left join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ", lang);
        sqlBuilder.append(" where a.faccounttableid= ?  ", assignCtx.getAccountTableId());

        sqlBuilder.append(" and a.fcreateorgid = ? ", orgSingleAssignCtx.getUseOrgid());

        // Every query is restricted to the tree's numbers, so numbers outside the account-number
        // tree never enter oapopMap.
        List accountNums = new ArrayList<>(assignCtx.getAssignAcctountNumTreeNodeMap().keySet());
        sqlBuilder.appendIn(" and a.fnumber ", accountNums);
        try (DataSet dataSet = DB.queryDataSet("buildOrgAcctParentAndOtherParentsAssign",
                DBRoute.of("gl"), sqlBuilder)) {
            for (Row row : dataSet) {
                String fnumber = row.getString("fnumber");
                OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
                // Entries first seen here are accounts the organization created itself, so they
                // start with needDeal and needVersion both false. removeAlreadyAssignAcctId and
                // checkAssignOrgCreateSameAcctByNum only ever clear needDeal, so these entries
                // stay out of assignment.
                if (null == orgAcctParam) {
                    orgAcctParam = new OrgAcctParent();
                    oapopMap.put(fnumber, orgAcctParam);
                    //oapopMap与子科目进行对比时使用，若是分配的科目在本级存在，则不分配
                    orgAcctParam.setNeedDeal(false);
                    //科目本级已存在，无论是否已版本化
                    orgAcctParam.setNeedVerison(false);
                }

                Date fenddate = row.getDate("fenddate");
                Long id = row.getLong("fid");
                // Only the row whose end date equals AccountVersionUtil.getEndDate() is the
                // current version, and only that row sets the entry's scalar fields. Older
                // versions are not skipped: below, every row still adds its master id and its id.
                if (fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
                    //有效版数据
                    orgAcctParam.setAcctId(id);
                    orgAcctParam.setAcctMasterId(row.getLong("fmasterid"));
                    //使用组织
                    orgAcctParam.setOrgId(orgSingleAssignCtx.getUseOrgid());
                    orgAcctParam.setAcctNum(fnumber);
                    orgAcctParam.setAcctTableId(row.getLong("faccounttableid"));
                    orgAcctParam.setpAcctId(row.getLong("fparentid"));
                    orgAcctParam.setAcctName(row.getString("fname"));
                    orgAcctParam.setCtrlstrategy(row.getString("fctrlstrategy"));
                    orgAcctParam.setCreateOrgId(row.getLong("fcreateorgid"));
                }

                // acctMasterIds can therefore hold several master ids for one number when versions
                // differ in master data. loopAccountNumbers uses that to decide child order.
                orgAcctParam.getAcctMasterIds().add(row.getLong("fmasterid"));
                orgAcctParam.getUseregIds().add(id);
            }
        }

        // 1、查询出例外
        sqlBuilder = new SqlBuilder();
        // Query 1 collects exception rows for this organization. Their data ids are gathered
        // before the registration query so that query can ignore them.
        sqlBuilder.append(" select a.FNUMBER, ");
        sqlBuilder.append(" exc.FDATAID,exc.FCREATEORGID,exc.FUSEORGID ");
        sqlBuilder.append(" from  t_bd_accountexc exc ");
        sqlBuilder.append(" left join t_bd_account a ON exc.fdataid=a.fid ");
        sqlBuilder.append(" where a.faccounttableid= ?  ", assignCtx.getAccountTableId());

        sqlBuilder.append(" and exc.FUSEORGID = ? ", orgSingleAssignCtx.getUseOrgid());
        sqlBuilder.appendIn(" and fnumber ", accountNums);
        List<Map<String, Object>> excSqlResult = new ArrayList<>(10);
        // excludeAcct must be complete before query 2 runs, which fixes the order of these two
        // queries.
        Set<Long> excludeAcct = new HashSet<>(5);

        try (DataSet dataSet = DB.queryDataSet("buildOrgAcctParentAndOtherParentsAssign",
                DBRoute.of("gl"), sqlBuilder)) {
            for (Row row : dataSet) {
                Map<String, Object> returnObj = new HashMap<>(16);
                returnObj.put("fnumber", row.getString("fnumber"));
                returnObj.put("fdataid", row.getLong("fdataid"));
                returnObj.put("fcreateorgid", row.getLong("fcreateorgid"));
                returnObj.put("fuseorgid", row.getLong("fuseorgid"));
                excSqlResult.add(returnObj);
                excludeAcct.add(row.getLong("fdataid"));
            }
        }

        // 2、查询出使用登记的科目
        sqlBuilder = new SqlBuilder();
        // Query 2 reads accounts registered for use by this organization, returning the
        // registration columns alongside the account columns.
        sqlBuilder.append(
                " select a.fid,a.fmasterid,a.fparentid,a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,a.faccounttableid,l.fname, ");
        sqlBuilder.append(
                " reg.fuseorgid,reg.FCREATEORGID,reg.FADMINORGID,reg.FCTRLSTRATEGY,reg.FISASSIGN,reg.FASSIGNORGID ");
        sqlBuilder.append(" from  t_bd_accountusereg reg ");
        sqlBuilder.append(" left join t_bd_account a ON reg.fdataid=a.fid ");
        sqlBuilder.append(" left join t_bd_account_l l on a.fid=l.fid and l.flocaleid =? ", lang);
        sqlBuilder.append(" where a.faccounttableid= ? ", assignCtx.getAccountTableId());
        sqlBuilder.append(" and reg.FUSEORGID = ? ", orgSingleAssignCtx.getUseOrgid());
        sqlBuilder.appendIn(" and fnumber ", accountNums);
        try (DataSet dataSet = DB.queryDataSet("buildOrgAcctParentAndOtherParentsAssign",
                DBRoute.of("gl"), sqlBuilder)) {
            for (Row row : dataSet) {
                String fnumber = row.getString("fnumber");
                OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
                // Entries created here set neither needDeal nor needVersion, so they keep the
                // OrgAcctParent defaults.
                if (null == orgAcctParam) {
                    orgAcctParam = new OrgAcctParent();
                    oapopMap.put(fnumber, orgAcctParam);
                }

                Date fenddate = row.getDate("fenddate");
                Long id = row.getLong("fid");
                // A current version that also has an exception row does not fill the entry's
                // fields. A current registration row is read after query 0, so for the same number
                // it overwrites the fields query 0 set, and it also sets assignOrgId, which query
                // 0 never sets.
                if (!excludeAcct.contains(id)) {
                    if (fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
                        //有效版数据
                        orgAcctParam.setOrgId(orgSingleAssignCtx.getUseOrgid());
                        orgAcctParam.setAcctNum(fnumber);
                        orgAcctParam.setAcctId(id);
                        orgAcctParam.setAcctMasterId(row.getLong("fmasterid"));
                        orgAcctParam.setAcctTableId(row.getLong("faccounttableid"));
                        orgAcctParam.setpAcctId(row.getLong("fparentid"));
                        orgAcctParam.setAcctName(row.getString("fname"));
                        orgAcctParam.setCtrlstrategy(row.getString("fctrlstrategy"));
                        orgAcctParam.setCreateOrgId(row.getLong("fcreateorgid"));
                        orgAcctParam.setAssignOrgId(row.getLong("fassignorgid"));
                    }
                }

                // Excluded and older rows still add their master id and id, so useregIds lists
                // every version id seen for the number, whether created or registered.
                orgAcctParam.getAcctMasterIds().add(row.getLong("fmasterid"));
                orgAcctParam.getUseregIds().add(id);
            }
        }

        // Exception ids are attached only to numbers that already have an entry from query 0 or 2.
        // An exception whose number has neither is dropped.
        for (Map<String, Object> acctountObj : excSqlResult) {
            String fnumber = (String) acctountObj.get("fnumber");
            OrgAcctParent orgAcctParam = oapopMap.get(fnumber);
            if (null != orgAcctParam) {
                orgAcctParam.getExcIds().add((Long) acctountObj.get("fdataid"));
            }
        }
    }

    /**
     * 构建上级科目参数 orgSingleAssignCtx
     */
    private void buildOrgAcctParents(OrgSingleAssignCtx orgSingleAssignCtx) {
        // Resolves each entry's pAcctId into the parent's name, number and master id with a single
        // query by id. That lookup has no account-table or end-date filter, so whatever version
        // pAcctId points at is used. Entries whose pAcctId is null or 0 are left unchanged.
        if (DebugTrace.enable()) {
            logger.info("orgid : " + orgSingleAssignCtx.getUseOrgid() + " process start");
        }
        Map<String, OrgAcctParent> oapopMap = orgSingleAssignCtx.getOapopMap();
        Set<Long> parentId = new HashSet<>(10);
        for (Map.Entry<String, OrgAcctParent> oapopEntry : oapopMap.entrySet()) {
            Long pAcctId = oapopEntry.getValue().getpAcctId();
            if (null != pAcctId && pAcctId != 0) {
                parentId.add(pAcctId);
            }
        }
        // parentId is never null here. An empty set, meaning every entry is a root account,
        // returns early without querying.
        if (null == parentId || parentId.size() == 0) {
            if (DebugTrace.enable()) {
                logger.info(
                        "orgid : " + orgSingleAssignCtx.getUseOrgid() + " null == parentId||parentId"
                                + ".size() " + " return");
            }
            return;
        }
        SqlBuilder acctountSql = new SqlBuilder();
        acctountSql.append(
                "select a.fid,a.fmasterid,a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate,l" + ".fname ");
        acctountSql.append(" from  t_bd_account a");
        acctountSql.append(" left join t_bd_account_l l on a.fid=l.fid ");
        Locale locale = RequestContext.get().getLang().getLocale();
        String lang = locale.getLanguage() + "_" + locale.getCountry();
        acctountSql.append(" and l.flocaleid =? ", lang);
        // One IN query covers all distinct parent ids; for example, three child entries under
        // parents 501 and 502 query two ids.
        acctountSql.appendIn(" where a.fid ", new ArrayList(parentId));
        Map<Long, Map<String, Object>> acctountSqlResult = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("buildOrgAcctParents", DBRoute.of("gl"),
                acctountSql)) {
            for (Row row : dataSet) {
                Map<String, Object> returnObj = new HashMap<>(16);
                long fid = row.getLong("fid");
                returnObj.put("fnumber", row.getString("fnumber"));
                returnObj.put("fid", fid);
                returnObj.put("fmasterid", row.getLong("fmasterid"));
                returnObj.put("fctrlstrategy", row.getString("fctrlstrategy"));
                returnObj.put("fcreateorgid", row.getLong("fcreateorgid"));
                returnObj.put("fname", row.getString("fname"));
                acctountSqlResult.put(fid, returnObj);
            }
        }
        // The parent number set here is what later steps use to find the parent's own entry in
        // oapopMap.
        for (Map.Entry<String, OrgAcctParent> oapopEntry : oapopMap.entrySet()) {
            OrgAcctParent oap = oapopEntry.getValue();
            Long pAcctId = oap.getpAcctId();
            if (null != pAcctId && pAcctId != 0) {
                Map<String, Object> accountInfo = acctountSqlResult.get(pAcctId);
                oap.setpAcctName((String) accountInfo.get("fname"));
                oap.setpAcctNum((String) accountInfo.get("fnumber"));
                oap.setpAcctMasterId((Long) accountInfo.get("fmasterid"));
            }
        }
    }

    /**
     * sourceOrgSingleAssignCtx（上级组织） 与targetOrgSingleAssignCtx（当前组织） 的科目数据比对，已经存在的则不再处理，
     * 不存在的克隆上级组织的科目<br>
     */
    private void removeAlreadyAssignAcctId(OrgSingleAssignCtx sourceOrgSingleAssignCtx,
                                           OrgSingleAssignCtx targetOrgSingleAssignCtx) {
        // Walks the source (parent organization) entries. A number the target already has keeps
        // the target's entry, and that entry loses needDeal when both sides share a master id. A
        // number the target lacks gets a clone of the source entry, marked needDeal true,
        // needVersion false and assign false, and retargeted to the target organization. The clone
        // keeps the source's account id and master id, so later steps assign the parent
        // organization's account to the target.
        if (DebugTrace.enable()) {
            logger.info("removeAlreadyAssignAcctId_orgid:{}，process start",
                    targetOrgSingleAssignCtx.getUseOrgid());
        }
        Map<String, OrgAcctParent> oapopMap = targetOrgSingleAssignCtx.getOapopMap();
        Map<String, OrgAcctParent> pctxOapopMap = sourceOrgSingleAssignCtx.getOapopMap();

        for (Map.Entry<String, OrgAcctParent> pctxOapopEntry : pctxOapopMap.entrySet()) {
            String pNumber = pctxOapopEntry.getKey();
            OrgAcctParent pctxOapop = pctxOapopEntry.getValue();
            if (DebugTrace.enable()) {
                logger.info("removeAlreadyAssignAcctId_orgid:{},pNumber:{}",
                        targetOrgSingleAssignCtx.getUseOrgid(), pNumber);
                logger.info("removeAlreadyAssignAcctId_orgid:{}, pctxOapop:{}",
                        targetOrgSingleAssignCtx.getUseOrgid(), pctxOapop);
            }
            // 科目已经存在？
            if (oapopMap.containsKey(pNumber)) {
                if (DebugTrace.enable()) {
                    logger.info("removeAlreadyAssignAcctId_orgid:{},pNumber:{} containsKey:true",
                            targetOrgSingleAssignCtx.getUseOrgid(), pNumber);
                }
                //存在
                OrgAcctParent oapop = oapopMap.get(pNumber);
                if (DebugTrace.enable()) {
                    logger.info("removeAlreadyAssignAcctId_orgid:{},oapopMap:{}",
                            targetOrgSingleAssignCtx.getUseOrgid(), oapop);
                }

                // 存在。并且主数据的ID 与之前上级的核算组织相同
                if (pctxOapop.getAcctMasterId() == oapop.getAcctMasterId()) {
                    // Same master id on both sides means the target already uses the same master
                    // data, so this number needs no assignment.
                    oapop.setNeedDeal(false);
                }
            } else {
                if (DebugTrace.enable()) {
                    logger.info("removeAlreadyAssignAcctId_orgid:{},pNumber:{} containsKey:false",
                            targetOrgSingleAssignCtx.getUseOrgid(), pNumber);
                }
                try {
                    // 不存在，克隆上级组织的科目数据
                    OrgAcctParent pctxOapopClone = (OrgAcctParent) pctxOapop.clone();
                    pctxOapopClone.setNeedVerison(false);
                    pctxOapopClone.setNeedDeal(true);
                    pctxOapopClone.setAssign(false);
                    // When the clone has a parent number the target already holds, pAcctId is
                    // pointed at the target's parent account; otherwise it keeps the source's
                    // parent id.
                    if (!Strings.isNullOrEmpty(pctxOapopClone.getpAcctNum())) {
                        OrgAcctParent pAcctOapop = oapopMap.get(pctxOapopClone.getpAcctNum());
                        // 上级存在
                        if (null != pAcctOapop) {
                            pctxOapopClone.setpAcctId(pAcctOapop.getAcctId());
                        }
                    }
                    // orgId becomes the use organization in the later registration and exception
                    // rows, so it must be the target organization, not the source.
                    pctxOapopClone.setOrgId(targetOrgSingleAssignCtx.getUseOrgid());//使用组织 固定对应useOrg
                    oapopMap.put(pNumber, pctxOapopClone);
                } catch (CloneNotSupportedException e) {
                    // A clone failure is logged and rethrown as a business exception, which ends
                    // this task.
                    logger.info("removeAlreadyAssignAcctId_orgid:{} CloneNotSupportedException e ",
                            targetOrgSingleAssignCtx.getUseOrgid());
                    logger.error("removeAlreadyAssignAcctId_clone pctxOaoap", e);
                    throw new KDBizException("removeAlreadyAssignAcctId_" + e.getMessage());
                }
            }
        }
    }

    /**
     * 构造参数之前将与上级组织主数据不同的同编码账户去除分配<br>
     *
     * @param targetOrgSingleAssignCtx 当前组织
     */
    private void checkAssignOrgCreateSameAcctByNum(OrgSingleAssignCtx sourceOrgSingleAssignCtx,
                                                   OrgSingleAssignCtx targetOrgSingleAssignCtx) {
        // Only entries still marked needDeal are checked. If the source has the same number with a
        // different master id, the target's account is different master data under the same
        // number, and it is excluded from assignment. Example: target 1002 with master 7 and
        // source 1002 with master 9 gives needDeal false. Clones made by removeAlreadyAssignAcctId
        // carry the source master, so they always pass.
        if (DebugTrace.enable()) {
            logger.info("checkAssignOrgCreateSameAcctByNum_orgid:{}, process start",
                    targetOrgSingleAssignCtx.getUseOrgid());
        }
        Map<String, OrgAcctParent> oapopMap = targetOrgSingleAssignCtx.getOapopMap();
        Map<String, OrgAcctParent> pctxOapopMap = sourceOrgSingleAssignCtx.getOapopMap();
        for (Map.Entry<String, OrgAcctParent> oapopEntry : oapopMap.entrySet()) {
            OrgAcctParent oapop = oapopEntry.getValue();
            if (!oapop.isNeedDeal()) {
                continue;
            }
            String currentOrgAcctNum = oapopEntry.getKey();
            Long opOrgAcctMasterId = oapopEntry.getValue().getAcctMasterId();
            if (pctxOapopMap.containsKey(currentOrgAcctNum)) {
                OrgAcctParent pctxOapop = pctxOapopMap.get(currentOrgAcctNum);
                Long popOrgAcctMasterId = pctxOapop.getAcctMasterId();
                // compareTo compares values, so two distinct Long objects holding the same id
                // count as equal.
                if (opOrgAcctMasterId.compareTo(popOrgAcctMasterId) != 0) {
                    oapop.setNeedDeal(false);
                }
            }
        }
    }

    /**
     * 根据上级组织与当前组织的科目数据执行分配或版本化
     *
     * @param sourceOrgSingleAssignCtx 上级核算组织
     * @param targetOrgSingleAssignCtx 待分配核算组织
     */
    private void makeAssignExcuter(OrgSingleAssignCtx sourceOrgSingleAssignCtx,
                                   OrgSingleAssignCtx targetOrgSingleAssignCtx) {
        // Handles every target entry in parent-before-child order. Each entry still marked
        // needDeal is either assigned directly, by batching use-registration and exception rows,
        // or versioned, by saving a clone of its account under the target organization and then
        // registering the new version together with all older version ids. Batched rows are
        // written whenever a list passes 500 rows, and once more at the end.
        if (DebugTrace.enable()) {
            logger.info("makeAssignExcuter_orgid:{} process start",
                    targetOrgSingleAssignCtx.getUseOrgid());
        }
        AssignCtx assignCtx = targetOrgSingleAssignCtx.getAssignCtx();
        Map<String, OrgAcctParent> oapopMap = targetOrgSingleAssignCtx.getOapopMap();
        // buildIDdataDynObjMap, called next, must run before the loop: the direct path reads
        // getIddataDynMap and getAcctLeafParent for every id it touches.
        Map<String, OrgAcctParent> pctxOapopMap = sourceOrgSingleAssignCtx.getOapopMap();

        //构建科目基础数据map
        this.buildIDdataDynObjMap(targetOrgSingleAssignCtx, oapopMap);

        Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = assignCtx.getAssignAcctountNumTreeNodeMap();
        // Roots are again the numbers without a parent number; each root is followed by its
        // subtree in the sort below.
        List<String> acctNumbers = new ArrayList<>(10);
        for (Map.Entry<String, AssignAccountNumTreeNode> e : accountNumTreeNodeMap.entrySet()) {
            if (StringUtils.isEmpty(e.getValue().getPnumber())) {
                String x = e.getValue().getNumber();
                acctNumbers.add(x);
            }
        }

        if (DebugTrace.enable()) {
            logger.info("makeAssignExcuter_acctNumbers:{}", String.join(",", acctNumbers));
        }

        //有个性化和版本化问题的需要先处理
        List<String> acctNumbersSort = new ArrayList<>(accountNumTreeNodeMap.size());
        // Each root is added before its descendants, so a parent number is always handled before
        // its children, and a versioned parent's new id can be passed down to them.
        for (String acctNumber : acctNumbers) {
            AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
            if (assignAccountNumTreeNode == null) {
                continue;
            }
            acctNumbersSort.add(acctNumber);
            Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
            loopAccountNumbers(pctxOapopMap, accountNumTreeNodeMap, acctNumber, childNumbers,
                    acctNumbersSort);
        }
        if (DebugTrace.enable()) {
            logger.info("makeAssignExcuter_acctNumbersSort:{}",
                    String.join(",", acctNumbersSort));
        }

        // 循环分配
        for (String acctNumber : acctNumbersSort) {
            OrgAcctParent oapop = oapopMap.get(acctNumber);
            if (DebugTrace.enable()) {
                loopAssignExplain(targetOrgSingleAssignCtx, acctNumber, oapopMap, pctxOapopMap);
                logger.info("loopAssign_useOrgId:{},assignOrgId:{}",
                        targetOrgSingleAssignCtx.getUseOrgid(), (oapop == null ? "null" : oapop.toString()));
            }
            // Tree numbers that neither this organization nor its parent organization holds have
            // no entry and are skipped.
            if (oapop == null) {
                continue;
            }
            if (!oapop.isNeedDeal()) {
                continue;
            }

            // pctOap is the parent organization's entry for the same number; pacctNum is the
            // parent account number as seen in the target.
            OrgAcctParent pctOap = pctxOapopMap.get(acctNumber);
            String pacctNum = oapop.getpAcctNum();
            boolean isNeedVersionAssign = true;
            // Decision rules. With no source entry or no parent number, the account is assigned
            // directly. If the target's parent entry was created by another organization, it is
            // assigned directly, unless that parent has an account id and its creator differs from
            // the creator recorded in the source; then the parent is personalized first and the
            // account is versioned. If the parent entry is missing from the target, or was created
            // by the target itself, the account is versioned.
            if (pctOap == null || pacctNum == null) {
                //上级不存在，则不需要版本化，可直接分配
                isNeedVersionAssign = false;
            } else {
                //上级科目在本组织非本组织创建时，区分是否需要先个性化上级科目
                if (oapopMap.get(pacctNum) != null && oapopMap.get(pacctNum)
                        .getCreateOrgId() != targetOrgSingleAssignCtx.getUseOrgid().longValue()) {
                    // Reached when the target's parent entry was created by another organization.
                    // The parent is personalized only if it has a current account id (not 0) and
                    // its creator differs between source and target.
                    if (oapopMap.get(pacctNum).getAcctId() != 0L
                            && pctxOapopMap.get(pacctNum).getCreateOrgId() != oapopMap.get(pacctNum)
                            .getCreateOrgId()) {
                        //上级科目的创建组织与上级组织中的不一致，先在本组织个性化上级科目，再版本化+分配
                        //加载科目的实体
                        DynamicObject parentAccountFromDb = BusinessDataServiceHelper.loadSingle(
                                oapopMap.get(pacctNum).getAcctId(), "bd_accountview");

                        //当前组织
                        DynamicObject useOrg = BusinessDataServiceHelper.loadSingleFromCache(
                                targetOrgSingleAssignCtx.getUseOrgid(), "bos_org", "id,number,name");
                        if (null == useOrg) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("核算组织（ID=%s）已经不存在，要先清除脏数据才能继续操作。",
                                            "AccountVersionPersonalizeUtil_2", "fi-bd-common",
                                            new Object[0]), targetOrgSingleAssignCtx.getUseOrgid()));
                        }
                        // The loaded parent account is pointed at the target organization; the
                        // save below stores it as that organization's own copy.
                        parentAccountFromDb.set("useorg", useOrg);
                        parentAccountFromDb.set("useorg_id", targetOrgSingleAssignCtx.getUseOrgid());

                        OperateOption personalizeOp = OperateOption.create();
                        //标识为个性化数据
                        personalizeOp.setVariableValue("isPersonalizeData", "1");
                        //版本化后自动分配下级
                        AccountVersionOpVars.setAutoAssignChildAfterVersioned(personalizeOp, true);
                        //标识来自修复或分配
                        AccountVersionOpVars.setIsFromRepairOrAssignView(personalizeOp, true);
                        OperationResult personalizeResult = OperationServiceHelper.executeOperate("save",
                                "bd_accountview", new DynamicObject[]{parentAccountFromDb},
                                personalizeOp);
                        // The PERSONAL log entry is added as successful before the result is
                        // checked. On failure, the same entry object is then marked failed and
                        // given the message.
                        OperationLogEntry entry = new OperationLogEntry(
                                targetOrgSingleAssignCtx.getUseOrgid(),
                                parentAccountFromDb.getLong("id"), AccountOperationType.PERSONAL, Boolean.TRUE);
                        AccountOperationLogUtil.addLogEntryRow(entry);
                        if (!personalizeResult.isSuccess()) {
                            String failedMsg = BDUtil.buildOperationResultFailedMsg(
                                    personalizeResult, false);
                            logger.info(
                                    "batch_personalized_account failed on account:{} on org:{} for:{}",
                                    pacctNum, useOrg.getString("name"), failedMsg);
                            String errMsg = String.format(ResManager.loadKDString(
                                            "保存失败，对组织“%1$s”的科目“%2$s”个性化处理时失败: \"" + "%3$s\"",
                                            "AssignTask_0", "fi-bd-common", new Object[0]),
                                    useOrg.getString("name"), pacctNum, failedMsg);
                            entry.setSuccess(Boolean.FALSE);
                            entry.setLog(errMsg);
                            throw new KDBizException(new ErrorCode("common", "%s"), errMsg);
                        }

                        // After personalizing, the target map is cleared and rebuilt through the
                        // same four steps call() uses, so later numbers see the parent's new
                        // account.
                        targetOrgSingleAssignCtx.getOapopMap().clear();
                        //重新构建分配所涉及的账号以及基础数据
                        buildOrgAcctParentAndOtherParentsAssign(targetOrgSingleAssignCtx);
                        buildOrgAcctParents(targetOrgSingleAssignCtx);
                        //克隆上级组织的科目数据
                        removeAlreadyAssignAcctId(sourceOrgSingleAssignCtx,
                                targetOrgSingleAssignCtx);

                        //构造参数之前将与上级组织主数据不同的同编码账户去除分配
                        checkAssignOrgCreateSameAcctByNum(sourceOrgSingleAssignCtx,
                                targetOrgSingleAssignCtx);
                        isNeedVersionAssign = true;
                    } else {
                        isNeedVersionAssign = false;
                    }
                }
            }

            // Direct assignment. If a source entry and a parent number exist, the target's parent
            // entry must already list the source's parent account among its registered ids.
            // Otherwise the task throws a message asking for that parent account to be versioned
            // in this organization first.
            if (!isNeedVersionAssign) {
                // 科目的上级科目不符合预期,不需要正常分配（根据科目的上级科目判断）
                if (pctOap != null && pacctNum != null) {
                    //判断下级科目的上级科目是否与上级组织中的上级科目一致，如果不一致，进入下面提示语异常
                    Long pAccountId = pctxOapopMap.get(pacctNum).getAcctId();
                    OrgAcctParent orgAcctParent = oapopMap.get(pacctNum);
                    boolean isIncludeParentAccount = null != orgAcctParent
                            && orgAcctParent.getUseregIds().contains(pAccountId);
                    if (!isIncludeParentAccount) {
                        oapop.setNeedDeal(false);
                        Map<Long, String> orgNameMap = targetOrgSingleAssignCtx.getAssignCtx()
                                .getOrgNameMap();
                        String msg = String.format(ResManager.loadKDString(
                                        "分配过程中检查到科目“%1$s”异常，请对组织“%2$s”的科目" + "“%3$s”先进行版本化再分配。",
                                        "MakeAssignExcuter_3", "fi-bd-common", new Object[0]), pacctNum,
                                orgNameMap.get(targetOrgSingleAssignCtx.getUseOrgid()), pacctNum);
                        throw new KDBizException(new ErrorCode("common", "%s"), msg);
                    }
                }
                //标识成非版本化，后续执行分配操作
                oapop.setNeedVerison(false);

                //检查分配科目是否需要修改为末级
                Set<Long> acctIdSet = new HashSet<>(1);
                acctIdSet.add(oapop.getAcctId());
                // getAcctLeafParent was filled by buildIDdataDynObjMap with every entry's current
                // account id.
                DynamicObject acctDybOjb = targetOrgSingleAssignCtx.getAcctLeafParent()
                        .get(oapop.getAcctId());
                // For a leaf account, trans2LeafAccount runs at most once per parent id in this
                // context, because getTransParentIdatas().add returns false on repeats. A root
                // leaf, whose parent id is 0, triggers it every time.
                if (acctDybOjb.getBoolean("isleaf")) {
                    long acctParentId = acctDybOjb.getLong("parent.id");
                    if (acctParentId == 0 || targetOrgSingleAssignCtx.getTransParentIdatas()
                            .add(acctParentId)) {
                        AssignServiceHelper.trans2LeafAccount(acctIdSet, new Long[]{
                                        targetOrgSingleAssignCtx.getUseOrgid()},
                                targetOrgSingleAssignCtx.getOrgPorgs());
                    }
                }

                List<Object[]> useRegParam = new ArrayList<>(1);
                List<Object[]> excParams = new ArrayList<>(1);

                //例外数据集与使用登记ID集合，避免使用登记与例外相同的情况重复设置
                Set<Long> dataIds = new HashSet<>(oapop.getUseregIds());
                dataIds.addAll(oapop.getExcIds());

                Set<String> excParamsKey = new HashSet<>(dataIds.size());
                Set<String> upParamsKey = new HashSet<>(dataIds.size());

                // Exception rows are {data id, creating org, use org}. Registration rows follow
                // the column order printed in the versioning path's debug log: use org, data id,
                // create org, admin org (same as create org), control strategy, fisassign "1",
                // assign org. Keys such as "5001-20" stop a data id from being registered twice
                // for this organization.
                for (Long acctid : dataIds) {
                    DynamicObject account = targetOrgSingleAssignCtx.getIddataDynMap().get(acctid);

                    Long createOrgId = account.getLong("createorg_id");
                    long dataId = account.getLong("id");

                    // 例外
                    Object[] exeParam = {dataId, createOrgId, oapop.getOrgId()};
                    String excKey = StringUtils.join(new Object[]{dataId, createOrgId, oapop.getOrgId()},
                            "-");
                    if (oapop.getExcIds().contains(dataId) && excParamsKey.add(excKey)) {
                        excParams.add(exeParam);
                    }

                    // 使用登记集合
                    String ctrlstrategy = account.getString("ctrlstrategy");
                    // The assigning organization is the use organization of the whole AssignCtx;
                    // when that is null, the account's creating organization is used instead.
                    Long assignOrgId = targetOrgSingleAssignCtx.getAssignCtx().getUseOrgid();

                    Object[] uparam = {oapop.getOrgId(), account.getLong("id"), createOrgId, createOrgId,
                            ctrlstrategy, "1",
                            assignOrgId == null ? createOrgId : assignOrgId};

                    String upKey = StringUtils.join(new Object[]{dataId, oapop.getOrgId()}, "-");
                    if (upParamsKey.add(upKey)) {
                        useRegParam.add(uparam);
                        // An ASSIGN log entry is added for each new registration row, before the
                        // rows are actually written.
                        OperationLogEntry entity = new OperationLogEntry(oapop.getOrgId(),
                                account.getLong("id"), AccountOperationType.ASSIGN, Boolean.TRUE);
                        AccountOperationLogUtil.addLogEntryRow(entity);
                    }
                }

                targetOrgSingleAssignCtx.getUseRegParam().addAll(useRegParam);
                targetOrgSingleAssignCtx.getExcParams().addAll(excParams);

                // Rows accumulate on the context across numbers. Once either list holds more than
                // 500 rows, both are written by doAssign and cleared; for example, the 501st
                // registration row triggers a write of all 501.
                if (targetOrgSingleAssignCtx.getUseRegParam().size() > 500
                        || targetOrgSingleAssignCtx.getExcParams().size() > 500) {
                    AccountVersionUtil.doAssign(targetOrgSingleAssignCtx.getExcParams(),
                            targetOrgSingleAssignCtx.getUseRegParam());
                    targetOrgSingleAssignCtx.getUseRegParam().clear();
                    targetOrgSingleAssignCtx.getExcParams().clear();
                }
                continue;
            }

            // Versioning. The entry's account is copied into a new account owned by the target
            // organization and placed under the target's parent account; for a cloned entry, that
            // account is the parent organization's.
            oapop.setNeedVerison(true);
            Map<Object, DynamicObject> accountMap = targetOrgSingleAssignCtx.getAccountMap();
            // When the context supplies no account map, a fresh local map serves this entry only.
            if (null == accountMap) {
                accountMap = new HashMap<>(16);
            }
            DynamicObject acctObject = accountMap.computeIfAbsent(oapop.getAcctId(),
                    id -> BusinessDataServiceHelper.loadSingle(id, "bd_accountview"));

            Map<Object, DynamicObject> opAccountMap = targetOrgSingleAssignCtx.getOpAccountMap();
            if (null == opAccountMap) {
                opAccountMap = new HashMap<>(16);
            }
            DynamicObject opAccountObj = null;
            // The parent is the target's current account for pacctNum. A versioned parent has
            // already written its new id into oapopMap, so its children are cloned under the new
            // version.
            if (StringUtils.isNotEmpty(pacctNum)) {
                Long pAccountId = oapopMap.get(pacctNum).getAcctId();
                opAccountObj = opAccountMap.computeIfAbsent(pAccountId,
                        id -> BusinessDataServiceHelper.loadSingle(id, "bd_accountview"));
            }

            // Unlike the account maps, a missing organization map is created and stored on the
            // context, so organization objects are reused across numbers.
            if (null == targetOrgSingleAssignCtx.getBosOrgMap()) {
                targetOrgSingleAssignCtx.setBosOrgMap(new HashMap<>(16));
            }
            DynamicObject bos_org = targetOrgSingleAssignCtx.getBosOrgMap()
                    .computeIfAbsent(oapop.getOrgId(),
                            id -> BusinessDataServiceHelper.loadSingle(id, "bos_org"));

            //克隆账户
            DynamicObject cloneAcct = (DynamicObject) CloneUtilFactory.getCloneUtil()
                    .clone(acctObject);
            // The clone's creating, owning and using organization are all the target organization.
            // Its parent is the target's parent account, or null when the parent number is empty.
            cloneAcct.set("createorg", bos_org);
            cloneAcct.set("org", bos_org);
            cloneAcct.set("useorg", bos_org);
            cloneAcct.set("parent", opAccountObj);
            if (DebugTrace.enable()) {
                logger.info("cloneAcct_startdate:{}, enddate:{}", cloneAcct.getDate("startdate"),
                        cloneAcct.getDate("enddate"));
                if (opAccountObj != null) {
                    logger.info("cloneAcctParent_startdate:{}, enddate:{}",
                            opAccountObj.getDate("startdate"), opAccountObj.getDate("enddate"));
                }
            }

            // Reads every master id and leaf flag of accounts in this table with the clone's
            // number that the parent organization uses, through t_bd_account_u.
            SqlBuilder queryMidAndIsLeafSql = new SqlBuilder();
            queryMidAndIsLeafSql.append(" select a.fmasterid, a.fisleaf ");
            queryMidAndIsLeafSql.append(" from t_bd_account_u as u ");
            queryMidAndIsLeafSql.append(" inner join t_bd_account as a on a.fid = u.fdataid ");
            queryMidAndIsLeafSql.append(" where a.faccounttableid = ? ",
                    targetOrgSingleAssignCtx.getAssignCtx().getAccountTableId());
            queryMidAndIsLeafSql.append(" and a.fnumber = ? ", cloneAcct.getString("number"));
            // pctOap is non-null here, because the versioning path is only reached when a source
            // entry exists.
            queryMidAndIsLeafSql.append(" and u.fuseorgid = ? ", pctOap.getOrgId());

            Map<Long, Boolean> queryMidAndIsLeafRs = new HashMap<>(10);
            try (DataSet dataSet = DB.queryDataSet("MakeAssignExcuter", DBRoute.of("gl"),
                    queryMidAndIsLeafSql)) {
                for (Row row : dataSet) {
                    queryMidAndIsLeafRs.put(row.getLong("fmasterid"), row.getBoolean("fisleaf"));
                }
            }
            //上级组织同编码科目有多个主数据时，取末级科目的主数据
            if (queryMidAndIsLeafRs.size() > 1) {
                // Runs only when more than one master id was found. The clone takes the first leaf
                // master id, and HashMap iteration decides which one when several are leaves. With
                // no leaf, the clone keeps its own master id.
                for (Map.Entry<Long, Boolean> entry : queryMidAndIsLeafRs.entrySet()) {
                    if (entry.getValue()) {
                        cloneAcct.set("masterid", entry.getKey());
                        cloneAcct.set("isleaf", true);
                        break;
                    }
                }
            }

            // Attributes are inherited from the parent account only when it is in the same account
            // table and its number equals the entry's parent number.
            if (null != opAccountObj) {
                long opaccountTableId = opAccountObj.getLong("accounttable_id");
                String opnumber = opAccountObj.getString("number");
                if (oapop.getAcctTableId() == opaccountTableId && oapop.getpAcctNum()
                        .equals(opnumber)) {
                    // Boolean flags can only be switched on from the parent, never off. Accrual
                    // direction is always copied, and quantity accounting brings its unit group
                    // and unit with it.
                    if (opAccountObj.getBoolean("iscashequivalent")) {
                        cloneAcct.set("iscashequivalent", true);
                    }
                    if (opAccountObj.getBoolean("isjournal")) {
                        cloneAcct.set("isjournal", true);
                    }
                    if (opAccountObj.getBoolean("acnotice")) {
                        cloneAcct.set("acnotice", true);
                    }
                    if (opAccountObj.getBoolean("ischangecurrency")) {
                        cloneAcct.set("ischangecurrency", true);
                    }
                    if (opAccountObj.getBoolean("isqty")) {
                        cloneAcct.set("isqty", true);
                        cloneAcct.set("measureunitgroup",
                                opAccountObj.get("measureunitgroup"));
                        cloneAcct.set("measureunit", opAccountObj.get("measureunit"));
                    }
                    cloneAcct.set("accrualdirection", opAccountObj.get("accrualdirection"));

                    List<DynamicObject> assistEntryObjs = new ArrayList<>(10);
                    DynamicObjectCollection cloneAssistEntry = cloneAcct.getDynamicObjectCollection(
                            "checkitementry");
                    //下级核算项目map
                    Map<Long, DynamicObject> cloneAssistMap = new HashMap<>(
                            cloneAssistEntry.size());
                    //进行赋值
                    Map<Long, DynamicObject> updateAssistMap = new HashMap<>(
                            cloneAssistEntry.size());

                    // Clone assist rows lose their ids so the save stores them as new rows for the
                    // new version.
                    for (DynamicObject assistRow : cloneAssistEntry) {
                        assistRow.set("id", null);
                        long assistId = assistRow.getLong("asstactitem_id");
                        cloneAssistMap.put(assistId, assistRow);
                        updateAssistMap.put(assistId, assistRow);
                    }
                    //上级核算项目集合处理
                    DynamicObjectCollection opAssistEntry = opAccountObj.getDynamicObjectCollection(
                            "checkitementry");
                    //按序号排序
                    opAssistEntry.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
                    //核算项目+序号
                    Map<Long, DynamicObject> opAssistMap = new HashMap<>(opAssistEntry.size());
                    //上级核算项目的核算项目id
                    List<Long> opAssistIdWithSeq = new ArrayList<>(opAssistEntry.size());

                    // opAssistEntry was sorted by seq just above, so opAssistIdWithSeq records the
                    // parent's items in display order.
                    for (DynamicObject assistRow : opAssistEntry) {
                        long assistId = assistRow.getLong("asstactitem_id");
                        opAssistMap.put(assistId, assistRow);
                        opAssistIdWithSeq.add(assistId);
                    }

                    for (Map.Entry<Long, DynamicObject> opAssistMapEntry : opAssistMap.entrySet()) {
                        Long assistId = opAssistMapEntry.getKey();
                        //上级核算项目
                        DynamicObject opAssistObj = opAssistMapEntry.getValue();
                        //下级已存在该核算项目
                        if (cloneAssistMap.containsKey(assistId)) {
                            //对相近配置的字段赋值为上级的,其他参数和对象以下级为准
                            DynamicObject cloneAssist = cloneAssistMap.get(assistId);
                            // For an item both accounts have, isrequire, enaccheck and isdetail
                            // are OR-ed with the parent's values; every other field stays as the
                            // clone had it.
                            if (opAssistObj.getBoolean("isrequire")) {
                                cloneAssist.set("isrequire", true);
                            }
                            if (opAssistObj.getBoolean("enaccheck")) {
                                cloneAssist.set("enaccheck", true);
                            }
                            if (opAssistObj.getBoolean("isdetail")) {
                                cloneAssist.set("isdetail", true);
                            }
                            //更新
                            updateAssistMap.put(assistId, cloneAssist);
                        } else {
                            //进行增加
                            DynamicObject dynamicObject = new DynamicObject(
                                    cloneAssistEntry.getDynamicObjectType());
                            // An item that only the parent has is added as a new row carrying the
                            // parent's three flags.
                            dynamicObject.set("asstactitem", opAssistObj.get("asstactitem"));
                            dynamicObject.set("isrequire", opAssistObj.get("isrequire"));
                            dynamicObject.set("enaccheck", opAssistObj.get("enaccheck"));
                            dynamicObject.set("isdetail", opAssistObj.get("isdetail"));
                            updateAssistMap.put(assistId, dynamicObject);
                        }
                    }
                    // Renumbering puts parent items first, in parent seq order starting at 1, then
                    // the clone-only items. Example: parent A(seq 1), B(seq 2) and clone B, C give
                    // A=1, B=2, C=3, where A is a new row and B is the clone's row with OR-ed
                    // flags.
                    int seq = 1;
                    //先按照上级核算项目组进行更新
                    for (Long assistId : opAssistIdWithSeq) {
                        DynamicObject updateAssist = updateAssistMap.get(assistId);
                        if (updateAssist != null) {
                            updateAssist.set("seq", seq);
                            assistEntryObjs.add(updateAssist);
                            seq++;
                        }
                        // Removing each parent item leaves only the clone's extra items for the
                        // second loop, whose order follows HashMap iteration.
                        updateAssistMap.remove(assistId);
                    }
                    //剩余的，即下级增加的核算项目，更新，拼接到后面
                    for (Map.Entry<Long, DynamicObject> updateEntry : updateAssistMap.entrySet()) {
                        DynamicObject updateAssist = updateEntry.getValue();
                        updateAssist.set("seq", seq);
                        assistEntryObjs.add(updateEntry.getValue());
                        seq++;
                    }
                    cloneAssistEntry.clear();
                    cloneAssistEntry.addAll(assistEntryObjs);
                    //币别处理
                    DynamicObjectCollection cloneCurrencyEntry = cloneAcct.getDynamicObjectCollection(
                            "currencyentry");
                    // Currency rules follow the parent's type. allcurrency or nocurrency is copied
                    // to the clone and the clone's list is emptied; descurrency depends on the
                    // clone's own type, as below. Any other value leaves the clone unchanged.
                    String acctCurrencyType = opAccountObj.getString("acctcurrency");
                    if ("allcurrency".equals(acctCurrencyType) || "nocurrency".equals(acctCurrencyType)) {
                        cloneAcct.set("acctcurrency", acctCurrencyType);
                        cloneCurrencyEntry.clear();
                    } else if ("descurrency".equals(acctCurrencyType)) {
                        String cloneAcctCurrencyType = cloneAcct.getString("acctcurrency");
                        // A clone with no currencies keeps that, even under a parent with
                        // specified currencies.
                        if ("nocurrency".equals(cloneAcctCurrencyType)) {
                            cloneAcct.set("acctcurrency", cloneAcctCurrencyType);
                            cloneCurrencyEntry.clear();
                        } else if ("allcurrency".equals(cloneAcctCurrencyType)) {
                            //全部币别随上级
                            cloneAcct.set("acctcurrency", acctCurrencyType);
                            // A clone with all currencies becomes descurrency and takes the
                            // parent's currencies in seq order, renumbered from 0 (assist rows
                            // start at 1).
                            DynamicObjectCollection opCurrencyEntry = opAccountObj.getDynamicObjectCollection(
                                    "currencyentry");
                            List<DynamicObject> opCurrencyObjs = new ArrayList<>(
                                    opCurrencyEntry.size());
                            //序号排序
                            opCurrencyEntry.sort(
                                    (a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
                            int i = 0;
                            for (DynamicObject opCurrencyObject : opCurrencyEntry) {
                                DynamicObject dynamicObject = new DynamicObject(
                                        opCurrencyEntry.getDynamicObjectType());
                                dynamicObject.set("seq", i++);
                                dynamicObject.set("currency", opCurrencyObject.get("currency"));
                                opCurrencyObjs.add(dynamicObject);
                            }
                            cloneCurrencyEntry.clear();
                            cloneCurrencyEntry.addAll(opCurrencyObjs);
                        } else if ("descurrency".equals(cloneAcctCurrencyType)) {
                            //都是指定币别，取与上级的交集
                            cloneAcct.set("acctcurrency", acctCurrencyType);
                            DynamicObjectCollection opCurrencyEntry = opAccountObj.getDynamicObjectCollection(
                                    "currencyentry");
                            //取交集
                            Set<Object> cloneCurrencyIDSet = cloneCurrencyEntry.stream().map(a -> {
                                DynamicObject dynamicObject = a.getDynamicObject("currency");
                                return dynamicObject.getPkValue();
                            }).collect(Collectors.toSet());

                            // When both are descurrency, the clone keeps the parent's currencies
                            // that it also has, in parent order. Example: parent USD, EUR, JPY and
                            // clone EUR, GBP give EUR alone, with seq 0.
                            List<DynamicObject> opCurrencyObjs = new ArrayList<>(
                                    cloneCurrencyEntry.size());
                            opCurrencyEntry.sort(
                                    (a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
                            int i = 0;
                            for (DynamicObject opCurrencyObj : opCurrencyEntry) {
                                if (cloneCurrencyIDSet.contains(
                                        opCurrencyObj.getDynamicObject("currency").getPkValue())) {
                                    DynamicObject dynamicObject = new DynamicObject(
                                            opCurrencyEntry.getDynamicObjectType());
                                    dynamicObject.set("seq", i++);
                                    dynamicObject.set("currency", opCurrencyObj.get("currency"));
                                    opCurrencyObjs.add(dynamicObject);
                                }
                            }
                            cloneCurrencyEntry.clear();
                            cloneCurrencyEntry.addAll(opCurrencyObjs);
                        }
                    }
                }
            }

            // Options for the versioning save: versioning on, isassign "1", and the use
            // organization id as a string. The save operation carries out the assignment itself.
            OperateOption op = OperateOption.create();
            //标识当前对象为版本化对象
            AccountVersionOpVars.setVersioning(op, Boolean.TRUE);
            //标识为分配产生
            op.setVariableValue("isassign", "1");
            //使用组织id
            op.setVariableValue("useOrgID", String.valueOf(cloneAcct.getLong("useorg_id")));
            // 已版本化的下级科目需标识版本化新增末级
            if (acctObject.getInt("level") > 1 && AccountVersionUtil
                    .isVersionedChildAccount(acctObject.getLong("createorg_id"),
                            acctObject.getLong("masterid"), acctObject.getLong("id"),
                            acctObject.getString("number"))) {
                op.setVariableValue("isversionaddleaf", "1");
            }
            if (DebugTrace.enable()) {
                logger.info(
                        "科目分配,需要版本化，准备调用科目保存方法：cloneAcct:{}",
                        cloneAcct.toString());
            }
            OperationResult saveResults = null;

            // Any exception inside the try, including the KDBizException thrown for an
            // unsuccessful result, reaches the catch. The catch records the message on the
            // AssignCtx, writes a failed VERSION log that includes the clone, and throws again,
            // which ends the task.
            try {
                //这里的版本化同时也包含了分配操作
                saveResults = OperationServiceHelper.executeOperate("save", "bd_accountview",
                        new DynamicObject[]{cloneAcct}, op);

                if (!saveResults.isSuccess()) {
                    String failedMsg = BDUtil.buildOperationResultFailedMsg(saveResults, false);
                    throw new KDBizException(new ErrorCode("common", "%s"), failedMsg);
                }

                OperationLogEntry entity = new OperationLogEntry(cloneAcct.getLong("useorg_id"),
                        cloneAcct.getLong("id"), AccountOperationType.VERSION, Boolean.TRUE);
                AccountOperationLogUtil.addLogEntryRow(entity);

            } catch (Exception e) {
                logger.info("org:{}，科目编码：{}, 科目分配：版本化保存操作报错信息: {}", oapop.getOrgId(),
                        cloneAcct.getString("number"), e.getMessage());
                String msg = String.format(ResManager.loadKDString("（组织名称：%2$s，科目：%3$s）%1$s 。",
                                "AssignTask_1", "fi-bd-common", new Object[0]), e.getMessage(),
                        bos_org.getString("name"), cloneAcct.getString("number"));
                targetOrgSingleAssignCtx.getAssignCtx().getAcctCheckErrMsg().add(msg);
                OperationLogEntry entity = new OperationLogEntry(cloneAcct.getLong("useorg_id"),
                        cloneAcct.getLong("id"), AccountOperationType.VERSION, Boolean.FALSE);
                entity.setLog(msg);
                AccountOperationLogUtil.setOperationLog(operationLog -> {
                    operationLog.getEntryEntity().add(entity);
                    operationLog.setLog(
                            ResManager.loadKDString("失败", "MakeAssignExcuter_2", "fi-bd-formplugin",
                                    new Object[0]));
                    operationLog.addNewAccount(cloneAcct);
                });
                throw new KDBizException(new ErrorCode("common", "%s"), msg);
            }
            // Validation errors are read after a successful save. Each error adds this
            // organization to failedOorgIds once and appends its message to the shared error list.
            List<ValidateResult> valResults = saveResults.getValidateResult().getValidateErrors();
            for (ValidateResult validateResult : valResults) {
                OperationLogEntry entity = new OperationLogEntry(cloneAcct.getLong("useorg_id"),
                        cloneAcct.getLong("id"), AccountOperationType.VERSION, Boolean.FALSE);
                entity.setNumber(cloneAcct.getString("number"));
                entity.setAccountName(cloneAcct.getString("name"));
                for (OperateErrorInfo errorInfo : validateResult.getAllErrorInfo()) {
                    if (!oapop.getFailedOorgIds().contains(oapop.getOrgId())) {
                        oapop.getFailedOorgIds().add(oapop.getOrgId());
                    }
                    targetOrgSingleAssignCtx.getAssignCtx().getAcctCheckErrMsg()
                            .add(errorInfo.getMessage() + "\r\n");
                    if (DebugTrace.enable()) {
                        logger.info("Account_assign：versionalized faield msg: "
                                + errorInfo.getMessage());
                    }
                    // One entity per validation result collects that result's messages, separated
                    // by newlines; addLogEntryRow is called after each message with the same
                    // entity.
                    entity.setLog(StringUtils.isEmpty(entity.getLog()) ? errorInfo.getMessage()
                            : entity.getLog() + "\n" + errorInfo.getMessage());
                    AccountOperationLogUtil.addLogEntryRow(entity);
                }
            }

            List<Object> successPkIds = saveResults.getSuccessPkIds();
            if (DebugTrace.enable()) {
                logger.info("Account_assign：versionalized successed acc ids: {}",
                        StringUtils.join(successPkIds));
            }
            // The saved accounts are reloaded with the full bd_accountview type, so the steps
            // below read their stored ids, organizations and dates.
            DynamicObject[] successSaveAccts = BusinessDataServiceHelper.load(successPkIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountview"));

            // oldAcctId is taken before the entry's id is replaced, so the old-to-new reference
            // mapping below can use it.
            long oldAcctId = oapop.getAcctId();
            for (DynamicObject successSaveAcct : successSaveAccts) {
                //科目分配+主数据依赖组织

                List<Object[]> useRegParam = new ArrayList<>(1);
                List<Object[]> excParams = new ArrayList<>(1);

                Long createOrgId = successSaveAcct.getLong("createorg_id");
                long orgId = successSaveAcct.getLong("org_id");

                // Makes sure orgPorgs maps the saved account's organization to its parent before
                // the old-version assignment uses that map.
                resetCtxOrgPorgs(targetOrgSingleAssignCtx.getOrgPorgs(), orgId);
                long dataId = successSaveAcct.getLong("id");
                String successSaveAcctctrlstrategy = successSaveAcct.getString("ctrlstrategy");
                Long assignOrgId = targetOrgSingleAssignCtx.getAssignCtx().getUseOrgid();

                // The new version is registered with fisassign "0"; the older versions below get
                // "1".
                useRegParam.add(new Object[]{orgId, dataId, createOrgId, createOrgId,
                        successSaveAcct.getString("ctrlstrategy"), "0",
                        assignOrgId == null ? createOrgId : assignOrgId});
                if (DebugTrace.enable()) {
                    logger.info("Account_assign：assign releation, ctrl strategy："
                            + successSaveAcctctrlstrategy + ",useRegParam:{" + "fuseorgid="
                            + orgId + ",fdataid=" + dataId + ",fcreateorgid=" + createOrgId
                            + ",fadminorgid=" + createOrgId + ",fctrlstrategy="
                            + successSaveAcct.getString("ctrlstrategy") + ",fisassign="
                            + 0 + ",fassignorgid=" + (assignOrgId == null ? createOrgId
                            : assignOrgId));
                }

                //本组织已有的使用对象和例外旧版本
                Set<Long> existsUseDataIds = new HashSet<>(oapop.getUseregIds());
                // Old version ids are the target's registered ids plus its current account id
                // before replacement, united with the parent organization's registered ids for
                // this number.
                existsUseDataIds.add(oapop.getAcctId());

                // poapop exists here, since this path is only reached with a source entry for
                // acctNumber.
                OrgAcctParent poapop = pctxOapopMap.get(acctNumber);
                //包括上级使用组织数据
                Set<Long> pexistsUseDataIds = new HashSet<>(poapop.getUseregIds());

                pexistsUseDataIds.addAll(existsUseDataIds);
                //旧版本数据均分配并设置例外
                for (Long acctid : pexistsUseDataIds) {
                    DynamicObject account = targetOrgSingleAssignCtx.getIddataDynMap()
                            .get(acctid);
                    //缓存中没有时从实体缓存加载
                    if (account == null) {
                        // Ids that buildIDdataDynObjMap did not preload, such as the parent
                        // organization's, are loaded from the entity cache.
                        account = BusinessDataServiceHelper.loadSingleFromCache(acctid,
                                EntityMetadataCache.getDataEntityType("bd_accountview"));
                    }
                    Long oldCreateOrgId = account.getLong("createorg_id");
                    String ctrlstrategy = account.getString("ctrlstrategy");
                    // Each old version gets a registration row with fisassign "1" and the raw
                    // assignOrgId (no fallback here), plus an exception row for this organization.
                    useRegParam.add(new Object[]{orgId, acctid, oldCreateOrgId, oldCreateOrgId,
                            ctrlstrategy, "1", assignOrgId});

                    excParams.add(new Object[]{acctid, oldCreateOrgId, orgId});

                    //科目分配日志
                    OperationLogEntry entry = new OperationLogEntry(orgId, acctid,
                            AccountOperationType.ASSIGN, true);
                    AccountOperationLogUtil.addLogEntryRow(entry);
                }

                // Unlike the direct path, these rows are written immediately instead of being
                // batched.
                AccountVersionUtil.doAssign(excParams, useRegParam);

                OperationLogEntry entry = new OperationLogEntry(orgId, dataId,
                        AccountOperationType.ASSIGN, true);
                AccountOperationLogUtil.addLogEntryRow(entry);
                //同编码的旧版本启用账户均分配
                if (DebugTrace.enable()) {
                    logger.info(
                            "AssignTask_makeAssignExcuter：assignAllOldVersionAccts," + "accountId={},assignorgId={},useOrgId={},orgPorgs={}",
                            dataId, assignOrgId, orgId, targetOrgSingleAssignCtx.getOrgPorgs());
                }
                // Passes the new id, the assigning organization, the use organization and the
                // organization-parent map to assignAllOldVersionAccts.
                AssignServiceHelper.assignAllOldVersionAccts(dataId, assignOrgId, orgId,
                        targetOrgSingleAssignCtx.getOrgPorgs());

                // After versioning, the entry belongs to this organization and points at the new
                // version id. Children in the tree get their pAcctId switched to the same id.
                oapop.setCreateOrgId(oapop.getOrgId());
                //使用版本化后的科目ID
                oapop.setAcctId((Long) successPkIds.get(0));
                AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(
                        acctNumber);
                Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
                if (null != childNumbers && childNumbers.size() > 0) {
                    for (String childNumber : childNumbers) {
                        OrgAcctParent childOap = oapopMap.get(childNumber);
                        childOap.setpAcctId((Long) successPkIds.get(0));
                    }
                }

                //对引用科目处理回写
                prepareServiceParam(targetOrgSingleAssignCtx.getRefServiceParamMapTemp(), orgId,
                        successSaveAcct.getLong("accounttable_id"), successSaveAcct.getDate("startdate"),
                        successSaveAcct.getLong("id"), oldAcctId, getAsstActItemMap(successSaveAcct));
                // The old-to-new mapping always goes into the temporary map, and into
                // getRefServiceParamMap only when getLeafs returns exactly one id.
                List<Long> cid = AssignServiceHelper.getLeafs(successSaveAcct, createOrgId);
                if (cid.size() == 1) { //仅有一个末级时
                    prepareServiceParam(targetOrgSingleAssignCtx.getRefServiceParamMap(), orgId,
                            successSaveAcct.getLong("accounttable_id"),
                            successSaveAcct.getDate("startdate"), successSaveAcct.getLong("id"),
                            oldAcctId, getAsstActItemMap(successSaveAcct));
                }
            }
        }

        // Writes the rows still pending below the 500 threshold; when nothing is pending, doAssign
        // is not called.
        if (!targetOrgSingleAssignCtx.getUseRegParam().isEmpty()
                || !targetOrgSingleAssignCtx.getExcParams().isEmpty()) {
            AccountVersionUtil.doAssign(targetOrgSingleAssignCtx.getExcParams(),
                    targetOrgSingleAssignCtx.getUseRegParam());
            targetOrgSingleAssignCtx.getUseRegParam().clear();
            targetOrgSingleAssignCtx.getExcParams().clear();
        }
    }

    /**
     * Appends acctNumbers and their descendants to acctNumbersSort in pre-order. When the parent
     * number has several master ids in the source organization, the first child that shares one of
     * them is pulled ahead of its siblings. Example: a parent with masters {7, 9} and children X,
     * Y, where only Y's masters include 9, gives Y, X, X's subtree, then Y's subtree.
     */
    private void loopAccountNumbers(Map<String, OrgAcctParent> pctxOapopMap,
                                    Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap, String parentAcctNumber,
                                    Set<String> acctNumbers, List<String> acctNumbersSort) {
        // 1、根据上级科目存在多个主数据，情况。 先版本化主数据一致的
        OrgAcctParent parent = pctxOapopMap.get(parentAcctNumber);
        Set<Long> acctMasterIds = parent == null ? new HashSet<Long>() : parent.getAcctMasterIds();
        String versionAddLeafFirst = "";
        // A single master id, or no source entry for the parent, skips promotion and leaves plain
        // tree order.
        if (acctMasterIds.size() > 1) {
            for (String acctNumber : acctNumbers) {
                // The loop stops after the first promoted child; which child counts as first
                // follows the set's iteration order.
                if (versionAddLeafFirst.length() > 0) {
                    break;
                }
                OrgAcctParent orgAcctParent = pctxOapopMap.get(acctNumber);
                Set<Long> masterIds = orgAcctParent == null ? new HashSet<Long>() : orgAcctParent.getAcctMasterIds();
                for (Long acctMasterId : acctMasterIds) {
                    if (masterIds.contains(acctMasterId)) {
                        versionAddLeafFirst = acctNumber;
                        // A promoted child is added even when it has no tree node.
                        acctNumbersSort.add(acctNumber);
                        break;
                    }
                }
            }
        }

        // 2、按科目树顺序加入
        for (String acctNumber : acctNumbers) {
            AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
            if (assignAccountNumTreeNode == null) {
                continue;
            }
            // The promoted child is not added a second time, but its subtree is still walked in
            // its normal place.
            if (!StringUtils.equals(acctNumber, versionAddLeafFirst)) {
                acctNumbersSort.add(acctNumber);
            }
            // 3、递归处理下级
            Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
            loopAccountNumbers(pctxOapopMap, accountNumTreeNodeMap, acctNumber, childNumbers,
                    acctNumbersSort);
        }
    }

    /**
     * Preloads two lookups onto the context for makeAssignExcuter. The first maps every
     * registration and exception id to its number, creator and control strategy. The second maps
     * every entry's current account id to its leaf flag and parent id. Results are added to the
     * context maps without replacing what earlier calls stored.
     */
    private void buildIDdataDynObjMap(OrgSingleAssignCtx ctx, Map<String, OrgAcctParent> oapopMap) {
        //使用登记与例外的科目ID
        Set<Long> regAndExcdataIds = new HashSet<>(5);
        Set<Long> oapIds = new HashSet<>(5);
        Set<Map.Entry<String, OrgAcctParent>> oapopMapEntrys = oapopMap.entrySet();
        for (Map.Entry<String, OrgAcctParent> oapopMapEntry : oapopMapEntrys) {
            OrgAcctParent oapop = oapopMapEntry.getValue();
            regAndExcdataIds.addAll(oapop.getUseregIds());
            regAndExcdataIds.addAll(oapop.getExcIds());
            oapIds.add(oapop.getAcctId());
        }
        // An empty id set skips its query entirely.
        if (regAndExcdataIds.size() > 0) {
            Map<Long, DynamicObject> iddataMap = new HashMap<>(regAndExcdataIds.size());
            QFilter dataIdsFilter = new QFilter("id", "in", regAndExcdataIds);
            DynamicObjectCollection cols = QueryServiceHelper.query(
                    "bd_accountview", "id,number,createorg_id,ctrlstrategy", new QFilter[]{dataIdsFilter});
            for (DynamicObject acctDynObj : cols) {
                iddataMap.put(acctDynObj.getLong("id"), acctDynObj);
            }
            ctx.getIddataDynMap().putAll(iddataMap);
        }

        if (oapIds.size() > 0) {
            Map<Long, DynamicObject> acctLeafParent = new HashMap<>(regAndExcdataIds.size());
            String selectFields = "id,isleaf,parent.id";
            DynamicObjectCollection dyCol = QueryServiceHelper.query("bd_accountview", selectFields,
                    new QFilter[]{new QFilter("id", "in", oapIds)});
            for (DynamicObject acctObj : dyCol) {
                acctLeafParent.put(acctObj.getLong("id"), acctObj);
            }
            ctx.getAcctLeafParent().putAll(acctLeafParent);
        }
    }

    /**
     * Debug-only dump of the target and source entries for one number, with the organization name
     * taken from the shared name map.
     */
    private void loopAssignExplain(OrgSingleAssignCtx ctx, String acctNumber,
                                   Map<String, OrgAcctParent> oapopMap, Map<String, OrgAcctParent> pctxOapopMap) {
        long orgid = ctx.getUseOrgid();
        String orgName = ctx.getAssignCtx().getOrgNameMap().get(orgid);
        StringBuilder assignStrBuilder = new StringBuilder();
        assignStrBuilder.append("acctNum : ").append(acctNumber).append("---").append("org : ")
                .append(ctx.getUseOrgid()).append("---").append("orgName : ").append(orgName)
                .append("---").append("oapopMap : ").append(
                        oapopMap.get(acctNumber) == null ? "" : oapopMap.get(acctNumber).toString())
                .append("pctxOapopMap : ")
                .append(pctxOapopMap.get(acctNumber) == null ? ""
                        : pctxOapopMap.get(acctNumber).toString())
                .append(";");
        logger.info(assignStrBuilder.toString());
    }

    /**
     * Adds useOrgId's parent to orgPorgs from bos_org_structure rows with view 10, only when the
     * map has no value for it yet. If no row matches, nothing is added, and a later call queries
     * again.
     */
    private void resetCtxOrgPorgs(Map<Long, Long> orgPorgs, long useOrgId) {
        Set<Long> useOrgIds = new HashSet<>();
        if (orgPorgs.get(useOrgId) == null) {
            useOrgIds.add(useOrgId);
        }
        QFilter f2 = new QFilter("view", "=", 10);
        if (!useOrgIds.isEmpty()) {
            QFilter f3 = new QFilter("org", "in", useOrgIds);
            try (DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams",
                    "bos_org_structure", "org,parent", new QFilter[]{f2, f3}, null)) {
                for (Row row : dt) {
                    orgPorgs.put(row.getLong("org"), row.getLong("parent"));
                }
            }
        }
    }

    /**
     * Builds the default values of the account's assist items, keyed by each item's flexfield.
     * Items with valuetype "3" keep the default as a string; all others are parsed as Long, so a
     * non-numeric default throws NumberFormatException. Rows without an item or with an empty
     * defaulid are left out.
     */
    private Map<String, Object> getAsstActItemMap(DynamicObject obj) {
        DynamicObjectCollection entry = obj.getDynamicObjectCollection("checkitementry");
        Map<String, Object> result = new HashMap<>(10);
        for (DynamicObject row : entry) {
            DynamicObject item = row.getDynamicObject("asstactitem");
            String defaultvalue = row.getString("defaulid");
            if (item != null && !StringUtils.isEmpty(defaultvalue)) {
                Object value = defaultvalue;
                if (!"3".equals(item.getString("valuetype"))) {
                    value = Long.parseLong(String.valueOf(defaultvalue));
                }
                result.put(item.getString("flexfield"), value);
            }
        }
        return result;
    }

    /**
     * Groups old-to-new account mappings by organization, table and version date: one
     * AccountTableRefServiceParam per getRefServiceKey, created on first use with the same table
     * id as both source and target. Each call then adds the new id, the old id and the assist
     * defaults to its AccountRef.
     */
    private void prepareServiceParam(Map<String, AccountTableRefServiceParam> refServiceParamMap,
                                     long orgId, long tableId, Date versiondate, long newAcctId, long oldAcctId, Map<String,
            Object> assgrpMap) {
        AccountTableRefServiceParam param = refServiceParamMap.computeIfAbsent(
                AccountVersionUtil.getRefServiceKey(orgId, tableId, versiondate),
                k -> new AccountTableRefServiceParam(orgId, tableId, versiondate,
                        new AccountTableRef(tableId, tableId, new AccountRef())));
        param.getAccountTableRef().getAccountRef()
                .addAccountRef(newAcctId, oldAcctId, assgrpMap);
    }

    /**
     * Logs the organization subtree below rootId and the account tree. The organization part also
     * stores organization names on the shared context.
     */
    private void processExplain(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap, Long rootId) {
        // 对组织树和科目树结构进行解释
        orgTreeStructureExplain(assignOrgTreeNodeMap, rootId);
        acctTreeStructureExplain();
    }

    /**
     * 输出科目树结构
     */
    private void acctTreeStructureExplain() {
        // Roots are collected with a three-argument collect into an ArrayList, which gives the
        // same list as the loops elsewhere in this class.
        Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = ctx.getAssignAcctountNumTreeNodeMap();
        List<String> acctNumbers = accountNumTreeNodeMap.entrySet().stream()
                .filter(e -> StringUtils.isEmpty(e.getValue().getPnumber()))
                .map(x -> x.getValue().getNumber()).collect(() -> {
                    return new ArrayList<String>(10);
                }, (r, x) -> {
                    r.add(x);
                }, (left, right) -> {
                    left.addAll(right);
                });
        // 解释顶级科目即可
        explainTopAccts(acctNumbers);
        // 递归解释子科目
        recuExplainChild(acctNumbers, accountNumTreeNodeMap);
    }

    /**
     * For each number it logs the children first, then descends into each child set, so output
     * runs level by level within each subtree.
     */
    private void recuExplainChild(Collection<String> acctNumbers,
                                  Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap) {
        for (String acctNumber : acctNumbers) {
            AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
            Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
            explainAcctAndSubAccts(acctNumber, childNumbers);
        }
        for (String acctNumber : acctNumbers) {
            AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
            Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
            recuExplainChild(childNumbers, accountNumTreeNodeMap);
        }
    }

    private void explainTopAccts(List<String> acctNumbers) {
        explainAcctAndSubAccts("", acctNumbers);
    }

    /**
     * Builds one line such as "pacctnumber : 1001;acctNumber : 100101,acctNumber : 100102;",
     * replacing the last comma with a semicolon. An empty parent gives the "top level acct : "
     * prefix, and an empty list gives "no child". The line is logged only when DebugTrace is on.
     */
    private void explainAcctAndSubAccts(String parentAcct, Collection<String> acctNumbers) {
        StringBuilder acctNumExplainBuilder = new StringBuilder();
        if (StringUtils.isEmpty(parentAcct)) {
            acctNumExplainBuilder.append("top level acct : ");
        } else {
            acctNumExplainBuilder.append("pacctnumber : ").append(parentAcct).append(";");
        }
        if (null != acctNumbers && !acctNumbers.isEmpty()) {
            for (String acctNum : acctNumbers) {
                acctNumExplainBuilder.append("acctNumber : ").append(acctNum).append(",");
            }
            if (acctNumExplainBuilder.length() > 0) {
                acctNumExplainBuilder.deleteCharAt(acctNumExplainBuilder.length() - 1).append(";");
            }
        } else {
            acctNumExplainBuilder.append("no child");
        }
        if (DebugTrace.enable()) {
            logger.info(acctNumExplainBuilder.toString());
        }
    }

    /**
     * Loads names for every organization in the tree map, not just the subtree. It logs the root
     * with parent 0 and then each descendant, and merges the names into the shared AssignCtx name
     * map. Unlike the account output, these lines are logged without a DebugTrace check.
     */
    private void orgTreeStructureExplain(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap,
                                         Long orgId) {
        Map<Long, String> orgNameMap = new HashMap<>(assignOrgTreeNodeMap.size());
        buildOrgIdNameMap(assignOrgTreeNodeMap, orgNameMap);
        // The root line shows 0 as its parent id.
        buildOrgExplainInfo(true, orgId, Long.parseLong("0"), orgNameMap);
        recuExplainChild(orgId, orgNameMap, assignOrgTreeNodeMap);
        ctx.getOrgNameMap().putAll(orgNameMap);
    }

    /**
     * A single load of bos_org id and name for every id in the tree map.
     */
    private void buildOrgIdNameMap(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap,
                                   Map<Long, String> orgNameMap) {
        Set<Long> orgExcuteOrgid = buildExcuteOrgIdSets(assignOrgTreeNodeMap);
        QFilter orgFilter = new QFilter("id", "in", orgExcuteOrgid);
        DynamicObject[] orgNames = BusinessDataServiceHelper.load("bos_org", "id,name",
                new QFilter[]{orgFilter});
        for (DynamicObject orgName : orgNames) {
            orgNameMap.put(orgName.getLong("id"), orgName.getString("name"));
        }
    }

    /**
     * Uses the same order as the account version: each node's children are logged before any of
     * them is descended into.
     */
    private void recuExplainChild(Long orgId, Map<Long, String> orgNameMap,
                                  Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {
        AssignOrgTreeNode assignOrgTreeNode = assignOrgTreeNodeMap.get(orgId);
        Set<Long> childTreeNodes = assignOrgTreeNode.getChildIds();
        for (Long treeID : childTreeNodes) {
            buildOrgExplainInfo(false, treeID, orgId, orgNameMap);
        }
        for (Long childNode : childTreeNodes) {
            recuExplainChild(childNode, orgNameMap, assignOrgTreeNodeMap);
        }
    }

    /**
     * Line format is parent id, parent name, id and name, separated by semicolons; a name missing
     * from the map prints as null.
     */
    private void buildOrgExplainInfo(boolean isroot, Long orgId, Long parentId,
                                     Map<Long, String> orgNameMap) {
        StringBuilder strBuild = new StringBuilder();
        if (isroot) {
            strBuild.append("assignOrgTreeNodeMap root : ");
        } else {
            strBuild.append("assignOrgTreeNodeMap node : ");
        }
        strBuild.append("parentId : ").append(parentId).append(";").append("parentname : ")
                .append(orgNameMap.get(parentId)).append(";").append("id : ").append(orgId)
                .append(";").append("name : ").append(orgNameMap.get(orgId)).append(";");
        logger.info(strBuild.toString());
    }

    /**
     * Copies the map's keys into a new set sized to the map.
     */
    private Set<Long> buildExcuteOrgIdSets(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {
        Set<Long> orgExcuteOrgid = new HashSet<>(assignOrgTreeNodeMap.size());
        for (Map.Entry<Long, AssignOrgTreeNode> orgEntry : assignOrgTreeNodeMap.entrySet()) {
            orgExcuteOrgid.add(orgEntry.getKey());
        }
        return orgExcuteOrgid;
    }
}
