// Stand-in for the host platform: licence checks; they always refuse and nothing turns them on.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult("{\"formId\":\"bos_license_refused\",\"caption\":\"No licence for " + groupNumber + "\"}");
    }

    /** No licence mode is in force. */
    public static int getModeType() {
        return 0;
    }
}
