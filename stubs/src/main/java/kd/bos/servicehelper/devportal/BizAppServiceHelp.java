// Stand-in for the host platform: business app lookups; no app metadata is known here.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        return null;
    }
}
