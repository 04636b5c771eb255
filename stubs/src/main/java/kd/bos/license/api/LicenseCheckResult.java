// Stand-in for the host platform's LicenseCheckResult.
package kd.bos.license.api;

public class LicenseCheckResult {
}
