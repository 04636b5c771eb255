// Stand-in for the host platform's QueryServiceHelper.
package kd.bos.servicehelper;

public class QueryServiceHelper {
}
