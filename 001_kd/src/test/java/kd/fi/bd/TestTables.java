package kd.fi.bd;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Tables of the shared in-memory database for one test: created (or widened) with the columns the test
 * needs and emptied, then dropped again so other tests can define them their own way.
 */
public final class TestTables {

    private static final DBRoute FI = DBRoute.of("fi");
    /**
     * Keeps the order of first use, and each name only once.
     */
    private static final Set<String> USED = new LinkedHashSet<>();

    private TestTables() {
    }

    public static void ensure(String name, String... cols) {
        DB.execute(FI, "create table if not exists " + name + " (" + String.join(", ", cols) + ")");
        for (String col : cols) {
            // A table that an earlier test created with fewer columns is widened here, not
            // recreated.
            DB.execute(FI, "alter table " + name + " add column if not exists " + col);
        }
        // Rows left by an earlier test are removed.
        DB.execute(FI, "delete from " + name);
        USED.add(name);
    }

    public static void dropAll() {
        for (String name : USED) {
            DB.execute(FI, "drop table if exists " + name);
        }
        USED.clear();
    }
}
