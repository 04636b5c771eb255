// Stand-in for the host platform: a licence check result; here always "not licensed".
package kd.bos.license.api;

public class LicenseCheckResult {

    private final String cancelFormShowParameter;

    public LicenseCheckResult(String cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public Boolean getHasLicense() {
        return Boolean.FALSE;
    }

    /** JSON of the form to show instead of the refused action. */
    public String getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
