// Stand-in for the host platform's AppLogInfo.
package kd.bos.log.api;

public class AppLogInfo {
}
