/*
 * Holds one organization's account tree, whose nodes are keyed by account number, plus a
 * number-to-node map for direct lookup. The map is null until refresh() runs. It must be rebuilt
 * with refresh() after nodes are added or the root changes, or lookups will miss the new nodes.
 */
package kd.fi.bd.checktools.account.check.checkprop;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BiTreeNode;

/**
 * AccountNodeWrap
 * <p>
 * description : account node wrapper，wrap the account tree with the quick find by account number . </p>
 */
public class AccountNodeWrap implements Serializable {

    private BiTreeNode<String, DynamicObject> root;

    private Map<String, BiTreeNode<String, DynamicObject>> numberIndex;

    public AccountNodeWrap(BiTreeNode<String, DynamicObject> node){
        this.root = node;
    }

    /**
     * Reads only the index built by the last refresh(). Calling it before any refresh() on a
     * non-null root throws a NullPointerException.
     */
    public BiTreeNode<String, DynamicObject> getByNumber(String number){
        return numberIndex.get(number);
    }

    /**
     * Rebuilds the index with a fresh pre-order walk from the root, and copies each node's parent
     * number into its parent id. When the root is null, the old index is left unchanged.
     */
    public void refresh(){
        if(null != root){
            numberIndex = new HashMap<>();
            root.preTravel(x -> {
                numberIndex.put(x.getId(), x);
                if(null != x.getParent()){
                    x.setParentId(x.getParent().getId());
                }
            });
        }
    }

    public BiTreeNode<String, DynamicObject> getRoot() {
        return root;
    }

    public Map<String, BiTreeNode<String, DynamicObject>> getNumberIndex() {
        return numberIndex;
    }

    public void setRoot(BiTreeNode<String, DynamicObject> root) {
        this.root = root;
    }
}
