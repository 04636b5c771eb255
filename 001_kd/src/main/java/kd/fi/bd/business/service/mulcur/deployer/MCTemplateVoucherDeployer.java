/*
 * Deploys the template voucher metadata kind for extra local currencies. For each config it
 * renames the debit, credit and currency fields to the config's metadata IDs and DB columns. It
 * adds visibility settings for the debit and credit entry fields. It picks the group, second or
 * third currency table script and constraint script by config number.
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
 * <p> 多本位币功能启用：元数据部署器： 模板凭证
 */
public class MCTemplateVoucherDeployer extends AbstractMulLocalDeployer {

    @Override
    public MulLocalMeta getMeta() {
        return MulLocalMeta.GL_TEMPLATEVOUCHER_MC;
    }

    @Override
    public boolean isDeployed(LocalCurrencyConfigVO[] configs) {
        return false;
    }

    @Override
    protected List<IModifyParam> getMetadataModifyParams(LocalCurrencyConfigVO[] configs) {
        // Starts from the base list, which already holds the field-name parameter, and appends to
        // it in place.
        List<IModifyParam> params = super.getMetadataModifyParams(configs);
        //借贷方金额字段可见性调整
        FieldVisibleModifyParam param = new FieldVisibleModifyParam(Arrays.stream(configs).flatMap(x -> Stream.of(
                                        FieldVisible.create(FormAp.EntryFieldAp,x.getVoucherField(MCT.DEBIT).getMetaId(),FieldVisible.Visible.values()),
                                        FieldVisible.create(FormAp.EntryFieldAp,x.getVoucherField(MCT.CREDIT).getMetaId(),FieldVisible.Visible.values())
                                )
                        ).collect(Collectors.toList()));
        // Two visibility entries are built per config, debit then credit, each an entry field
        // passed every FieldVisible.Visible value. For example, two configs give four entries.
        params.add(param);
        return params;
    }

    @Override
    protected List<FieldName> getFieldNames(LocalCurrencyConfigVO[] configs) {
        // Three names are built per config, in the order debit, credit, currency. Debit and credit
        // use the amount field type and currency uses the currency field type, so two configs give
        // six entries.
        return Arrays.stream(configs).flatMap(x -> Stream.of(
                FieldName.create(FieldType.AmountField,x.getVoucherField(MCT.DEBIT).getMetaId(),x.getVoucherField(MCT.DEBIT).getDbId()),
                FieldName.create(FieldType.AmountField,x.getVoucherField(MCT.CREDIT).getMetaId(),x.getVoucherField(MCT.CREDIT).getDbId()),
                FieldName.create(FieldType.CurrencyField,x.getVoucherField(MCT.CURRENCY).getMetaId(),x.getVoucherField(MCT.CURRENCY).getDbId())
                )
        ).collect(Collectors.toList());
    }

    @Override
    protected List<DBSchemaSqlFile> getSQLFiles(LocalCurrencyConfigVO[] configs) {
        // Sized to the config count, since each config adds at most one file.
        List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);
        for (LocalCurrencyConfigVO config : configs) {
            // Numbers match exactly and case-sensitively here, unlike the case-insensitive grp/
            // check in loadMetadata. Any other number adds no script, and a null number makes the
            // switch throw NullPointerException.
            switch (config.getNumber()) {
                case "GrpLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_templatevoucher_mc_grp.sql"));
                    break;
                }
                case "SecLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_templatevoucher_mc_sec.sql"));
                    break;
                }
                case "TrdLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.251_gl_table_templatevoucher_mc_trd.sql"));
                    break;
                }
                default:
                    break;
            }
        }
        return sqlFiles;
    }
    @Override
    protected List<DBSchemaSqlFile> getAsyncSqlFiles(LocalCurrencyConfigVO[] configs) {
        List<DBSchemaSqlFile> sqlFiles = new ArrayList<>(configs.length);
        for (LocalCurrencyConfigVO config : configs) {
            // Same number-to-currency mapping as getSQLFiles, but to the constraint scripts that
            // asyncCheckDDL runs.
            switch (config.getNumber()) {
                case "GrpLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.251_gl_cons_templatevoucher_mc_grp.sql"));
                    break;
                }
                case "SecLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.251_gl_cons_templatevoucher_mc_sec.sql"));
                    break;
                }
                case "TrdLocalCurrency": {
                    sqlFiles.add(new DBSchemaSqlFile("gl", "kd_1.5.251_gl_cons_templatevoucher_mc_trd.sql"));
                    break;
                }
                default:
                    break;
            }
        }
        return sqlFiles;
    }
}
