/*
 * An org tree node keyed by org id that carries that org's account tree.
 */
package kd.fi.bd.checktools.account.check.checkprop;

import kd.fi.bd.util.BiTreeNode;

public class OrgAccountDoubleNode extends BiTreeNode<Long, AccountNodeWrap> {

    public OrgAccountDoubleNode(Long id, AccountNodeWrap data){
        super(id, data);
    }
}
