/*
 * Shared state for one check run, passed to every check service: the account table, the chosen
 * check type, the selected orgs, the form view, org caches and a buffer of results. Checks call
 * addTaskExecutionResult, which batch-inserts the buffer into t_bd_accountcheckrs once it grows
 * past 1000 entries. endTaskExecutionResultWrite writes what remains and puts finish in the page
 * cache. buildOrgNodes fills orgTreeNode from bos_org_structure, and getOrgById loads orgs lazily
 * into orgMap.
 */
package kd.fi.bd.checktools.account.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AssignOrgTreeNode;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ControlCheckCtx {
    private Long accountTableId;//会计科目表id
    private AccountCheckType checkType;
    private IFormView view;//主界面视图
    private Long topOrgId;
    /**
     * Keyed by org id; holds a node for every org that buildOrgNodes saw either as a child or as a
     * parent.
     */
    private Map<Long, AssignOrgTreeNode> orgTreeNode = new HashMap<>(10);//组织树
    private Map<Long, DynamicObject> orgMap = new HashMap<>(16);//查询过的组织
    /**
     * Pending rows not yet inserted; addTaskExecutionResult empties it after each batch, so
     * through that method it never holds more than 1001 entries.
     */
    private List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults = new ArrayList<>(10);//执行结果
    private SXSSFWorkbook wb;//excel工作簿
    private Set<Long> selectOrgs = new HashSet<>(8);

    /**
     * @param view           主界面视图
     * @param accountTableId 科目表
     * @param checkType      校验类别
     * @param selectOrgs     选择的组织
     */
    public ControlCheckCtx(IFormView view, Long accountTableId, AccountCheckType checkType, Set<Long> selectOrgs) {
        this.view = view;
        this.accountTableId = accountTableId;
        this.checkType = checkType;
        // Replaces the default empty set with the caller's set, so a null argument leaves
        // selectOrgs null.
        this.selectOrgs = selectOrgs;
    }

    /**
     * 查询组织当前组织只查询一次
     */
    public DynamicObject getOrgById(long orgid) {
        DynamicObject bosOrg = orgMap.get(orgid);
        // Each org id is loaded once; a null load result is stored too, but get then returns null
        // again, so that id is reloaded on every call.
        if (bosOrg == null) {
            bosOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
            orgMap.put(orgid, bosOrg);
        }
        return bosOrg;

    }

    public void addTaskExecutionResult(TaskExecutionResult<AccountOrgPairVO> taskExecutionResult) {
        taskExecutionResults.add(taskExecutionResult);
        // 保存数据到表
        if (taskExecutionResults.size() > 1000) {
            // Each result becomes one row with a fresh global id; a null org name is written as a
            // single space because forgname is NOT NULL.
            List<Object[]> params = taskExecutionResults.stream().map(executionResult -> new Object[] {DBServiceHelper.genGlobalLongId(), executionResult.getData().getOrgId(),
                    executionResult.getData().getOrgName() == null ? " " : executionResult.getData().getOrgName(), executionResult.getData().getAccountNumber(), executionResult.getStatus(), executionResult.getFailedMsg(),
                    executionResult.getMsgCode()}).collect(Collectors.toList());

            String sql = "insert into t_bd_accountcheckrs( fid,forgid,forgname,faccountnumber,fresult,fdesc,ftype) values (?,?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("fi"), sql, params);

            taskExecutionResults.clear();
        }
    }

    /**
     * 结束任务runner保存任务
     */
    public void endTaskExecutionResultWrite() {
        // With nothing buffered the batch insert is skipped, but the finish mark is still put in
        // the page cache.
        if (taskExecutionResults.size() == 0) {
            if (this.getView() != null) {
                // 总任务执行完毕，写入完毕.
                this.getView().getPageCache().put("mark", "finish");
            }
            return;
        }
        List<Object[]> params = taskExecutionResults.stream().map(executionResult -> new Object[] {DBServiceHelper.genGlobalLongId(), executionResult.getData().getOrgId(),
                executionResult.getData().getOrgName() == null ? " " : executionResult.getData().getOrgName(), executionResult.getData().getAccountNumber(), executionResult.getStatus(),
                executionResult.getFailedMsg(), executionResult.getMsgCode()}).collect(Collectors.toList());

        String sql = "insert into t_bd_accountcheckrs( fid,forgid,forgname,faccountnumber,fresult,fdesc,ftype) values (?,?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.of("fi"), sql, params);

        taskExecutionResults.clear();
        if (this.getView() != null) {
            // 总任务执行完毕，写入完毕.
            this.getView().getPageCache().put("mark", "finish");
        }
    }

    /**
     * 获取组织及其层次关系
     */
    public void buildOrgNodes() {
        QFilter f2 = new QFilter("view", "=", 10);
        try (DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure", "org,parent", new QFilter[] {f2}, null)) {
            for (Row row : dt) {
                long orgId = row.getLong("org");
                long parentOrgId = row.getLong("parent");
                // A node may already exist because an earlier row named this org as a parent;
                // reusing it keeps its gathered child ids. Example: rows (5, parent 1) then (1,
                // parent 0) first create node 1 as a placeholder with child 5, then set its parent
                // to 0 without losing that child.
                AssignOrgTreeNode curorgNode = orgTreeNode.get(orgId);
                if (null == curorgNode) {
                    curorgNode = new AssignOrgTreeNode(orgId);
                }
                curorgNode.setParentId(parentOrgId);
                orgTreeNode.put(orgId, curorgNode);
                // Parent 0 marks a root, so no node 0 is created and no child is linked to it.
                if (parentOrgId != 0L) {
                    orgTreeNode.computeIfAbsent(parentOrgId, k -> new AssignOrgTreeNode(k)).getChildIds().add(orgId);
                }
            }
        }
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Map<Long, AssignOrgTreeNode> getOrgTreeNode() {
        return orgTreeNode;
    }

    public void setOrgTreeNode(Map<Long, AssignOrgTreeNode> orgTreeNode) {
        this.orgTreeNode = orgTreeNode;
    }

    public Long getTopOrgId() {
        return topOrgId;
    }

    public void setTopOrgId(Long topOrgId) {
        this.topOrgId = topOrgId;
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }

    public void setWb(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    public List<TaskExecutionResult<AccountOrgPairVO>> getTaskExecutionResults() {
        return taskExecutionResults;
    }

    public void setTaskExecutionResults(List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults) {
        this.taskExecutionResults = taskExecutionResults;
    }

    public AccountCheckType getCheckType() {
        return checkType;
    }

    public void setCheckType(AccountCheckType checkType) {
        this.checkType = checkType;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** get the selected orgs
     */
    public Set<Long> getSelectOrgs() {
        return selectOrgs;
    }

    /** set the selected orgs
     */
    public void setSelectOrgs(Set<Long> selectOrgs) {
        this.selectOrgs = selectOrgs;
    }

}
