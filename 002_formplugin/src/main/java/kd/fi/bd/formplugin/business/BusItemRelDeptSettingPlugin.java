/*
 * Lets a user link one or more business items to departments picked from an organization tree,
 * then saves those links. When the form opens, the item ids and a root org come from the show
 * parameters, and the item ids are kept in the page cache. The tree is then built, departments
 * already linked are checked, and those departments seed the "orgrelate" entry. Adding copies
 * checked tree nodes that are not yet in the entry. Saving first expands the items to all their
 * descendants, then deletes their existing links and bulk-inserts every item–department pair in
 * one transaction, and finally writes an operation log.
 */
package kd.fi.bd.formplugin.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.BusinessItemUtils;
import kd.fi.bd.util.ObjectCloneUtils;

/**
 * 业务类型关联部门设置
 */
public class BusItemRelDeptSettingPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(BusItemRelDeptSettingPlugin.class);
    private static final String ORGTREE = "tree_allorg";
    private static final String ORGREL = "orgrelate";
    private static final String ORG = "bos_org";// 组织单元
    private static final String ORGSTRUCTURE = "bos_org_structure";// 组织结构
    /**
     * Number of rows sent per batch insert, and also the largest id block requested from
     * DB.genLongIds at once.
     */
    private static final int BATCH_INSERT_COUNT = 100000;
    /**
     * Used as the algorithm key for the descendant query during save.
     */
    private static final String ALGO = BusItemRelDeptSettingPlugin.class.getName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks go to itemClick (save and cancel); clicks on the two buttons go to click.
        this.addItemClickListeners("toolbar");
        this.addClickListeners("btn_add","btn_del");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // "busitems" holds item ids as strings and must be present, or the stream below throws. It
        // is cached as Base64 so saveBusItemRelDept can read it back on a later request.
        List<String>  busItems=(List<String>) showParameter.getCustomParam("busitems");
        this.getPageCache().put("busItems", SerializationUtils.serializeToBase64(busItems));
        List<Long> busItemPks  = busItems.stream().map(item->Long.parseLong(item)).collect(Collectors.toList());
        String busitemLabel = BusinessItemUtils.fillBusItemLabel(busItemPks);
        Label busitemslabel = (Label)this.getControl("busitemslabel");
        busitemslabel.setText(busitemLabel);

        String org =(String) showParameter.getCustomParam("org");
        TreeView orgTree = (TreeView)this.getControl(ORGTREE);
        // The tree must be filled before checkRelDepts runs, because that method checks existing
        // nodes. The returned subordinate org ids also limit which existing links are looked up.
        List<Long>  orgList = createTreeNew(org,orgTree);
        Set<Long> relDeptIds = checkRelDepts(orgList,orgTree,busItemPks);
        orgTree.expand(org);
        // The ids that were just checked in the tree also become the initial entry rows, so tree
        // and entry start out consistent.
        this.fillOrgRelatedEntry(relDeptIds);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btn_add":
                this.addRelDept();
                break;
            case "btn_del":
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                this.saveBusItemRelDept();
                break;
            case "bar_cancel":
                this.getView().close();
                break;
        }
    }

    /**
     * Reads the distinct relorg ids from bd_busitemreldept for any of the given items within the
     * given orgs. It checks those tree nodes and returns the ids; an empty result leaves the tree
     * unchecked.
     */
    private Set<Long> checkRelDepts(List<Long> orgList,TreeView orgTree,List<Long> busItems){
        QFilter filter = new QFilter("businessitem.id","in",busItems);
        filter.and(new QFilter("relorg.id","in",orgList));
        Set<Long> relDeptIds = new HashSet<>();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("checkRelDepts",
                "bd_busitemreldept",
                "relorg",
                new QFilter[]{filter}, null);
            DataSet distinct = dataSet.distinct();) {
            while (distinct.hasNext()) {
                Row next =  distinct.next();
                Long relOrgId = next.getLong("relorg");
                relDeptIds.add(relOrgId);
            }
        }

        if (relDeptIds.size() > 0) {
            // Checking matches nodes by id only, so the parent and text of each TreeNode are left
            // null. Child nodes are not cascaded.
            orgTree.checkNodesWithoutChild(relDeptIds.stream().map(p->new TreeNode(null,String.valueOf(p), null)).collect(Collectors.toList()));
        }

        return relDeptIds;
    }

    /**
     * Builds the root nodes from the admin-org relation of the given org plus that org itself. It
     * then adds as child nodes, keyed by parent id, every subordinate org under view 1 that is
     * enabled, not frozen, and not a root. Returns the list from getAllSubordinateOrgs.
     */
    private List<Long> createTreeNew(String orgId, TreeView orgTree){
        List<Long> orgList = new ArrayList<>();
        orgList.add(Long.parseLong(orgId));
        List<Long> rootOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgList, true);
        // Adding the org guarantees it is a root. Any duplicate id collapses because loadFromCache
        // returns a map keyed by id.
        rootOrgs.add(Long.parseLong(orgId));
        //构建根节点
        Map<Object,DynamicObject> rootOrgDyms = BusinessDataServiceHelper.loadFromCache(rootOrgs.toArray(),ORG);
        List<TreeNode> nodes = new ArrayList<>();
        rootOrgDyms.forEach((id,rootOrgDym)->{
            TreeNode node = new TreeNode();
            node.setId(id.toString());
            node.setText(rootOrgDym.getLocaleString("name").getLocaleValue());
            nodes.add(node);
        });

        //查询授权组织以及下级加载树
        List<Long> orgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, rootOrgs, true);
        String selectFields = "org,org.name name,parent,longnumber,isleaf,isctrlunit,view.treetype treetype";
        QFilter orgFilter = new QFilter("org", "in", orgs);
        // Roots already have nodes from the map above, so they are excluded here to avoid adding
        // them twice.
        orgFilter.and(new QFilter("org", "not in", rootOrgs));
        QFilter viewFilter = new QFilter("view","=",1L);
        viewFilter = viewFilter.and(new QFilter("org.enable", "=", "1"));// 启用
        viewFilter = viewFilter.and(new QFilter("isfreeze", "=", "0"));// 未冻结
        // Rows arrive ordered by level first, then by the platform's usual org-structure fields.
        String sortFields= getTreeOrderByFields();
        DynamicObjectCollection orgDyms = QueryServiceHelper.query(ORGSTRUCTURE, selectFields,
                new QFilter[]{viewFilter,new QFilter("org.enable", "=", "1"),orgFilter},
                sortFields);
        for(DynamicObject orgDym:orgDyms){
            String id= orgDym.getString("org");
            String orgName = orgDym.getString("name");
            String parentId=orgDym.getString("parent");
            TreeNode node = new TreeNode(parentId,id, orgName);
            nodes.add(node);
        }
        orgTree.addNodes(nodes);
        return orgs;
    }


    /**
     * Moves "level" to the front of the platform sort fields. For example, "number" becomes
     * "level,number" and "number,level" also becomes "level,number". A string that already starts
     * with level, such as "level,number", has no ",level" and stays as it is.
     */
    private String getTreeOrderByFields(){
        String sortFields = OrgUnitServiceHelper.getOrgStructureSortFields();
        if (!sortFields.contains("level")) {
            sortFields = "level," + sortFields;
        } else {//如果包含level字段，需要把level字段放到最前面
            String levelOrder = ",level";
            if (sortFields.contains(levelOrder)) {
                sortFields = sortFields.replace(levelOrder, "");
                sortFields = "level," + sortFields;
            }
        }
        return sortFields;
    }

    /**
     * Collects the ids of the selected tree nodes, drops any already present in the entry's orgid
     * column, and appends only the rest. For example, with selected {10, 20} and 10 already in the
     * entry, only 20 is added.
     */
    private void addRelDept(){
        TreeView allOrg = (TreeView)this.getControl(ORGTREE);
        List<Map<String, Object>> selectedDepts =  allOrg.getTreeState().getSelectedNodes();
        Set<Long> selectDeptIds = new HashSet<>();
        selectedDepts.forEach(dept -> {
            selectDeptIds.add(Long.parseLong(dept.get("id").toString()));
        });

        // Removal works on a clone, so selectDeptIds itself keeps every selected id.
        Set<Long> selectDeptIds_bak = (HashSet<Long>) ObjectCloneUtils.cloneObject(selectDeptIds);
        DynamicObjectCollection authedOrgs = this.getModel().getEntryEntity(ORGREL);
        authedOrgs.forEach(authedOrg->{
            selectDeptIds_bak.remove(authedOrg.getLong("orgid"));
        });
        this.fillOrgRelatedEntry(selectDeptIds_bak);
    }

    /**
     * Loads the orgs by id and appends one entry row per org found, filling id, name and number.
     * Ids that match no org are skipped. An empty set or no matches leaves the entry and the view
     * untouched.
     */
    private void fillOrgRelatedEntry(Set<Long> deptIds) {
        IDataModel model = this.getModel();
        Map< Object,DynamicObject> depts = BusinessDataServiceHelper.loadFromCache(ORG,
                "id,number,name",
                new QFilter[]{new QFilter("id","in",deptIds)});
        if  (!depts.isEmpty()) {
            Collection<DynamicObject> values = depts.values();
            // Rows are created between beginInit and endInit, then the entry is refreshed with
            // updateView so the new rows appear.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // The order of the fields added here must match the value order in each addRow below:
            // id, then name, then number.
            vs.addField("orgid", new Object[0]);
            vs.addField("orgname", new Object[0]);
            vs.addField("orgnumber", new Object[0]);
            for (DynamicObject dept : values) {
                vs.addRow(new Object[]{dept.getPkValue(), dept.getString("name"),dept.getString("number")});
            }
            ((AbstractFormDataModel)model).batchCreateNewEntryRow("orgrelate", vs);
            model.endInit();
            this.getView().updateView("orgrelate");
        }
    }
    /**
     * 保存
     */
    private void saveBusItemRelDept(){
        DynamicObjectCollection orgrelate =  this.getModel().getEntryEntity("orgrelate");
        //业务项Ids
        String busItemsString = (String) this.getPageCache().get("busItems");
        List<String> busItems =(List<String>) SerializationUtils.deSerializeFromBase64(busItemsString);
        Set<Long> allBusItems = new HashSet<>(); // 包括业务项自身及所有子项

        // Each cached id must parse as a long; otherwise NumberFormatException stops the save
        // before anything is deleted.
        for(String strs : busItems){
            Long Id = Long.parseLong(strs);
            allBusItems.add(Id);
        }

        // Level-by-level expansion. Each pass queries the children of the previous level and adds
        // them, and the loop stops when a level has no children. For example, {1} with children
        // {2, 3}, and 2 with child {4}, gives {1, 2, 3, 4}.
        Set<Long> levelExpItems = new HashSet<>(allBusItems);
        while (!levelExpItems.isEmpty()) {
            QFilter[] filters = new QFilter("parent", "in", levelExpItems).toArray();
            try(DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bd_businessitem",
                    "id", filters, null)) {
                levelExpItems.clear();
                for (Row row : ds) {
                    levelExpItems.add(row.getLong("id"));
                }
                allBusItems.addAll(levelExpItems);
            }
        }

        // The long cast keeps the product from overflowing int. For example, 500 items × 3,000
        // departments is 1.5 million rows, which exceeds the limit. The check returns before the
        // transaction starts, so no existing link is deleted.
        long willInsertCount = (long) allBusItems.size() * orgrelate.size();
        if(willInsertCount > 1000000L){
            this.getView().showTipNotification(ResManager.loadKDString("当前“保存”操作会生成超过100万条“关联部门”数据，请减少“部门”数量再试。",
                    "BusItemRelDeptSettingPlugin_4", "fi-bd-formplugin", new Object[0]));
            return;
        }
        // Existing links for every expanded item are deleted. With an empty entry, nothing is
        // re-inserted, so saving then only clears the links.
        QFilter qFilter = new QFilter("businessitem","in",allBusItems);

        IDataEntityType iDataEntityType = EntityMetadataCache.getDataEntityType("bd_busitemreldept");
        DBRoute rt =new DBRoute(iDataEntityType.getDBRouteKey());
        logger.info(String.format("org collection size is %s, busItem collection is %s",orgrelate.size(),allBusItems.size()));
        boolean saveSuccess = true;
        //使用事务
        try (TXHandle handle = TX.requiresNew()) {
            // Old relations are deleted in the same transaction as the inserts, so a rolled-back
            // insert brings them back.
            DeleteServiceHelper.delete("bd_busitemreldept",new QFilter[]{qFilter});
            // The first id block covers a full batch, or the whole insert if it is smaller.
            int min = (int) Math.min(BATCH_INSERT_COUNT, willInsertCount);
            List<Object[]> authOrgItems = new ArrayList(min);

            // Ids are drawn in blocks that match the batch size; idIndex points into the current
            // block.
            long[] ids = DB.genLongIds("t_bd_businessitemreldept",min);
            int idIndex=0;
            int loop = 1;
            try {
                for (Long busItem : allBusItems) {
                    for (DynamicObject org : orgrelate) {
                        Object[] objects = new Object[3];
                        objects[0] = ids[idIndex++];
                        objects[1] = busItem;
                        objects[2] = org.getLong("orgid");
                        authOrgItems.add(objects);
                        if (authOrgItems.size() >= BATCH_INSERT_COUNT) {
                            DB.executeBatch(rt, "insert into t_bd_businessitemreldept(fid,fbusinesstypeid,frelorgid) values(?,?,?)", authOrgItems);
                            // This is computed before the clear, while the list still holds a full
                            // batch. For example, with 250,000 rows the first flush leaves
                            // 150,000, so a 100,000-id block is fetched. The second flush leaves
                            // 50,000, which is exactly the block used by the final flush after the
                            // loops.
                            long residue = willInsertCount - ((long)loop * authOrgItems.size());
                            authOrgItems.clear();
                            if(residue>0){
                                min = (int) Math.min(BATCH_INSERT_COUNT, residue);
                                ids = DB.genLongIds("t_bd_businessitemreldept",min);
                                idIndex=0;
                                loop++;
                            }

                        }
                    }
                }
                // Sends the remaining rows that did not fill a complete batch.
                if (authOrgItems.size() > 0) {
                    DB.executeBatch(rt, "insert into t_bd_businessitemreldept(fid,fbusinesstypeid,frelorgid) values(?,?,?)", authOrgItems);
                }
            } catch (Exception ex) {
                // Marking rollback also undoes the delete above, since it ran in the same
                // transaction. Only failures inside this inner try set saveSuccess to false.
                handle.markRollback();
                logger.error(ex);
                saveSuccess = false;
            }
        }
        if(saveSuccess) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BusItemRelDeptSettingPlugin_0", "fi-bd-formplugin", new Object[0]));
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "BusItemRelDeptSettingPlugin_1", "fi-bd-formplugin", new Object[0]));
        }

       // The log is written whether the save succeeded or failed.
       addOperationLog();
    }

    /**
     * Records one audit entry for the setting form with no org id, using localized operation name
     * and description.
     */
    private void addOperationLog() {

        MultiLangEnumBridge descBridge = new MultiLangEnumBridge(
                "设置业务类型“关联部门”。",
                "BusItemRelDeptSettingPlugin_2",
                "fi-bd-formplugin");
        MultiLangEnumBridge opNameBridge =new MultiLangEnumBridge(
                "保存", "BusItemRelDeptSettingPlugin_3", "fi-bd-formplugin");
        AppLogInfo logInfo = buildLogInfo(
                this.getView(),
                descBridge,
                null,
                "bd_busitemreldept_setting",
                opNameBridge);
        LogServiceHelper.addLog(logInfo);
    }

    /**
     * 构建审计日志对象
     */
    public static AppLogInfo buildLogInfo(IFormView formView, MultiLangEnumBridge opDescBridge, Long orgId,
                                          String bizObjId, MultiLangEnumBridge opNameBridge) {
        // Fills user, app, business object, org, server time, client type and login IP from the
        // request context and the form.
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        String appNumber = formView.getFormShowParameter().getAppId();
        // A single space is kept when the form has no app id or the app is not in the metadata
        // cache.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(bizObjId);
        logInfo.setOrgID(orgId);
        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName("busItemRelDeptSetting", opNameBridge);
        logInfo.setOpDesc(opDescBridge, new String[0]);
        return logInfo;
    }


}
