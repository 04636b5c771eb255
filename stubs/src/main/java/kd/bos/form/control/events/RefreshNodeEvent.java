// Stand-in for the host platform's RefreshNodeEvent.
package kd.bos.form.control.events;

public class RefreshNodeEvent {
}
