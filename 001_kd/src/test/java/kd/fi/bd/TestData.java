package kd.fi.bd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Data the tests seed the stand-in with, and the way they run a call as a request of its own. */
public final class TestData {

    private TestData() {
    }

    /** A new entity with the given name/value pairs, saved. */
    public static DynamicObject saved(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A day (yyyy-MM-dd) or a moment (yyyy-MM-dd HH:mm:ss). */
    public static Date d(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the call on a new thread, i.e. a new request whose thread caches start empty. */
    public static <T> T request(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }
}
