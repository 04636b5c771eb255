// Stand-in for the host platform: listens to tree node drags.
package kd.bos.form.control.events;

public interface TreeNodeDragListener {

    default void treeNodeDragged(TreeNodeDragEvent e) {
    }
}
