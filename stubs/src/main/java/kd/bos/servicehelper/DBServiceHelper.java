// Stand-in for the host platform: long id generation.
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DataStore.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
