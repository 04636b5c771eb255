// Stand-in for the host platform's AssistantDataServiceHelper.
package kd.bos.servicehelper.basedata;

public class AssistantDataServiceHelper {
}
