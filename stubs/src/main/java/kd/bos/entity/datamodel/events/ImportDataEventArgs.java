// Stand-in for the host platform's ImportDataEventArgs.
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}
