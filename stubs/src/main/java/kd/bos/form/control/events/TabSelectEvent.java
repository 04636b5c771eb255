// Stand-in for the host platform's TabSelectEvent.
package kd.bos.form.control.events;

public class TabSelectEvent {
}
