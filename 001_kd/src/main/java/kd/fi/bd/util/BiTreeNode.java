/*
 * Holds a tree in memory where each node keeps its id, its parent id, a direct parent link, a
 * child list and a free-form property map. quickBuildTree turns flat (self, parent) relations into
 * a linked tree by pre-order traversal from the single root. setParent and disconnectParent keep
 * parent, parentId and the parent's child list in step. The traversal helpers (pre-order,
 * post-order, deepest-level-first, ancestor walk) all follow the child lists and parent links.
 * tagNodeWithLevel stores a depth under PROP_LEVEL in each node's property map, and that depth
 * drives deepFirstTravel.
 */
package kd.fi.bd.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 关联id模式的树结构,使用id存储上下级关系
 */
public class BiTreeNode<T, DT extends Serializable> implements Serializable {

    private static final Log LOG = LogFactory.getLog(BiTreeNode.class);
    /**
     * 动态扩展用于计算层级的属性 层级，从1 开始
     */
    public static final String PROP_LEVEL = "_level";
    private static final long serialVersionUID = 1L;
    private T id;// 树节点 id
    private T parentId; // 树节点 parentId
    /**
     * The direct parent link, which is kept in step with parentId by setParent, quickSetParent and
     * disconnectParent.
     */
    private BiTreeNode<T, DT> parent;

    /**
     * 用于从基数据快速构建树结构的关系对象 assemble quickly in BiTreeNode.quickBuildTree()
     */
    public static class TreeNodeRelation<T> {

        /**
         * Id of the node this relation describes.
         */
        private T self;
        /**
         * Parent id; null marks the root, and quickBuildTree requires exactly one such relation.
         */
        private T parent;

        public TreeNodeRelation(T self, T parent) {
            super();
            this.self = self;
            this.parent = parent;
        }

        public T getSelf() {
            return self;
        }

        public T getParent() {
            return parent;
        }

        public void setParent(T parent) {
            this.parent = parent;
        }

        @Override
        public String toString() {
            return "<" + "self=" + self + ", parent=" + parent + '}';
        }
    }

    /**
     * Children in insertion order; resetChild replaces this list with a new instance instead of
     * editing it in place.
     */
    private List<BiTreeNode<T, DT>> child = new ArrayList<>(2);
    private DT data;

    /**
     * Per-node scratch values keyed by name, such as PROP_LEVEL; they live only on the node
     * instance.
     */
    private Map<String, Object> exProps = new HashMap<>(2);

    public BiTreeNode() {
    }

    /**
     * @param id
     * @param data 数据，允许为null
     */
    public BiTreeNode(T id, DT data) {
        this.id = id;
        this.data = data;
    }

    /**
     * 根据关系列表快速构建树，要求有且只有一个根节点
     *
     * @param <T>  id/parentId类型
     * @param <DT> data类型
     * @param relations 关系数组
     * @param dataType 数据类型
     * @return BiTreeNode
     */
    public static <T, DT extends Serializable> BiTreeNode<T, DT> quickBuildTree(
            List<TreeNodeRelation<T>> relations, Class<DT> dataType) {
        // Rejects an empty list, or any list with zero or several null-parent relations, before
        // anything is built.
        if (CollectionUtils.isEmpty(relations) || relations.stream()
                .filter(x -> null == x.parent).count() != 1) {
            LOG.error("relations as : {}", null == relations ? "null" : StringUtils.join(relations));
            throw new KDBizException("logic error, parameter 'relations' must be only one root node. ");
        }
        // 构建临时映射
        Multimap<T, T> parentToChildMap = ArrayListMultimap.create();
        // Relations are grouped by parent id, so one parent maps to all its child ids in list
        // order.
        relations.stream().filter(x -> (null != x.parent))
                .forEach(x -> parentToChildMap.put(x.parent, x.self));

        // 唯一的根节点
        TreeNodeRelation<T> rootRelation = relations.stream().filter(x -> null == x.parent)
                .findFirst().get();
        Set<T> nodeIds = new HashSet<>(relations.size());
        // Every node is created with null data, so callers fill in data later through setData.
        BiTreeNode<T, DT> root = new BiTreeNode<>(rootRelation.self, null);
        nodeIds.add(root.getId());

        // 前序遍历中为已构建出来的节点挂载子节点
        root.preTravel(x -> {
            // This runs before preTravel copies x's child list, so the children attached here are
            // visited next; that is how the whole tree unfolds from the root.
            T nodeId = x.getId();
            Collection<T> childIds = parentToChildMap.get(nodeId);
            for (T c : childIds) {
                // The id set stops an id from being attached twice, which also stops cycles: for
                // relations (A,null),(B,A),(A,B), A is not attached again under B.
                if (nodeIds.add(c)) {
                    new BiTreeNode<T, DT>(c, null).setParent(x);
                }
            }
        });

        // The sizes differ when some relations were never reached from the root, such as orphans
        // whose parent is absent or members of a cycle, or when a self id appears twice.
        if (relations.size() != nodeIds.size()) {
            // 有些可能是脏数据，需要进行记录和日志输出，后续可以检查
            Set<T> allIds = relations.stream().map(x -> x.getSelf()).collect(Collectors.toSet());
            allIds.removeAll(nodeIds);
            // By default unreachable ids are only logged and the partial tree is returned; the
            // bill parameter switches this to a failure.
            boolean isForceCheck = BillParamUtil.getBooleanValue("P9H6JC5EVP1",
                    "fi.bd.bitreenode.validate.force.enable", false);
            LOG.warn("dirty data found, invalid ids are excluded from tree build: {}", allIds);
            if (isForceCheck) { // 强制报错
                LOG.error("all relations list as below:" + StringUtils.join(relations.stream()
                        .map(TreeNodeRelation::toString).collect(Collectors.toList())));
                LOG.error("build tree as :" + root.showFormatTree("\n"));
                throw new KDBizException("logic error: failed to build BiTreeNode, please check log. ");
            }
        }
        return root;
    }

