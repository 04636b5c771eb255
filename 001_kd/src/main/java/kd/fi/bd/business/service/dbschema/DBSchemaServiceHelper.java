/*
 * Static entry point that hands SQL-file execution and parsing to one shared DBSchemaServiceImpl.
 * Callers build DBSchemaSqlFile entries, each a route plus a file name, and then either run them
 * or only collect the parsed statements.
 */
package kd.fi.bd.business.service.dbschema;

import java.util.List;

import kd.fi.bd.business.service.dbschema.impl.DBSchemaServiceImpl;

/**
 * DBSchemaServiceHelper. 用于访问DB Schema的服务的访问.
 * 执行SQL传入资源目录的resources/dbschema文件夹下的SQL文件，指定数据分库和文件名，使用分号(;)标识SQL结束，以/*开头或以*\/结尾的行视为注释。
 * 例：resources/dbschema/pbd/pbd_udt.sql
 *
 */
public class DBSchemaServiceHelper {
    /**
     * Created once at class load and reused by every call.
     */
    private static final IDBSchemaService SERVICE = new DBSchemaServiceImpl();

    private static IDBSchemaService getService(){
        return SERVICE;
    }
    /**
     * 执行集合中指定的SQL文件执行.
     * @param sqlFiles SQL文件列表
     */
    public static void execute(List<DBSchemaSqlFile> sqlFiles){
        getService().execute(sqlFiles);
    }

    /**
     * 获取文件中的SQL语句列表..
     * @param sqlFiles SQL文件列表
     * @return SQL语句列表
     */
    public static List<DBSchemaSql> getSqlList(List<DBSchemaSqlFile> sqlFiles){
        return getService().getSqlList(sqlFiles);
    }
}
