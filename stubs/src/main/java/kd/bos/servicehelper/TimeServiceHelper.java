// Stand-in for the host platform's TimeServiceHelper.
package kd.bos.servicehelper;

public class TimeServiceHelper {
}
