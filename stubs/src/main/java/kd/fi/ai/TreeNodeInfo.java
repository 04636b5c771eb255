// Stand-in for another finance module: tree position of one base data row (leaf flag, master id, parent id).
package kd.fi.ai;

public class TreeNodeInfo {

    private boolean leaf;
    private Long masterid;
    private Long parentid;

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public void setMasterid(Long masterid) {
        this.masterid = masterid;
    }

    public void setParentid(Long parentid) {
        this.parentid = parentid;
    }
}
