// Stand-in for the host platform's TreeNode.
package kd.bos.entity.tree;

public class TreeNode {
}
