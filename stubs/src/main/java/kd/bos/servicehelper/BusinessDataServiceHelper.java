// Stand-in for the host platform's BusinessDataServiceHelper.
package kd.bos.servicehelper;

public class BusinessDataServiceHelper {
}
