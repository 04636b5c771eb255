/*
 * Declares the local-currency change amounts of the GL balance change-log entity
 * (MulLocalMeta.GL_BALANCELOG_MC) and the SQL scripts behind them, one set per configured local
 * currency. getFieldNames gives two fields per config. getSQLFiles and getAsyncSqlFiles each map
 * the config's number to one script, in the same pattern as the balance deployer.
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
 * @Description: 余额表变更日志实体的本位币动态字段部署器
 */
public class MulLocalBalanceLogDeployer extends AbstractMulLocalDeployer {

	@Override
	protected List<FieldName> getFieldNames(LocalCurrencyConfigVO[] configs) {
		// Gives two AmountField entries per config, debit then credit, taken from
		// getBalanceLogField. For three configs the list holds six entries in config order.
		return Arrays.stream(configs).flatMap(x -> Stream.of(
				// 本期借方发生额变更
				FieldName.create(FieldType.AmountField, x.getBalanceLogField(MCT.DEBIT).getMetaId(),
						x.getBalanceLogField(MCT.DEBIT).getDbId()),
				// 本期贷方发生额变更
				FieldName.create(FieldType.AmountField, x.getBalanceLogField(MCT.CREDIT).getMetaId(),
						x.getBalanceLogField(MCT.CREDIT).getDbId())
		)).collect(Collectors.toList());
	}

	@Override
	protected List<DBSchemaSqlFile> getSQLFiles(LocalCurrencyConfigVO[] configs) {
		List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);

		for (LocalCurrencyConfigVO config : configs) {
			// Unrecognized numbers are skipped silently, so the list may be shorter than configs.
			// Duplicate numbers yield repeated scripts, and a null number throws from the switch.
			switch (config.getNumber()) {
				case "GrpLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balancelog_mc_grp.sql"));
					break;
				case "SecLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balancelog_mc_sec.sql"));
					break;
				case "TrdLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balancelog_mc_trd.sql"));
					break;
			}
		}

		return sqlFiles;
	}

	@Override
	public MulLocalMeta getMeta() {
		return MulLocalMeta.GL_BALANCELOG_MC;
	}

    @Override
    protected List<DBSchemaSqlFile> getAsyncSqlFiles(LocalCurrencyConfigVO[] configs) {
        List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);

		for (LocalCurrencyConfigVO config : configs) {
			// Mirrors getSQLFiles case for case with the constraint scripts. Keeping the two
			// switches in step gives each recognized config one script in each list.
			switch (config.getNumber()) {
				case "GrpLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balancelog_mc_grp_constraint.sql"));
					break;
				case "SecLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balancelog_mc_sec_constraint.sql"));
					break;
				case "TrdLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balancelog_mc_trd_constraint.sql"));
					break;
			}
		}

        return sqlFiles;
    }

	@Override
	public boolean isDeployed(LocalCurrencyConfigVO[] configs) {
		// Returns false regardless of configs.
		return false;
	}
}
