/*
 * Compares the account numbers each organization uses in the selected account table with those of
 * its parent level, and writes the differences to t_bd_accountcheckrs. A toolbar click first
 * creates or empties the result table, then walks the organization tree from the root org, and
 * finally flushes pending rows. The walk handles one sibling group at a time. One query loads the
 * siblings' and the parent's numbers, each org that goes beyond the parent gets a row, and the
 * walk recurses into children.
 */
package kd.fi.bd.checktools.account;

import com.google.common.base.Preconditions;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

public class SameLevelAcctCheck extends AbstractFormPlugin {


    /**
     * Pending insert rows, each {fid, forgid, forgname, fdesc} in the order of the sql field,
     * shared by both walks and cleared after every batch write.
     */
    private List<Object[]> params = new ArrayList<>(500);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * Both buttons must prepare the table before adding rows, and the last saveData writes
     * whatever stayed below the batch threshold; other keys do nothing.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "checkacct":
                this.createRstTable();
                this.check();
                this.saveData();
                break;
            case "checksamelevel":
                this.createRstTable();
                this.checkSameLevel();
                this.saveData();
                break;
        }

    }

    private void checkSameLevel() {
        Long accttableId = ((DynamicObject)this.getModel().getValue("accounttable")).getLong("id");
        BiTreeNode<Long, OrgVO> treeNode = BDUtil.buildSubTreeByOrgId(Optional.of(OrgUnitServiceHelper.getRootOrgId()));
        List<BiTreeNode<Long, OrgVO>> child = treeNode.getChild();
        this.checkSameLevel(child, accttableId, treeNode);
    }

    private void checkSameLevel(List<BiTreeNode<Long, OrgVO>> treeNode, Long accttableId, BiTreeNode<Long, OrgVO> parent) {
        if (treeNode.isEmpty()) {
            return;
        }
        // The batch is flushed only when entering a sibling group, so rows added by one group can
        // push it past 500 before the next check.
        if (this.params.size() > 500) {
            this.saveData();
        }
        List<Object> orgIds = treeNode.stream().map(x -> x.getId()).collect(Collectors.toList());
        orgIds.add(parent.getId());
        Map<Long, Set<String>> map = this.listUsedAccountNumbers(accttableId, orgIds);
        Map<Long, Map<Integer, Set<String>>> levelMap = new HashMap<>(map.size());
        for (Map.Entry<Long, Set<String>> entry : map.entrySet()) {
            Set<String> nums = entry.getValue();
            // group account numbers by level (number of segments)
            Map<Integer, Set<String>> setMap = nums.parallelStream().collect(Collectors.groupingBy(x -> x.split("\\.").length, Collectors.toSet()));
            levelMap.put(entry.getKey(), setMap);
        }

        // Removing the parent's entry leaves only sibling entries; a parent with no used accounts
        // yields an empty map, so no level has parent numbers to compare against.
        Map<Integer, Set<String>> curNum = Optional.ofNullable(levelMap.remove(parent.getId())).orElseGet(HashMap::new);
        for (BiTreeNode<Long, OrgVO> node : treeNode) {
            Map<Integer, Set<String>> leafNum = levelMap.get(node.getId()) == null ? new HashMap<>() : levelMap.get(node.getId());
            for (Map.Entry<Integer, Set<String>> leaf : leafNum.entrySet()) {
                int level = leaf.getKey();
                Set<String> leafSet = leaf.getValue() != null ? leaf.getValue() : new HashSet<>();
                Set<String> parentNum = curNum.get(level);
                // A level at which the parent has no numbers is skipped and produces no row,
                // unlike check, where an empty parent set keeps every number.
                if (leaf.getValue() != null && leaf.getValue().size() > 0 && parentNum != null) {
                    leafSet.removeAll(parentNum);
                    if (!leafSet.isEmpty()) {
                        // Numbers whose branch does not occur at this level in the parent are
                        // dropped, so only extra numbers under branches the parent also has are
                        // reported.
                        Set<String> newSet = this.clearOnlyLeafNumber(leafSet, parentNum);
                        leafSet.removeAll(newSet);
                        if (!leafSet.isEmpty()) {
                            this.params.add(this.buildObject(node, leafSet.toString(), parent.getData().getName()));
                        }
                    }
                }
            }
            List<BiTreeNode<Long, OrgVO>> child = node.getChild();
            // The same parent is passed down, not node, so here and in check deeper organizations
            // are compared with the parent given at the start of the walk, the root org.
            this.checkSameLevel(child, accttableId, parent);
        }
    }

    // collects the numbers whose parent number prefix matches none of the superior's numbers
    private Set<String> clearOnlyLeafNumber(Set<String> leafSet, Set<String> parentNum) {
        Set<String> rvmSet = new HashSet<>(10);
        for (String s : leafSet) {
            // For 1001.01.02 the prefix is 1001.01: a parent number 1001.01.05 starts with it, so
            // it is not collected, while a parent set of only 2001.01.01 collects it. A number
            // without a dot loses its last character, so 1001 is matched against 100.
            int endIndex = s.lastIndexOf(".") == -1 ? s.length() - 1 : s.lastIndexOf(".");
            String _parentNum = s.substring(0, endIndex);
            boolean exist = false;
            for (String num : parentNum) {
                if (num.startsWith(_parentNum)) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                rvmSet.add(s);
            }
        }

        return rvmSet;
    }

    private void check() {
        Long accttableId = ((DynamicObject)this.getModel().getValue("accounttable")).getLong("id");
        BiTreeNode<Long, OrgVO> treeNode = BDUtil.buildSubTreeByOrgId(Optional.of(OrgUnitServiceHelper.getRootOrgId()));
        List<BiTreeNode<Long, OrgVO>> child = treeNode.getChild();
        this.check(child, accttableId, treeNode);
    }

    private void check(List<BiTreeNode<Long, OrgVO>> treeNode, Long accttableId, BiTreeNode<Long, OrgVO> parent) {
        if (treeNode.isEmpty()) {
            return;
        }
        if (this.params.size() > 500) {
            this.saveData();
        }
        List<Object> orgIds = treeNode.stream().map(x -> x.getId()).collect(Collectors.toList());
        orgIds.add(parent.getId());
        Map<Long, Set<String>> map = this.listUsedAccountNumbers(accttableId, orgIds);
        Set<String> curNum = Optional.ofNullable(map.remove(parent.getId())).orElseGet(HashSet::new);
        for (BiTreeNode<Long, OrgVO> node : treeNode) {
            Set<String> leafNum = map.get(node.getId()) == null ? new HashSet<>() : map.get(node.getId());
            // If the parent uses no accounts, curNum is empty and all of the node's numbers are
            // kept.
            leafNum.removeAll(curNum);
            if (!leafNum.isEmpty()) {
                this.params.add(this.buildObject(node, leafNum.toString(), parent.getData().getName()));
            }

            List<BiTreeNode<Long, OrgVO>> child = node.getChild();
            this.check(child, accttableId, parent);
        }
    }

    /**
     * Writes the pending rows on the gl route and clears the list, so each row is inserted once.
     */
    private void saveData() {
        DB.executeBatch(DBRoute.of("gl"), this.sql, this.params);
        this.params.clear();
    }

    private String sql = "insert into t_bd_accountcheckrs(fid,forgid,forgname,fdesc) values(?,?,?,?)";

    /**
     * The description names the organization, its parent and the extra numbers in Set.toString
     * form such as [1001.01, 1002], cut to 400 characters for the varchar(500) fdesc column. A
     * null name is stored as a single space because forgname is not null.
     */
    private Object[] buildObject(BiTreeNode<Long, OrgVO> node, String nums, String parname) {
        String desc = String.format(ResManager.loadKDString("组织“%1$s”比上级“%2$s”多了以下科目：%3$s。", "SameLevelAcctCheck_0", "fi-bd-common", new Object[0]), node.getData().getName(), parname, nums);
        if (desc.length() > 400) {
            desc = desc.substring(0, 400);
        }

        return new Object[]{DB.genLongId("t_bd_accountcheckrs"), node.getId(), node.getData().getName() == null ? " " : node.getData().getName(), desc};
    }

    /**
     * Maps each org id to its used account numbers, joining accounts with their usage table on
     * FDataID. Orgs with no matching rows get no key. A null table id throws before any query
     * runs.
     */
    private Map<Long, Set<String>> listUsedAccountNumbers(Long accTableId, List<Object> useOrgIds) {
        Preconditions.checkArgument(Objects.nonNull(accTableId));
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT u.FUSEORGID, a.FNUMBER from t_bd_account a ");
        sqlBuilder.append(" inner join t_bd_account_u u ON a.fid = u.FDataID ");
        sqlBuilder.append(" WHERE a.FACCOUNTTABLEID = ?", new Object[]{accTableId});
        sqlBuilder.appendIn(" AND u.fuseorgid ", useOrgIds);
        return (Map)DB.query(DBRoute.of("gl"), sqlBuilder, new ResultSetHandler<Map<Long, Set<String>>>() {
            @Override
            public Map<Long, Set<String>> handle(ResultSet rs) throws Exception {
                Map<Long, Set<String>> map = new HashMap<>();

                while(rs.next()) {
                    Set<String> num = map.computeIfAbsent(rs.getLong("FUSEORGID"), k -> new HashSet<>());
                    num.add(rs.getString("FNUMBER"));
                }

                return map;
            }
        });
    }

    /**
     * Leaves an empty result table on the fi route by deleting all rows or creating it with seven
     * columns; faccountnumber, fresult and ftype keep their ' ' defaults, since this plugin
     * inserts only four.
     */
    private void createRstTable() {
        boolean exitsTable = DB.exitsTable(DBRoute.of("fi"), "t_bd_accountcheckrs");
        StringBuilder createTbSql;
        if (exitsTable) {
            createTbSql = new StringBuilder();
            createTbSql.append("delete from t_bd_accountcheckrs ");
            DB.execute(DBRoute.of("fi"), createTbSql.toString());
        } else {
            createTbSql = new StringBuilder();
            createTbSql.append("CREATE TABLE t_bd_accountcheckrs( ").append(" FID BIGINT DEFAULT 0 NOT NULL primary key, ").append(" forgid bigint DEFAULT 0 not null, ").append(" forgname varchar(255) DEFAULT(' ') not null, ").append(" faccountnumber varchar(255) DEFAULT(' ') not null, ").append(" fresult varchar(40) DEFAULT(' ') not null, ").append(" fdesc varchar(500) DEFAULT(' ') not null, ").append(" ftype varchar(80) DEFAULT(' ') not null ").append(")");
            DB.execute(DBRoute.of("fi"), createTbSql.toString());
        }

    }
}
