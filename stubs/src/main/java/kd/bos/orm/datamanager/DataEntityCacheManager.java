// Stand-in for the host platform's DataEntityCacheManager.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
}
