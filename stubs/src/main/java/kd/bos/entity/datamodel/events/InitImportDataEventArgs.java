// Stand-in for the host platform's InitImportDataEventArgs.
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs {
}
