// Stand-in for the host platform's ClosedCallBackEvent.
package kd.bos.form.events;

public class ClosedCallBackEvent {
}
