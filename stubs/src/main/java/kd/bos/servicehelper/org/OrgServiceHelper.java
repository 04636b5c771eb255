// Stand-in for the host platform's OrgServiceHelper.
package kd.bos.servicehelper.org;

public class OrgServiceHelper {
}
