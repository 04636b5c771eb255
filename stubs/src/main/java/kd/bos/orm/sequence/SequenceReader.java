// Stand-in for the host platform: hands out new long ids for a table.
package kd.bos.orm.sequence;

import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    /** count new ids (the array given only tells the element type). */
    public Long[] getSequences(Long[] type, String tableName, int count) {
        Long[] ids = new Long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
