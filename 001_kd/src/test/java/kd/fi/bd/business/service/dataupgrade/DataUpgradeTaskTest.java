/*
 * Runs DataUpgradeTask.startTask against task rows in t_bd_gl_dataupgrade on the gl route, then
 * reads back the status, the start and end times and the result message. setUp creates the table
 * if needed, empties it and drops t_t3_upgraded, the table the success script is expected to
 * create, so each test starts clean. The second argument names a SQL file as route@file. The tests
 * expect a missing file and a name without a route both to end as FAIL.
 */
package kd.fi.bd.business.service.dataupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.fi.bd.business.service.dataupgrade.enums.DataUpgradeStatus;
import kd.fi.bd.business.service.dataupgrade.impl.SqlOnlineUpgradeSvc;

public class DataUpgradeTaskTest {

    private static final DBRoute GL = DBRoute.of("gl");

    @Before
    public void setUp() {
        DataStore.clear();
        DB.execute(GL, "CREATE TABLE IF NOT EXISTS t_bd_gl_dataupgrade (fid BIGINT, fstatus VARCHAR(2), "
                + "flaststarttime TIMESTAMP, flastendtime TIMESTAMP, fresultmessage VARCHAR(255), ftraceid VARCHAR(100))");
        DB.execute(GL, "DELETE FROM t_bd_gl_dataupgrade");
        DB.execute(GL, "DROP TABLE IF EXISTS t_t3_upgraded");
    }

    private static void task(long id) {
        DB.execute(GL, "INSERT INTO t_bd_gl_dataupgrade (fid, fstatus) VALUES (?, '1')", new Object[]{id});
    }

    /**
     * Returns status, start time, end time and message of the task, or null when no row has that
     * id.
     */
    private static Object[] row(long id) {
        return DB.query(GL, "SELECT fstatus, flaststarttime, flastendtime, fresultmessage FROM t_bd_gl_dataupgrade WHERE fid = ?",
                new Object[]{id}, rs -> rs.next() ? new Object[]{rs.getString(1), rs.getTimestamp(2), rs.getTimestamp(3), rs.getString(4)} : null);
    }

    @Test
    public void sqlUpgradeRunsTheFileOfTheRouteAndMarksTheTaskDone() {
        task(11L);
        // The script is expected to create t_t3_upgraded and insert the names a and b, which are
        // read back in fid order.
        new DataUpgradeTask().startTask(11L, "gl@t3_upgrade_ok.sql", SqlOnlineUpgradeSvc.class.getName());

        Object[] row = row(11L);
        assertEquals(DataUpgradeStatus.SUCCESS.getValue(), row[0]);
        assertNotNull(row[1]);
        assertNotNull(row[2]);
        assertNull(row[3]);
        assertEquals("a,b", DB.query(GL, "SELECT fname FROM t_t3_upgraded ORDER BY fid", rs -> {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
            }
            return sb.toString();
        }));
    }

    @Test
    public void failedUpgradesRecordAShortMessage() {
        task(21L);
        task(22L);
        new DataUpgradeTask().startTask(21L, "gl@t3_missing.sql", SqlOnlineUpgradeSvc.class.getName());
        new DataUpgradeTask().startTask(22L, "t3_no_route.sql", SqlOnlineUpgradeSvc.class.getName());

        Object[] missing = row(21L);
        assertEquals(DataUpgradeStatus.FAIL.getValue(), missing[0]);
        String message = (String) missing[3];
        assertTrue(message, message.contains("not find sql: t3_missing.sql"));
        // The stored message is expected to be cut to exactly 100 characters while still naming
        // the missing file.
        assertEquals(100, message.length());
        Object[] noRoute = row(22L);
        assertEquals(DataUpgradeStatus.FAIL.getValue(), noRoute[0]);
        // Without an "@" the whole string is reported as a bad service name.
        assertEquals("error service name t3_no_route.sql", noRoute[3]);
    }
}