    public BiTreeNode<T, DT> getParent() {
        return parent;
    }

    public List<BiTreeNode<T, DT>> getChild() {
        return child;
    }

    public T getId() {
        return id;
    }

    public void setId(T id) {
        this.id = id;
    }

    public T getParentId() {
        return parentId;
    }

    public void setParentId(T parentId) {
        this.parentId = parentId;
    }

    public void setParent(BiTreeNode<T, DT> parent) {
        // Detaching first removes this node from any previous parent's child list, so a node is
        // never listed under two parents.
        if (Objects.nonNull(this.parent)) {
            // unbind
            this.disconnectParent();
        }
        if (Objects.nonNull(parent)) {
            this.parent = parent;
            this.parentId = parent.getId();

            List<BiTreeNode<T, DT>> childOfParent = parent.getChild();
            // Duplicates are detected by id only, so the scan costs one pass over the parent's
            // children per call.
            if (childOfParent.stream().noneMatch(x -> Objects.equals(this.id, x.getId()))) {
                childOfParent.add(this);
            }
        }
    }
    /**
     * 作用同setParent，只是不校验子节点是否已存在
     */
    public void quickSetParent(BiTreeNode<T, DT> parent) {
        // Skips the duplicate scan, so calling this twice for the same parent lists the node
        // twice.
        if (null != parent) {
            this.parent = parent;
            this.parentId = parent.getId();
            List<BiTreeNode<T, DT>> childOfParent = parent.getChild();
            childOfParent.add(this);
        }
    }

    /**
     * 将节点从上级取消， 相当于从树结构中脱离
     */
    public void disconnectParent() {
        if (null != parent) {
            List<BiTreeNode<T, DT>> childOfParent = parent.getChild();
            // remove relies on equals over id and parentId, so it runs while this.parentId is
            // still set; clearing the fields first would make the match fail.
            childOfParent.remove(this);
        }
        this.parent = null;
        this.parentId = null;
    }

    /**
     * 按给定规则重置本节点的子节点
     * 
     * @param filter 返回true 的保留
     */
    public void resetChild(Predicate<BiTreeNode<T, DT>> filter) {
        // Removed children are not disconnected and still point to this node through parent and
        // parentId.
        this.child = this.child.stream().filter(x -> filter.test(x)).collect(Collectors.toList());
    }

    /**
     * 删除满足要求的子节点，被删除的子节点仍保留对上级的引用
     * 
     * @param exclude 返回true的可以排出掉
     */
    public void batchRemoveChild(Predicate<BiTreeNode<T, DT>> exclude) {
        resetChild(exclude.negate());
    }

