// Stand-in for the host platform's TreeNodeEvent.
package kd.bos.form.control.events;

public class TreeNodeEvent {
}
