// Stand-in for the host platform: listens to tree node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    default void treeNodeCheck(TreeNodeCheckEvent e) {
    }
}
