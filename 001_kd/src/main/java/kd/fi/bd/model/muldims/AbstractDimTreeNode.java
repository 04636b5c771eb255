/*
 * Defines one node of the dimension tree: a map of concrete children by key, one optional wildcard
 * child, and a hasChild flag that addChildNode sets. Lookups take the whole query path plus the
 * index of the level this node's children should match, and recurse into children with that index
 * raised by one. At each level a wildcard child matches any query key, and a query key equal to
 * wildcardDimKey matches every concrete child. matchChild streams batches of matches to a
 * consumer, getNestChildEx returns lists, and containNestChild only answers whether some path
 * exists.
 */
package kd.fi.bd.model.muldims;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class AbstractDimTreeNode<K, NODE extends AbstractDimTreeNode<K, NODE>> implements Serializable {
    // region field
    protected K key;
    protected final K wildcardDimKey;
    protected Map<K, NODE> childNodes;
    protected NODE wildcardNode;
    /**
     * Set to true by addChildNode and not reset by clear or the setters; the match methods skip
     * this node's children entirely while it is false and no wildcard child exists.
     */
    protected boolean hasChild;
    // endregion

    // region constructor

    public AbstractDimTreeNode(K nodeKey, K wildcardDimKey){
        this.key = nodeKey;
        this.wildcardDimKey = wildcardDimKey;
        this.childNodes = new HashMap<>(4);
        hasChild = false;
    }
    // endregion

    // region gener method

    @Override
    public String toString() {
        return "AbstractDimTreeNode{" +
                "key=" + key +
                ", wildcardNode=" + wildcardNode +
                ", childNodes=" + childNodes +
                '}';
    }

    // region gener method
    public int addChilds(NODE... childs){
        // Adds each element as a concrete child keyed by its own key; the count equals the array
        // length, since it rises for every element whether or not addChildNode stored it.
        if (childs != null && childs.length > 0){
            int addCnt = 0;
            for (NODE node : childs) {
                addChildNode(node, false);
                addCnt++;
            }
            return addCnt;
        }

        return 0;
    }
    /**
     * A concrete child replaces any earlier child with the same key, and a wildcard child replaces
     * the previous wildcard child; a null child changes nothing and is returned as is.
     */
    public NODE addChildNode(NODE childNode, boolean asWildcardNode){
        if (childNode != null){
            if(asWildcardNode){
                this.wildcardNode = childNode;
            }else{
                childNodes.put(childNode.getKey(), childNode);
            }
            this.hasChild = true;
        }
        return childNode;
    }

    public boolean containChild(K key){
        // True for every key once a wildcard child exists.
        return wildcardNode != null || childNodes.containsKey(key);
    }

    public void clear(){
        // Empties only the concrete map; the wildcard child and the hasChild flag stay as they
        // were.
        this.childNodes.clear();
    }

    public boolean hasChild(){
        return this.hasChild;
    }
    // endregion

    public NODE getChild(K nodeKey, boolean asWildcardNode){
        // When asWildcardNode is true nodeKey is ignored and the wildcard slot is returned,
        // possibly null.
        return asWildcardNode ? this.wildcardNode : this.childNodes.get(nodeKey);
    }

    // region method
    public List<NODE> getNestChild(K... nodePath){
        // Starts at level 0, so nodePath[0] is matched against this node's children, not against
        // this node's own key.
        List<NODE> foundList = new LinkedList<>();
        matchChild((foundNodes) -> {
            foundList.addAll(foundNodes);
        }, 0, nodePath);
        return foundList;
    }

    public List<NODE> getNestChildEx(int currentLevel, K... nodePath){
        List<NODE> foundList = new LinkedList<>();
        int pathLength;
        // currentLevel must also be below nodePath.length, otherwise reading
        // nodePath[currentLevel] throws.
        if (nodePath == null || currentLevel < 0 || (pathLength = nodePath.length) <= 0){
            return foundList;
        }

        // Example with a path of length 3: at level 1 there is a next level, so matches recurse;
        // at level 2 this is the last level and the matching children themselves are added.
        boolean hasNextLevel = (pathLength - currentLevel) > 1;
        K currentLevelDimKey = nodePath[currentLevel];
        if (this.wildcardNode != null || hasChild){
            if (this.wildcardNode != null){
                if(hasNextLevel){
                    foundList.addAll(this.wildcardNode.getNestChildEx(currentLevel + 1, nodePath));
                }else{
                    foundList.add(this.wildcardNode);
                }
            }

            // 如果当前层的通配符也是通配符: 当前层已经全匹配了（子node不是通配符），只需要看下有没有下一层

            if (this.wildcardDimKey.equals(currentLevelDimKey)){
                if(hasNextLevel){
                    for (NODE childNode : this.childNodes.values()) {
                        foundList.addAll(childNode.getNestChildEx(currentLevel + 1, nodePath));
                    }
                }else{
                    foundList.addAll(this.childNodes.values());
                }
            }else{
                // else 当前层是组合key，同时子node也要有全匹配和通配符两种可能
                NODE childNode ;
                if ((childNode = this.childNodes.get(currentLevelDimKey)) != null){
                    if(hasNextLevel){
                        foundList.addAll(childNode.getNestChildEx(currentLevel + 1, nodePath));
                    }else{
                        foundList.add(childNode);
                    }
                }
            }
        }
        return foundList;
    }

    /**
     * Same walk as getNestChildEx, but each branch that reaches the last level calls the consumer
     * once instead of building a list, so one query can call it several times or not at all.
     */
    public void matchChild(Consumer<Collection<NODE>> matchProceesor, int currentLevel, K... nodePath){
        int pathLength;
        if (nodePath == null || currentLevel < 0 || (pathLength = nodePath.length) <= 0){
            return;
        }

        boolean hasNextLevel = (pathLength - currentLevel) > 1;
        K currentLevelDimKey = nodePath[currentLevel];
        if (this.wildcardNode != null || hasChild){
            if (this.wildcardNode != null){
                if(hasNextLevel){
                    this.wildcardNode.matchChild(matchProceesor, currentLevel + 1, nodePath);
                }else{
                    matchProceesor.accept(Collections.singletonList(this.wildcardNode));
                }
            }

            // 如果当前层的通配符也是通配符: 当前层已经全匹配了（子node不是通配符），只需要看下有没有下一层

            if (this.wildcardDimKey.equals(currentLevelDimKey)){
                if(hasNextLevel){
                    for (NODE childNode : this.childNodes.values()) {
                        childNode.matchChild(matchProceesor, currentLevel + 1, nodePath);
                    }
                }else{
                    // Hands the map's live values view to the consumer rather than a copy.
                    matchProceesor.accept(this.childNodes.values());
                }
            }else{
                // else 当前层是组合key，同时子node也要有全匹配和通配符两种可能
                NODE childNode ;
                if ((childNode = this.childNodes.get(currentLevelDimKey)) != null){
                    if(hasNextLevel){
                        childNode.matchChild(matchProceesor, currentLevel + 1, nodePath);
                    }else{
                        matchProceesor.accept(Collections.singletonList(childNode));
                    }
                }
            }
        }
    }

    public boolean containNestChild(K... nodePath){
        return containNestChild(Arrays.asList(nodePath));
    }
    public boolean containNestChild(List<K> nodePath) {
        int pathLength;
        if (nodePath == null || (pathLength = nodePath.size()) <= 0){
            return false;
        }

        // Unlike matchChild, a query wildcard key gets no special treatment here: it is looked up
        // literally in the concrete map.
        if (this.wildcardNode != null || hasChild){

            K currentLevelDimKey = nodePath.get(0);
            List<K> childNodePath = pathLength > 1 ? nodePath.subList(1, nodePath.size()) : null;

            // 如果当前层的通配符也是通配符: 当前层就匹配了（子node不是通配符），剩下的只需要看下有没有就行了

            NODE childNode ;
            // When a wildcard child exists the answer comes from it alone and concrete children
            // are not checked; a one-element path is then true without looking at its key.
            if (this.wildcardNode != null){
                return childNodePath != null ? this.wildcardNode.containNestChild(childNodePath) : true;
            }else if ((childNode = this.childNodes.get(currentLevelDimKey)) != null){
                return childNodePath != null ? childNode.containNestChild(childNodePath) : true;
            }
        }
        return false;
    }
    // endregion
    // endregion

    // region bean
    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    /**
     * Returns the live map, so changes made through it bypass addChildNode and do not set
     * hasChild.
     */
    public Map<K, ? extends AbstractDimTreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(Map<K, NODE> childNodes) {
        this.childNodes = childNodes;
    }

    public NODE getWildcardNode() {
        return wildcardNode;
    }

    public void setWildcardNode(NODE wildcardNode) {
        this.wildcardNode = wildcardNode;
    }
    // endregion
}
