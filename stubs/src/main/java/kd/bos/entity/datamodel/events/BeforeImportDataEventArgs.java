// Stand-in for the host platform's BeforeImportDataEventArgs.
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs {
}
