// Stand-in for the host platform: org structure queries answered from the "bos_org_structure" data (org, parent, view), "bos_org" names and "bos_org_orgrelation".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The root of view "10" (0 when the structure has none). */
    public static long getRootOrgId() {
        Long root = findRoot(parents("10"));
        return root == null ? 0L : root;
    }

    /** 1 (single-org mode) when the structure holds one org, else 0. */
    public static int getOrgmanageMode() {
        Set<Long> orgs = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[0])) {
            orgs.add(toLong(row.get("org")));
        }
        return orgs.size() == 1 ? 1 : 0;
    }

    public static String getOrgStructureSortFields() {
        return "longnumber";
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return subordinates(parents(viewNumber), orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(String.valueOf(viewId), orgIds, includeSelf);
    }

    /** Nearest superior first, up to the root. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return superiors(parents(viewNumber), orgId);
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = parents(viewNumber);
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, superiors(parents, orgId));
        }
        return result;
    }

    /** The direct superior (empty for a root). */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> result = new ArrayList<>();
        Long parent = parents(viewNumber).get(orgId);
        if (parent != null && parent != 0L) {
            result.add(parent);
        }
        return result;
    }

    /** The direct superior of each org of the view; 0 for a root, none for an org not in the view. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = parents(viewNumber);
        Map<Long, Long> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Long parent = parents.get(orgId);
            if (parent != null) {
                result.put(orgId, parent);
            }
        }
        return result;
    }

    /** The orgs the org relates to from one view type to another ("bos_org_orgrelation": fromorg, toorg, typerelation.fromtype/totype). */
    public static List<Long> getAllToOrg(String fromViewNumber, String toViewNumber, Long orgId) {
        return relatedOrgs(Collections.singletonList(orgId), new QFilter("typerelation.fromtype", "=", fromViewNumber)
                .and("typerelation.totype", "=", toViewNumber));
    }

    /** The admin orgs (view type "01") the orgs relate to in "bos_org_orgrelation", after the orgs themselves when includeSelf. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>(includeSelf ? orgIds : Collections.<Long>emptyList());
        result.addAll(relatedOrgs(orgIds, new QFilter("typerelation.totype", "=", "01")));
        return result;
    }

    private static List<Long> relatedOrgs(List<Long> orgIds, QFilter typeFilter) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_orgrelation", "toorg",
                new QFilter[] {new QFilter("fromorg", "in", orgIds), typeFilter})) {
            result.add(toLong(row.get("toorg")));
        }
        return result;
    }

    /**
     * onlyEnable is ignored in this stub, so every org in the view's structure rows is returned,
     * disabled ones included, while the platform returns only enabled orgs when onlyEnable is
     * true.
     */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean onlyEnable) {
        return new ArrayList<>(parents(viewNumber).keySet());
    }

    public static List<Long> getAllOrgByViewId(long viewId, boolean onlyEnable) {
        return getAllOrgByViewNumber(String.valueOf(viewId), onlyEnable);
    }

    /** Node of the given org (or of the view's root when no org is given); null when there is none. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        Map<Long, Long> parents = parents(viewOf(param));
        Long rootId = param.getId() != null ? param.getId() : findRoot(parents);
        return rootId == null ? null : buildNodes(parents, rootId).get(rootId);
    }

    /** Every org below the start org, each node carrying its direct children. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, Long> parents = parents(viewOf(param));
        Long rootId = param.getId() != null ? param.getId() : findRoot(parents);
        List<TreeNode> result = new ArrayList<>();
        if (rootId == null) {
            return result;
        }
        Map<Long, TreeNode> nodes = buildNodes(parents, rootId);
        for (Long orgId : subordinates(parents, Collections.singletonList(rootId), false)) {
            result.add(nodes.get(orgId));
        }
        return result;
    }

    private static String viewOf(OrgTreeParam param) {
        return param.getOrgViewNumber() != null ? param.getOrgViewNumber() : String.valueOf(param.getOrgViewId());
    }

    /** org id -> parent org id (0 for a root) of the structure rows of one view. */
    static Map<Long, Long> parents(String viewNumber) {
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent,view", new QFilter[0])) {
            if (isView(row.get("view"), viewNumber)) {
                parents.put(toLong(row.get("org")), toLong(row.get("parent")));
            }
        }
        return parents;
    }

    static List<Long> children(Map<Long, Long> parents, long orgId) {
        List<Long> result = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            if (entry.getValue() == orgId && entry.getKey() != orgId) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /** Breadth first, the given orgs first when includeSelf. */
    static List<Long> subordinates(Map<Long, Long> parents, Collection<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        if (includeSelf) {
            result.addAll(level);
        }
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long orgId : level) {
                for (Long child : children(parents, orgId)) {
                    if (result.add(child)) {
                        next.add(child);
                    }
                }
            }
            level = next;
        }
        if (!includeSelf) {
            result.removeAll(orgIds);
        }
        return new ArrayList<>(result);
    }

    static List<Long> superiors(Map<Long, Long> parents, long orgId) {
        List<Long> result = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !result.contains(parent) && parent != orgId) {
            result.add(parent);
            parent = parents.get(parent);
        }
        return result;
    }

    private static Long findRoot(Map<Long, Long> parents) {
        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            if (entry.getValue() == 0L) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Nodes of the start org and all below it (id, parent id, org name); the start node has parent id "". */
    private static Map<Long, TreeNode> buildNodes(Map<Long, Long> parents, long rootId) {
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[0])) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        nodes.put(rootId, new TreeNode("", String.valueOf(rootId), names.get(rootId)));
        for (Long orgId : subordinates(parents, Collections.singletonList(rootId), false)) {
            nodes.put(orgId, new TreeNode(String.valueOf(parents.get(orgId)), String.valueOf(orgId), names.get(orgId)));
        }
        for (Map.Entry<Long, TreeNode> entry : nodes.entrySet()) {
            List<TreeNode> childNodes = new ArrayList<>();
            for (Long child : children(parents, entry.getKey())) {
                childNodes.add(nodes.get(child));
            }
            entry.getValue().setChildren(childNodes.isEmpty() ? null : childNodes);
        }
        return nodes;
    }

    private static boolean isView(Object view, String viewNumber) {
        if (view instanceof DynamicObject) {
            DynamicObject v = (DynamicObject) view;
            return viewNumber.equals(v.getString("number")) || viewNumber.equals(String.valueOf(v.getPkValue()));
        }
        return viewNumber.equals(String.valueOf(toLong(view)));
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }
}
