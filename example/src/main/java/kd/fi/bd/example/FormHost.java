package kd.fi.bd.example;

import java.util.ArrayList;
import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The platform's part for screen plug-ins: opens the form, fires its events, prints what changed. */
class FormHost {

    /** Opening events, then the input's events in order; prints what the plug-in did to the view and model. */
    static void runForm(AbstractFormPlugin plugin, JSONObject in) throws Exception {
        BaseView view = plugin instanceof AbstractListPlugin ? new ListView()
                : plugin instanceof AbstractBillPlugIn ? new BillView() : new FormView();
        String entity = in.getString("entityName");
        FormDataModel model = new FormDataModel(entity);
        JSONObject data = in.getJSONObject("data");
        model.setDataEntity(data == null ? BusinessDataServiceHelper.newDynamicObject(entity) : ExampleHost.toEntity(entity, data));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(in.containsKey("formId") ? in.getString("formId") : entity);
        if (in.containsKey("customParams")) {
            parameter.setCustomParams(in.getJSONObject("customParams"));
        }
        view.setEntityId(entity);
        view.setModel(model);
        // The form's controls whose kind the plug-in relies on, e.g. "org": "OrgEdit" (kd.bos.form.field).
        JSONObject controls = in.getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            view.addControl((Control) Class.forName("kd.bos.form.field." + controls.getString(key))
                    .getConstructor(String.class).newInstance(key));
        }
        view.setFormShowParameter(parameter);
        plugin.setView(view);
        EventObject open = new EventObject(view);
        plugin.initialize();
        plugin.registerListener(open);
        if (data == null) {
            plugin.afterCreateNewData(open);
        } else {
            plugin.afterLoadData(open);
        }
        plugin.beforeBindData(open);
        plugin.afterBindData(open);
        JSONArray events = in.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONObject event = events.getJSONObject(i);
            String key = event.getString("key");
            switch (event.getString("type")) {
                case "propertyChanged":
                    // A field of an entry names its entry ("entry") and row; a header field names neither.
                    String entry = event.getString("entry");
                    int row = event.getIntValue("row");
                    Object old = entry == null ? model.getValue(key) : model.getValue(key, row);
                    if (entry == null) {
                        model.setValue(key, ExampleHost.plain(key, event.get("value")));
                    } else {
                        model.setValue(key, ExampleHost.plain(key, event.get("value")), row);
                    }
                    DynamicObject changed = entry == null ? model.getDataEntity() : model.getEntryRowEntity(entry, row);
                    plugin.propertyChanged(new PropertyChangedArgs(model.getProperty(key), new ChangeData[]{
                            new ChangeData(row, changed, old, changed.get(key))}));
                    break;
                case "itemClick":
                    BeforeItemClickEvent beforeItem = new BeforeItemClickEvent(view, key, event.getString("operation"));
                    plugin.beforeItemClick(beforeItem);
                    if (!beforeItem.isCancel()) {
                        plugin.itemClick(new ItemClickEvent(view, key, event.getString("operation")));
                    }
                    break;
                case "click":
                    BeforeClickEvent beforeClick = new BeforeClickEvent(view.getControl(key));
                    plugin.beforeClick(beforeClick);
                    if (!beforeClick.isCancel()) {
                        plugin.click(new EventObject(view.getControl(key)));
                    }
                    break;
                case "operation":
                    FormOperate operate = new FormOperate(key);
                    operate.setView(view);
                    BeforeDoOperationEventArgs beforeOperation = new BeforeDoOperationEventArgs(operate);
                    plugin.beforeDoOperation(beforeOperation);
                    if (!beforeOperation.isCancel()) {
                        OperationResult result = new OperationResult();
                        result.setSuccess(true);
                        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result));
                    } else {
                        System.out.println("operation " + key + " cancelled");
                    }
                    break;
                default:
                    System.out.println("unknown event type: " + event.getString("type"));
            }
        }
        System.out.println("messages shown: " + view.getMessages());
        for (FormShowParameter shown : view.getFormsShown()) {
            System.out.println("form opened: " + shown.getFormId() + " " + shown.getCustomParams());
        }
        System.out.println("values changed: " + model.getChanges());
        System.out.println("enable states: " + view.getEnableStates());
        System.out.println("visible states: " + view.getVisibleStates());
        System.out.println("operations invoked: " + view.getInvokedOperations());
    }
}
