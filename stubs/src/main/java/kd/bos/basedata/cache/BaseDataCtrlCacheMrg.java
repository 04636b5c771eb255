// Stand-in for the host platform's BaseDataCtrlCacheMrg.
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {
}
