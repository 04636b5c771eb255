// Stand-in for the host platform: primary keys of the entry rows an entity had when loaded, per table.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {

    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
