/*
 * Holds an account table id and the selected orgs, and on construction maps each selected org to
 * its nearest superior in org view "10" that is enabled and not frozen. The climb uses ParentVO
 * records: each round fetches the direct superiors of every unresolved record's current org, then
 * either fixes the parent or moves the current org up past an invalid superior. Rounds repeat
 * until every record has a parent, and the constructor fails if that takes too many rounds.
 */
package kd.fi.bd.accounthealth;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CheckContext {
    private Long accountTableId;
    /**
     * Selected org id to its nearest valid superior id, or 0 when the climb reached an org with no
     * superior.
     */
    Map<Long, Long> orgParentMap;

    private Set<Long> selectOrgs;

    /**
     * A null or empty org set throws before any query; otherwise the parent map is built right
     * away, so construction queries the database.
     */
    public CheckContext(long accountTableId, Set<Long> selectOrgs) {
        this.accountTableId = accountTableId;
        if (CollectionUtils.isEmpty(selectOrgs)) {
            throw new KDBizException("");
        }
        this.selectOrgs = selectOrgs;
        orgParentMap = getValidSuperiorOrg();
    }

    /**
     * originOrgId stays fixed as the result key, curOrgId moves up past invalid superiors, and
     * parentId stays -1 until resolved.
     */
    private static class ParentVO {
        private long originOrgId;
        private long curOrgId;
        private long parentId;

        public ParentVO(long originOrgId, long curOrgId, long parentId) {
            this.originOrgId = originOrgId;
            this.curOrgId = curOrgId;
            this.parentId = parentId;
        }

        public long getOriginOrgId() {
            return originOrgId;
        }

        public long getCurOrgId() {
            return curOrgId;
        }

        public long getParentId() {
            return parentId;
        }

        public void setCurOrgId(long curOrgId) {
            this.curOrgId = curOrgId;
        }

        public void setParentId(long parentId) {
            this.parentId = parentId;
        }
    }

    private Map<Long, Long> getValidSuperiorOrg() {
        Set<ParentVO> pVos = selectOrgs.stream().map(x -> new ParentVO(x, x, -1L)).collect(Collectors.toSet());
        // index is compared before it is incremented, so the exception is thrown in round 1002.
        int maxCycle = 1000;
        int index = 0;
        Set<ParentVO> notFoundParents = pVos;
        while (!notFoundParents.isEmpty()) {
            findValidParent(notFoundParents);
            // Records with parentId of 0 or more are resolved and leave the loop.
            notFoundParents = notFoundParents.stream().filter(x -> x.getParentId() < 0).collect(Collectors.toSet());
            if (index++ > maxCycle) {
                throw new KDBizException(ResManager.loadKDString("递归查找上级组织异常，可能是组织层级不正确。", "CheckContext_0",
                        "fi-bd-common", new Object[0]));
            }
        }
        return pVos.stream().collect(Collectors.toMap(ParentVO::getOriginOrgId, ParentVO::getParentId));
    }

    private void findValidParent(Collection<ParentVO> vos) {

        // Only the current orgs are asked for, so a record moved up is checked from its new
        // position.
        Map<Long, Long> parentPairs = OrgUnitServiceHelper.getDirectSuperiorOrg("10", vos.stream().map(ParentVO::getCurOrgId).collect(Collectors.toList()));

        QFilter filter = new QFilter("org", "in", parentPairs.values());
        filter.and(new QFilter("view", "=", Long.parseLong("10")));
        DataSet ds = QueryServiceHelper.queryDataSet("", "bos_org_structure", "isfreeze,org.enable enable, org.id orgid", filter.toArray(), null);
        Set<Long> invalidParents = new HashSet<>(8);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                boolean enable = row.getBoolean("enable");
                boolean isFreeze = row.getBoolean("isfreeze");
                // An enabled, unfrozen superior is valid; every other returned org is invalid.
                if (enable && !isFreeze) continue;
                invalidParents.add(row.getLong("orgid"));
            }
        } finally {
            ds.close();
        }

        for (ParentVO vo : vos) {
            // An org with no direct superior in the returned map (the root) takes parent 0, which
            // ends its climb.
            long pId = parentPairs.getOrDefault(vo.getCurOrgId(), 0L);
            // Example: org 100 has superior 200, which is frozen, so curOrgId becomes 200 and
            // parentId stays -1. Next round, 200's superior 300 is valid, so parentId becomes 300
            // and the map holds 100 to 300.
            if (!invalidParents.contains(pId)) {
                vo.setParentId(pId);
            } else {
                vo.setCurOrgId(pId);
            }
        }
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Map<Long, Long> getOrgParentMap() {
        return orgParentMap;
    }

    public Set<Long> getSelectOrgs() {
        return selectOrgs;
    }
}
