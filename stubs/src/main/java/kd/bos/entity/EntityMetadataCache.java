// Stand-in for the host platform's EntityMetadataCache.
package kd.bos.entity;

public class EntityMetadataCache {
}
