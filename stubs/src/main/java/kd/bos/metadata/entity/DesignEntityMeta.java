// Stand-in for the host platform's DesignEntityMeta.
package kd.bos.metadata.entity;

public class DesignEntityMeta {
}
