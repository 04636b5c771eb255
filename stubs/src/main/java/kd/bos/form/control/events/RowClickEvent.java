// Stand-in for the host platform's RowClickEvent.
package kd.bos.form.control.events;

public class RowClickEvent {
}
