// Stand-in for the host platform's BeforeFilterF7SelectEvent.
package kd.bos.form.field.events;

public class BeforeFilterF7SelectEvent {
}
