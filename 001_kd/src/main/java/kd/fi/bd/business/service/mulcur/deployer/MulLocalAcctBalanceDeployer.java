/*
 * Deploys the account balance metadata kind for extra local currencies. For each config it renames
 * six amount fields (begin, debit, credit, year debit, year credit and end) to the config's
 * balance-field metadata IDs and DB columns. It chooses table and constraint scripts by config
 * number. It adds no modify parameter beyond the field names.
 */
package kd.fi.bd.business.service.mulcur.deployer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.fi.bd.business.service.dbschema.DBSchemaSqlFile;
import kd.fi.bd.business.service.metadata.enums.FieldType;
import kd.fi.bd.business.service.metadata.field.FieldName;
import kd.fi.bd.business.service.mulcur.enums.MulLocalMeta;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;

/**
 * <p> 多本位币功能启用：元数据部署器： 科目余额表
 */
public class MulLocalAcctBalanceDeployer extends AbstractMulLocalDeployer {

    @Override
    protected List<FieldName> getFieldNames(LocalCurrencyConfigVO[] configs) {
        // Six entries are built per config in that fixed order, so three configs give eighteen.
        // getBalanceField is called twice per field, once for the ID and once for the column.
        return Arrays.stream(configs).flatMap(x -> {
            return Stream.of(
                    FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.BEGIN).getMetaId(), x.getBalanceField(MCT.BEGIN).getDbId()),
                    FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.DEBIT).getMetaId(), x.getBalanceField(MCT.DEBIT).getDbId()),
                    FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.CREDIT).getMetaId(), x.getBalanceField(MCT.CREDIT).getDbId()),
                    FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.YEAR_DEBIT).getMetaId(), x.getBalanceField(MCT.YEAR_DEBIT).getDbId()),
                    FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.YEAR_CREDIT).getMetaId(), x.getBalanceField(MCT.YEAR_CREDIT).getDbId()),
                    FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.END).getMetaId(), x.getBalanceField(MCT.END).getDbId())
            );
        }).collect(Collectors.toList());
    }

    @Override
    protected List<DBSchemaSqlFile> getSQLFiles(LocalCurrencyConfigVO[] configs) {
        // One slot per config, since each known number adds exactly one script.
        List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);
        for (LocalCurrencyConfigVO config : configs) {
            // The match on the config number is exact and case-sensitive. Unknown numbers add
            // nothing, and a null number throws NullPointerException from the switch.
            switch (config.getNumber()) {
                case "GrpLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.240_gl_acctbalance_mc_grp.sql"));
                    break;
                }
                case "SecLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.240_gl_acctbalance_mc_sec.sql"));
                    break;
                }
                case "TrdLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.240_gl_acctbalance_mc_trd.sql"));
                    break;
                }
                default:
                    break;
            }
        }
        return sqlFiles;
    }

    @Override
    public MulLocalMeta getMeta() {
        // Ties this deployer to its enum constant, whose form number chooses the metadata resource
        // that the base class loads.
        return MulLocalMeta.GL_ACCTBALANCE_MC;
    }

    @Override
    protected List<DBSchemaSqlFile> getAsyncSqlFiles(LocalCurrencyConfigVO[] configs) {
        // Mirrors getSQLFiles, pairing each currency with its constraint script for the later
        // asyncCheckDDL run.
        List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);
        for (LocalCurrencyConfigVO config : configs) {
            switch (config.getNumber()) {
                case "GrpLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.240_gl_acctbalance_mc_grp_constraint.sql"));
                    break;
                }
                case "SecLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.240_gl_acctbalance_mc_sec_constraint.sql"));
                    break;
                }
                case "TrdLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.240_gl_acctbalance_mc_trd_constraint.sql"));
                    break;
                }
                default:
                    break;
            }
        }
        return sqlFiles;
    }
    @Override
    public boolean isDeployed(LocalCurrencyConfigVO[] configs) {
        return false;
    }

}
