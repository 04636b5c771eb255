// Stand-in for the host platform's AbstractOperationServicePlugIn.
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
}
