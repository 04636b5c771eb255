/*
 * Checks, for one chart of accounts, that each organisation below the chart's creating
 * organisation has every assignment of control-strategy-1 accounts that its superior has, and can
 * export SQL that adds the missing ones. The constructor reads the chart's creating organisation.
 * process then adds every superior to the chosen organisations, loads their names, loads
 * assignments per use organisation, adds the accounts the creating organisation made itself, and
 * compares each superior chain pair by pair. Each gap becomes a failed task result in ctx. If the
 * user confirms a repair, a spreadsheet with a backup statement and insert statements is built and
 * downloaded. The instance maps are filled in that order and read by the later steps.
 */
package kd.fi.bd.checktools.account.check.service;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.checktools.account.check.accountchecktools.AccountCheckUtil;
import kd.fi.bd.checktools.account.check.accountchecktools.vo.AccountAssignInfo;
import kd.fi.bd.checktools.account.check.checkprop.BaseDataVO;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 科目分配关系缺失校验
 */

public class CheckAccAssignRelationShipServiceImpl extends AbstractCheckSubscribeService {

    /**
     * Organisations to check; checkAssignRelationShip may replace this set and then adds every
     * superior of each chosen organisation to it, so the later queries also cover the superiors.
     */
    private Set<Long> selectedOrgs;

    private long accountTableId;

    /**
     * Organisation that created the chart of accounts, read in the constructor; superior chains
     * are cut at this organisation and its own accounts are added under its id.
     */
    private long accountTableOrgId;

    private IFormView view;

    /**
     * 用于短时保存,key:组织id,v:上级组织id集合
     */
    private Map<Long, List<Long>> parentOrgIdMap;

    /**
     * Use organisation id to the numbers of accounts it holds, filled by both loaders;
     * compareAccAssignRelationShip reads it to find the account numbers a superior and its
     * subordinate share.
     */
    private Map<Long, Set<String>> orgAccountMap = new HashMap<Long, Set<String>>(8);

    /**
     * 结构是:<br/>
     * <p>
     * accOrgId: {accNumber1:[assign1, assign2, assign3],<br/>
     * </p>
     * accNumber2:[assign1, assign2, assign3]<br/>
     */
    private Map<Long, Map<String, Set<AccountAssignInfo>>> assignRelationMap = new HashMap<Long, Map<String, Set<AccountAssignInfo>>>(8);

    /**
     * 结构 {orgId : [missedAssign1,missedAssign2,missedAssign3,...]}
     */
    private Map<Long, Set<AccountAssignInfo>> missedMap = new HashMap<Long, Set<AccountAssignInfo>>(8);

    /**
     * Organisation id to id, number and name, used to label each organisation in the exported
     * script.
     */
    private Map<Long, BaseDataVO> orgInfoMap = new HashMap<Long, BaseDataVO>(8);

    /**
     * Looks up the chart's creating organisation by the chart id in ctx; no check runs until
     * process is called.
     */
    public CheckAccAssignRelationShipServiceImpl(ControlCheckCtx ctx) {
        super(ctx);

        DynamicObject accounttable = QueryServiceHelper.queryOne("bd_accounttable", "org_id", new QFilter[] {new QFilter("id", "=", ctx.getAccountTableId())});
        accountTableOrgId = accounttable.getLong("org_id");
        view = ctx.getView();
        // 勾选组织
        selectedOrgs = ctx.getSelectOrgs();
        accountTableId = ctx.getAccountTableId();
    }

    /**
     * Runs the whole check and returns false whatever it finds; findings reach the caller through
     * the task results in ctx and the optional download.
     */
    @Override
    protected boolean process() {
        checkAssignRelationShip();
        return false;
    }

