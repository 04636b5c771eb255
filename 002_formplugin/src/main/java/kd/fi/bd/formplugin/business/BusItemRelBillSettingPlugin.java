/*
 * Edits which bill types are linked to a group of business items. The items are passed in through
 * the busitems show parameter and expanded to all their descendant items. fillBillTypeEntry lists
 * every enabled er_billtype in billtypeentry, with already linked types first and ticked in
 * setrelate. Saving replaces all bd_businessitembill rows of the expanded items with the product
 * of items and ticked bill types, then rewrites each item's relbilltype text to the joined bill
 * type names. The entry is rebuilt on new data, on refresh, and when the bill type list opened
 * from editbilltype is closed.
 */
package kd.fi.bd.formplugin.business;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.BusinessItemUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用项关联单据类型编辑界面插件类。
 */
public class BusItemRelBillSettingPlugin extends AbstractBillPlugIn {

    /**
     * Algorithm key passed to queryDataSet when walking the item hierarchy.
     */
    private static final String ALGO = BusItemRelBillSettingPlugin.class.getName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // editbilltype is a plain control click, handled in click rather than itemClick.
        addClickListeners("editbilltype");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the bill type grid as soon as the new data exists, so the form opens showing the
        // current relations.
        fillBillTypeEntry();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label busItemsLabel = (Label) this.getControl("busitemslabel");
        // The label is built from the expanded id list, so it covers descendants as well as the
        // items passed in.
        busItemsLabel.setText(BusinessItemUtils.fillBusItemLabel(this.getBusItemPks()));
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("editbilltype".equals(key)) {
            openRelBillType();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                List<Long> busItemPks = this.getBusItemPks();
                List<Object> relatedBillTypePks = this.getRelatedBillTypePks();
                // The product is taken in long so large counts cannot overflow int; e.g. 2,000
                // items times 600 ticked types gives 1,200,000, which is over the limit, and the
                // save is refused before anything is deleted.
                long willInsertCount = (long) busItemPks.size() * relatedBillTypePks.size();
                if (willInsertCount > 1000000) {
                    //当前“保存”操作会生成超过100万条“关联单据”数据，请减少“单据”数量再试。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前“保存”操作会生成超过100万条“关联单据”数据，请减少“单据”数量再试。",
                                    "BusItemRelBillSettingPlugin_2", "fi-bd-formplugin", new Object[0]));
                    return;
                }
                // Delete runs before insert, so unticking every type removes all relations for
                // these items.
                this.deleteRelation(busItemPks.toArray());
                this.saveRelation(busItemPks.toArray(), relatedBillTypePks.toArray());
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "BusItemRelBillSettingPlugin_0", "fi-bd-formplugin", new Object[0]));
                break;
            case "bar_refresh":
                this.fillBillTypeEntry();
                break;

            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id matches the CloseCallBack set in openRelBillType; the grid is rebuilt so
        // it reflects the bill type list as it stands after that page closes.
        if ("er_billtype".equalsIgnoreCase(actionId)) {
            this.fillBillTypeEntry();
        }
    }

    private void fillBillTypeEntry() {
        List<Long> busItemPks = this.getBusItemPks();
        // 获取所有启用的单据类型
        DynamicObject[] allBillTypes = BusinessDataServiceHelper.load("er_billtype", "id",
                new QFilter("enable", "=", true).toArray());
        // 获取费用项关联单据
        DynamicObject[] relatedBillType = BusinessDataServiceHelper.load("bd_businessitembill", "billtype.id",
                new QFilter[] {new QFilter("businessitem.id", "in", busItemPks)});

        // Relation rows with no bill type map to -1 in place of a key.
        Set<Object> relatedBillTypePks = Stream.of(relatedBillType)
                .map(v -> v.getDynamicObject("billtype") != null ? v.getDynamicObject("billtype").getPkValue() : -1)
                .collect(Collectors.toSet());
        this.getModel().deleteEntryData("billtypeentry");
        List<DynamicObject> relatedBillTypes = new ArrayList<>(10);
        List<DynamicObject> noRelatedBillTypes = new ArrayList<>(10);
        for (DynamicObject billType : allBillTypes) {
            if (relatedBillTypePks.contains(billType.getPkValue())) {
                relatedBillTypes.add(billType);
            } else {
                noRelatedBillTypes.add(billType);
            }
        }
        // Linked types are listed first, then the rest, each group in load order; e.g. loaded A,
        // B, C with only B linked gives rows B, A, C.
        relatedBillTypes.addAll(noRelatedBillTypes);
        // Rows are created between beginInit and endInit, and updateView then refreshes the grid
        // once at the end.
        this.getModel().beginInit();
        for (DynamicObject billType : relatedBillTypes) {
            int rowIndex = this.getModel().createNewEntryRow("billtypeentry");
            this.getModel().setValue("billtype", billType.getPkValue(), rowIndex);
            // A bill type is ticked when any one of the expanded items already links to it, not
            // necessarily all of them.
            if (relatedBillTypePks.contains(billType.getPkValue())) {
                this.getModel().setValue("setrelate", Boolean.TRUE, rowIndex);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("billtypeentry");
    }

    private List<Long> getBusItemPks() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        @SuppressWarnings("unchecked")
        List<String> busItems = (List<String>) showParameter.getCustomParam("busitems");
        Set<Long> allBusItems = new HashSet<>();
        if (busItems != null && busItems.size() > 0) {
            for (String item : busItems) {
                allBusItems.add(Long.parseLong(item));
            }
        }
        Set<Long> levelExpItems = new HashSet<>(allBusItems);
        // Breadth-first walk down the parent field: each pass replaces the frontier with the
        // children found for it and stops when a pass finds none; e.g. start {10}, with 11 under
        // 10 and 12 under 11, gives {10, 11, 12} after three queries.
        while (!levelExpItems.isEmpty()) {
            QFilter[] filters = new QFilter("parent", "in", levelExpItems).toArray();
            DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bd_businessitem", "id", filters, null);
            try {
                levelExpItems.clear();
                for (Row row : ds) {
                    levelExpItems.add(row.getLong("id"));
                }
                allBusItems.addAll(levelExpItems);
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        List<Long> busItemPks = new ArrayList<>(allBusItems);
        return busItemPks;
    }

    private List<Object> getRelatedBillTypePks() {
        List<Object> curRelatedbillTypePks = new ArrayList<>();
        DynamicObjectCollection billTypeEntry = this.getModel().getEntryEntity("billtypeentry");
        billTypeEntry.forEach(billType -> {
            // Only ticked rows count, in grid row order.
            if (billType.getBoolean("setrelate")) {
                curRelatedbillTypePks.add(billType.getDynamicObject("billtype").getPkValue());
            }
        });
        return curRelatedbillTypePks;
    }

    private void openRelBillType() {
        FormShowParameter formShowParameter = new ListShowParameter();
        ((ListShowParameter) formShowParameter).setFormId("bos_list");
        ((ListShowParameter) formShowParameter).setBillFormId("er_billtype");
        // 普通列表模式
        ((ListShowParameter) formShowParameter).setLookUp(false);
        ((ListShowParameter) formShowParameter).setListFilterParameter(null);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCaption(ResManager.loadKDString("费用类型关联单据列表", "BusItemRelBillSettingPlugin_1", "fi-bd-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_billtype"));
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 从bd_businessitembill中删除费用项的所有关联数据
     *
     * @param busItemPks 费用项ID数组
     */
    private void deleteRelation(Object[] busItemPks) {
        DeleteServiceHelper.delete("bd_businessitembill",
                new QFilter[] {new QFilter("businessitem.id", "in", busItemPks)});
    }

    /**
     * 为每个费用项，构建与billTypePks中所有元素的笛卡尔积的关联关系
     *
     * @param busItemPks 费用项ID数组
     * @param billTypePks 单据类型ID数组
     */
    private void saveRelation(Object[] busItemPks, Object[] billTypePks) {
        // With no ticked types nothing is inserted, but updateRelBillType still runs and clears
        // relbilltype to an empty string.
        if (billTypePks.length > 0) {
            List<DynamicObject> relationColl = new ArrayList<>();
            for (Object busItemPk : busItemPks) {
                for (Object billTypePK : billTypePks) {
                    DynamicObject busItemBill = BusinessDataServiceHelper.newDynamicObject("bd_businessitembill");
                    busItemBill.set("businessitem", busItemPk);
                    busItemBill.set("billtype", billTypePK);
                    // Each new relation records the current org as createOrg, with enable 1 and
                    // status A; all rows go to one save call.
                    busItemBill.set("createOrg", RequestContext.get().getOrgId());
                    busItemBill.set("enable", 1);
                    busItemBill.set("status", BillStatus.A.toString());
                    relationColl.add(busItemBill);
                }
            }
            SaveServiceHelper.save(relationColl.toArray(new DynamicObject[0]));
        }
        updateRelBillType(busItemPks, billTypePks);
    }

    private void updateRelBillType(Object[] busItemPks, Object[] billTypePks) {
        String relBillType = "";
        DynamicObject[] busItems = BusinessDataServiceHelper.load("bd_businessitem", "id,relbilltype",
                new QFilter[] {new QFilter("id", "in", busItemPks)});
        if (billTypePks.length > 0) {
            // Names are read from the cache by id, and their order follows the returned map's
            // iteration order, not the grid.
            Map<Object, DynamicObject> billTypes =
                    BusinessDataServiceHelper.loadFromCache("er_billtype", "name", new QFilter[] {new QFilter("id", "in", billTypePks)});
            List<String> billTypeNames = billTypes.values().stream().map(v -> v.getString("name")).collect(Collectors.toList());
            // For example, names X and Y are joined as X;Y.
            relBillType =  StringUtils.join(billTypeNames, ";");
        }
        for (DynamicObject busItem : busItems) {
            // Every loaded item, descendants included, gets the same text, since all of them share
            // the same ticked bill types.
            busItem.set("relbilltype", relBillType);
        }
        SaveServiceHelper.update(busItems);
    }
}
