/*
 * Serializable pair of primitive master ids. The no-argument constructor leaves both at 0. The
 * two-argument constructor takes the new id first and the old id second, so argument order
 * matters.
 */
package kd.fi.bd.acctbalance;

import java.io.Serializable;

/**
 * One account master-id pair: the new master id and the old one it replaces.
 */
public class MasterIdNewAndOld implements Serializable {
    private static final long serialVersionUID = 1L;
    private long newMasterId;
    private long oldMasterId;

    public MasterIdNewAndOld() {
    }

    public MasterIdNewAndOld(long newMasterId, long oldMasterId) {
        this.newMasterId = newMasterId;
        this.oldMasterId = oldMasterId;
    }

    public long getNewMasterId() {
        return newMasterId;
    }

    public void setNewMasterId(long newMasterId) {
        this.newMasterId = newMasterId;
    }

    public long getOldMasterId() {
        return oldMasterId;
    }

    public void setOldMasterId(long oldMasterId) {
        this.oldMasterId = oldMasterId;
    }
}
