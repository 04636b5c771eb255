/*
 * Node of a tree of account numbers that links to its parent both by number and by node, and to
 * its children by number only. Children sit in a LinkedHashSet, so insertion order is kept and a
 * repeated number is stored once. parent and pnumber stay null until set. toString leaves the
 * parent node out and prints only pnumber.
 */
package kd.fi.bd.assign;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 分配科目编码树节点：科目编码、上级科目编码及下级科目编码
 */
public class AssignAccountNumTreeNode {

    private String number;

    private String pnumber;

    private AssignAccountNumTreeNode parent;

    private Set<String> childNumbers = new LinkedHashSet<>(8);

    public AssignAccountNumTreeNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPnumber() {
        return pnumber;
    }

    public void setPnumber(String pnumber) {
        this.pnumber = pnumber;
    }

    public AssignAccountNumTreeNode getParent() {
        return parent;
    }

    public void setParent(AssignAccountNumTreeNode parent) {
        this.parent = parent;
    }

    public Set<String> getChildNumbers() {
        return childNumbers;
    }

    public void setChildNumbers(Set<String> childNumbers) {
        this.childNumbers = childNumbers;
    }

    @Override
    public String toString() {
        return "AssignAccountNumTreeNode{number='" + number + "', pnumber='" + pnumber + "', childNumbers=" + childNumbers + '}';
    }
}
