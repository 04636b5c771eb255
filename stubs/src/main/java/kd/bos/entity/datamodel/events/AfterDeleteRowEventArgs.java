// Stand-in for the host platform's AfterDeleteRowEventArgs.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
