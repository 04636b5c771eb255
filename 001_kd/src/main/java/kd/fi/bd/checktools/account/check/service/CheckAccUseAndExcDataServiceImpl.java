/*
 * Finds accounts that are in the exclusion table for a use org while that org has no use-table row
 * for an account with the same number in the same account table, and turns them into delete
 * scripts. process runs the query into errorDatas. In repair mode it also shows those rows in the
 * entry grid and caches them under the page id. batchRepair then maps selected grid rows back
 * through that cache and walks each use org up the org tree to the nearest create org that holds
 * exclusion rows. It writes a backup statement and delete statements into a spreadsheet for
 * download.
 */
package kd.fi.bd.checktools.account.check.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.checktools.account.check.accountchecktools.AccountCheckUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.OrgVO;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 检查科目在排除表但不在使用表的数据，并生成修复脚本
 */
public class CheckAccUseAndExcDataServiceImpl extends AbstractCheckSubscribeService {

    /**
     * Rows found by CheckUseTableData, keyed by a running index from 0. Each array holds use org
     * id, create org id, account id, message, error type text and account number at indexes 0 to
     * 5, the layout that batchRepair and createEntryData read.
     */
    private Map<Integer, Object[]> errorDatas = new HashMap<>(8);

    /**
     * Static, so it is shared by every instance. It maps a page id to the rows shown in that
     * page's grid, which lets batchRepair turn selected grid row indexes into data. batchRepair
     * clears the whole map, for all pages, when it reaches its end.
     */
    private static ConcurrentHashMap<String, Map<Integer, Object[]>> cache = new ConcurrentHashMap<>(8);

    /**
     * Orgs to check. When the context gives none, they are loaded from the account table's org.
     * CheckUseTableData then adds all their superior orgs to this same set, which the backup
     * statement also lists.
     */
    private Set<Long> selectedOrgs;

    private Long accountTableId;

    /**
     * Org that owns the account table, read in the constructor; it roots the org tree and supplies
     * the default org selection.
     */
    private Long accountTableOrgId;

    private IFormView view;

    /**
     * Superior org ids per selected org, as returned by the org service; only the values are
     * merged into selectedOrgs.
     */
    private Map<Long, List<Long>> parentOrgIdMap;

    private BiTreeNode<Long, OrgVO> treeNode;

    /**
     * Org id to tree node, built from treeNode. checkSupOrgPersionalAccount follows parent ids
     * through it, so an org absent from this map ends that walk.
     */
    private Map<Long, BiTreeNode<Long, OrgVO>> nodeIdMap = new HashMap<>(8);


    public CheckAccUseAndExcDataServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
        // queryOne loads the bd_accounttable row for the context's table id; its org_id becomes
        // the tree root and the source of default orgs.
        DynamicObject accounttable = QueryServiceHelper.queryOne("bd_accounttable", "org_id", new QFilter[]{new QFilter("id", "=", ctx.getAccountTableId())});
        accountTableOrgId = accounttable.getLong("org_id");
        view = ctx.getView();
        selectedOrgs = ctx.getSelectOrgs();
        accountTableId = ctx.getAccountTableId();
    }

    @Override
    protected boolean process() {
        // The query runs first on every call, so the grid and the repair step below both read the
        // rows it has just loaded.
        CheckUseTableData();
        // Grid rows and the page cache are only written in repair mode. batchRepair checks the
        // same mode again before it reads selections and before it builds the script.
        if (AccountCheckUtil.checkToRepair(view)) {
            createEntryData();
        }
        //批量修复
        batchRepair();
        return false;
    }

    /**
     * 数据修复
     */
    private void batchRepair() {
        String pageId = view.getPageId();
        // Keys join the use org id and the account number with no separator, e.g. org 100 and
        // number 1001 give 1001001. An empty set means no filter, so outside repair mode every
        // error row is used.
        Set<String> selectDatas = new HashSet<>(8);
        if (AccountCheckUtil.checkToRepair(view)) {
            Map<Integer, Object[]> excDatas = cache.get(pageId);
            // With no cached rows for this page, the selection has nothing to point at, so the
            // method returns before the script is built and before the cache is cleared.
            if (CollectionUtils.isEmpty(excDatas)) {
                return;
            }
            EntryGrid entryGrid = view.getControl("entryentity");
            // Selected row indexes are used directly as keys of the cached map, so they must match
            // the indexes under which createEntryData cached the rows.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                view.showSuccessNotification(ResManager.loadKDString("请选择需要修复的数据。", "CheckAccUseAndExcDataServiceImpl_3", "fi-bd-common"));
                return;
            } else {
                for (int selectRow : selectRows) {
                    // Index 0 is the use org id and index 5 the account number, the same two parts
                    // used to filter error rows below.
                    Object[] selectRowData = excDatas.get(selectRow);
                    Long useOrgId = (Long) selectRowData[0];
                    String number = (String) selectRowData[5];
                    selectDatas.add(useOrgId + number);
                }
            }
        }

        //使用组织id 科目编码 创建组织id 排除表数据
        Table<Long, String, Map<Long, Set<Long>>> table = HashBasedTable.create();
        // Groups error rows by use org and account number, and within each pair by create org,
        // collecting excluded account ids. For example, rows (100, 200, 5, 1001) and (100, 200, 6,
        // 1001) give table[100][1001] = {200: {5, 6}}.
        for (Map.Entry<Integer, Object[]> excParamMap : errorDatas.entrySet()) {
            Object[] excParam = excParamMap.getValue();
            Long useOrgId = (Long) excParam[0];
            Long createOrgId = (Long) excParam[1];
            Long accId = (Long) excParam[2];
            String number = (String) excParam[5];
            if (!selectDatas.isEmpty()) {
                if (!selectDatas.contains(useOrgId + number)) {
                    continue;
                }
            }
            // Both branches end with the account id added to the create org's set; the else branch
            // first creates the pair's map.
            if (table.contains(useOrgId, number)) {
                table.get(useOrgId, number).computeIfAbsent(createOrgId, k -> new HashSet<>(8))
                        .add(accId);
            } else {
                Map<Long, Set<Long>> createOrgToIdMap = new HashMap<>(8);
                createOrgToIdMap.computeIfAbsent(createOrgId, k -> new HashSet<>(8))
                        .add(accId);
                table.put(useOrgId, number, createOrgToIdMap);
            }
        }
        Map<Long, List<Object[]>> needRepairDataMap = new HashMap<>(8);
        // Each use org and number pair starts the upward search at the use org itself, so an
        // exclusion created by the use org is matched before any created by its superiors.
        for (Map.Entry<Long, Map<String, Map<Long, Set<Long>>>> entry : table.rowMap().entrySet()) {
            Long useOrgId = entry.getKey();
            for (Map.Entry<String, Map<Long, Set<Long>>> numberEntry : entry.getValue().entrySet()) {
                Map<Long, Set<Long>> persionalIdMap = numberEntry.getValue();
                checkSupOrgPersionalAccount(numberEntry.getKey(), needRepairDataMap, useOrgId, useOrgId, persionalIdMap);
            }
        }

        // The spreadsheet is only built in repair mode and when at least one row was matched.
        if (!CollectionUtils.isEmpty(needRepairDataMap) && AccountCheckUtil.checkToRepair(ctx.getView())) {
            // SXSSF keeps up to 50000 rows in memory and writes older rows to a temporary file, so
            // large scripts do not need to be held in memory whole.
            SXSSFWorkbook wb = new SXSSFWorkbook(50000);
            Sheet sh = wb.createSheet("sheet1");
            // The file name is today's ISO date, in the form yyyy-MM-dd.xlsx.
            String fileName = LocalDate.now().toString() + ".xlsx";
            String selectOrgIds = selectedOrgs.toString();
            //备份排除表数据的建表语句
            String backUpData = String.format("create table if not exists t_bd_accountexc%s as select * from t_bd_accountexc where fuseorgid in (%s) ;", LocalDate.now().toString().replace("-", ""), selectOrgIds.substring(1, selectOrgIds.length() - 1));
            Row backUpRow = sh.createRow(0);
            backUpRow.createCell(0).setCellValue(backUpData);
            //删除语句
            String deleteSQL = "delete from t_bd_accountexc where fdataid = %1s and fuseorgid = %2s and fcreateorgid = %3s ;";
            // 将需要修复的数据添加到Excel中
            int rowIndex = 1;
            // Each use org gets one marker line, naming it by org name and number when the org is
            // found or by its id otherwise. One delete statement follows per matched account id,
            // filled with the account id, use org id and create org id.
            for (Map.Entry<Long, List<Object[]>> currOrgNeedRepairData : needRepairDataMap.entrySet()) {
                Long useOrgId = currOrgNeedRepairData.getKey();
                DynamicObject orgInfo = ctx.getOrgById(useOrgId);
                String orgMess = Objects.nonNull(orgInfo) ? orgInfo.getString("name") + "(" + orgInfo.getString("number") + ")" : useOrgId.toString();
                //每个组织创建一个标识行
                Row markRow = sh.createRow(rowIndex++);
                markRow.createCell(0).setCellValue("-- repair" + orgMess + ",assignShip");
                List<Object[]> needRepairDatas = currOrgNeedRepairData.getValue();
                for (Object[] needRepairData : needRepairDatas) {
                    String backUpSql = String.format(deleteSQL, needRepairData[0], needRepairData[1], needRepairData[2]);
                    Row row = sh.createRow(rowIndex);
                    row.createCell(0).setCellValue(backUpSql);
                    rowIndex++;
                }
            }
            //清空分录数据
            IDataModel m = view.getModel();
            m.deleteEntryData("entryentity");
            // 将Excel下载
            Optional<String> downUrl = AccountCheckUtil.downLoadErrorData(view, wb, fileName);
            // No download starts when downLoadErrorData returns no URL.
            if (downUrl.isPresent()) {
                view.download(downUrl.get());
            }
        }
        // Runs whenever the method reaches its end, even if nothing was repaired, and removes the
        // cached rows of every page, not only this one.
        cache.clear();
    }


    /**
     * 从使用组织起逐级向上查找存在排除表数据的创建组织，记录需要删除的数据
     *
     * @return 找到排除表数据的创建组织
     */
    private Set<Long> checkSupOrgPersionalAccount(String number, Map<Long, List<Object[]>> needRepairDataMap, Long useOrgId, Long createOrg, Map<Long, Set<Long>> persionalIdMap) {
        // Walks from createOrg up through parent ids in nodeIdMap until persionalIdMap holds that
        // org. For example, take use org 100, whose parent is 150, whose parent is 200, with the
        // map {200: {5, 6}}. The walk tests 100 and 150, then at 200 adds [5, 100, 200] and [6,
        // 100, 200] to the use org's list.
        Set<Long> clearCacheOrgs = new HashSet<>(8);
        // The first candidate org that has excluded ids stops the search. After 6000 use orgs are
        // in the map, no more are added.
        if (persionalIdMap.containsKey(createOrg)) {
            if (needRepairDataMap.size() >= 6000) {
                return clearCacheOrgs;
            }
            // Each excluded account id becomes one array of account id, use org id and create org
            // id, the order the delete statement's placeholders take.
            List<Long> persionalIds = new ArrayList<>(persionalIdMap.get(createOrg));
            persionalIds.forEach(x -> needRepairDataMap.computeIfAbsent(useOrgId, k -> new ArrayList<>(8)).add(new Object[]{x, useOrgId, createOrg}));
            clearCacheOrgs.add(createOrg);
            // One failure result is added per use org and number pair, and only when a matching
            // create org is found.
            checkFailed(useOrgId, number);
            return clearCacheOrgs;
        }
        // An org missing from nodeIdMap, or a root with no match, ends the search with no result.
        BiTreeNode<Long, OrgVO> currNode = nodeIdMap.get(createOrg);
        if (currNode == null) {
            return clearCacheOrgs;
        }
        Long pOrgId = currNode.getParentId();
        if (pOrgId == null) {
            return clearCacheOrgs;
        }
        return checkSupOrgPersionalAccount(number, needRepairDataMap, useOrgId, pOrgId, persionalIdMap);
    }

    /**
     * Adds a failed result for the org and account number. When the org cannot be loaded, it adds
     * a result with an empty number and an org-missing message instead.
     */
    private void checkFailed(Long currOrg, String number) {
        DynamicObject bosOrg = ctx.getOrgById(currOrg);
        if (null == bosOrg) {
            AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", currOrg);
            this.ctx.addTaskExecutionResult(TaskExecutionResult.failed(
                    accountOrgPairVO,
                    ResManager.loadKDString("组织不存在", "CheckAccUseAndExcDataServiceImpl_1", "fi-bd-common"),
                    ResManager.loadKDString("组织不存在", "CheckAccUseAndExcDataServiceImpl_1", "fi-bd-common")
            ));
            return;
        }
        // The account part of the message shows the number twice, as number(number).
        String resultTip = String.format(
                ResManager.loadKDString(
                        "组织“%1$s”的科目“%2$s”在排除表，不在使用表。",
                        "CheckAccUseAndExcDataServiceImpl_2",
                        "fi-bd-common"),
                bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                number + "(" + number + ")");
        AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(number, currOrg);
        accountOrgPairVO.setOrgName(bosOrg.getString("name"));
        this.ctx.addTaskExecutionResult(TaskExecutionResult.failed(
                accountOrgPairVO,
                resultTip,
                ResManager.loadKDString("排除表数据异常", "CheckAccUseAndExcDataServiceImpl_5", "fi-bd-common")
        ));


    }


    private void CheckUseTableData() {
        // With no orgs from the context, orgs are loaded from the account table's org. If that
        // also yields none, the method returns, errorDatas stays empty, and nothing is shown or
        // repaired.
        if (CollectionUtils.isEmpty(selectedOrgs)) {
            selectedOrgs = AccountCheckUtil.getSelectOrgs(accountTableOrgId);
        }
        if (selectedOrgs.isEmpty()) {
            return;
        }
        //获得组织的所有父节点
        parentOrgIdMap = OrgUnitServiceHelper.getAllSuperiorOrgs("10", new ArrayList(selectedOrgs));
        // Merging the superiors lets the query also find exclusion rows whose use org is an
        // ancestor of a selected org.
        for (Map.Entry<Long, List<Long>> entry : parentOrgIdMap.entrySet()) {
            selectedOrgs.addAll(entry.getValue());
        }
        // The org tree is built once per instance and reused by the upward walk in
        // checkSupOrgPersionalAccount.
        if (Objects.isNull(treeNode)) {
            buildOrgStructureInfo();
        }
        // Selects this account table's exclusion rows for the selected use orgs where the same use
        // org has no use-table row for the same number in the same table. Matching is by number,
        // not by account id, so a use-table row for any account with that number counts.
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select ea.fcreateorgid,ec.fuseorgid,ea.fnumber,ea.fid ");
        sql.append(" from t_bd_accountexc as ec ");
        sql.append(" inner join t_Bd_account as ea on ec.fdataid = ea.fid");
        sql.append(" where ea.faccounttableid = ? ", accountTableId);
        sql.appendIn(" and ec.fuseorgid", selectedOrgs.toArray());
        sql.append(" and not exists ( ");
        sql.append("   select 1 from t_bd_account_u as uc");
        sql.append("   inner join t_Bd_account as ua on uc.fdataid = ua.fid");
        sql.append("   where uc.fuseorgid = ec.fuseorgid ");
        sql.append("   and ua.fnumber = ea.fnumber ");
        sql.append("   and ua.faccounttableid = ea.faccounttableid");
        sql.append(" ) ");
        // i gives each row found its own key, 0, 1, 2 and so on, in query order.
        int i = 0;
        try (DataSet dataSet = DB.queryDataSet("UseRangeExcCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            for (kd.bos.algo.Row row : dataSet) {
                row.getLong("fid");
                Long orgId = row.getLong("fcreateorgid");
                Long useOrgId = row.getLong("fuseorgid");
                String number = row.getString("fnumber");
                // A use org that cannot be loaded does not skip the row; its id is shown in place
                // of the org name and number in the message.
                DynamicObject bosOrg = ctx.getOrgById(useOrgId);
                String resultTip = null;
                //使用组织是否存在
                if (null == bosOrg) {
                    resultTip = String.format(
                            ResManager.loadKDString(
                                    "组织“%1$s”的科目“%2$s”在排除表，不在使用表。",
                                    "CheckAccUseAndExcDataServiceImpl_2",
                                    "fi-bd-common"),
                            useOrgId + "(" + useOrgId + ")",
                            row.getString("fnumber") + "(" + row.getString("fnumber") + ")");
                } else {
                    resultTip = StringUtils.isNotBlank(resultTip) ? null : String.format(
                            ResManager.loadKDString(
                                    "组织“%1$s”的科目“%2$s”在排除表，不在使用表。",
                                    "CheckAccUseAndExcDataServiceImpl_2",
                                    "fi-bd-common"),
                            bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                            row.getString("fnumber"));
                }
                Object[] errorData = new Object[]{
                        useOrgId,
                        orgId,
                        row.getLong("fid"),
                        resultTip,
                        ResManager.loadKDString("使用表和排除表矛盾的错误数据。", "CheckAccUseAndExcDataServiceImpl_4", "fi-bd-common"),
                        number
                };
                errorDatas.put(i, errorData);
                i++;
            }
        }
    }


    /**
     * Refills the entry grid from errorDatas between beginInit and endInit and refreshes it with
     * updateView. It then caches errorDatas under the page id so batchRepair can find the rows
     * later. The cache entry is written even when no rows were found.
     */
    private void createEntryData() {
        IDataModel m = view.getModel();
        String entryKey = "entryentity";
        m.deleteEntryData(entryKey);
        if (!errorDatas.isEmpty()) {
            m.beginInit();
            for (Map.Entry<Integer, Object[]> errorData : errorDatas.entrySet()) {
                Object[] e = errorData.getValue();
                int i = m.createNewEntryRow(entryKey);
                m.setValue("org", e[0], i, i);
                m.setValue("createorg", e[1], i, i + 1);
                m.setValue("accountnumber", e[2], i, i + 2);
                m.setValue("descrption", e[3], i, i + 3);
                m.setValue("type", e[4], i, i + 4);
                errorDatas.put(i, e);
            }
            m.endInit();
            view.updateView(entryKey);
        }
        view.showSuccessNotification("check finish");
        String pageId = view.getPageId();
        cache.put(pageId, errorDatas);
    }

    /**
     * Builds the org tree from the account table's org and flattens it into nodeIdMap, the lookup
     * the upward walk uses.
     */
    private void buildOrgStructureInfo() {
        treeNode = BDUtil.buildSubTreeByOrgId(Optional.of(accountTableOrgId));
        this.nodeIdMap = BiTreeNode.toMap(treeNode);
    }


}
