// Stand-in for the host platform's QueryImportBasedataEventArgs.
package kd.bos.entity.datamodel.events;

public class QueryImportBasedataEventArgs {
}
