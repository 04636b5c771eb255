// Stand-in for the host platform's DeleteServiceHelper.
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {
}
