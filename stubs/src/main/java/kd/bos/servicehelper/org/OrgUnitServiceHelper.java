// Stand-in for the host platform's OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
}
