// Stand-in for the host platform's BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
}
