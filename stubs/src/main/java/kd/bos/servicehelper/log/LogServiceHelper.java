// Stand-in for the host platform's LogServiceHelper.
package kd.bos.servicehelper.log;

public class LogServiceHelper {
}
