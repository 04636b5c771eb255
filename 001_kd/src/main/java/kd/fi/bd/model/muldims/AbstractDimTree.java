/*
 * Builds and queries a tree of dimension keys whose root holds concrete first-level nodes in a map
 * plus one separate wildcard node. addNestNode walks a key path level by level, creating missing
 * nodes through the subclass's createTreeNode and routing the wildcard key into a wildcard slot
 * instead of a map; its map overload first orders the values by the dimension names given at
 * construction. Queries match level 0 here and hand the rest of the path to AbstractDimTreeNode at
 * level 1. At every level a stored wildcard node matches any query key, and a query wildcard key
 * matches every concrete child.
 */
package kd.fi.bd.model.muldims;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class AbstractDimTree<DIM_KEY, TREE_NODE extends AbstractDimTreeNode<DIM_KEY,TREE_NODE>> {
    // region field

    protected final DIM_KEY wildcardDimKey;
    protected DIM_KEY key;
    /**
     * Concrete first-level nodes keyed by their dimension key; the wildcard first level lives only
     * in wildcardNode and is never put in this map.
     */
    protected Map<DIM_KEY, TREE_NODE> childNodes;
    protected TREE_NODE wildcardNode;
    /**
     * Dimension name to its position in the path, in constructor order; a repeated name keeps the
     * later position.
     */
    protected Map<String,Integer> dimNameIndexMap;
    public static final int DefaultHashSize = 4;
    // endregion

    // region constructor
    public AbstractDimTree(DIM_KEY treeKey, DIM_KEY wildcardDimKey){
        this(treeKey, wildcardDimKey, null);
    }
    public AbstractDimTree(DIM_KEY treeKey, DIM_KEY wildcardDimKey, String[] dimNames){
        this.wildcardDimKey = wildcardDimKey;
        this.key = treeKey;
        this.dimNameIndexMap = new LinkedHashMap<>(DefaultHashSize);
        this.childNodes = new HashMap<>(DefaultHashSize);
        // Index i follows array order, so dimNames {org, dept} maps org to 0 and dept to 1; a null
        // or empty array leaves the map empty, and the map overload of addNestNode then builds an
        // empty path and returns null.
        if (dimNames != null && dimNames.length > 0){
            int i = 0;
            for (String dimName : dimNames) {
                dimNameIndexMap.put(dimName, i++);
            }
        }
    }

    @Override
    public String toString() {
        return "AbstractDimTree{" +
                "key=" + key +
                ", dimNameIndexMap=" + dimNameIndexMap +
                ", wildcardNode=" + wildcardNode +
                ", childNodes=" + childNodes +
                '}';
    }
    // endregion

    // region method
    public abstract TREE_NODE createTreeNode(DIM_KEY dimKey);

    public TREE_NODE addNestNode(DIM_KEY[] nestNodePath){
        // Arrays.asList wraps the array, so a null array throws NullPointerException here rather
        // than returning null.
        return addNestNode(Arrays.asList(nestNodePath));
    }
    public TREE_NODE addNestNode(Collection<DIM_KEY> nestNodePath){
        // Returns the deepest node of the path, creating missing levels: path [a, *, b] with * as
        // the wildcard key goes to childNodes[a], then that node's wildcard slot, then its
        // concrete child b, and returns b. A null or empty path returns null.
        if(nestNodePath != null && !nestNodePath.isEmpty()){
            TREE_NODE childNode = null;
            boolean firstLevel = true;
            for (DIM_KEY dimKey : nestNodePath) {
                boolean _isWildcardKey = wildcardDimKey.equals(dimKey);
                if (firstLevel){
                    firstLevel = false;
                    if (_isWildcardKey){
                        if (this.wildcardNode != null){
                            childNode = this.wildcardNode;
                        }else{
                            childNode = this.wildcardNode = createTreeNode(dimKey);
                        }
                    }else{
                        // computeIfAbsent reuses an existing node, so adding the same path twice
                        // creates nothing new; if createTreeNode returns null nothing is stored
                        // and the check below throws.
                        childNode = this.childNodes.computeIfAbsent(dimKey, key -> createTreeNode(key));
                    }
                }else{
                    TREE_NODE childNode_buf;
                    // Below the first level the existing child in the matching slot is reused,
                    // otherwise a new node is attached through addChildNode in the wildcard or
                    // concrete slot.
                    if ((childNode_buf = childNode.getChild(dimKey, _isWildcardKey)) == null){
                        childNode.addChildNode(childNode_buf = createTreeNode(dimKey), _isWildcardKey);
                    }
                    childNode = childNode_buf;
                }

                // Reached when createTreeNode returned null at some level; levels already created
                // earlier in this call stay in the tree.
                if (childNode == null){
                    throw new IllegalArgumentException("Create createTreeNode Failed: " + dimKey);
                }
            }
            // return the lowest child node
            return childNode;
        }
        return  null;
    }

    /**
     * Builds the path in dimension order from names given at construction. Returns null when the
     * map is null or empty.
     */
    public TREE_NODE addNestNode(Map<String,DIM_KEY> nestNodeMap, boolean wildcardForMissingDim) {
        if (nestNodeMap != null && !nestNodeMap.isEmpty()){
            // Inverts dimNameIndexMap into a list where position i holds the name with index i,
            // giving the dimension order of the path.
            List<String> dimNameBufList = new ArrayList<>(Collections.nCopies(dimNameIndexMap.size(), (String) null));
            for (Map.Entry<String, Integer> entry : dimNameIndexMap.entrySet()) {
                dimNameBufList.set(entry.getValue(),entry.getKey());
            }
            List<DIM_KEY> nodeDimKeyBufList = new LinkedList<>();
            DIM_KEY nodeKeyBuf = null;
            // Example with dims [org, dept, proj] and map {org=1, proj=3}: wildcardForMissingDim
            // true gives path [1, *, 3]; false stops at the first missing dimension and gives [1].
            // A missing first dimension with false yields an empty path and so null.
            for (String dimName : dimNameBufList) {
                if ((nodeKeyBuf = nestNodeMap.get(dimName)) == null){
                    if (wildcardForMissingDim){
                        nodeKeyBuf = wildcardDimKey;
                    }else{
                        break;
                    }
                }
                nodeDimKeyBufList.add(nodeKeyBuf);
            }

            return addNestNode(nodeDimKeyBufList);
        }
        return null;
    }

    public boolean hasChild(DIM_KEY... nodePath){
        return hasChild(Arrays.asList(nodePath));
    }
    public boolean hasChild(List<DIM_KEY> nodePath) {
        // Only concrete first-level children are consulted, so a root holding just a wildcard node
        // answers false; deeper levels go to containNestChild.
        if (nodePath == null || this.childNodes.isEmpty()){
            return false;
        }
        int pathLength;
        if ((pathLength = nodePath.size()) > 1){
            TREE_NODE childNode ;
            return (childNode = this.childNodes.get(nodePath.get(0))) != null &&
                    childNode.containNestChild(nodePath.subList(1, nodePath.size()));
        }else if (pathLength == 1){
            return this.childNodes.containsKey(nodePath.get(0));
        }

        return false;
    }

    /**
     * The consumer may be called several times, once per branch that reaches the last path level,
     * receiving either one node or all concrete children of that level. A stored wildcard node, if
     * present, is tried first, then all concrete children (query key is the wildcard) or the one
     * with an equal key. Example: with paths [a, x] and [*, x] stored, query [a, x] calls the
     * consumer twice, once per x node.
     */
    public void matchChild(Consumer<Collection<TREE_NODE>> matchProceesor, DIM_KEY... nodePath){
        int pathLength;
        if (nodePath == null || (pathLength = nodePath.length) <= 0){
            return;
        }

        DIM_KEY currentLevelDimKey = nodePath[0];
        boolean hasNextLevel = pathLength > 1;
        if (this.wildcardNode != null){
            if(hasNextLevel){
                this.wildcardNode.matchChild(matchProceesor, 1, nodePath);
            }else{
                matchProceesor.accept(Collections.singletonList(this.wildcardNode));
            }
        }

        // 如果当前层的通配符也是通配符: 当前层已经全匹配了（子node不是通配符），只需要看下有没有下一层

        if (this.wildcardDimKey.equals(currentLevelDimKey)){
            if(hasNextLevel){
                for (TREE_NODE childNode : this.childNodes.values()) {
                    childNode.matchChild(matchProceesor, 1, nodePath);
                }
            }else{
                // Passes the map's live values view, not a copy, so the consumer should not keep
                // or modify it.
                matchProceesor.accept(this.childNodes.values());
            }
        }else{
            // else 当前层是组合key，同时子node也要有全匹配和通配符两种可能
            TREE_NODE childNode ;
            if ((childNode = this.childNodes.get(currentLevelDimKey)) != null){
                if(hasNextLevel){
                    childNode.matchChild(matchProceesor, 1, nodePath);
                }else{
                    matchProceesor.accept(Collections.singletonList(childNode));
                }
            }
        }
    }

    /**
     * Same matching rules as matchChild, but each level returns a list that is merged upward
     * through getNestChildEx instead of going to a consumer; a null or empty path gives an empty
     * list.
     */
    public List<TREE_NODE> getChildEx(DIM_KEY... nodePath){
        List<TREE_NODE> foundList = new LinkedList<>();
        int pathLength;
        if (nodePath == null || (pathLength = nodePath.length) <= 0){
            return foundList;
        }

        DIM_KEY currentLevelDimKey = nodePath[0];
        boolean hasNextLevel = pathLength > 1;
        if (this.wildcardNode != null){
            if(hasNextLevel){
                foundList.addAll(this.wildcardNode.getNestChildEx(1, nodePath));
            }else{
                foundList.add(this.wildcardNode);
            }
        }

        // 如果当前层的通配符也是通配符: 当前层已经全匹配了（子node不是通配符），只需要看下有没有下一层

        if (this.wildcardDimKey.equals(currentLevelDimKey)){
            if(hasNextLevel){
                for (TREE_NODE childNode : this.childNodes.values()) {
                    foundList.addAll(childNode.getNestChildEx(1, nodePath));
                }
            }else{
                foundList.addAll(this.childNodes.values());
            }
        }else{
            // else 当前层是组合key，同时子node也要有全匹配和通配符两种可能
            TREE_NODE childNode ;
            if ((childNode = this.childNodes.get(currentLevelDimKey)) != null){
                if(hasNextLevel){
                    foundList.addAll(childNode.getNestChildEx(1, nodePath));
                }else{
                    foundList.add(childNode);
                }
            }
        }
        return foundList;
    }

    public List<TREE_NODE> getChild(DIM_KEY... nodePath){
        List<TREE_NODE> foundList = new LinkedList<>();
        // Copies every batch into one list, so the result does not share the tree's values views.
        matchChild((foundNodes) -> {
            foundList.addAll(foundNodes);
        }, nodePath);
        return foundList;
    }

    public void clear(){
        // Drops only the root's references to the first level; nodes already handed to callers
        // keep their own children.
        this.wildcardNode = null;
        this.childNodes.clear();
    }
    // endregion

    // region bean
    public DIM_KEY getWildcardDimKey() {
        return wildcardDimKey;
    }

    public DIM_KEY getKey() {
        return key;
    }

    public void setKey(DIM_KEY key) {
        this.key = key;
    }
    // endregion
}
