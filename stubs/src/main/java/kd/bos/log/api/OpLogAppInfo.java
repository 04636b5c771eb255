// Stand-in for the host platform's OpLogAppInfo.
package kd.bos.log.api;

public class OpLogAppInfo {
}
