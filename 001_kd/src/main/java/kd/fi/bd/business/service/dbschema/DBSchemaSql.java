/*
 * Holds one complete SQL statement, with its ending semicolon, and the database route it runs on;
 * DBSchemaServiceImpl creates these while parsing and later executes each.
 */
package kd.fi.bd.business.service.dbschema;

import kd.bos.db.DBRoute;

public class DBSchemaSql {
    private String sql;
    private DBRoute dbRoute;

    public DBSchemaSql(String sql, DBRoute dbRoute){
        this.sql = sql;
        this.dbRoute = dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }
}
