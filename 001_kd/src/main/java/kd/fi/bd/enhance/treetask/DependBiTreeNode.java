/*
 * Tree node with a set of prerequisite nodes that must run first, a schedule sequence kept as a
 * node property, and a proxy node reference.
 */
package kd.fi.bd.enhance.treetask;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

import kd.fi.bd.util.BiTreeNode;

/**
 * 支持树依赖的树节点
 */
public class DependBiTreeNode<T extends Serializable> extends BiTreeNode<String, T> {
    private static final String PROP_SCHEDULE_SEQ = "_scheduleseq";

    public DependBiTreeNode(String id, T data) {
        super(id, data);
        // Starts empty, so a node never given dependencies passes the executor's emptiness check.
        this.dependencies = new HashSet<>(8);
    }

    private Collection<DependBiTreeNode<T>> dependencies;

    /**
     * 节点间的依赖关系 依赖的节点是需要先执行的节点
     */
    public Collection<DependBiTreeNode<T>> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Collection<DependBiTreeNode<T>> dependencies) {
        this.dependencies = dependencies;
    }

    public void setScheduleSeq(int seq){
        setPropValue(PROP_SCHEDULE_SEQ, seq);
    }

    public int getScheduleSeq(){
        // Assumes setScheduleSeq ran first; the stored value is unboxed directly.
        return (int)getPropValue(PROP_SCHEDULE_SEQ);
    }

    private DependBiTreeNode<T> proxyNode;

    public DependBiTreeNode<T> getProxyNode() {
        return proxyNode;
    }

    public void setProxyNode(DependBiTreeNode<T> proxyNode) {
        this.proxyNode = proxyNode;
    }
}