    /**
     * 查找当前BiTreeNode 所在的最上层 rootNode
     */
    public BiTreeNode<T, DT> getRootNode() {
        BiTreeNode<T, DT> curNode = this;
        int times = 0;
        // 限制循环次数，避免环状数据导致死循环
        while (Objects.nonNull(curNode.getParent()) && times < 10_000) {
            curNode = curNode.getParent();
            times++;
        }
        if (Objects.isNull(curNode.getParent())) {
            return curNode;
        } else {
            throw new IllegalStateException("failed to find root node, invalid tree.");
        }
    }

    /**
     * 前序遍历，可以在其中使用 getParentId
     */
    public void preTravel(Consumer<BiTreeNode<T, DT>> consumer) {
        preTravel(this, consumer);
    }

    /**
     * 从当前节点递归前序遍历整棵子树
     *
     * @param node     当前节点
     * @param consumer 处理函数
     */
    public static <T, DT extends Serializable> void preTravel(BiTreeNode<T, DT> node, Consumer<BiTreeNode<T, DT>> consumer) {
        // The consumer runs before the child list is copied, so children it adds are traversed,
        // while children it removes from the live list are still visited.
        consumer.accept(node);
        // 先拷贝一份子节点，避免处理过程中修改子节点列表
        List<BiTreeNode> childClone = new ArrayList<>(node.getChild());
        for (BiTreeNode c : childClone) {
            preTravel(c, consumer);
        }
    }

    /**
     * 前序收集遍历，结果可以处理 getParentId, setPropValue
     */
    public <V> Collection<V> collect(Function<BiTreeNode<T, DT>, V> converter) {
        // Values come out in pre-order, starting with this node itself.
        List<V> values = new ArrayList<>(8);
        preTravel(this, converter, values);
        return values;
    }

    /**
     * 由近及远搜集所有祖先节点 ，结果可以处理 getParentId, setPropValue
     * 
     * @param converter 祖先节点转出的值对象
     */
    public <V> List<V> collectOnAncestors(Function<BiTreeNode<T, DT>, V> converter) {
        List<V> ancestors = new ArrayList<>(8);
        int maxCycle = 1_000_000;
        int cycle = 0;
        BiTreeNode<T, DT> nodePointer = this;
        while (null != nodePointer.getParent()) {
            // The walk starts at the nearest parent and does not include this node; a cycle hits
            // the cap and throws.
            if (cycle++ > maxCycle) {
                throw new IllegalStateException("excel max recursive cycle, maybe tree building is wrong. ");
            }
            nodePointer = nodePointer.getParent();
            ancestors.add(converter.apply(nodePointer));
        }
        return ancestors;
    }

    /**
     * 前序遍历，结果可以处理 getParentId, setPropValue
     */
    public static <T, DT extends Serializable, V> void preTravel(BiTreeNode<T, DT> node,
            Function<BiTreeNode<T, DT>, V> converter, List<V> results) {
        results.add(converter.apply(node));
        // 先拷贝一份子节点，避免处理过程中修改子节点列表
        List<BiTreeNode> childClone = new ArrayList<>(node.getChild());
        for (BiTreeNode c : childClone) {
            preTravel(c, converter, results);
        }
    }

    /**
     * 后序遍历，先处理子节点再处理父节点
     * 
     * @param consumer 处理某节点时，其子节点均已处理完毕
     */
    public void postTravel(Consumer<BiTreeNode> consumer) {
        postTravel(this, consumer);
    }

    public static void postTravel(BiTreeNode node, Consumer<BiTreeNode> consumer) {
        // The copied child list lets the consumer detach a node without disturbing the loop over
        // its siblings.
        List<BiTreeNode> childClone = new ArrayList<>(node.getChild());
        for (BiTreeNode child : childClone) {
            postTravel(child, consumer);
        }
        consumer.accept(node);
    }

    /**
     * 按层级从最深层到当前节点逐层处理
     * 
     * @param nodeConsumer 节点处理器,处理某节点时，更深层级的节点均已处理完毕
     */
    public void deepFirstTravel(Consumer<BiTreeNode> nodeConsumer) {
        ListMultimap<Integer, ? extends BiTreeNode> levelNodeMap = tagNodeWithLevel(null);
        // The level map always holds at least this node at level 1, so Collections.max never sees
        // an empty key set.
        int maxLevel = Collections.max(levelNodeMap.keySet());
        int level = maxLevel;
        // Levels are visited from the deepest down to 1, and within a level in the pre-order
        // sequence kept by LinkedListMultimap.
        while (level > 0) {
            List<? extends BiTreeNode> nodes = levelNodeMap.get(level--);
            nodes.forEach(x -> nodeConsumer.accept(x));
        }
    }

