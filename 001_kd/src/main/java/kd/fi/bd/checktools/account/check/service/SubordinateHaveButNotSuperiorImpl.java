/*
 * Reports, for each organization node that has a parent, the accounts of the current account table
 * that the node's organization uses but that no ancestor organization uses under the same number.
 * process loads the shared org tree into the context, collects every non-null node id whose parent
 * is set and hands each to doCheck. doCheck confirms that both organizations resolve and starts
 * check with a set holding just the parent. check runs one query per ancestor level and turns each
 * returned row into a failed task result in the context. It then adds the next ancestor to the
 * shared set and recurses until it meets a top node or an unresolved organization.
 */
package kd.fi.bd.checktools.account.check.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * 下级存在，但上级不存在
 *
 */
public class SubordinateHaveButNotSuperiorImpl extends AbstractCheckSubscribeService {

    public SubordinateHaveButNotSuperiorImpl(final ControlCheckCtx ctx) {
        super(ctx);
    }

    /**
     * buildOrgNodes must run before getOrgTreeNode is read, because the id filter here and the
     * parent lookups in doCheck and check all use that tree. Nodes with a null parent are top
     * nodes and are never checked as subordinates, and the set drops duplicate ids.
     */
    @Override
    protected boolean process() {
        // 获取组织节点暂存数据
        ctx.buildOrgNodes();

        // 组装下级组织id数据
        Set<Long> subordinateOrgIds = ctx.getOrgTreeNode().values().stream()
                .filter(
                        orgTreeNode -> orgTreeNode.getId() != null
                                && orgTreeNode.getParentId() != null)
                .map(orgTreeNode -> orgTreeNode.getId())
                .collect(Collectors.toSet());

        // 执行检查
        for (Long subordinateOrgId : subordinateOrgIds) {
            doCheck(subordinateOrgId);
        }
        return true;
    }

    /**
     * Returns without any result when the node or either organization cannot be resolved, so a
     * missing organization produces no message here. The parent id can be unboxed because process
     * passes only ids whose node had a non-null parent.
     */
    private void doCheck(final long subordinateOrgId) {
        // 获取下级组织树节点
        AssignOrgTreeNode assignOrgTreeNode = (AssignOrgTreeNode) ctx.getOrgTreeNode().get(subordinateOrgId);
        if (assignOrgTreeNode == null) {
            return;
        }

        // 获取下级组织信息
        DynamicObject subordinateOrg = ctx.getOrgById(subordinateOrgId);
        if (null == subordinateOrg) {
            return;
        }

        // 获取上级组织id
        long superiorOrgId = assignOrgTreeNode.getParentId();

        // 获取上级组织信息
        DynamicObject superiorOrg = ctx.getOrgById(superiorOrgId);
        if (null == superiorOrg) {
            return;
        }

        // 已向上级递归进行检查的组织
        Set<Long> superiorOrgIds = new HashSet<>(10);
        superiorOrgIds.add(superiorOrgId);

        // 递归检查
        check(subordinateOrgId, superiorOrgId, superiorOrgIds);
    }

