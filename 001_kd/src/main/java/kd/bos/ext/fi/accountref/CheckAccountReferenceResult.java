/*
 * Mutable holder filled in by whoever checks a reference. Both collections start empty with room
 * for 8 entries. The getters return the live collections, so callers can add to them in place, and
 * the setters swap in a caller's own collection.
 */
package kd.bos.ext.fi.accountref;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一个引用（科目表对照或科目映射）中被引用的科目，及其原科目到新科目的对照
 */
public class CheckAccountReferenceResult {
    private Set<Long> referencedAccountSet = new HashSet<>(8);
    /**
     * Keys are old account ids; each value is the new account id that replaces that key.
     */
    private Map<Long, Long> oldToNewAccounMappingMap = new HashMap<>(8);

    public Set<Long> getReferencedAccountSet() {
        return referencedAccountSet;
    }

    public void setReferencedAccountSet(Set<Long> referencedAccountSet) {
        this.referencedAccountSet = referencedAccountSet;
    }

    public Map<Long, Long> getOldToNewAccounMappingMap() {
        return oldToNewAccounMappingMap;
    }

    public void setOldToNewAccounMappingMap(Map<Long, Long> oldToNewAccounMappingMap) {
        this.oldToNewAccounMappingMap = oldToNewAccounMappingMap;
    }

    @Override
    public String toString() {
        return "CheckAccountReferenceResult{referencedAccountSet=" + referencedAccountSet
                + ", oldToNewAccounMappingMap=" + oldToNewAccounMappingMap + '}';
    }
}
