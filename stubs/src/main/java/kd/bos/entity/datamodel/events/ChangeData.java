// Stand-in for the host platform's ChangeData.
package kd.bos.entity.datamodel.events;

public class ChangeData {
}
