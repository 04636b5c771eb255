// Stand-in for the host platform's PkSnapshotSet.
package kd.bos.dataentity.entity;

public class PkSnapshotSet {
}
