/*
 * Generic upgrade service that runs the SQL file named in the task's service name. doUpgrade
 * splits the name at "@" into a database route and a file name, runs that file through
 * DBSchemaServiceHelper in a new transaction scope, and turns any exception into a failed
 * UpgradeResult.
 */
package kd.fi.bd.business.service.dataupgrade.impl;

import com.google.common.collect.Lists;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bd.business.service.dataupgrade.UpgradeResult;
import kd.fi.bd.business.service.dbschema.DBSchemaServiceHelper;
import kd.fi.bd.business.service.dbschema.DBSchemaSqlFile;
import kd.fi.bd.util.BDUtil;

/**
 * SqlOnlineUpgradeSvc
 * 核心升级处理
 *
 */
public class SqlOnlineUpgradeSvc extends AbstractUpgradeService {

    @Override
    protected UpgradeResult doUpgrade() {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            // 服务名格式: 数据库路由@SQL文件名
            String serviceName = getParam().getServiceName();
            String[] arr = serviceName.split("@");
            if (arr.length != 2){
                upgradeResult.setMessage("error service name " + serviceName);
                upgradeResult.setSuccess(false);
                return upgradeResult;
            }
            String dbRoute = arr[0];
            String sqlFile = arr[1];

            // The file runs in its own new transaction, apart from any the caller has open.
            try (TXHandle h = TX.requiresNew()) {
                DBSchemaServiceHelper.execute(
                        Lists.newArrayList(new DBSchemaSqlFile(dbRoute, sqlFile))
                );
            }
        }catch (Exception e) {
            String msg = BDUtil.printError(e);
            LOG.error(msg);
            upgradeResult.setSuccess(false);
            upgradeResult.setMessage(msg);
        }
        return upgradeResult;
    }
}
