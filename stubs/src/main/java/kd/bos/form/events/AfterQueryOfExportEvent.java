// Stand-in for the host platform's AfterQueryOfExportEvent.
package kd.bos.form.events;

public class AfterQueryOfExportEvent {
}
