// Stand-in for the host platform's AppInfo.
package kd.bos.entity;

public class AppInfo {
}
