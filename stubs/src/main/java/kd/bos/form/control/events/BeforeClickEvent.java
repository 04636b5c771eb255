// Stand-in for the host platform's BeforeClickEvent.
package kd.bos.form.control.events;

public class BeforeClickEvent {
}
