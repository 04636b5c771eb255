package kd.fi.bd.example;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
        if (in.containsKey("types")) {
            types = in.getJSONObject("types");
        }
        seed(in);
        Class<?> cls = Class.forName(args[0]);
        if (AbstractValidator.class.isAssignableFrom(cls)) {
            List<DynamicObject> entities = dataEntities(in);
            OperationHost.printErrors(OperationHost.runValidator((AbstractValidator) create(cls), in, entities));
        } else if (AbstractOperationServicePlugIn.class.isAssignableFrom(cls)) {
            OperationHost.runOperation((AbstractOperationServicePlugIn) create(cls), in);
        } else if (AbstractConvertPlugIn.class.isAssignableFrom(cls)) {
            OperationHost.runConvert((AbstractConvertPlugIn) create(cls), in);
        } else if (AbstractFormPlugin.class.isAssignableFrom(cls)) {
            FormHost.runForm((AbstractFormPlugin) create(cls), in);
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

    static DynamicObject toEntity(String entityName, JSONObject json) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        fill(obj, json);
        return obj;
    }

    /** Nested objects become referenced entities (named by "_entity", else by the field), arrays of objects entry rows. */
    static void fill(DynamicObject obj, JSONObject json) {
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
                obj.set(key, plain(key, value));
            }
        }
    }

    /** The input's "types": field -> int, long, decimal, string, date or locale, the type the code reads. */
    static JSONObject types = new JSONObject();

    static Object plain(String key, Object value) {
        String type = types.getString(key);
        if (type != null && value != null) {
            switch (type) {
                case "int":
                    return Integer.valueOf(value.toString());
                case "long":
                    return Long.valueOf(value.toString());
                case "decimal":
                    return new BigDecimal(value.toString());
                case "string":
                    return value.toString();
                case "locale":
                    return new LocaleString(value.toString());
                default:
            }
        }
        return plain(value);
    }

    static Object plain(Object value) {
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
    static List<DynamicObject> dataEntities(JSONObject in) {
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

    static List<Object> plainList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (Object value : array) {
            list.add(plain(value));
        }
        return list;
    }

    static Map<String, Object> params(JSONObject in) {
        JSONObject params = in.getJSONObject("params");
        return params == null ? new JSONObject() : params;
    }

    static OperateOption option(JSONObject in) {
        OperateOption option = OperateOption.create();
        JSONObject variables = in.getJSONObject("option");
        if (variables != null) {
            for (String name : variables.keySet()) {
                option.setVariableValue(name, variables.getString(name));
            }
        }
        return option;
    }

    static Object create(Class<?> cls) throws Exception {
        Constructor<?> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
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
