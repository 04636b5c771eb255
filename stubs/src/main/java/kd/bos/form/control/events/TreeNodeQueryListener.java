// Stand-in for the host platform: loads the children of a tree node when asked.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    default void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
