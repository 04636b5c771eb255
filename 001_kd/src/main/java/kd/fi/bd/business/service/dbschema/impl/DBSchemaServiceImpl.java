/*
 * Reads each named SQL script from the classpath as UTF-8, dropping any byte-order mark, and
 * splits it into statements. execute then runs those statements in file order, each on its own
 * route.
 */
package kd.fi.bd.business.service.dbschema.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.dbschema.DBSchemaSql;
import kd.fi.bd.business.service.dbschema.DBSchemaSqlFile;
import kd.fi.bd.business.service.dbschema.IDBSchemaService;

import org.apache.commons.io.input.BOMInputStream;

/**
 * DBSchemaServiceImpl. 解析SQL文件服务.
 */
public class DBSchemaServiceImpl implements IDBSchemaService {

    @Override
    public void execute(List<DBSchemaSqlFile> sqlFiles) {
        // Every file is parsed before any statement runs, so a missing file stops the call before
        // anything reaches the database.
        List<DBSchemaSql> sqlList = getSqlList(sqlFiles);
        for (DBSchemaSql sql : sqlList) {
            DB.execute(sql.getDbRoute(), sql.getSql());
        }
    }

    @Override
    public List<DBSchemaSql> getSqlList(List<DBSchemaSqlFile> sqlFiles) {
        final List<DBSchemaSql> result = new ArrayList<>(sqlFiles.size());
        // Shared across all files and not cleared between them, so lines after a file's last
        // semicolon are joined onto the next file's first statement.
        final StringBuilder sqlBuilder = new StringBuilder();
        String sql;
        for (DBSchemaSqlFile sqlFile : sqlFiles) {
            try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(sqlFile.getResourcesPath())) {
                if (inputStream == null) {
                    // A missing resource aborts the whole parse and discards statements already
                    // collected from earlier files.
                    throw new IllegalArgumentException("not find sql: " + sqlFile.getFileName());
                }
                // 读取SQL文件, 忽略BOM头
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new BOMInputStream(inputStream), StandardCharsets.UTF_8))) {
                    while ((sql = reader.readLine()) != null) {
                        if (StringUtils.isBlank(sql) || sql.startsWith("/*") || sql.endsWith("*/")) {
                            // 忽略空内容和注释
                            continue;
                        }
                        // 拼接SQL语句
                        sqlBuilder.append(sql);
                        if (sql.endsWith(";")) {
                            // 封装DBSchemaSql
                            result.add(new DBSchemaSql(sqlBuilder.toString(), DBRoute.of(sqlFile.getDbRoute())));
                            // 清空sqlBuilder
                            sqlBuilder.setLength(0);
                        } else {
                            // Example: the lines 'create table t (' and 'id int);' become 'create
                            // table t ( id int);', because the space keeps tokens apart.
                            sqlBuilder.append(" ");
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }
}
