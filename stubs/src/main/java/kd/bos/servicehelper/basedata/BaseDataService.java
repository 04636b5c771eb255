// Stand-in for the host platform: base data service instance (use-range filter caches).
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    /** No use-range filters are cached here, so there is nothing to clear. */
    public void clearBaseDataFilterCache(String entityName, Long orgId) {
    }
}
