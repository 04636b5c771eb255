// Stand-in for the host platform's BeforeClosedEvent.
package kd.bos.form.events;

public class BeforeClosedEvent {
}
