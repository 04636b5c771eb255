// Stand-in for the host platform's TreeNodeCheckEvent.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent {
}
