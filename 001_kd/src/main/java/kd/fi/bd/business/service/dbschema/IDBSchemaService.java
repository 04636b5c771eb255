package kd.fi.bd.business.service.dbschema;

import java.util.List;

/**
 * IDBSchemaService. 解析SQL文件服务.
 */
public interface IDBSchemaService {
    /**
     * 执行SQL脚本.
     * @param sqlFiles schemasql文件.
     */
    void execute(List<DBSchemaSqlFile> sqlFiles);

    /**
     * 获取文件中的SQL语句列表..
     * @param sqlFiles SQL文件列表
     * @return SQL语句列表
     */
    List<DBSchemaSql> getSqlList(List<DBSchemaSqlFile> sqlFiles);
}
