/*
 * Tracks, for one organization, every cash flow item number and the ids of that item's versions,
 * keyed by number. Records are made by getOrNewCfInfo. A record's setLatestVersionId replaces the
 * latest id and also adds it to the version set, so earlier latest ids stay listed. The getters
 * read the map as numbers, latest ids or the union of all version ids, and getLogStr prints the
 * org id followed by the number-to-latest-id map.
 */
package kd.fi.bd.vo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 存放组织下所有现金流量项目
 * 内部类存放现金流量项目版本id
 */
public class OrgCfitemOwnershipVO {
    private long orgId;

    public static class CfItemInfo{
        private String number;
        private long latestVersionId;

        private Set<Long> versionIds = new HashSet<>(2);

        /**
         * Leaves latestVersionId at 0 and the version set empty until setLatestVersionId runs;
         * until then getLatestCfIds includes 0 for this record.
         */
        public CfItemInfo(String number) {
            this.number = number;
        }

        public CfItemInfo(String number, long latestVersionId) {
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

        /**
         * Replaces the whole set; later setLatestVersionId calls add into the new set.
         */
        public void setVersionIds(Set<Long> versionIds) {
            this.versionIds = versionIds;
        }
    }

    private Map<String, CfItemInfo> cfInfos = new HashMap<>(2);


    public OrgCfitemOwnershipVO(long orgId) {
        this.orgId = orgId;
    }

    /**
     * Creates a record only for a number not yet present, so repeat calls for the same number
     * return the same object.
     */
    public CfItemInfo getOrNewCfInfo(String cfNumber) {
        cfInfos.computeIfAbsent(cfNumber,number->new CfItemInfo(number));
        return cfInfos.get(cfNumber);
    }

    /**
     * Keeps the passed map itself, so the caller and this object share its entries.
     */
    public OrgCfitemOwnershipVO(long orgId, Map<String, CfItemInfo> cfInfos) {
        this.orgId = orgId;
        this.cfInfos = cfInfos;
    }


    /**
     * Returns the map's live key set, which reflects later additions.
     */
    public Set<String> getAllCfNums() {
        return this.cfInfos.keySet();
    }

    /**
     * Builds a new map on each call. The keys come from this map's keys, so Collectors.toMap never
     * sees a duplicate.
     */
    public Map<String,Long> getNumberLatestCfId() {
        return cfInfos.entrySet().stream().collect(Collectors.toMap(x->x.getKey(),x-> x.getValue().getLatestVersionId()));
    }

    public Set<Long> getLatestCfIds() {
        return cfInfos.values().stream().map(CfItemInfo::getLatestVersionId).collect(Collectors.toSet());
    }

    /**
     * Example: versions {10, 12} on one item and {20} on another give 10, 12 and 20.
     */
    public Set<Long> getAllCfIds() {
        return cfInfos.values().stream().flatMap(x->x.getVersionIds().stream()).collect(Collectors.toSet());
    }

    public String getLogStr(){
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(orgId);
        logBuilder.append("[");
        logBuilder.append(getNumberLatestCfId().toString());
        logBuilder.append("]");
        return logBuilder.toString();
    }



}
