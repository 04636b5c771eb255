/*
 * Runs a form plug-in outside the client and reports what it did. runForm builds a view that
 * matches the plug-in's base class, with its show parameter, optional parent views, declared
 * controls, list and tree state, and a FormDataModel of the input's data. It then fires the
 * opening callbacks in the platform's order. Each entry of the input's "events" array goes through
 * fire to the matching plug-in callback or helper (operation, listData, f7, importRow, export and
 * others). All handlers share the one view and model, and afterwards print writes their state to
 * standard output.
 */
package kd.fi.bd.example;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;

/** The platform's part for screen plug-ins: opens the form, fires its events, prints what changed. */
class FormHost {

    /** Opening events, then the input's events in order; prints what the plug-in did to the view and model. */
    static void runForm(AbstractFormPlugin plugin, JSONObject in) throws Exception {
        // "data" may be null; in that case the form opens as ADDNEW unless "status" says
        // otherwise.
        String entity = in.getString("entityName");
        JSONObject data = in.getJSONObject("data");
        // loaded data opens in EDIT, a form without data in ADDNEW; "status" overrides
        OperationStatus status = in.containsKey("status") ? OperationStatus.valueOf(in.getString("status"))
                : data == null ? OperationStatus.ADDNEW : OperationStatus.EDIT;
        // The first matching test wins: list, then report, then bill. A plug-in of none of these
        // kinds gets a plain FormView.
        BaseView view = plugin instanceof AbstractListPlugin ? new ListView()
                : plugin instanceof AbstractReportFormPlugin ? new ReportView()
                : plugin instanceof AbstractBillPlugIn ? new BillView() : new FormView();
        // The view and plug-in are linked both ways before any callback runs, so plug-in code that
        // reads its view or model finds them already set.
        view.setEntityId(entity);
        view.setFormShowParameter(showParameter(plugin, in, status));
        view.addPlugin(plugin);
        plugin.setView(view);
        // Parent views are built recursively, and each level may carry its own "parent".
        if (in.containsKey("parent")) {
            view.setParentView(parentView(in.getJSONObject("parent")));
        }
        // The form's controls whose kind the plug-in relies on: "OrgEdit" (kd.bos.form.field) or a full class name.
        JSONObject controls = in.getJSONObject("controls");
        // A null "controls" iterates an empty list, so no controls are added.
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            String name = controls.getString(key);
            // A name without a dot gets the field package prefixed, e.g. "OrgEdit" becomes
            // kd.bos.form.field.OrgEdit. The class needs a public constructor taking the key
            // string, otherwise reflection throws out of runForm.
            view.addControl((Control) Class.forName(name.contains(".") ? name : "kd.bos.form.field." + name)
                    .getConstructor(String.class).newInstance(key));
        }
        // This runs after the controls exist because listState looks up controls by key, for entry
        // grids, BillLists and "treeview".
        listState(view, in);
        // the plug-in may replace the entity type before the model gets its data; new data is announced to the plug-in
        MainEntityType original = EntityMetadataCache.getDataEntityType(entity);
        // Overriding createNewData is how the ADDNEW branch below reaches the plug-in: super fills
        // the new data first, then afterCreateNewData fires.
        FormDataModel model = new FormDataModel(original) {
            @Override
            public void createNewData(DynamicObject dataEntity) {
                super.createNewData(dataEntity);
                plugin.afterCreateNewData(new EventObject(view));
            }
        };
        // the input's data show the form's fields (entries, references) as its metadata would
        model.setDataEntity(ExampleHost.toEntity(entity, data));
        view.setModel(model);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(original);
        plugin.getEntityType(typeArgs);
        // If the handler sets no new type, the original metadata stays in use.
        MainEntityType type = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : original;
        model.setDataEntityType(type);
        // A fresh object of the final type is filled from the input a second time; when data is
        // null it is left unfilled.
        DynamicObject dataEntity = new DynamicObject(type);
        if (data != null) {
            ExampleHost.fill(dataEntity, data);
        }
        // Every status but ADDNEW marks the record as coming from the database, including a VIEW
        // or EDIT given through "status".
        dataEntity.getDataEntityState().setFromDatabase(status != OperationStatus.ADDNEW);
        model.setDataEntity(dataEntity);
        // One event object, with the view as source, is shared by all opening callbacks.
        EventObject open = new EventObject(view);
        // The order is initialize, registerListener, then afterCreateNewData (through
        // createNewData) or afterLoadData, then beforeBindData and afterBindData.
        plugin.initialize();
        plugin.registerListener(open);
        if (status == OperationStatus.ADDNEW) {
            // the input's data are the new record's defaults
            model.createNewData(dataEntity);
        } else {
            plugin.afterLoadData(open);
        }
        plugin.beforeBindData(open);
        plugin.afterBindData(open);
        // A missing "events" array makes the loop run zero times.
        JSONArray events = in.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONObject event = events.getJSONObject(i);
            // A KDBizException is printed as a refusal with the event's type and key, and the next
            // event still runs; any other exception leaves runForm.
            try {
                fire(plugin, view, event);
            } catch (KDBizException e) {
                System.out.println(event.getString("type") + (event.containsKey("key") ? " " + event.getString("key") : "")
                        + " refused: " + e.getMessage());
            }
        }
        // Waits for work the plug-in handed to the thread pools, so its effects show in the
        // progress polling and in the printout.
        ThreadPools.awaitAll();
        // the client polls a running progress bar until the plug-in stops it
        for (Control control : new ArrayList<>(view.getControls())) {
            // Each running bar gets at most 10 onProgress calls, and the loop stops as soon as the
            // bar stops. For example, a bar stopped on the third call gets 3 calls. Nothing is
            // polled unless the plug-in is a ProgresssListener.
            for (int tick = 0; tick < 10 && control instanceof ProgressBar && ((ProgressBar) control).isRunning()
                    && plugin instanceof ProgresssListener; tick++) {
                ((ProgresssListener) plugin).onProgress(new ProgressEvent(control));
                ThreadPools.awaitAll();
            }
        }
        // Printing happens after all events and polling, so it shows the combined result of the
        // run.
        print(plugin, view, model);
    }

    /** What the plug-in did: messages, forms opened, values and entries, states, lists, trees, dates, its parent view. */
    private static void print(AbstractFormPlugin plugin, BaseView view, FormDataModel model) {
        System.out.println("messages shown: " + view.getMessages());
        // Each form the plug-in asked to show; list parameters also print their bill form and list
        // filters.
        for (FormShowParameter shown : view.getFormsShown()) {
            System.out.println("form opened: " + shown.getFormId() + " " + shown.getCustomParams()
                    + (shown instanceof ListShowParameter ? " list of " + ((ListShowParameter) shown).getBillFormId()
                    + " filters " + ((ListShowParameter) shown).getListFilterParameter().getAllFilters() : ""));
        }
        // Covers the values set through the model, including those set by "propertyChanged"
        // events.
        System.out.println("values changed: " + model.getChanges());
        // Only the entries of the form's own data are printed here; rows come out as printEntries
        // lists them.
        printEntries(model.getDataEntity());
        System.out.println("enable states: " + view.getEnableStates());
        System.out.println("visible states: " + view.getVisibleStates());
        System.out.println("operations invoked: " + view.getInvokedOperations());
        for (Control control : view.getControls()) {
            // Each control is checked against every kind, so one print line appears per matching
            // kind.
            if (control instanceof BillList) {
                System.out.println("list " + control.getKey() + " rows: " + ((BillList) control).getRows().size()
                        + ", selected: " + ((BillList) control).getSelectedRows());
            }
            if (control instanceof TreeView) {
                List<String> nodes = new ArrayList<>();
                ((TreeView) control).getNodes().forEach(node -> nodes.add(node.getId() + " " + node.getText()));
                System.out.println("tree " + control.getKey() + ": nodes " + nodes + ", checked "
                        + ((TreeView) control).getTreeState().getCheckedNodeIds() + ", focus " + ((TreeView) control).getTreeState().getFocusNodeId());
            }
            // A date edit is printed only when the plug-in gave it an earliest date.
            if (control instanceof DateEdit && ((DateEdit) control).getMinDate() != null) {
                System.out.println("earliest date of " + control.getKey() + ": " + ((DateEdit) control).getMinDate());
            }
        }
        // A list refresh is printed only when it happened at least once.
        if (view instanceof ListView && ((ListView) view).getRefreshCount() > 0) {
            System.out.println("list refreshed: " + ((ListView) view).getRefreshCount());
        }
        // Printed when the plug-in returned data, closed the form, or both.
        if (view.getReturnData() != null || view.isClosed()) {
            System.out.println("returned to parent: " + view.getReturnData() + (view.isClosed() ? ", form closed" : ""));
        }
        // Parents built by parentView always carry a FormDataModel, so the model cast holds for
        // them.
        if (view.getParentView() instanceof BaseView) {
            BaseView parent = (BaseView) view.getParentView();
            System.out.println("parent messages: " + parent.getMessages());
            System.out.println("parent operations invoked: " + parent.getInvokedOperations());
            System.out.println("parent values changed: " + ((FormDataModel) parent.getModel()).getChanges());
        }
        // Import plug-ins also show which import options they locked.
        if (plugin instanceof BatchImportPlugin) {
            System.out.println("import options locked: " + ((BatchImportPlugin) plugin).getDefaultLockUIs());
        }
    }

    /** A list gets a ListShowParameter, a bill or a stored record a BaseShowParameter (with its pkId), others a FormShowParameter. */
    private static FormShowParameter showParameter(AbstractFormPlugin plugin, JSONObject in, OperationStatus status) {
        String entity = in.getString("entityName");
        JSONObject data = in.getJSONObject("data");
        // For example, status EDIT with data {"id": 1001} counts as stored, while ADDNEW with the
        // same data does not.
        boolean stored = status != OperationStatus.ADDNEW && data != null && data.containsKey("id");
        FormShowParameter parameter;
        // A list plug-in gets a ListShowParameter even for stored data, so no pkId is set for
        // lists.
        if (plugin instanceof AbstractListPlugin) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(entity);
        } else if (plugin instanceof AbstractBillPlugIn || stored) {
            parameter = new BaseShowParameter();
            if (stored) {
                ((BaseShowParameter) parameter).setPkId(ExampleHost.plain("id", data.get("id")));
            }
        } else {
            parameter = new FormShowParameter();
        }
        // "formId" is optional and defaults to the entity name.
        parameter.setFormId(in.containsKey("formId") ? in.getString("formId") : entity);
        parameter.setStatus(status);
        // Custom parameters are set only when the input gives them.
        if (in.containsKey("customParams")) {
            parameter.setCustomParams(in.getJSONObject("customParams"));
        }
        return parameter;
    }

    /** The view the form was opened from: "formId", "entityName" (else the form id), "data", "pageCache", its own "parent". */
    private static BaseView parentView(JSONObject in) {
        // A parent is always a plain FormView with no plug-in attached, so it only collects what
        // the child does to it.
        FormView parent = new FormView();
        // Without "entityName", the form id serves as the entity.
        String entity = in.containsKey("entityName") ? in.getString("entityName") : in.getString("formId");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(in.getString("formId"));
        parent.setFormShowParameter(parameter);
        parent.setEntityId(entity);
        FormDataModel model = new FormDataModel(entity);
        // Missing "data" passes null on to toEntity.
        model.setDataEntity(ExampleHost.toEntity(entity, in.getJSONObject("data")));
        parent.setModel(model);
        // The parent gets the same page cache, selection and filter handling as the form itself.
        listState(parent, in);
        if (in.containsKey("parent")) {
            // The chain is as deep as the nesting of "parent" in the input.
            parent.setParentView(parentView(in.getJSONObject("parent")));
        }
        return parent;
    }

    /**
     * Page cache values, selected rows (an array for the list; an object for BillList controls or entry grids by key),
     * control filters of the list (field to values) and the selected node of the tree "treeview".
     */
    private static void listState(BaseView view, JSONObject in) {
        JSONObject cache = in.getJSONObject("pageCache");
        // Values are stored through getString, so a number 5 in the input lands in the cache as
        // "5".
        for (String key : cache == null ? new ArrayList<String>() : cache.keySet()) {
            view.getPageCache().put(key, cache.getString(key));
        }
        Object selected = in.get("selectedRows");
        // An array applies only to a ListView; for any other view it is ignored.
        if (selected instanceof JSONArray && view instanceof ListView) {
            ((ListView) view).getSelectedRows().addAll(rows((JSONArray) selected));
        } else if (selected instanceof JSONObject) {
            // Each key names a control. For example, {"entryentity": [0, 2]} selects rows 0 and 2
            // of that grid. A key naming a control that is neither an entry grid nor a BillList
            // makes the cast fail.
            for (String key : ((JSONObject) selected).keySet()) {
                Control control = view.getControl(key);
                JSONArray keyRows = ((JSONObject) selected).getJSONArray(key);
                if (control instanceof EntryGrid) {
                    ((EntryGrid) control).selectRows(keyRows.toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray());
                } else {
                    ((BillList) control).getSelectedRows().addAll(rows(keyRows));
                }
            }
        }
        JSONObject filters = in.getJSONObject("controlFilters");
        // Control filters apply only to a ListView and are ignored for other views.
        for (String field : filters == null || !(view instanceof ListView) ? new ArrayList<String>() : filters.keySet()) {
            ((ListView) view).getControlFilters().setFilter(field, ExampleHost.plainList(filters.getJSONArray(field)));
        }
        JSONObject node = in.getJSONObject("treeNode");
        // The tree must have the key "treeview". The click is registered first, then the focus
        // node receives every field of the input node, so the plug-in can read values such as
        // "text" from it.
        if (node != null) {
            TreeView tree = view.getControl("treeview");
            tree.treeNodeClick(node.getString("parentid"), node.getString("id"));
            tree.getTreeState().getFocusNode().putAll(node);
        }
    }

    /** The entries of the object with their rows (up to 20) and the values set in them. */
    private static void printEntries(DynamicObject dataEntity) {
        // Only the object's own collection properties are walked; entries nested inside rows are
        // skipped below.
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property.getName());
                System.out.println("entry " + property.getName() + ": " + rows.size() + " rows");
                // At most the first 20 rows are printed, while the count line above still counts
                // them all.
                for (int row = 0; row < rows.size() && row < 20; row++) {
                    StringBuilder values = new StringBuilder();
                    for (IDataEntityProperty field : rows.get(row).getDataEntityType().getProperties()) {
                        Object value = rows.get(row).get(field.getName());
                        // Null values and nested entries are left out. For example, a row with
                        // qty=2 and price=null prints "qty=2".
                        if (value != null && !(value instanceof DynamicObjectCollection)) {
                            values.append(values.length() == 0 ? "" : ", ").append(field.getName()).append('=').append(value);
                        }
                    }
                    System.out.println("  row " + row + ": " + values);
                }
            }
        }
    }

    /** List rows: ids, or objects with "id", "number", "name". */
    private static ListSelectedRowCollection rows(JSONArray array) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Arrays may mix both forms. For example, [1001, {"id": 1002, "number": "A01", "name":
        // "x"}] gives two rows, the first without number or name.
        for (Object row : array) {
            if (row instanceof JSONObject) {
                JSONObject r = (JSONObject) row;
                rows.add(new ListSelectedRow(ExampleHost.plain("id", r.get("id")), r.getString("number"), r.getString("name")));
            } else {
                rows.add(new ListSelectedRow(ExampleHost.plain("id", row)));
            }
        }
        return rows;
    }

    /** One event of the input: calls what the platform calls for it and prints what it gives back. */
    private static void fire(AbstractFormPlugin plugin, BaseView view, JSONObject event) throws Exception {
        // The cast holds because runForm always gives the view a FormDataModel.
        FormDataModel model = (FormDataModel) view.getModel();
        String key = event.getString("key");
        // A missing "type" makes the string switch throw a NullPointerException, which runForm
        // does not catch.
        switch (event.getString("type")) {
            case "propertyChanged":
                // A field of an entry names its entry ("entry") and row; a header field names neither. The model tells the plug-ins.
                if (event.getString("entry") == null) {
                    model.setValue(key, ExampleHost.plain(key, event.get("value")));
                } else {
                    // Only the presence of "entry" picks the row overload; getIntValue gives row 0
                    // when "row" is missing.
                    model.setValue(key, ExampleHost.plain(key, event.get("value")), event.getIntValue("row"));
                }
                break;
            case "itemClick":
                // itemClick fires only when beforeItemClick did not cancel, and both get the same
                // operation string.
                BeforeItemClickEvent beforeItem = new BeforeItemClickEvent(view, key, event.getString("operation"));
                plugin.beforeItemClick(beforeItem);
                if (!beforeItem.isCancel()) {
                    plugin.itemClick(new ItemClickEvent(view, key, event.getString("operation")));
                }
                break;
            case "click":
                // The same before/after pair as for items, built on the control with that key.
                BeforeClickEvent beforeClick = new BeforeClickEvent(view.getControl(key));
                plugin.beforeClick(beforeClick);
                if (!beforeClick.isCancel()) {
                    plugin.click(new EventObject(view.getControl(key)));
                }
                break;
            case "operation":
                // A null "opType" lets the key choose the platform's operate type.
                operation(view, key, event.getString("opType"));
                break;
            case "treeNodeClick":
                TreeView clicked = view.getControl(key);
                // The tree's state is updated before the listener runs, so the plug-in already
                // sees the clicked node.
                clicked.treeNodeClick(event.getString("parentNodeId"), event.getString("nodeId"));
                if (plugin instanceof TreeNodeClickListener) {
                    ((TreeNodeClickListener) plugin).treeNodeClick(new TreeNodeEvent(clicked, event.getString("parentNodeId"),
                            event.getString("nodeId")));
                }
                break;
            case "treeNodeSelect":
                // nodes selected in the tree (several at once), as the client keeps them in the tree's state
                List<Map<String, Object>> selectedNodes = ((TreeView) view.getControl(key)).getTreeState().getSelectedNodes();
                // The new ids replace the earlier selection, and each is stored as a string, e.g.
                // 7 becomes "7". No plug-in callback fires for this event.
                selectedNodes.clear();
                for (Object nodeId : event.getJSONArray("nodeIds")) {
                    selectedNodes.add(new JSONObject().fluentPut("id", String.valueOf(nodeId)));
                }
                break;
            case "treeNodeCheck":
                TreeView checked = view.getControl(key);
                // A missing "checked" reads as false and unchecks the node; a checked node is
                // added with empty text.
                if (event.getBooleanValue("checked")) {
                    checked.checkNode(new TreeNode(event.getString("parentNodeId"), event.getString("nodeId"), ""));
                } else {
                    checked.uncheckNode(event.getString("nodeId"));
                }
                if (plugin instanceof TreeNodeCheckListener) {
                    ((TreeNodeCheckListener) plugin).treeNodeCheck(new TreeNodeCheckEvent(checked,
                            event.getString("parentNodeId"), event.getString("nodeId"), event.getBooleanValue("checked")));
                }
                // Printed after the listener, so it includes any nodes the plug-in checked or
                // unchecked.
                System.out.println("checked nodes of " + key + ": " + checked.getTreeState().getCheckedNodeIds());
                break;
            case "search":
                // "searchFields": the field groups of a list search, each with "fieldName" and "value" lists
                List<Map<String, Object>> searchFields = null;
                // Without "searchFields", the event carries null instead of an empty list.
                if (event.containsKey("searchFields")) {
                    searchFields = new ArrayList<>();
                    for (Object group : event.getJSONArray("searchFields")) {
                        searchFields.add((JSONObject) group);
                    }
                }
                if (plugin instanceof SearchEnterListener) {
                    ((SearchEnterListener) plugin).search(new SearchEnterEvent(view.getControl(key), event.getString("text"), searchFields));
                }
                break;
            case "filterContainerInit":
                // These list events cast the plug-in to AbstractListPlugin, and "query" casts it
                // to AbstractReportFormPlugin; a plug-in of another kind makes the cast throw.
                filterContainerInit((AbstractListPlugin) plugin, view, event.getJSONObject("columns"));
                break;
            case "listData":
                listData((AbstractListPlugin) plugin, view, event);
                break;
            case "f7":
                f7(view, key, event.getIntValue("row"));
                break;
            case "confirm":
                // "result" must name a MessageBoxResult constant, or valueOf throws.
                plugin.confirmCallBack(new MessageBoxClosedEvent(view, key, MessageBoxResult.valueOf(event.getString("result"))));
                break;
            case "closed":
                // "returnData": a value, or "returnRows": the rows picked in a list
                Object returned = event.containsKey("returnRows") ? rows(event.getJSONArray("returnRows"))
                        : ExampleHost.plain(key, event.get("returnData"));
                plugin.closedCallBack(new ClosedCallBackEvent(view, key, returned));
                break;
            case "import":
                JSONArray imported = event.getJSONArray("rows");
                // Rows are imported one at a time, and the index labels each printed line.
                for (int i = 0; i < imported.size(); i++) {
                    importRow(plugin, model, imported.getJSONObject(i), i);
                }
                break;
            case "export":
                export((AbstractListPlugin) plugin, view, event);
                break;
            case "query":
                ReportQueryParam query = new ReportQueryParam();
                JSONObject filter = event.getJSONObject("filter");
                // Each filter entry becomes one filter item, with its value converted by
                // filterValue.
                for (String name : filter.keySet()) {
                    query.getFilter().addFilterItem(name, filterValue(name, filter.get(name)));
                }
                // Only the plug-in's verdict is printed; the query itself is not run.
                System.out.println("query allowed: " + ((AbstractReportFormPlugin) plugin).verifyQuery(query));
                break;
            default:
                System.out.println("unknown event type: " + event.getString("type"));
        }
    }

    /** The platform's operate type for the key (Save, NewEntry, DeleteEntry, else FormOperate) or the form's own "opType" class, run as the view runs it. */
    private static void operation(BaseView view, String key, String type) throws Exception {
        // An "opType" class must be a FormOperate with a public no-argument constructor.
        FormOperate operate = type != null ? (FormOperate) Class.forName(type).getConstructor().newInstance() : BaseView.operateOf(key);
        // The key is set on both kinds of operate, so the plug-in sees it in its operation events.
        operate.setOperateKey(key);
        // A non-null result from the view counts as done, and its option shows the variables set
        // during the operation; null means a plug-in cancelled it.
        if (view.operate(operate) != null) {
            System.out.println("operation " + key + " done, option " + operate.getOption().getVariables());
        } else {
            System.out.println("operation " + key + " cancelled");
        }
    }

    /** The filter panel's common columns (field to default values) go to the plug-in; prints what it set. */
    private static void filterContainerInit(AbstractListPlugin plugin, BaseView view, JSONObject columns) {
        FilterContainerInitEvent init = new FilterContainerInitEvent();
        for (String field : columns.keySet()) {
            CommonFilterColumn column = new CommonFilterColumn(field);
            // A field mapped to null becomes a column without defaults.
            if (columns.get(field) != null) {
                column.setDefaultValues(ExampleHost.plainList(columns.getJSONArray(field)).toArray());
            }
            init.getCommonFilterColumns().add(column);
        }
        // The plug-in may change defaults and combo items, or add columns, in the same list.
        plugin.filterContainerInit(new FilterContainerInitArgs(init));
        // The loop reads the list after the plug-in ran, so columns it added are printed too; each
        // one must be a CommonFilterColumn for the cast below.
        for (FilterColumn column : init.getCommonFilterColumns()) {
            // the panel shows each column's (first) default as its selected value
            for (Control control : view.getControls()) {
                // Every filter container takes the first default, e.g. defaults [1, 2] select 1;
                // columns left without defaults select nothing.
                if (control instanceof FilterContainer && !column.getDefaultValues().isEmpty()) {
                    ((FilterContainer) control).getSelectedValues().put(column.getFieldName(), column.getDefaultValues().get(0));
                }
            }
            List<String> items = new ArrayList<>();
            ((CommonFilterColumn) column).getComboItems().forEach(item -> items.add(item.getValue() + "=" + item.getCaption()));
            System.out.println("filter column " + column.getFieldName() + ": defaults " + column.getDefaultValues() + ", items " + items);
        }
        // Shows any values the plug-in put in the page cache during init.
        System.out.println("page cache: " + view.getPageCache());
    }

    /** setFilter and beforeCreateListDataProvider, then the provider's rows ("fields" to show, "limit", "filter", "useOrg"). */
    private static void listData(AbstractListPlugin plugin, BaseView view, JSONObject event) {
        // the filter panel's values ("filter": field to a value, or to values for "in")
        SetFilterEvent filters = new SetFilterEvent(view, new ArrayList<>());
        JSONObject filter = event.getJSONObject("filter");
        // For example, {"status": "C", "org": [1, 2]} gives status = C and org in [1, 2].
        for (String field : filter == null ? new ArrayList<String>() : filter.keySet()) {
            Object value = filter.get(field);
            filters.getQFilters().add(value instanceof JSONArray ? new QFilter(field, "in", ExampleHost.plainList((JSONArray) value))
                    : new QFilter(field, "=", ExampleHost.plain(field, value)));
        }
        // setFilter may add or remove filters in this same list, which the provider receives
        // later.
        plugin.setFilter(filters);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
        plugin.beforeCreateListDataProvider(args);
        // A provider supplied by the plug-in replaces the default one.
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(view.getEntityId());
        List<ListField> fields = new ArrayList<>();
        // Without "fields", each printed row shows only its primary key.
        for (Object field : event.containsKey("fields") ? event.getJSONArray("fields") : new JSONArray()) {
            fields.add(new ListField((String) field));
        }
        provider.setListFields(fields);
        // a base data list shows the rows its use org ("useOrg") may use
        if (event.containsKey("useOrg")) {
            // The use-org filter is added after setFilter, so the plug-in does not see it there.
            filters.getQFilters().add(BaseDataServiceHelper.getBaseDataFilter(view.getEntityId(), event.getLong("useOrg")));
        }
        provider.setQFilters(filters.getQFilters());
        System.out.println("list filters: " + filters.getQFilters() + ", provider " + provider.getClass().getName());
        // Rows start at 0 and stop at "limit", which defaults to 100.
        for (DynamicObject row : provider.getData(0, event.containsKey("limit") ? event.getIntValue("limit") : 100)) {
            StringBuilder shown = new StringBuilder(String.valueOf(row.getPkValue()));
            for (ListField field : fields) {
                shown.append(", ").append(field.getFieldName()).append('=').append(row.get(field.getFieldName()));
            }
            System.out.println("list row: " + shown);
        }
        // The data count comes from the query result and can exceed the number of rows printed.
        System.out.println("list rows in all: " + provider.getQueryResult().getDataCount());
    }

    /** The F7 button of a base data field: its listeners get the selection list's parameter; prints their filters. */
    private static void f7(BaseView view, String key, int row) {
        Control control = view.getControl(key);
        // Anything other than a base data field is reported and nothing fires.
        if (!(control instanceof BasedataEdit)) {
            System.out.println("f7 " + key + ": no base data field");
            return;
        }
        ListShowParameter list = new ListShowParameter();
        // The row from the event is passed on for fields inside entries; getIntValue gives 0 when
        // it is missing.
        BeforeF7SelectEvent select = new BeforeF7SelectEvent(control, view.getModel().getProperty(key), row, list);
        ((BasedataEdit) control).fireBeforeF7Select(select);
        System.out.println("f7 " + key + ": cancelled " + select.isCancel() + ", filters " + select.getCustomQFilters()
                + ", list filters " + list.getListFilterParameter().getAllFilters() + ", params " + list.getCustomParams());
    }

    /**
     * One imported row: each base data field of the form given by number ("1001" or {"number": "1001"}) is looked up in
     * the store by number; queryImportBasedata gets the row and what was found (and may narrow it), then afterImportData.
     * A refused row is printed and the next row goes on.
     */
    private static void importRow(AbstractFormPlugin plugin, FormDataModel model, JSONObject source, int index) {
        Map<BasedataItem, List<Object>> found = new LinkedHashMap<>();
        Map<String, List<Object>> byField = new LinkedHashMap<>();
        // Only the form's own properties are looked up; fields inside entry rows are not.
        for (IDataEntityProperty property : model.getDataEntity().getDataEntityType().getProperties()) {
            Object value = source.get(property.getName());
            // {"number": "1001"} and "1001" both give the number "1001".
            Object number = value instanceof Map ? ((Map<?, ?>) value).get("number") : value;
            // Fields that are not base data, or are missing from the row, are skipped.
            if (property instanceof BasedataProp && number != null) {
                String base = ((BasedataProp) property).getBaseEntityId();
                // All records with that number are collected, so a number shared by several
                // records gives several ids.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(base, new QFilter[]{new QFilter("number", "=", number)}, null, -1);
                found.put(new BasedataItem(base, property.getName(), number), ids);
                // Both maps hold the same list objects, so any narrowing the plug-in does on found
                // also shows in the printed byField.
                byField.put(property.getName(), ids);
            }
        }
        // A refusal skips afterImportData for this row only; the caller continues with the next
        // row.
        try {
            plugin.queryImportBasedata(new QueryImportBasedataEventArgs(new RowMapper(source), found));
            System.out.println("import row " + index + " base data: " + byField);
            plugin.afterImportData(new ImportDataEventArgs(source));
        } catch (KDBizException e) {
            System.out.println("import row " + index + " refused: " + e.getMessage());
        }
    }

    /** Export: the stored rows of the entity by "ids" pass afterQueryOfExport, then afterExportFile gets a copy of "file" (xlsx). */
    private static void export(AbstractListPlugin plugin, BaseView view, JSONObject event) throws Exception {
        JSONArray ids = event.getJSONArray("ids");
        // Without "ids", no query runs and afterQueryOfExport does not fire.
        if (ids != null) {
            DynamicObject[] values = ExampleHost.stored(view.getEntityId(), ids);
            // The rows are printed after the plug-in, so its changes to them show.
            plugin.afterQueryOfExport(new AfterQueryOfExportEvent(view, values));
            for (DynamicObject value : values) {
                System.out.println("exported: " + value);
                printEntries(value);
            }
        }
        if (event.containsKey("file")) {
            // the export writes a fresh file; a copy of the input's file stands for it
            File source = new File(event.getString("file"));
            // A new temporary directory is created for each export, and the copy keeps the input's
            // file untouched when the plug-in rewrites it.
            File file = new File(Files.createTempDirectory("export").toFile(), source.getName());
            Files.copy(source.toPath(), file.toPath());
            plugin.afterExportFile(new ExportFileEvent(view, file, file.getName()));
            // The file is read back after afterExportFile, so edits the plug-in wrote appear.
            try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
                DataFormatter formatter = new DataFormatter();
                // Only the first sheet is printed, each cell as column index and formatted text,
                // e.g. "0:Name"; cells that do not exist in a row are not listed.
                for (Row row : workbook.getSheetAt(0)) {
                    List<String> cells = new ArrayList<>();
                    row.forEach(cell -> cells.add(cell.getColumnIndex() + ":" + formatter.formatCellValue(cell)));
                    System.out.println("export file " + workbook.getSheetName(0) + " row " + row.getRowNum() + ": " + cells);
                }
            }
        }
    }

    /** A report filter value: an array of objects is a base data selection, others plain values. */
    private static Object filterValue(String name, Object value) {
        // Arrays go to ExampleHost.references, and every other value to ExampleHost.plain with its
        // field name.
        return value instanceof JSONArray ? ExampleHost.references(name, (JSONArray) value) : ExampleHost.plain(name, value);
    }
}
