package kd.fi.bd.example;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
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
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.fibd.servicehelper.ServiceFactory;

/**
 * Example host: does the platform's part for one class of this project. It seeds the stand-in's
 * store and H2 database from a JSON input, creates the class, calls it the way the platform calls
 * its kind, and prints what came back.
 *
 * Usage: ExampleHost &lt;class name&gt; &lt;input.json&gt;
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ExampleHost <class name> <input.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        JSONObject in = JSON.parseObject(text, Feature.OrderedField);
        seed(in);
        Class<?> cls = Class.forName(args[0]);
        if (AbstractValidator.class.isAssignableFrom(cls)) {
            List<DynamicObject> entities = dataEntities(in);
            printErrors(runValidator((AbstractValidator) create(cls), in, entities));
        } else if (AbstractOperationServicePlugIn.class.isAssignableFrom(cls)) {
            runOperation((AbstractOperationServicePlugIn) create(cls), in);
        } else if (AbstractFormPlugin.class.isAssignableFrom(cls)) {
            runForm((AbstractFormPlugin) create(cls), in);
        } else if (AbstractTask.class.isAssignableFrom(cls)) {
            AbstractTask task = (AbstractTask) create(cls);
            task.execute(RequestContext.get(), params(in));
            System.out.println("progress: " + task.getProgress() + " " + task.getProgressDesc());
            System.out.println("custom data: " + task.getCustomData());
        } else if (FIDataCheckTask.class.isAssignableFrom(cls)) {
            System.out.println("check passed: " + ((FIDataCheckTask) create(cls)).execute());
            for (Object[] result : FIDataCheckUtil.getResults()) {
                System.out.println("check result: " + Arrays.toString(result));
            }
        } else if (IUpgradeService.class.isAssignableFrom(cls)) {
            IUpgradeService service = (IUpgradeService) create(cls);
            String version = in.getString("version");
            String before = in.getString("versionBefore");
            print("before", service.beforeExecuteSqlWithResult(version, before, in.getString("dbRouteKey"), null));
            print("after", service.afterExecuteSqlWithResult(version, before, in.getString("dbRouteKey"), null));
        } else {
            runService(cls, in);
        }
    }

    /** Data entities per entity name go into the stand-in's store, SQL statements into its H2 database. */
    private static void seed(JSONObject in) {
        JSONArray sql = in.getJSONArray("sql");
        if (sql != null) {
            for (Object statement : sql) {
                DB.execute(DBRoute.of("fi"), (String) statement);
            }
        }
        JSONObject entities = in.getJSONObject("entities");
        if (entities != null) {
            for (Map.Entry<String, Object> e : entities.entrySet()) {
                List<DynamicObject> objs = new ArrayList<>();
                for (Object row : (JSONArray) e.getValue()) {
                    objs.add(toEntity(e.getKey(), (JSONObject) row));
                }
                SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            }
        }
    }

    private static DynamicObject toEntity(String entityName, JSONObject json) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        fill(obj, json);
        return obj;
    }

    /** Nested objects become referenced entities (named by "_entity", else by the field), arrays of objects entry rows. */
    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if ("_entity".equals(key)) {
                continue;
            }
            if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                obj.set(key, toEntity(ref.containsKey("_entity") ? ref.getString("_entity") : key, ref));
            } else if (value instanceof JSONArray && !((JSONArray) value).isEmpty()
                    && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(key, plain(value));
            }
        }
    }

    private static Object plain(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (java.text.ParseException e) {
                return value;
            }
        }
        return value;
    }

    /** The entities an operation or validator works on: stored ones by "ids", or new ones from "dataEntities". */
    private static List<DynamicObject> dataEntities(JSONObject in) {
        List<DynamicObject> list = new ArrayList<>();
        String entity = in.getString("entityName");
        JSONArray ids = in.getJSONArray("ids");
        if (ids != null) {
            for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id",
                    new QFilter[]{new QFilter("id", "in", plainList(ids))})) {
                list.add(obj);
            }
        }
        JSONArray rows = in.getJSONArray("dataEntities");
        if (rows != null) {
            for (Object row : rows) {
                list.add(toEntity(entity, (JSONObject) row));
            }
        }
        return list;
    }

    private static List<Object> plainList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (Object value : array) {
            list.add(plain(value));
        }
        return list;
    }

    private static Map<String, Object> params(JSONObject in) {
        JSONObject params = in.getJSONObject("params");
        return params == null ? new JSONObject() : params;
    }

    private static OperateOption option(JSONObject in) {
        OperateOption option = OperateOption.create();
        JSONObject variables = in.getJSONObject("option");
        if (variables != null) {
            for (String name : variables.keySet()) {
                option.setVariableValue(name, variables.getString(name));
            }
        }
        return option;
    }

    private static Object create(Class<?> cls) throws Exception {
        Constructor<?> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    private static List<OperateErrorInfo> runValidator(AbstractValidator validator, JSONObject in, List<DynamicObject> entities) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(entities.get(i), i);
        }
        validator.setEntityKey(in.getString("entityName"));
        validator.setOperateKey(in.getString("operation"));
        validator.setOption(option(in));
        validator.setDataEntities(extended);
        validator.validate();
        return validator.getValidateResult().getAllErrorInfo();
    }

    private static void printErrors(List<? extends IOperateInfo> errors) {
        System.out.println("errors: " + errors.size());
        for (IOperateInfo error : errors) {
            System.out.println("  [" + error.getPkValue() + "] " + error.getMessage());
        }
    }

    /** The operation's events in their order; entities that fail a validator are left out of the rest. */
    private static void runOperation(AbstractOperationServicePlugIn plugin, JSONObject in) {
        String entity = in.getString("entityName");
        String operation = in.getString("operation");
        OperationResult result = new OperationResult();
        plugin.setEntityKey(entity);
        plugin.setOperateKey(operation);
        plugin.setOption(option(in));
        plugin.setOperationResult(result);
        plugin.onPreparePropertys(new PreparePropertysEventArgs(new ArrayList<String>()));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugin.onAddValidators(validators);
        List<DynamicObject> entities = dataEntities(in);
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (AbstractValidator validator : validators.getValidators()) {
            for (OperateErrorInfo error : runValidator(validator, in, entities)) {
                errors.add(error);
                entities.removeIf(obj -> String.valueOf(obj.getPkValue()).equals(String.valueOf(error.getPkValue())));
            }
        }
        printErrors(errors);
        DynamicObject[] objs = entities.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(objs);
        plugin.beforeExecuteOperationTransaction(before);
        if (before.isCancel()) {
            System.out.println("cancelled: " + before.getCancelMessage());
            return;
        }
        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(objs));
        List<Object> ids = new ArrayList<>();
        if ("save".equals(operation)) {
            SaveServiceHelper.save(objs);
            for (DynamicObject obj : objs) {
                ids.add(obj.getPkValue());
            }
        } else if ("delete".equals(operation)) {
            for (DynamicObject obj : objs) {
                ids.add(obj.getPkValue());
            }
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
        }
        plugin.endOperationTransaction(new EndOperationTransactionArgs(objs));
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(objs));
        plugin.onReturnOperation(new ReturnOperationArgs(result));
        System.out.println(operation + ": " + ids);
        System.out.println("result message: " + result.getMessage());
        printErrors(result.getAllErrorOrValidateInfo());
    }

    /** Opening events, then the input's events in order; prints what the plug-in did to the view and model. */
    private static void runForm(AbstractFormPlugin plugin, JSONObject in) throws Exception {
        BaseView view = plugin instanceof AbstractListPlugin ? new ListView()
                : plugin instanceof AbstractBillPlugIn ? new BillView() : new FormView();
        String entity = in.getString("entityName");
        FormDataModel model = new FormDataModel(entity);
        JSONObject data = in.getJSONObject("data");
        model.setDataEntity(data == null ? BusinessDataServiceHelper.newDynamicObject(entity) : toEntity(entity, data));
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
                        model.setValue(key, plain(event.get("value")));
                    } else {
                        model.setValue(key, plain(event.get("value")), row);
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

    /** A service through the project's own lookup where it registers one, else the class itself. */
    private static void runService(Class<?> cls, JSONObject in) throws Exception {
        Object service;
        if (cls.isInterface()) {
            service = BDGLServiceFactory.getService(cls);
        } else if (in.containsKey("serviceKey")) {
            service = ServiceFactory.getService(in.getString("serviceKey"));
        } else {
            service = null;
        }
        JSONArray args = in.getJSONArray("args");
        int count = args == null ? 0 : args.size();
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(in.getString("method")) && method.getParameterCount() == count) {
                if (service == null && !Modifier.isStatic(method.getModifiers())) {
                    service = create(cls);
                }
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = JSON.parseObject(JSON.toJSONString(args.get(i)), method.getGenericParameterTypes()[i]);
                }
                System.out.println("returned: " + show(method.invoke(service, values)));
                return;
            }
        }
        System.out.println("no public method " + in.getString("method") + " with " + count + " arguments");
    }

    private static String show(Object value) {
        if (value instanceof DataSet) {
            List<String> rows = new ArrayList<>();
            for (Row row : (DataSet) value) {
                List<Object> cells = new ArrayList<>();
                for (int i = 0; i < ((DataSet) value).getRowMeta().getFieldCount(); i++) {
                    cells.add(row.get(i));
                }
                rows.add(cells.toString());
            }
            return rows.toString();
        }
        return value instanceof DynamicObject || value == null ? String.valueOf(value) : JSON.toJSONString(value);
    }

    private static void print(String step, UpgradeResult result) {
        System.out.println(step + ": success=" + result.isSuccess() + " level=" + result.getEl() + " log="
                + result.getLog() + " error=" + result.getErrorInfo());
    }
}
