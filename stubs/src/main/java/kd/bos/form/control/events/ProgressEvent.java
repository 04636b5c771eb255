// Stand-in for the host platform's ProgressEvent.
package kd.bos.form.control.events;

public class ProgressEvent {
}
