package kd.fi.bd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.BillParamUtil;

/** Data the tests seed the stand-in with, and the way they run a call as a request of its own. */
public final class TestData {

    private static final DBRoute FI = DBRoute.of("fi");

    private TestData() {
    }

    /** A new entity with the given name/value pairs, saved. */
    public static DynamicObject saved(String entity, Object... nameValues) {
        DynamicObject obj = set(BusinessDataServiceHelper.newDynamicObject(entity), nameValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** The entity or entry row with the given name/value pairs set. */
    public static DynamicObject set(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            // Names must be Strings. An odd count of arguments throws
            // ArrayIndexOutOfBoundsException.
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /** The bill parameter stored with the value (null: removed), its cached value dropped. */
    public static void billParam(String key, String value) {
        // The table may not exist yet in the in-memory database, so it is created before the
        // delete.
        DB.execute(FI, "CREATE TABLE IF NOT EXISTS t_fa_billparam (fparam VARCHAR(200), fvalue VARCHAR(200))");
        DB.execute(FI, "DELETE FROM t_fa_billparam WHERE fparam = ?", new Object[] {key});
        if (value != null) {
            DB.execute(FI, "INSERT INTO t_fa_billparam (fparam, fvalue) VALUES (?, ?)", new Object[] {key, value});
        }
        // Without this a value cached earlier would outlive the change.
        BillParamUtil.removeKeyFromCache(key);
    }

    /** A day (yyyy-MM-dd) or a moment (yyyy-MM-dd HH:mm:ss). */
    public static Date d(String s) {
        try {
            // Anything longer than 10 characters is read with the time pattern. A new formatter is
            // made per call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the call on a new thread, i.e. a new request whose thread caches start empty. */
    public static <T> T request(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Blocks until the call ends. An exception from the call is rethrown wrapped in
        // ExecutionException.
        return task.get();
    }
}
