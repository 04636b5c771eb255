// Stand-in for the host platform's BizAppServiceHelp.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
}
