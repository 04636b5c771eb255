// Stand-in for the host platform's OperationStatus.
package kd.bos.bill;

public class OperationStatus {
}
