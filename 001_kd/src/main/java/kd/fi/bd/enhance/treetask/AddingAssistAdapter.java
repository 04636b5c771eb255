/*
 * Joins an organization tree and an account tree into one task tree, with one task for each
 * account and organization pair. Each account gets a mirror of the organization tree made of task
 * nodes, and the mirror's root and first deepest node are kept on the account node. Leaves of each
 * mirror then depend on the mirror roots one account level deeper. Each mirror root below level 1
 * takes the lowest node of its parent account's mirror as parent, so the top account's mirror root
 * heads the whole tree.
 */
package kd.fi.bd.enhance.treetask;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

/**
 *  加辅助核算任务树适配器
 *  外部数据请通过 ct 传入
 *
 */
public abstract class AddingAssistAdapter<TK extends ITaskContext, VO extends Serializable, CT> {
    private static final Log LOG = ExtLogFactory.getLog(AddingAssistAdapter.class);
    /**
     * Property keys on account nodes that hold the root and the first deepest task node of that
     * account's org mirror.
     */
    private static final String ORG_MIRROR_TREE_ROOT = "orgMirrorTreeRoot";
    private static final String ORG_MIRROR_TREE_LOWEST = "orgMirrorTreeLowest";

    public AddingAssistAdapter(){
    }

    /**
     * 构建科目-组织映射任务树
     * @param orgNode 组织树根节点
     * @param accountNode 科目树根节点
     * @return 任务树根节点
     */
    public DependBiTreeNode<TK> buildAccOrgTree(BiTreeNode<Long, OrgVO> orgNode, BiTreeNode<String, VO> accountNode, CT ct) {
        if(accountNode == null || orgNode == null){
            throw new IllegalArgumentException(ResManager.loadKDString("参数不能为空。", "AddingAssistAdapter_0", "fi-bd-common", new Object[0]));
        }

        // 每个树节点都创建 orgMirrorTreeRoot & orgMirrorTreeLowest
        ListMultimap<Integer, BiTreeNode<String, VO>> accountLevelNodeMap = (ListMultimap<Integer, BiTreeNode<String, VO>>) (ListMultimap) accountNode.tagNodeWithLevel(x -> {
            Tuple<DependBiTreeNode<TK>, DependBiTreeNode<TK>> rootAndLowestPair = buildOrgMirrorTree(orgNode, x, ct);
            x.setPropValue(ORG_MIRROR_TREE_ROOT, rootAndLowestPair.item1);
            x.setPropValue(ORG_MIRROR_TREE_LOWEST, rootAndLowestPair.item2);
        });

        int maxAccLevel = Collections.max(accountLevelNodeMap.keySet());
        // 先关联科目之间的依赖关系
        // 处理科目树的依赖关系
        for(int accLevel = maxAccLevel - 1; accLevel >= 1; accLevel --){
            List<BiTreeNode<String, VO>> accNodes = accountLevelNodeMap.get(accLevel);
            // Collected once per level and shared as one list by every leaf set below; it holds
            // the mirror roots of all accounts one level deeper, not only those of the current
            // account's children.
            List<DependBiTreeNode<TK>> lowerLevelAccRoots = accountLevelNodeMap.get(accLevel + 1).stream().map(x -> (DependBiTreeNode<TK>)x.getPropValue(ORG_MIRROR_TREE_ROOT)).collect(Collectors.toList());
            for (BiTreeNode<String, VO> accNode : accNodes) {
                DependBiTreeNode<TK> orgMirrorTreeRoot = (DependBiTreeNode<TK>) accNode.getPropValue(ORG_MIRROR_TREE_ROOT);
                orgMirrorTreeRoot.preTravel(y -> {
                    // Only leaves of the mirror take dependencies, replacing the empty set given
                    // at construction.
                    if (CollectionUtils.isEmpty(y.getChild())) {
                        ((DependBiTreeNode<TK>) y).setDependencies(lowerLevelAccRoots);
                    }
                });
            }
        }

        for(int accLevel = 2; accLevel <= maxAccLevel; accLevel ++){
            List<BiTreeNode<String, VO>> accNodes = accountLevelNodeMap.get(accLevel);
            for (BiTreeNode<String, VO> accNode : accNodes) {
                // Example: account 1001 with child 100101 hangs 100101's mirror root under the
                // lowest node of 1001's mirror, so the executor meets it on a deeper level.
                DependBiTreeNode<TK> parentOrgMirrorTreeLowest = (DependBiTreeNode<TK>) accNode.getParent().getPropValue(ORG_MIRROR_TREE_LOWEST);
                DependBiTreeNode<TK> orgMirrorTreeRoot = (DependBiTreeNode<TK>) accNode.getPropValue(ORG_MIRROR_TREE_ROOT);
                orgMirrorTreeRoot.setParent(parentOrgMirrorTreeLowest);
            }
        }

        // 返回之前已经根据依赖列表刷新了orgMirrorTreeRoot的父节点
        DependBiTreeNode<TK> taskRootNode = (DependBiTreeNode<TK>)accountNode.getPropValue(ORG_MIRROR_TREE_ROOT);
        LOG.info("build dependency after:" + taskRootNode.showFormatTree("\n", x ->
            Stream.concat(
                    ((DependBiTreeNode<TK>)x).getDependencies().stream(),
                    ((DependBiTreeNode<TK>)x).getChild().stream()
            ).map(c -> String.valueOf(c.getId())).collect(Collectors.joining("#"))));
        return taskRootNode;
    }

