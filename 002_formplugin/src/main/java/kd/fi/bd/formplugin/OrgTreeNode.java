/*
 * Node of an org tree whose child nodes and account ids are appended, in call order, to lists that
 * code in the package can also read directly.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织树节点：下级组织节点及该组织创建的科目id
 */
class OrgTreeNode {

    private final long id;

    final List<OrgTreeNode> children = new ArrayList<>(8);

    final List<Long> acctIds = new ArrayList<>(8);

    OrgTreeNode(long id) {
        this.id = id;
    }

    long getId() {
        return id;
    }

    void add(OrgTreeNode child) {
        children.add(child);
    }

    void addAcctId(long acctId) {
        acctIds.add(acctId);
    }
}