    /**
     * 为当前树结构中的节点标记层级（PROP_LEVEL，从1开始）
     * 
     * @param consumer 可选，数据处理，处理某节点时其之前遍历的节点已标记完毕
     * @return 层级 -> 该层级的节点
     */
    public ListMultimap<Integer, ? extends BiTreeNode> tagNodeWithLevel(Consumer<BiTreeNode> consumer) {
        LinkedListMultimap<Integer, BiTreeNode> levelNodeMap = LinkedListMultimap.create();
        BiTreeNode current = this;
        preTravel(this, x -> {
            // The start node is matched through equals on id and parentId and gets level 1, even
            // if it has a parent.
            if (Objects.equals(current, x)) {
                x.setPropValue(PROP_LEVEL, 1);
            } else {
                // Pre-order guarantees the parent was tagged first, so a child of a level-2 node
                // gets 3; the tag overwrites any earlier value.
                x.setPropValue(PROP_LEVEL, (Integer) x.getParent().getPropValue(PROP_LEVEL) + 1);
            }
            int curLevel = (Integer) x.getPropValue(PROP_LEVEL);
            levelNodeMap.put(curLevel, x);
            if (Objects.nonNull(consumer)) {
                consumer.accept(x);
            }
        });
        return levelNodeMap;
    }

    public void setPropValue(String prop, Object value) {
        exProps.put(prop, value);
    }

    public Object getPropValue(String prop) {
        return exProps.get(prop);
    }

    @Override
    public int hashCode() {
        // Hashing uses id alone, which stays consistent with equals since equal nodes share an id;
        // a null id throws here.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BiTreeNode other = (BiTreeNode)obj;
        if (!Objects.equals(id, other.id)) {
            return false;
        }
        // Two nodes with the same id under different parents are not equal, which matters for
        // child-list removal and lookups.
        if (!Objects.equals(parentId, other.parentId)) {
            return false;
        }
        return true;
    }

    public DT getData() {
        return data;
    }

    public void setData(DT data) {
        this.data = data;
    }

    /**
     * 使用缩进样式展示树结构，适用于定位和查看问题
     * 
     * @param splitStr 分隔符
     * @return 格式化后的树结构
     */
    public String showFormatTree(String splitStr) {
        return showFormatTree(splitStr, null);
    }

    /**
     * 使用缩进样式展示树结构，适用于定位和查看问题
     * 
     * @param splitStr 分隔符
     * @param nodeToStringSupplier 节点生成String描述，如果为null，使用BiTreeNode.toString
     * @return showFormatTree
     */
    public String showFormatTree(String splitStr, Function<BiTreeNode, String> nodeToStringSupplier) {
        // 用于维护当前节点所处于的层次
        Map<T, Integer> nodeLevel = new HashMap<>(8);
        StringBuilder logStr = new StringBuilder();
        preTravel(x -> {
            int curLevel = 1;
            // The depth comes from the parent's recorded depth, so the start node and any node
            // whose parent id was not seen print at depth 1.
            if (Objects.nonNull(x.getParent()) && Objects.nonNull(nodeLevel.get(x.getParentId()))) {
                curLevel = (nodeLevel.get(x.getParentId()) + 1);
            }
            nodeLevel.put(x.getId(), curLevel);

            logStr.append(splitStr);
            // Each level below the first adds four spaces, so a depth-3 node gets eight spaces
            // after splitStr.
            for (int i = 1; i < curLevel; i++) {
                logStr.append("    ");
            }
            if (nodeToStringSupplier == null) {
                logStr.append(x.getId()).append("[").append(x.toString()).append("]");
            } else {
                logStr.append(x.getId()).append("[").append(nodeToStringSupplier.apply(x)).append("]");
            }
        });
        return logStr.toString();
    }

    /**
     * 从当前节点开始构建 id -> 节点 的映射
     * 
     * @return 当前节点子树的id -> treeNode
     */
    public static <T, DT extends Serializable> Map<T, BiTreeNode<T, DT>> toMap(BiTreeNode<T, DT> node) {
        Map<T, BiTreeNode<T, DT>> idMap = new HashMap<>(8);
        // If the subtree holds repeated ids, the node visited last in pre-order wins the entry.
        node.preTravel(x -> idMap.put(x.getId(), x));
        return idMap;
    }

    @Override
    public String toString() {
        return "BiTreeNode{" + "id=" + id + ", parentId=" + parentId + ", data=" + data + '}';
    }
}
