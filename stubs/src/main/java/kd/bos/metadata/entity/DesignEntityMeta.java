// Stand-in for the host platform: design metadata of an entity.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignEntityMeta extends AbstractDesignMeta {
}
