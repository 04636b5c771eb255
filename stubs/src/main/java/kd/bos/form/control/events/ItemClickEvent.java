// Stand-in for the host platform's ItemClickEvent.
package kd.bos.form.control.events;

public class ItemClickEvent {
}
