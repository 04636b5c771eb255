// Stand-in for the host platform's OperationServiceHelper.
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
}
