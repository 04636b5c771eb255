// Stand-in for the host platform's BaseDataCtrlCache.
package kd.bos.basedata.cache;

public class BaseDataCtrlCache {
}
