/*
 * Declares the local-currency amount fields of the GL balance entity (MulLocalMeta.GL_BALANCE_MC)
 * for each configured local currency, and names the SQL scripts that go with them. For each
 * config, getFieldNames yields six balance fields, and each of the two SQL methods picks one
 * script from the config's number. The field list and both script lists therefore grow together
 * with the configs array. All methods are overrides supplied to AbstractMulLocalDeployer, and the
 * class keeps no state of its own.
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
 * @Description: 余额表实体的本位币动态字段部署器
 */
public class MulLocalBalanceDeployer extends AbstractMulLocalDeployer {

	@Override
	protected List<FieldName> getFieldNames(LocalCurrencyConfigVO[] configs) {
		// Each config contributes six AmountField entries in a fixed order: begin, debit, credit,
		// year debit, year credit, end. Each entry is built from the meta id and db id that
		// getBalanceField returns for that MCT key. Two configs give twelve entries, and an empty
		// array gives an empty list.
		return Arrays.stream(configs).flatMap(x -> Stream.of(
				// 期初余额
				FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.BEGIN).getMetaId(),
						x.getBalanceField(MCT.BEGIN).getDbId()),
				// 本期发生额-借方
				FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.DEBIT).getMetaId(),
						x.getBalanceField(MCT.DEBIT).getDbId()),
				// 本期发生额-贷方
				FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.CREDIT).getMetaId(),
						x.getBalanceField(MCT.CREDIT).getDbId()),
				// 本年累计发生额-借方
				FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.YEAR_DEBIT).getMetaId(),
						x.getBalanceField(MCT.YEAR_DEBIT).getDbId()),
				// 本年累计发生额-贷方
				FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.YEAR_CREDIT).getMetaId(),
						x.getBalanceField(MCT.YEAR_CREDIT).getDbId()),
				// 期末余额
				FieldName.create(FieldType.AmountField, x.getBalanceField(MCT.END).getMetaId(),
						x.getBalanceField(MCT.END).getDbId())
		)).collect(Collectors.toList());
	}

	@Override
	protected List<DBSchemaSqlFile> getSQLFiles(LocalCurrencyConfigVO[] configs) {
		List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);

		for (LocalCurrencyConfigVO config : configs) {
			// Only the three numbers below add a script, one per config. Any other number adds
			// nothing, and a repeated number adds its script twice. A null number makes the string
			// switch throw NullPointerException.
			switch (config.getNumber()) {
				case "GrpLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balance_mc_grp.sql"));
					break;
				case "SecLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balance_mc_sec.sql"));
					break;
				case "TrdLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balance_mc_trd.sql"));
					break;
			}
		}

		return sqlFiles;
	}

	@Override
	public MulLocalMeta getMeta() {
		return MulLocalMeta.GL_BALANCE_MC;
	}

	@Override
	protected List<DBSchemaSqlFile> getAsyncSqlFiles(LocalCurrencyConfigVO[] configs) {
		List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);

		for (LocalCurrencyConfigVO config : configs) {
			// Uses the same number-to-script mapping as getSQLFiles but picks the constraint
			// scripts, so each recognized config adds one entry to each list.
			switch (config.getNumber()) {
				case "GrpLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balance_mc_grp_constraint.sql"));
					break;
				case "SecLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balance_mc_sec_constraint.sql"));
					break;
				case "TrdLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.240_gl_balance_mc_trd_constraint.sql"));
					break;
			}
		}

		return sqlFiles;
	}

	@Override
	public boolean isDeployed(LocalCurrencyConfigVO[] configs) {
		// Reports not deployed for every configs array, whatever it holds.
		return false;
	}
}
