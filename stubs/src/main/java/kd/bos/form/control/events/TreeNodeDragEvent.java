// Stand-in for the host platform's TreeNodeDragEvent.
package kd.bos.form.control.events;

public class TreeNodeDragEvent {
}
