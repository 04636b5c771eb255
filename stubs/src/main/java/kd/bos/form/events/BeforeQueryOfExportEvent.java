// Stand-in for the host platform's BeforeQueryOfExportEvent.
package kd.bos.form.events;

public class BeforeQueryOfExportEvent {
}