    private Tuple<DependBiTreeNode<TK>, DependBiTreeNode<TK>> buildOrgMirrorTree(BiTreeNode<Long, OrgVO> orgNodeRoot, BiTreeNode<String, VO> accountNode, CT ct) {
        // 把树结构的组织信息缓存一下 便于设置父节点
        Map<BiTreeNode<Long, OrgVO>, BiTreeNode<String, TK>> orgToTaskMap = new HashMap<>(8);
        // 给每个节点设置层级  根节点层级为1 每向下钻1层 层级+1
        // level -> taskNode
        LinkedListMultimap<Integer, DependBiTreeNode<TK>> taskLevelMap = LinkedListMultimap.create();

        // Example: org 100 with children 101 and 102, and 103 under 101, for account 1001 gives
        // tasks 1001_100 to 1001_103 at levels 1, 2, 2, 3; root is 1001_100 and lowest is
        // 1001_103.
        orgNodeRoot.preTravel(x -> {
            TK TK = getTaskContext(accountNode, x, ct);

            // attach taskNode & orgNode
            DependBiTreeNode<TK> taskNode = new DependBiTreeNode<>(
                    String.format(
                            "%s_%s",
                            accountNode.getId(),
                            x.getId()), TK);

            taskNode.setPropValue("_orgId", x.getId());
            taskNode.setPropValue("_accNum", accountNode.getId());
            TK.bindNode(taskNode);

            orgToTaskMap.put(x, taskNode);
            if(Objects.nonNull(x.getParent())){
                BiTreeNode<Long, OrgVO> orgParentNode = x.getParent();
                // For a root that has its own org parent, the map has no entry for that parent and
                // the lookup yields null.
                taskNode.setParent(orgToTaskMap.get(orgParentNode));
            }

            if(x == orgNodeRoot){
                x.setPropValue("_level", 1);
            }else{
                // The level is written on the shared org node, so each account's pass rewrites the
                // same values.
                x.setPropValue("_level", (int)x.getParent().getPropValue("_level") + 1);
            }

            int curLevel = (int)x.getPropValue("_level");
            taskLevelMap.put(curLevel, taskNode);
        });

        // 这里一定会有且只有第一个才是根节点
        DependBiTreeNode<TK> rootTask = taskLevelMap.get(1).get(0);

        // 取最深层级的第一个节点
        // 这里利用了 LinkedListMultimap 保持插入顺序
        DependBiTreeNode<TK> lowestTask = taskLevelMap.get(Collections.max(taskLevelMap.keySet())).get(0);

        return Tuple.create(rootTask, lowestTask);
    }

    protected abstract TK getTaskContext(BiTreeNode<String, VO> node, BiTreeNode<Long, OrgVO> x, CT ct);
}
