// Stand-in for the host platform's IBaseDataCtrlPlugin.
package kd.bos.servicehelper.basedata;

public class IBaseDataCtrlPlugin {
}
