// Stand-in for the host platform: names a database route; every route leads to the one in-memory database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
