// Stand-in for the host platform's HyperLinkClickEvent.
package kd.bos.form.events;

public class HyperLinkClickEvent {
}