    /**
     * superiorOrgIds holds every ancestor reached so far and grows by one per level, so each
     * deeper query can only return fewer rows. Example: for S under P under G, the first call
     * reports numbers used by S but not by P, and the second call, with set {P, G}, reports those
     * used by neither. A number missing from both is therefore reported twice, once naming P and
     * once naming G.
     */
    private void check(
            final long subordinateOrgId,
            final long superiorOrgId,
            final Set<Long> superiorOrgIds) {
        // 获取下级组织信息
        DynamicObject subordinateOrg = ctx.getOrgById(subordinateOrgId);
        if (null == subordinateOrg) {
            return;
        }

        // 获取上级组织信息
        DynamicObject superiorOrg = ctx.getOrgById(superiorOrgId);
        if (null == superiorOrg) {
            return;
        }

        // 执行检查
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select ea.fnumber,ea.fisleaf,ea.fenable ");
        sql.append(" from t_bd_account_u as ec ");
        sql.append(" inner join t_Bd_account as ea on ec.fdataid=ea.fid");
        sql.append(" where ea.faccounttableid = ? ", ctx.getAccountTableId());
        sql.append(" and ec.fuseorgid = ? ", subordinateOrgId);
        // Only accounts with fctrlstrategy '1' are candidates. The first subquery then drops an
        // account when the subordinate organization itself created the master record (ua.fid =
        // ua.fmasterid) of the same master, so only accounts whose master was created by another
        // organization are compared.
        sql.append(" and ea.fctrlstrategy = '1' ");
        sql.append(" and not exists ( ");
        sql.append("     select 1 from t_bd_account_u as uc ");
        sql.append("     inner join t_Bd_account as ua on uc.fdataid=ua.fid ");
        sql.append("     where ua.faccounttableid = ? ", ctx.getAccountTableId());
        sql.append("     and uc.fuseorgid = ? ", subordinateOrgId);
        sql.append("     and ua.fmasterid = ea.fmasterid ");
        sql.append("     and (ua.fcreateorgid = ? and ua.fid = ua.fmasterid) ", subordinateOrgId);
        sql.append(" ) ");
        // Matching against ancestors is by account number across every id in superiorOrgIds, not
        // by master id, so any ancestor using the same number satisfies the check.
        sql.append(" and not exists ( ");
        sql.append("   select 1 from t_bd_account_u as uc");
        sql.append("   inner join t_Bd_account as ua on uc.fdataid=ua.fid");
        sql.append("   where ua.faccounttableid = ? ", ctx.getAccountTableId());
        sql.appendIn("   and uc.fuseorgid ", new ArrayList<>(superiorOrgIds));
        sql.append("   and ua.fnumber = ea.fnumber ");
        sql.append(" ) ");
        // Grouping collapses repeated use rows of one number into a single report per distinct
        // number, leaf flag and enable flag.
        sql.append(" group by ea.fnumber,ea.fisleaf,ea.fenable ");
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DB_ROUTE, sql);
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                String resultTip = String.format(
                        ResManager.loadKDString(
                                "下级组织“%1$s”的科目“%2$s”在上级组织“%3$s”中不存在，%4$s%5$s。",
                                "SubordinateHaveButNotSuperiorImpl_1",
                                "fi-bd-common"),
                        subordinateOrg.getString("name")
                                + "("
                                + subordinateOrg.getString("number")
                                + ")",
                        row.getString("fnumber") + "(" + row.getString("fnumber") + ")",
                        superiorOrg.getString("name")
                                + "("
                                + superiorOrg.getString("number")
                                + ")",
                        row.getBoolean("fisleaf").booleanValue()
                                ? ResManager.loadKDString(
                                "是明细",
                                "SubordinateHaveButNotSuperiorImpl_3",
                                "fi-bd-common")
                                : ResManager.loadKDString(
                                        "非明细",
                                        "SubordinateHaveButNotSuperiorImpl_4",
                                        "fi-bd-common"),
                        row.getBoolean("fenable").booleanValue()
                                ? ResManager.loadKDString(
                                "启用",
                                "SubordinateHaveButNotSuperiorImpl_5",
                                "fi-bd-common")
                                : ResManager.loadKDString(
                                        "禁用",
                                        "SubordinateHaveButNotSuperiorImpl_6",
                                        "fi-bd-common"));
                String solutionTip =
                        ResManager.loadKDString(
                                "分配“科目”中，下级“组织”存在“科目”而上级“组织”不存在对应“科目”。",
                                "SubordinateHaveButNotSuperiorImpl_2",
                                "fi-bd-common");
                // The result is keyed by the account number and the subordinate organization's id,
                // so every finding lists the subordinate even when its message names a higher
                // ancestor.
                AccountOrgPairVO accountOrgPairVO =
                        new AccountOrgPairVO(row.getString("fnumber"), subordinateOrg.getLong("id"));
                accountOrgPairVO.setOrgName(subordinateOrg.getString("name"));
                ctx.addTaskExecutionResult(
                        TaskExecutionResult.failed(accountOrgPairVO, resultTip, solutionTip));
            }
        }

        // 上级组织不是顶层组织继续递归
        AssignOrgTreeNode superiorOrgTreeNode = (AssignOrgTreeNode) ctx.getOrgTreeNode().get(superiorOrgId);
        // Recursion stops at a node with no tree entry or no parent, and at a parent id that does
        // not resolve to an organization. Otherwise that parent is added to the shared set before
        // the next call, so the next query also excludes numbers found in it.
        if (superiorOrgTreeNode == null || superiorOrgTreeNode.getParentId() == null) {
            return;
        }

        // 上级的上级
        long superiorSuperiorOrgId = superiorOrgTreeNode.getParentId();
        DynamicObject superiorSuperiorOrg = ctx.getOrgById(superiorSuperiorOrgId);
        if (null == superiorSuperiorOrg) {
            return;
        }

        // 已向上级递归进行检查的组织
        superiorOrgIds.add(superiorSuperiorOrgId);

        // 递归检查
        check(subordinateOrgId, superiorSuperiorOrgId, superiorOrgIds);
    }
}
