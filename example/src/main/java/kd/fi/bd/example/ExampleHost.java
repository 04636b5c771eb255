package kd.fi.bd.example;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import org.apache.commons.lang3.StringUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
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
        // Fewer than two arguments exits with status 2.
        if (args.length < 2) {
            System.err.println("usage: ExampleHost <class name> <input.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        // OrderedField keeps the file's key order, so entities, fields and entry rows are seeded
        // and filled in the order written.
        JSONObject in = JSON.parseObject(text, Feature.OrderedField);
        // "types" must be read before seeding, because fill converts values through plain(key,
        // value).
        if (in.containsKey("types")) {
            types = in.getJSONObject("types");
        }
        seed(in);
        Class<?> cls = Class.forName(args[0]);
        // The platform kinds are checked first. "serviceKey" is used only for classes of none of
        // those kinds. The class named by args[0] must still load even when the service comes from
        // the key.
        if (AbstractValidator.class.isAssignableFrom(cls)) {
            OperationHost.runValidator((AbstractValidator) create(cls), in);
        } else if (AbstractOperationServicePlugIn.class.isAssignableFrom(cls)) {
            OperationHost.runOperation((AbstractOperationServicePlugIn) create(cls), in);
        } else if (AbstractConvertPlugIn.class.isAssignableFrom(cls)) {
            OperationHost.runConvert((AbstractConvertPlugIn) create(cls), in);
        } else if (AbstractFormPlugin.class.isAssignableFrom(cls)) {
            FormHost.runForm((AbstractFormPlugin) create(cls), in);
        } else if (in.containsKey("serviceKey")) {
            Object service = ServiceFactory.getService(in.getString("serviceKey"));
            runKind(service.getClass(), service, in);
        } else {
            runKind(cls, null, in);
        }
        // Pooled work is awaited before printing, so the rows show everything the run handed on.
        ThreadPools.awaitAll();
        showRows(in);
    }

    /** Tasks, data checks ("entry": "check" runs a class that is both through its data-check entry), upgrades, services. */
    private static void runKind(Class<?> cls, Object instance, JSONObject in) throws Exception {
        boolean check = FIDataCheckTask.class.isAssignableFrom(cls);
        // A class that is both a task and a data check runs as a task unless "entry" is "check".
        if (AbstractTask.class.isAssignableFrom(cls) && !(check && "check".equals(in.getString("entry")))) {
            AbstractTask task = (AbstractTask) (instance == null ? create(cls) : instance);
            task.execute(RequestContext.get(), params(in));
            // Pooled work is awaited before reading progress and custom data.
            ThreadPools.awaitAll();
            System.out.println("progress: " + task.getProgress() + " " + task.getProgressDesc());
            System.out.println("custom data: " + task.getCustomData());
        } else if (check) {
            boolean passed = ((FIDataCheckTask) (instance == null ? create(cls) : instance)).execute();
            ThreadPools.awaitAll();
            System.out.println("check passed: " + passed);
            for (Object[] result : FIDataCheckUtil.getResults()) {
                System.out.println("check result: " + Arrays.toString(result));
            }
        } else if (IUpgradeService.class.isAssignableFrom(cls)) {
            IUpgradeService service = (IUpgradeService) (instance == null ? create(cls) : instance);
            String version = in.getString("version");
            String before = in.getString("versionBefore");
            // The same version pair is passed to both steps, before and then after, with null as
            // the last argument.
            print("before", service.beforeExecuteSqlWithResult(version, before, in.getString("dbRouteKey"), null));
            print("after", service.afterExecuteSqlWithResult(version, before, in.getString("dbRouteKey"), null));
        } else {
            runService(cls, instance, in);
        }
    }

    /** Data entities per entity name go into the stand-in's store, SQL statements into its H2 database. */
    private static void seed(JSONObject in) {
        // SQL runs before entities are saved.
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
                // Each entity name is saved once, with all its rows.
                SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            }
        }
    }

    /** A new entity with the given fields (none where json is null). */
    static DynamicObject toEntity(String entityName, JSONObject json) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        if (json != null) {
            fill(obj, json);
        }
        return obj;
    }

    /** A nested object as an entity: the one its "_entity" names, else the field's. */
    static DynamicObject reference(String field, JSONObject json) {
        // Without "_entity", the field name is used as the entity name.
        return toEntity(json.containsKey("_entity") ? json.getString("_entity") : field, json);
    }

    /** An array of nested objects as a collection of such entities. */
    static DynamicObjectCollection references(String field, JSONArray array) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object row : array) {
            rows.add(reference(field, (JSONObject) row));
        }
        return rows;
    }

    /**
     * Nested objects become referenced entities (named by "_entity", else by the field), arrays of objects (or empty
     * arrays) entry rows. Given rows are the whole entry, as a form hands it on save: a row with the id of a row the
     * entry holds is that row with the given fields set over it, rows not given are deleted, others are new.
     */
    static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            // "_entity" only names the entity and is not set as a field.
            if ("_entity".equals(key)) {
                continue;
            }
            if (value instanceof JSONObject) {
                obj.set(key, reference(key, (JSONObject) value));
            } else if (value instanceof JSONArray && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                Map<Object, DynamicObject> held = new HashMap<>();
                for (DynamicObject row : rows) {
                    // Both the held ids and the given ids pass through normId, so an id given as a
                    // JSON number finds the held row.
                    held.put(DataStore.normId(row.getPkValue()), row);
                }
                // The entry is rebuilt from the given rows alone, so held rows that are not given
                // stay out.
                rows.clear();
                for (Object given : (JSONArray) value) {
                    // A given row with no matching held id becomes a new row.
                    DynamicObject row = held.get(DataStore.normId(((JSONObject) given).get("id")));
                    if (row == null) {
                        row = rows.addNew();
                    } else {
                        // A held row that is given again must not stay among the delete rows once
                        // it is back in the entry.
                        rows.getDeleteRows().remove(row);
                        rows.add(row);
                    }
                    fill(row, (JSONObject) given);
                }
            } else {
                obj.set(key, plain(key, value));
            }
        }
    }

    /** The input's "types": field -> int, long, decimal, string, date or locale, the type the code reads. */
    private static JSONObject types = new JSONObject();

    static Object plain(String key, Object value) {
        String type = types.getString(key);
        // "date" and unknown type names have no case of their own and fall through to
        // plain(value), which turns date-shaped strings into Date.
        if (type != null && value != null) {
            switch (type) {
                case "int":
                    // Going through toString lets a JSON number or string both parse. Non-numeric
                    // text throws NumberFormatException.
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
            // fastjson gives small whole numbers as Integer, and they become Long, so 5 becomes
            // 5L. Numbers that arrive as Long or BigDecimal pass unchanged.
            return ((Integer) value).longValue();
        }
        // Only the shape yyyy-MM-dd, with an optional " HH:mm:ss", is checked. Other strings stay
        // strings.
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return ObjectConverter.convert(value, Date.class, false);
        }
        return value;
    }

    /**
     * The entities an operation or validator works on: stored ones by "ids", then one per "dataEntities" row: the
     * stored entity of the row's id (whole, as the platform loads an edited record) with the row's fields set over
     * it, else a new entity.
     */
    static List<DynamicObject> dataEntities(JSONObject in) {
        // Entities loaded by "ids" come first, then the "dataEntities" rows in input order.
        List<DynamicObject> list = new ArrayList<>();
        String entity = in.getString("entityName");
        JSONArray ids = in.getJSONArray("ids");
        if (ids != null) {
            Collections.addAll(list, stored(entity, ids));
        }
        JSONArray rows = in.getJSONArray("dataEntities");
        if (rows != null) {
            for (Object row : rows) {
                Object id = ((JSONObject) row).get("id");
                // The id goes through plain, so a JSON Integer id loads as Long. An id that is not
                // stored gives a new entity, and fill then sets the row's id on it.
                DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(plain(id), entity);
                if (obj == null) {
                    obj = BusinessDataServiceHelper.newDynamicObject(entity);
                }
                fill(obj, (JSONObject) row);
                list.add(obj);
            }
        }
        return list;
    }

    /** The stored entities of the entity with these ids, whole, in the store's order. */
    static DynamicObject[] stored(String entity, JSONArray ids) {
        // The order of the given ids is not kept.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", plainList(ids))});
    }

    static List<Object> plainList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (Object value : array) {
            list.add(plain(value));
        }
        return list;
    }

    /** The task's parameters, converted like entity data. */
    private static Map<String, Object> params(JSONObject in) {
        Map<String, Object> params = new HashMap<>();
        JSONObject given = in.getJSONObject("params");
        if (given != null) {
            for (Map.Entry<String, Object> e : given.entrySet()) {
                params.put(e.getKey(), plain(e.getKey(), e.getValue()));
            }
        }
        return params;
    }

    static OperateOption option(JSONObject in) {
        OperateOption option = OperateOption.create();
        JSONObject variables = in.getJSONObject("option");
        if (variables != null) {
            for (String name : variables.keySet()) {
                // Every variable is set as a string, so a number arrives as its text.
                option.setVariableValue(name, variables.getString(name));
            }
        }
        return option;
    }

    private static Object create(Class<?> cls) throws Exception {
        Constructor<?> ctor = cls.getDeclaredConstructor();
        // setAccessible lets a private no-argument constructor be used. A class without one throws
        // NoSuchMethodException.
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    /** A service through the project's own lookup where it registers one, else the class itself; "calls" runs several calls in order. */
    private static void runService(Class<?> cls, Object service, JSONObject in) throws Exception {
        // BDGLServiceFactory is asked only for an interface with no instance given.
        if (service == null && cls.isInterface()) {
            service = BDGLServiceFactory.getService(cls);
        }
        JSONArray calls = in.getJSONArray("calls");
        // Without "calls", the input itself is the single call. The instance carries over from
        // call to call.
        for (Object call : calls == null ? Collections.singletonList(in) : calls) {
            service = call(cls, service, (JSONObject) call);
        }
    }

    /** One call: the public method of that name and argument count ("paramTypes" picks among overloads). */
    private static Object call(Class<?> cls, Object service, JSONObject call) throws Exception {
        JSONArray args = call.getJSONArray("args");
        JSONArray paramTypes = call.getJSONArray("paramTypes");
        int count = args == null ? 0 : args.size();
        // The first method matching the name, the argument count and any "paramTypes" is invoked.
        // getMethods has no fixed order, so overloads with the same count need "paramTypes".
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(call.getString("method")) && method.getParameterCount() == count
                    && (paramTypes == null || typesMatch(method.getParameterTypes(), paramTypes))) {
                // An instance is created only for the first non-static method. Static methods are
                // invoked on null.
                if (service == null && !Modifier.isStatic(method.getModifiers())) {
                    service = create(cls);
                }
                Object[] values = arguments(method.getGenericParameterTypes(), args);
                Object returned = method.invoke(service, values);
                // Pooled work is awaited so the return value and the filled arguments are complete
                // before printing.
                ThreadPools.awaitAll();
                if (method.getReturnType() == void.class) {
                    // nothing returned: the caller reads what the method filled into its arguments
                    for (int i = 0; i < values.length; i++) {
                        System.out.println(method.getName() + " argument " + i + ": " + show(values[i]));
                    }
                } else {
                    System.out.println(method.getName() + " returned: " + show(returned));
                }
                return service;
            }
        }
        // When no method matches, this prints and returns the instance unchanged, without
        // throwing.
        System.out.println("no public method " + call.getString("method") + " with " + count + " arguments");
        return service;
    }

    private static boolean typesMatch(Class<?>[] types, JSONArray names) {
        // A "paramTypes" list shorter than the parameter list throws IndexOutOfBoundsException.
        for (int i = 0; i < types.length; i++) {
            String name = names.getString(i);
            // Either the simple name or the fully qualified name matches.
            if (!types[i].getSimpleName().equals(name) && !types[i].getName().equals(name)) {
                return false;
            }
        }
        return true;
    }

    private static Object[] arguments(Type[] types, JSONArray args) throws Exception {
        Object[] values = new Object[types.length];
        for (int i = 0; i < values.length; i++) {
            // With no parameters the loop never reads args, which may then be null.
            values[i] = argument(types[i], args.get(i));
        }
        return values;
    }

    /**
     * DynamicObject and DynamicObjectCollection arguments are built like entities ("_entity" names the entity); an
     * object with "_new" is made by the public constructor taking those arguments, its other keys set through setters.
     */
    private static Object argument(Type type, Object arg) throws Exception {
        // "_new" is checked before the declared type, so it applies to any parameter whose type is
        // a class.
        if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("_new")) {
            return construct((Class<?>) type, (JSONObject) arg);
        }
        if (type == DynamicObject.class) {
            // With no field name, the entity comes only from "_entity".
            return reference(null, (JSONObject) arg);
        }
        if (type == DynamicObjectCollection.class) {
            return references(null, (JSONArray) arg);
        }
        // Other arguments go through JSON text into the declared generic type, so List<Long> gets
        // Long elements. Non-public fields are filled too.
        return JSON.parseObject(JSON.toJSONString(arg), type, Feature.SupportNonPublicField);
    }

    private static Object construct(Class<?> cls, JSONObject arg) throws Exception {
        JSONArray values = arg.getJSONArray("_new");
        for (Constructor<?> ctor : cls.getConstructors()) {
            // The first public constructor with that argument count is used, and getConstructors
            // has no fixed order.
            if (ctor.getParameterCount() == values.size()) {
                Object obj = ctor.newInstance(arguments(ctor.getGenericParameterTypes(), values));
                for (Method setter : cls.getMethods()) {
                    // setFooBar maps to the key "fooBar". Only one-argument setters whose key is
                    // present are called.
                    String key = StringUtils.uncapitalize(StringUtils.removeStart(setter.getName(), "set"));
                    if (setter.getName().startsWith("set") && setter.getParameterCount() == 1 && arg.containsKey(key)) {
                        setter.invoke(obj, argument(setter.getGenericParameterTypes()[0], arg.get(key)));
                    }
                }
                return obj;
            }
        }
        throw new IllegalArgumentException("no public constructor of " + cls.getName() + " with " + values.size() + " arguments");
    }

    /** The rows of the entities and H2 tables named by "show", as they are after the run. */
    private static void showRows(JSONObject in) {
        JSONArray names = in.getJSONArray("show");
        if (names == null) {
            return;
        }
        for (Object name : names) {
            // A name is looked up as an H2 table first, and otherwise treated as an entity name.
            if (DB.exitsTable(DBRoute.of("fi"), (String) name)) {
                DataSet rows = DB.queryDataSet("show", DBRoute.of("fi"), "select * from " + name);
                System.out.println(name + " " + Arrays.toString(rows.getRowMeta().getFieldNames()) + ": " + show(rows));
            } else {
                for (DynamicObject obj : DataStore.select((String) name, null, null, 0)) {
                    System.out.println(name + ": " + fields(obj));
                }
            }
        }
    }

    /** The object's set fields; a referenced entity by its id, entry rows in brackets. */
    private static Map<String, Object> fields(DynamicObject obj) {
        Map<String, Object> fields = new LinkedHashMap<>();
        // Only non-null fields are kept. A referenced entity prints as its id, and entry rows
        // print recursively.
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(fields(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                fields.put(property.getName(), value);
            }
        }
        return fields;
    }

    private static String show(Object value) {
        if (value instanceof DataSet) {
            // a row prints as the list of its values
            List<Row> rows = new ArrayList<>();
            ((DataSet) value).forEach(rows::add);
            return rows.toString();
        }
        if (value instanceof DynamicObject[]) {
            value = Arrays.asList((DynamicObject[]) value);
        }
        // An empty collection skips this branch and prints as JSON "[]".
        if (value instanceof Collection && !((Collection<?>) value).isEmpty()
                && ((Collection<?>) value).stream().allMatch(DynamicObject.class::isInstance)) {
            // entities print by their set fields, as `show` prints them
            List<Object> rows = new ArrayList<>();
            ((Collection<?>) value).forEach(row -> rows.add(fields((DynamicObject) row)));
            return rows.toString();
        }
        // A single entity prints through toString, not by its fields.
        return value instanceof DynamicObject || value == null ? String.valueOf(value)
                : JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat);
    }

    /** An upgrade step's result, once the work it handed on is done. */
    private static void print(String step, UpgradeResult result) {
        // Awaited again because the step may have handed work to the pools.
        ThreadPools.awaitAll();
        System.out.println(step + ": success=" + result.isSuccess() + " level=" + result.getEl() + " log="
                + result.getLog() + " error=" + result.getErrorInfo());
    }
}