    /**
     * 处理科目分配关系缺失
     */
    @SuppressWarnings("all")
    private void checkAssignRelationShip() {
        // 未勾选组织时，按科目表创建组织取组织id集合
        selectedOrgs = (CollectionUtils.isEmpty(selectedOrgs) && accountTableId != 0L) ? AccountCheckUtil.getSelectOrgs(accountTableOrgId) : selectedOrgs;
        // An empty set here means nothing was chosen and the creating organisation yielded none,
        // so there is nothing to compare.
        if (selectedOrgs.isEmpty()) {
            return;
        }
        // 取出每个组织对应所有父级组织
        parentOrgIdMap = OrgUnitServiceHelper.getAllSuperiorOrgs("10", new ArrayList<>(selectedOrgs));
        for (Map.Entry<Long, List<Long>> orgEntry : parentOrgIdMap.entrySet()) {
            selectedOrgs.addAll(orgEntry.getValue());
        }

        // 获取组织，方便后续提示组织名称
        try (DataSet orgSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name,number", new QFilter("id", "in", selectedOrgs).toArray(), null)) {
            for (Row orgRow : orgSet) {
                BaseDataVO baseDataVO = new BaseDataVO(orgRow.getLong("id"), orgRow.getString("number"), orgRow.getString("name"));
                orgInfoMap.put(orgRow.getLong("id"), baseDataVO);
            }
        }
        // 先加载好使用组织下所有科目分配
        assignRelationMap = getAllOrgsAccAssignRelationShip();

        // 根据会计主体创建的科目添加到对应的使用组织下
        firstOrgAccountInfo();

        // 取出直接上级组织缺失的分配关系
        missedMap = getMissedAssignRelationShip();

        // 确认需要修复时，生成补全直接上级分配关系的脚本
        if (CollectionUtils.isEmpty(missedMap) || !(AccountCheckUtil.checkToRepair(view))) {
            return;
        }
        // A streaming workbook keeps at most 50000 rows in memory and writes older rows out, which
        // allows scripts with many insert rows.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        Sheet sh = wb.createSheet("sheet1");
        // The file is named after the current ISO date plus .xlsx.
        String fileName = LocalDate.now().toString() + ".xlsx";
        // 上传到服务器,下载到本地
        Optional<String> downLoadUrl = generateExcelAndDownLoad(wb, sh, fileName);
        if (downLoadUrl.isPresent()) {
            // 下载文件
            view.download(downLoadUrl.get());
        }
    }

