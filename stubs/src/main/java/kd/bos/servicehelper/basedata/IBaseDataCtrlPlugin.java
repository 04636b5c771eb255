// Stand-in for the host platform: a plug-in of base data control (configured per entity).
package kd.bos.servicehelper.basedata;

public interface IBaseDataCtrlPlugin {
}
