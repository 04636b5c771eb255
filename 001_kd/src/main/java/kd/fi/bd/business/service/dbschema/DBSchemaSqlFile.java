/*
 * Names a SQL script by database route and file name, and maps the pair to its classpath resource
 * location.
 */
package kd.fi.bd.business.service.dbschema;

/**
 * DBSchemaSqlFile. SchemaSQL文件.
 */
public class DBSchemaSqlFile {
    private String dbRoute;
    private String fileName;

    public DBSchemaSqlFile(){}

    public DBSchemaSqlFile(String dbRoute, String fileName){
        this.dbRoute = dbRoute;
        this.fileName = fileName;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Example: route pbd and file pbd_udt.sql give dbschema/pbd/pbd_udt.sql; a null field appears
     * as the text null.
     */
    public String getResourcesPath(){
        return "dbschema/" + dbRoute + "/" + fileName;
    }
}
