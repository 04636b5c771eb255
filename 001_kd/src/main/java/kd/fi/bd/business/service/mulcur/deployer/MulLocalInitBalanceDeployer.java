/*
 * Declares the local-currency amount fields of the GL initial balance entity
 * (MulLocalMeta.GL_INITBAL_MC), makes them visible on the form, and names the SQL scripts for each
 * configured local currency. Unlike the balance and log deployers, it also overrides
 * getMetadataModifyParams. That override keeps the base class's parameters and appends one
 * field-visibility parameter covering the same six fields per config that getFieldNames declares.
 * The two SQL methods map each config's number to a table script and a constraint script.
 */
package kd.fi.bd.business.service.mulcur.deployer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.fi.bd.business.service.dbschema.DBSchemaSqlFile;
import kd.fi.bd.business.service.metadata.IModifyParam;
import kd.fi.bd.business.service.metadata.enums.FieldType;
import kd.fi.bd.business.service.metadata.enums.FormAp;
import kd.fi.bd.business.service.metadata.field.FieldName;
import kd.fi.bd.business.service.metadata.field.FieldVisible;
import kd.fi.bd.business.service.metadata.param.FieldVisibleModifyParam;
import kd.fi.bd.business.service.mulcur.enums.MulLocalMeta;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;

/**
 * @Description: 初始化余额表实体的本位币动态字段部署器
 */
public class MulLocalInitBalanceDeployer extends AbstractMulLocalDeployer {

	@Override
	protected List<FieldName> getFieldNames(LocalCurrencyConfigVO[] configs) {
		// Gives six AmountField entries per config from getInitBalanceField: begin debit, begin
		// credit, year debit, year credit, then year profit credit before year profit debit. One
		// config gives six entries and two give twelve.
		return Arrays.stream(configs).flatMap(x -> Stream.of(
				// 期初余额-借方
				FieldName.create(FieldType.AmountField, x.getInitBalanceField(MCT.BEGIN_DEBIT).getMetaId(), x.getInitBalanceField(MCT.BEGIN_DEBIT).getDbId()),
				// 期初余额-贷方
				FieldName.create(FieldType.AmountField, x.getInitBalanceField(MCT.BEGIN_CREDIT).getMetaId(), x.getInitBalanceField(MCT.BEGIN_CREDIT).getDbId()),
				// 本年累计发生额-借方
				FieldName.create(FieldType.AmountField, x.getInitBalanceField(MCT.YEAR_DEBIT).getMetaId(), x.getInitBalanceField(MCT.YEAR_DEBIT).getDbId()),
				// 本年累计发生额-贷方
				FieldName.create(FieldType.AmountField, x.getInitBalanceField(MCT.YEAR_CREDIT).getMetaId(), x.getInitBalanceField(MCT.YEAR_CREDIT).getDbId()),
				// 本年利润-贷方
				FieldName.create(FieldType.AmountField, x.getInitBalanceField(MCT.YEAR_PROFIT_CREDIT).getMetaId(), x.getInitBalanceField(MCT.YEAR_PROFIT_CREDIT).getDbId()),
				// 本年利润-借方
				FieldName.create(FieldType.AmountField, x.getInitBalanceField(MCT.YEAR_PROFIT_DEBIT).getMetaId(), x.getInitBalanceField(MCT.YEAR_PROFIT_DEBIT).getDbId())
		)).collect(Collectors.toList());
	}

	@Override
	protected List<IModifyParam> getMetadataModifyParams(LocalCurrencyConfigVO[] configs) {
		// The base list is extended in place, so it must be mutable; adding to an unmodifiable
		// list would throw UnsupportedOperationException.
		List<IModifyParam> params = super.getMetadataModifyParams(configs);
		// A single FieldVisibleModifyParam holds every field of every config, each as a FieldAp
		// entry with all FieldVisible.Visible values. It lists the same six MCT keys as
		// getFieldNames, so a key added there also needs adding here to get a visibility entry.
		// Here profit debit comes before profit credit, the reverse of getFieldNames.
		FieldVisibleModifyParam param = new FieldVisibleModifyParam(
				Arrays.stream(configs).flatMap(x -> Stream.of(
						// 期初余额-借方
						FieldVisible.create(FormAp.FieldAp, x.getInitBalanceField(MCT.BEGIN_DEBIT).getMetaId(),
								FieldVisible.Visible.values()),
						// 期初余额-贷方
						FieldVisible.create(FormAp.FieldAp, x.getInitBalanceField(MCT.BEGIN_CREDIT).getMetaId(),
								FieldVisible.Visible.values()),
						// 本年累计发生额-借方
						FieldVisible.create(FormAp.FieldAp, x.getInitBalanceField(MCT.YEAR_DEBIT).getMetaId(),
								FieldVisible.Visible.values()),
						// 本年累计发生额-贷方
						FieldVisible.create(FormAp.FieldAp, x.getInitBalanceField(MCT.YEAR_CREDIT).getMetaId(),
								FieldVisible.Visible.values()),
						// 本年利润-借方
						FieldVisible.create(FormAp.FieldAp, x.getInitBalanceField(MCT.YEAR_PROFIT_DEBIT).getMetaId(),
								FieldVisible.Visible.values()),
						// 本年利润-贷方
						FieldVisible.create(FormAp.FieldAp, x.getInitBalanceField(MCT.YEAR_PROFIT_CREDIT).getMetaId(),
								FieldVisible.Visible.values())
				)).collect(Collectors.toList()));
		// Appended after the base parameters, so the visibility parameter is always last in the
		// returned list.
		params.add(param);
		return params;
	}

	@Override
	protected List<DBSchemaSqlFile> getSQLFiles(LocalCurrencyConfigVO[] configs) {
		List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);

		for (LocalCurrencyConfigVO config : configs) {
			// Each of the three recognized numbers adds one table script for its config. Other
			// numbers add nothing, and a null number throws NullPointerException from the switch.
			switch (config.getNumber()) {
				case "GrpLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_initbal_mc_grp.sql"));
					break;
				case "SecLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_initbal_mc_sec.sql"));
					break;
				case "TrdLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_initbal_mc_trd.sql"));
					break;
			}
		}

		return sqlFiles;
	}

	@Override
	public MulLocalMeta getMeta() {
		return MulLocalMeta.GL_INITBAL_MC;
	}

	@Override
	protected List<DBSchemaSqlFile> getAsyncSqlFiles(LocalCurrencyConfigVO[] configs) {
		List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);

		for (LocalCurrencyConfigVO config : configs) {
			// Uses the same mapping as getSQLFiles but selects the constraint script for each
			// recognized number. Both switches must list the same cases to keep the two lists
			// aligned.
			switch (config.getNumber()) {
				case "GrpLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_initbal_mc_grp_constraint.sql"));
					break;
				case "SecLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_initbal_mc_sec_constraint.sql"));
					break;
				case "TrdLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_initbal_mc_trd_constraint.sql"));
					break;
			}
		}

		return sqlFiles;
	}

	@Override
	public boolean isDeployed(LocalCurrencyConfigVO[] configs) {
		// Returns false for any configs, including an empty array.
		return false;
	}
}
