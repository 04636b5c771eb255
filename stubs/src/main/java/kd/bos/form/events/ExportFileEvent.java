// Stand-in for the host platform's ExportFileEvent.
package kd.bos.form.events;

public class ExportFileEvent {
}
