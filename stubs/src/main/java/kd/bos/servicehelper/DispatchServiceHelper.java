// Stand-in for the host platform's DispatchServiceHelper.
package kd.bos.servicehelper;

public class DispatchServiceHelper {
}
