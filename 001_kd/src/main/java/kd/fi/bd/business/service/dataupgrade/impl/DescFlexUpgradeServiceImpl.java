/*
 * Upgrade service that runs one fixed SQL file on the gl route through DBSchemaServiceHelper
 * inside a new transaction scope. Any exception becomes a failed UpgradeResult whose message is
 * the BDUtil.printError text, which AbstractUpgradeService then writes to the task row.
 */
package kd.fi.bd.business.service.dataupgrade.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bd.business.service.dataupgrade.UpgradeResult;
import kd.fi.bd.business.service.dbschema.DBSchemaServiceHelper;
import kd.fi.bd.business.service.dbschema.DBSchemaSqlFile;
import kd.fi.bd.util.BDUtil;

/**
 * DescFlexUpgradeServiceImpl
 *
 */
public class DescFlexUpgradeServiceImpl extends AbstractUpgradeService {
    
    @Override
    protected UpgradeResult doUpgrade() {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(1);
            sqlFiles.add(new DBSchemaSqlFile("gl","kd_1.5.278_gl_voucher_descflex_constraint.sql"));
            // requiresNew opens a transaction separate from any the caller has open.
            try (TXHandle h = TX.requiresNew()) {
                DBSchemaServiceHelper.execute(sqlFiles);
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
