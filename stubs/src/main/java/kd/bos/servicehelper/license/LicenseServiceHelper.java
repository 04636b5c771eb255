// Stand-in for the host platform's LicenseServiceHelper.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
}
