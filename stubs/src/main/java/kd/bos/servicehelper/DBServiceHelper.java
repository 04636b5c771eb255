// Stand-in for the host platform's DBServiceHelper.
package kd.bos.servicehelper;

public class DBServiceHelper {
}
