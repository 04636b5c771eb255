// Stand-in for the host platform's OrgViewServiceHelper.
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {
}
