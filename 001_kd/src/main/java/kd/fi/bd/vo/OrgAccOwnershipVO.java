/*
 * Collects, for one organization, each account number it holds and the version ids seen for that
 * account. getOrNewAccInfo creates a number's record on first request. Setting a record's latest
 * version also adds it to that record's version set, so the set keeps every latest id ever set.
 * The getters read the map as numbers, latest ids or all ids, and getLogStr prints the org id
 * followed by the number-to-latest-id map.
 */
package kd.fi.bd.vo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *存放组织下所有科目
 *内部类存放科目版本id
 */
public class OrgAccOwnershipVO {
    private long orgId;

    public static class AccInfo{
        private String number;
        private long latestVersionId;

        private Set<Long> versionIds = new HashSet<>(2);

        public AccInfo(String number) {
            this.number = number;
        }

        /**
         * Counts the given id as both the latest and the first known version. The one-argument
         * constructor instead leaves latest at 0 and the set empty.
         */
        public AccInfo(String number, long latestVersionId) {
            this.number = number;
            this.latestVersionId = latestVersionId;
            this.versionIds.add(this.latestVersionId);
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public long getLatestVersionId() {
            return latestVersionId;
        }

        public void setLatestVersionId(long latestVersionId) {
            this.latestVersionId = latestVersionId;
            this.versionIds.add(latestVersionId);
        }

        public Set<Long> getVersionIds() {
            return versionIds;
        }

        public void setVersionIds(Set<Long> versionIds) {
            this.versionIds = versionIds;
        }
    }

    private Map<String,AccInfo> accInfos = new HashMap<>(2);


    public OrgAccOwnershipVO(long orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the stored record, creating one with latest id 0 if absent. Repeat calls for the
     * same number return the same object.
     */
    public AccInfo getOrNewAccInfo(String accNumber) {
        accInfos.computeIfAbsent(accNumber,number->new AccInfo(number));
        return accInfos.get(accNumber);
    }

    /**
     * Stores the passed map itself, so this object and the caller share its entries.
     */
    public OrgAccOwnershipVO(long orgId, Map<String, AccInfo> accInfos) {
        this.orgId = orgId;
        this.accInfos = accInfos;
    }


    public Set<String> getAllAccNums() {
        return this.accInfos.keySet();
    }

    public Map<String,Long> getNumberLatestAccId() {
        return accInfos.entrySet().stream().collect(Collectors.toMap(x->x.getKey(),x-> x.getValue().getLatestVersionId()));
    }

    public Set<Long> getLatestAccIds() {
        return accInfos.values().stream().map(AccInfo::getLatestVersionId).collect(Collectors.toSet());
    }

    /**
     * Example: setLatestVersionId(10) then setLatestVersionId(12) gives latest 12 with versions
     * {10, 12}; getLatestAccIds then yields 12, while this yields 10 and 12.
     */
    public Set<Long> getAllAccIds() {
       return accInfos.values().stream().flatMap(x->x.getVersionIds().stream()).collect(Collectors.toSet());
    }

    public String getLogStr(){
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(orgId);
        logBuilder.append("[");
        logBuilder.append(getNumberLatestAccId().toString());
        logBuilder.append("]");
        return logBuilder.toString();
    }



}
