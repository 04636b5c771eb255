// Stand-in for the host platform's CloneUtils.
package kd.bos.dataentity.entity;

public class CloneUtils {
}
