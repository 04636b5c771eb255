// Stand-in for the host platform's AbstractDesignMeta.
package kd.bos.metadata;

public class AbstractDesignMeta {
}
