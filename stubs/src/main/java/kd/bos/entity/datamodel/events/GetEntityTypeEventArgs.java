// Stand-in for the host platform's GetEntityTypeEventArgs.
package kd.bos.entity.datamodel.events;

public class GetEntityTypeEventArgs {
}
