// Stand-in for the host platform's BeforeF7SelectEvent.
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {
}
