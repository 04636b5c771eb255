// Stand-in for the host platform's AppMetadataCache.
package kd.bos.entity;

public class AppMetadataCache {
}
