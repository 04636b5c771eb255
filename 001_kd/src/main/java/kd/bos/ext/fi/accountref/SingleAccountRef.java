/*
 * Maps a set of old account ids onto one new account id. oldAccountId is null until set, and the
 * primitive newAccountId reads 0 until set. The default-value map starts empty and is handed out
 * live by its getter.
 */
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 单个科目的对照：原科目（可多个）、新科目，及各原科目对应的新科目核算维度默认值
 */
public class SingleAccountRef implements Serializable {
    private static final long serialVersionUID = 1L;
    private Set<Long> oldAccountId;
    private long newAccountId;
    private Map<Long, AssGrpDefaultVal> assGrpDefaultVals = new HashMap<>(8);

    public Set<Long> getOldAccountId() {
        return oldAccountId;
    }

    public void setOldAccountId(Set<Long> oldAccountId) {
        this.oldAccountId = oldAccountId;
    }

    public long getNewAccountId() {
        return newAccountId;
    }

    public void setNewAccountId(long newAccountId) {
        this.newAccountId = newAccountId;
    }

    public Map<Long, AssGrpDefaultVal> getAssGrpDefaultVals() {
        return assGrpDefaultVals;
    }

    /**
     * Keyed by old account id, so a second call for the same id replaces the earlier value.
     */
    public void addAssGrpDefaultVals(Long oldAccountId, AssGrpDefaultVal assGrpDefaultVal) {
        assGrpDefaultVals.put(oldAccountId, assGrpDefaultVal);
    }
}