    /**
     * 取出创建组织下创建的科目也要初始化到该组织下面
     */
    private void firstOrgAccountInfo() {
        // 只取控制策略为 1 的科目
        QFilter orgFilter = new QFilter("createorg_id", "=", accountTableOrgId);
        // Together these three filters select control-strategy-1 accounts of this chart that the
        // creating organisation created, whether or not an assignment row lists it as a use
        // organisation.
        QFilter tableFilter = new QFilter("accounttable_id", "=", accountTableId);
        QFilter ctrlFilter = new QFilter("ctrlstrategy", "=", "1");

        DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "number,id", new QFilter[] {orgFilter, tableFilter, ctrlFilter}, null);
        for (Row row : dataSet) {
            String accNumber = row.getString("number");
            // Each such account is recorded as assigned to the creating organisation itself, with
            // that organisation as its creator, so chains that start there have a base to compare
            // against.
            assignRelationMap.computeIfAbsent(accountTableOrgId, k -> new HashMap<>(8)).computeIfAbsent(accNumber, y -> new HashSet<>(8))
                .add(new AccountAssignInfo(accNumber, row.getLong("id"), accountTableOrgId));

            orgAccountMap.computeIfAbsent(accountTableOrgId, k -> new HashSet<>(8)).add(accNumber);
        }
    }

    /**
     * 生成补全的excel并下载到本地
     */
    @SuppressWarnings("all")
    private Optional<String> generateExcelAndDownLoad(SXSSFWorkbook wb, Sheet sh, String fileName) {

        // The JSON array text has its brackets cut off below to form the IN list; for example ids
        // 1 and 2 give "[1,2]", then "1,2".
        String selectOrgIds = JSONObject.toJSONString(selectedOrgs);
        // 创建一个备份表，备份被修复的组织的相关所有科目分配关系
        String backUpData = String.format(
            "create table if not exists " + "t_bd_accountusereg%s " + "as select * from t_bd_accountusereg where fuseorgid in "
                + "(%s) ;",
            LocalDate.now().toString().replace("-", ""), selectOrgIds.substring(1, selectOrgIds.length() - 1));
        // 写到excel第一行
        org.apache.poi.ss.usermodel.Row backUpRow = sh.createRow(0);
        backUpRow.createCell(0).setCellValue(backUpData);

        // Row 0 is taken by the backup, so each organisation starts at row 1 or after: one marker
        // row, then one row per missing assignment.
        int rowIndex = 1;
        for (Map.Entry<Long, Set<AccountAssignInfo>> missedEntry : missedMap.entrySet()) {
            // useOrgId
            Long useOrgId = missedEntry.getKey();
            BaseDataVO orgInfo = orgInfoMap.get(useOrgId);
            String orgMess = Objects.nonNull(orgInfo) ? orgInfo.getName() + "(" + orgInfo.getNumber() + ")" : useOrgId.toString();

            // 创建行，下一组织就再创建一行
            org.apache.poi.ss.usermodel.Row markRow = sh.createRow(rowIndex++);
            markRow.createCell(0).setCellValue("-- repair" + orgMess + "," + "assignShip");
            Set<AccountAssignInfo> accountAssignInfos = missedEntry.getValue();
            List<AccountAssignInfo> accountAssignInfoList = new ArrayList<>(accountAssignInfos);
            // 组装成SQL语句
            String assignColumn0 = "insert ignore into " + "t_bd_accountusereg(fdataid,fcreateorgid,fadminorgid,fuseorgid,"
                + "fctrlstrategy,fisassign" + ",fassignorgid) values ";
            String excColumn = "insert ignore into t_bd_accountexc(fdataid,fuseorgid,fcreateorgid) values ";
            for (int j = 0; j < accountAssignInfoList.size(); j++) {
                // 第0行已写备份语句,从后续行开始写
                org.apache.poi.ss.usermodel.Row row = sh.createRow(rowIndex);
                AccountAssignInfo accountAssignInfo = accountAssignInfoList.get(j);
                Long createOrgId = accountAssignInfo.getCreateOrgId();
                Long fdataid = accountAssignInfo.getAccId();
                // 参数按顺序填入各占位符
                String insert =
                    String.format("(%1s,%2s,%3s,%4s,%5s,%6s,%7s);", fdataid, createOrgId, createOrgId, useOrgId, '1', '1', createOrgId);
                row.createCell(0).setCellValue(assignColumn0);
                row.createCell(1).setCellValue(insert);

                //修复被排除在外的科目
                String exc = String.format("(%1s,%2s,%3s);", fdataid, useOrgId, createOrgId);
                row.createCell(7).setCellValue(excColumn);
                row.createCell(8).setCellValue(exc);
                rowIndex++;
            }
        }
        // The result is passed straight back; an empty Optional makes checkAssignRelationShip skip
        // view.download.
        Optional<String> downUrl = AccountCheckUtil.downLoadErrorData(view, wb, fileName);
        if (downUrl.isPresent()) {
            return downUrl;
        }
        return Optional.empty();
    }

    /**
     * 上级相比当前组织缺失分配关系
     */
    private Map<Long, Set<AccountAssignInfo>> getMissedAssignRelationShip() {
        Map<Long, Set<AccountAssignInfo>> missedMap = new HashMap<Long, Set<AccountAssignInfo>>(8);
        for (Map.Entry<Long, List<Long>> superOrgMap : parentOrgIdMap.entrySet()) {
            // 当前组织
            Long currOrgId = superOrgMap.getKey();
            // 所有上级组织
            List<Long> allSuperOrgIds = superOrgMap.getValue();
            // 所有上级组织加上当前组织
            List<Long> allSuperIncludeSelf = new ArrayList<>(allSuperOrgIds);
            allSuperIncludeSelf.add(currOrgId);

            // 从科目表创建组织开始截取,即排除掉科目表创建组织之前的组织
            int firstIndex = allSuperOrgIds.indexOf(accountTableOrgId);
            if (firstIndex < 0) {
                continue;
            }
            // 处理成对上级组织(A,B) (B,C) (C,D)
            for (int i = firstIndex; i < allSuperIncludeSelf.size() - 1; i++) {
                // superOrg
                Long superOrg = allSuperIncludeSelf.get(i);
                // currOrg
                Long currOrg = allSuperIncludeSelf.get(i + 1);
                Set<AccountAssignInfo> missedAssignRelSet = compareAccAssignRelationShip(superOrg, currOrg);
                // 多余5000的不补充修复了
                if (missedMap.size() > 5000) {
                    return missedMap;
                }
                if (!missedAssignRelSet.isEmpty()) {
                    // An organisation reached again through another chain gives the same pair,
                    // which now finds nothing because the earlier compare already filled its set,
                    // so it is neither reported nor overwritten twice.
                    missedMap.put(currOrg, missedAssignRelSet);
                    checkFailed(currOrg, missedAssignRelSet);
                }
            }
        }
        return missedMap;
    }

    /**
     * 校验不通过处理
     */
    private void checkFailed(Long currOrg, Set<AccountAssignInfo> missedAssignRelSet) {
        DynamicObject bosOrg = ctx.getOrgById(currOrg);
        // An organisation that ctx cannot find gets one failure with an empty account number
        // instead of one per assignment.
        if (null == bosOrg) {
            AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", currOrg);
            ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO,
                ResManager.loadKDString("组织不存在", "CheckAccAssignRelationShipServiceImpl_1", "fi-bd-common", new Object[0]),
                ResManager.loadKDString("组织不存在", "CheckAccAssignRelationShipServiceImpl_1", "fi-bd-common", new Object[0])));
            return;
        }
        for (AccountAssignInfo accountAssignInfo : missedAssignRelSet) {
            // One failure per missing assignment, naming the organisation as name(number); the
            // account number fills both parts of the second placeholder.
            String resultTip = String.format(ResManager.loadKDString("组织“%1$s”的“%2$s”科目版本化日期不正确。", "CheckAccAssignRelationShipServiceImpl_2", "fi-bd-common", new Object[0]),
                bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")", accountAssignInfo.getNumber() + "(" + accountAssignInfo.getNumber() + ")");
            AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(accountAssignInfo.getNumber(), currOrg);
            accountOrgPairVO.setOrgName(bosOrg.getString("name"));
            ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
                ResManager.loadKDString("科目版本化日期", "CheckAccAssignRelationShipServiceImpl_3", "fi-bd-common", new Object[0])));
        }
    }

    /**
     * 对比组织之间缺失的分配关系
     */
    private Set<AccountAssignInfo> compareAccAssignRelationShip(Long superOrgId, Long currOrgId) {
        Set<AccountAssignInfo> missedAssignRelSet = new HashSet<AccountAssignInfo>(8);
        // 只管上级科目
        Set<String> superOrgAccNumbers = orgAccountMap.get(superOrgId);
        // 考虑到有些组织没有科目,取到的集合为null
        Set<String> currOrgAccNumbers = orgAccountMap.get(currOrgId);
        // An organisation with no accounts at all yields no gaps, so missing assignments are
        // reported only for accounts that both levels already hold.
        if (CollectionUtils.isEmpty(superOrgAccNumbers) || CollectionUtils.isEmpty(currOrgAccNumbers)) {
            return new HashSet<AccountAssignInfo>(8);
        }
        for (String number : superOrgAccNumbers) {
            Set<AccountAssignInfo> superOrgAccountRelationShips = assignRelationMap.get(superOrgId).get(number);
            // 上下级都有的科目才对比分配关系
            if (currOrgAccNumbers.contains(number)) {
                // 同样编码的科目，对比分配关系组织
                Set<AccountAssignInfo> currOrgAccountRelationShips = assignRelationMap.get(currOrgId).get(number);
                // 上级有，而本级没有的分配组织，就被处理出来了
                superOrgAccountRelationShips = new HashSet<>(superOrgAccountRelationShips);
                superOrgAccountRelationShips.removeAll(currOrgAccountRelationShips);
                if (!superOrgAccountRelationShips.isEmpty()) {
                    missedAssignRelSet.addAll(superOrgAccountRelationShips);
                    // Adding the gaps to the lower organisation's stored set makes the next pair
                    // down in the chain treat them as present and inherit them.
                    currOrgAccountRelationShips.addAll(superOrgAccountRelationShips);
                }
            }
        }
        return missedAssignRelSet;
    }

    /**
     * 返回勾选组织作为使用组织的所有科目分配关系
     *
     * @return 结构为：{useOrgId:{accNumber:[assign1,assign2,...]}}
     */
    @SuppressWarnings("all")
    private Map<Long, Map<String, Set<AccountAssignInfo>>> getAllOrgsAccAssignRelationShip() {
        Map<Long, Map<String, Set<AccountAssignInfo>>> currOrgAccountAssignRelationMap = new HashMap<Long, Map<String, Set<AccountAssignInfo>>>(8);
        // 查询科目表下需要控制的所有科目和对应使用组织
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select a.fid as id,a.fnumber as number,a.fcreateorgid as createorg_id,");
        sqlBuilder.append(" b.fuseorgid as useorg_id from t_bd_account a inner join ");
        // Only accounts with control strategy '1' in this chart are read, one row per account and
        // use organisation pair.
        sqlBuilder.append(" t_bd_accountusereg b on a.fid = b.fdataid where a.fctrlstrategy = '1' ");
        sqlBuilder.append(" and faccounttableid = ? ", new Object[] {accountTableId});
        // selectedOrgs already includes every superior at this point, so the superiors'
        // assignments are loaded as well.
        sqlBuilder.appendIn(" and fuseOrgId  ", new ArrayList<>(selectedOrgs));
        DataSet dataSet = DB.queryDataSet("queryAssignRelation", DB_ROUTE, sqlBuilder);
        for (Row row : dataSet) {
            Long accId = row.getLong("id");
            String accNumber = row.getString("number");
            Long createOrgId = row.getLong("createorg_id");
            Long useOrgId = row.getLong("useorg_id");
            orgAccountMap.computeIfAbsent(useOrgId, k -> new HashSet<>(8)).add(accNumber);
            // Assignments are keyed by use organisation and account number and keep the account's
            // creating organisation, which the export later writes as the create, admin and assign
            // organisation.
            currOrgAccountAssignRelationMap.computeIfAbsent(useOrgId, k -> new HashMap<>(8)).computeIfAbsent(accNumber, x -> new HashSet<>(8))
                .add(new AccountAssignInfo(accNumber, accId, createOrgId));
        }
        return currOrgAccountAssignRelationMap;
    }

}
