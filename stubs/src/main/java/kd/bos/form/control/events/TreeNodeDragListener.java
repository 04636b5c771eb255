// Stand-in for the host platform's TreeNodeDragListener.
package kd.bos.form.control.events;

public interface TreeNodeDragListener {
}
