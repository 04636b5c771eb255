// Stand-in for the host platform's SystemParamServiceHelper.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
}
