// Stand-in for the host platform's SaveServiceHelper.
package kd.bos.servicehelper.operation;

public class SaveServiceHelper {
}
