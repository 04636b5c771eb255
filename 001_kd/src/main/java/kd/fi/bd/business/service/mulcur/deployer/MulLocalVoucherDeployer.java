/*
 * Declares the local-currency fields on the GL voucher entity (MulLocalMeta.GL_VOUCHER_MC): for
 * each configured local currency, a debit and credit amount, an exchange rate and a currency.
 * getMetadataModifyParams appends a visibility parameter to the base parameters, covering the
 * debit and credit fields only, set at entry-field level. The two SQL methods map each config's
 * number to a table script and a cons script.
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
 * @Description: 凭证实体的本位币动态字段部署器
 */
public class MulLocalVoucherDeployer extends AbstractMulLocalDeployer {

	@Override
	public MulLocalMeta getMeta() {
		return MulLocalMeta.GL_VOUCHER_MC;
	}

	@Override
	public boolean isDeployed(LocalCurrencyConfigVO[] configs) {
		// Reports not deployed for any configs.
		return false;
	}

	@Override
	protected List<IModifyParam> getMetadataModifyParams(LocalCurrencyConfigVO[] configs) {
		// The base list must accept add, since the visibility parameter is appended to it in place
		// and the same list is returned.
		List<IModifyParam> params = super.getMetadataModifyParams(configs);
		// Only debit and credit get visibility entries, each as EntryFieldAp with all Visible
		// values. The exchange rate and currency fields from getFieldNames are declared but get no
		// visibility entry here.
		FieldVisibleModifyParam param = new FieldVisibleModifyParam(
				Arrays.stream(configs).flatMap(x -> Stream.of(
						FieldVisible.create(FormAp.EntryFieldAp, x.getVoucherField(MCT.DEBIT).getMetaId(),
								FieldVisible.Visible.values()),
						FieldVisible.create(FormAp.EntryFieldAp, x.getVoucherField(MCT.CREDIT).getMetaId(),
								FieldVisible.Visible.values())
				)).collect(Collectors.toList()));
		params.add(param);
		return params;
	}

	@Override
	protected List<FieldName> getFieldNames(LocalCurrencyConfigVO[] configs) {
		// Gives four entries per config, of different types: debit and credit as AmountField,
		// exchange rate as DecimalField, currency as CurrencyField. Two configs give eight entries
		// in config order.
		return Arrays.stream(configs).flatMap(x -> Stream.of(
				// 借方
				FieldName.create(FieldType.AmountField,
						x.getVoucherField(MCT.DEBIT).getMetaId(),
						x.getVoucherField(MCT.DEBIT).getDbId()),
				// 贷方
				FieldName.create(FieldType.AmountField,
						x.getVoucherField(MCT.CREDIT).getMetaId(),
						x.getVoucherField(MCT.CREDIT).getDbId()),
				// 汇率
				FieldName.create(FieldType.DecimalField,
						x.getVoucherField(MCT.EX_RATE).getMetaId(),
						x.getVoucherField(MCT.EX_RATE).getDbId()),
				// 币别
				FieldName.create(FieldType.CurrencyField,
						x.getVoucherField(MCT.CURRENCY).getMetaId(),
						x.getVoucherField(MCT.CURRENCY).getDbId())
		)).collect(Collectors.toList());
	}

	@Override
	protected List<DBSchemaSqlFile> getSQLFiles(LocalCurrencyConfigVO[] configs) {
		List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);

		for (LocalCurrencyConfigVO config : configs) {
			// Adds one table script per recognized number and skips any other number. The
			// configs.length capacity is only an initial size, not a promise of one script per
			// config.
			switch (config.getNumber()) {
				case "GrpLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_voucher_mc_grp.sql"));
					break;
				case "SecLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_voucher_mc_sec.sql"));
					break;
				case "TrdLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_voucher_mc_trd.sql"));
					break;
			}
		}

		return sqlFiles;
	}

	@Override
	protected List<DBSchemaSqlFile> getAsyncSqlFiles(LocalCurrencyConfigVO[] configs) {
		List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);

		for (LocalCurrencyConfigVO config : configs) {
			// Pairs with getSQLFiles case for case, selecting the cons script for the same number,
			// so a recognized config adds one entry to each list.
			switch (config.getNumber()) {
				case "GrpLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_cons_voucher_mc_grp.sql"));
					break;
				case "SecLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_cons_voucher_mc_sec.sql"));
					break;
				case "TrdLocalCurrency":
					sqlFiles.add(
							new DBSchemaSqlFile("gl", "kd_1.5.251_gl_cons_voucher_mc_trd.sql"));
					break;
			}
		}

		return sqlFiles;
	}

}
