package kd.fi.bd.business.service.mulcur;

import static org.junit.Assert.*;

import org.junit.Test;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.bd.business.service.mulcur.enums.MulLocalMeta;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;

/** Enabling a further local currency: metadata and DDL per kind of ledger data, and the check afterwards. */
public class MulLocalDeployServiceHelperTest {

    static LocalCurrencyConfigVO config(String number, String... entities) {
        Table<String, MCT, MetaField> fields = HashBasedTable.create();
        for (String entity : entities) {
            for (MCT tag : MCT.values()) {
                fields.put(entity, tag, new MetaField(entity, tag.getValue() + "_x", "f" + tag.getValue() + "_x", tag.getValue()));
            }
        }
        return new LocalCurrencyConfigVO(true, number, null, null, null, fields);
    }

    static final String[] LEDGER = {"gl_voucher", "gl_balance", "gl_balance_log", "gl_initbalance"};

    static String failure(Runnable run) {
        try {
            run.run();
            return "no failure";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void scriptsAndMetadataFollowTheKindAndTheCurrencyNumber() {
        String[] scripts = {"kd_1.5.251_gl_cons_voucher_mc_trd.sql", "kd_1.5.251_gl_cons_templatevoucher_mc_trd.sql",
            "kd_1.5.240_gl_balancelog_mc_trd_constraint.sql", "kd_1.5.240_gl_balance_mc_trd_constraint.sql",
            "kd_1.5.240_gl_acctbalance_mc_trd_constraint.sql", "kd_1.5.251_gl_table_initbal_mc_trd_constraint.sql"};
        for (MulLocalMeta meta : MulLocalMeta.values()) {
            IMulLocalMetaDeployer deployer = meta.getDeployerGetter().get();
            assertSame(meta, deployer.getMeta());
            assertFalse(deployer.isDeployed(new LocalCurrencyConfigVO[0]));
            assertEquals("not find sql: " + scripts[meta.ordinal()],
                    failure(() -> deployer.asyncCheckDDL(new LocalCurrencyConfigVO[] {config("TrdLocalCurrency", LEDGER)})));
            // a currency without scripts of its own gets no constraints
            assertEquals("no failure", failure(() -> deployer.asyncCheckDDL(new LocalCurrencyConfigVO[] {config("X", LEDGER)})));
        }
        assertEquals("not find sql: kd_1.5.251_gl_cons_voucher_mc_sec.sql",
                failure(() -> MulLocalDeployServiceHelper.checkAddConstraintAll(config("SecLocalCurrency", LEDGER))));
        // deploying reads the kinds' metadata in order, the group currency alone from a folder of its own
        assertEquals("no failure", failure(() -> MulLocalDeployServiceHelper.deployAll()));
        assertEquals("not find metadata: metadata/gl_voucher_mc_zh_CN.dym",
                failure(() -> MulLocalDeployServiceHelper.deployAll(config("SecLocalCurrency", LEDGER))));
        assertEquals("not find metadata: metadata/grp/gl_initbalance_mc_zh_CN.dym", failure(() -> MulLocalDeployServiceHelper.deploy(
                new MulLocalMeta[] {MulLocalMeta.GL_INITBAL_MC}, config("GrpLocalCurrency", LEDGER))));
    }

    @Test
    public void deployedFieldsMustExistWithTheirColumn() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("t3_mc_ledger");
        for (MCT tag : MCT.values()) {
            if (type.getProperties().get(tag.getValue() + "_x") == null) {
                DynamicSimpleProperty p = new DynamicSimpleProperty(tag.getValue() + "_x", java.math.BigDecimal.class, null);
                p.setAlias("F" + tag.getValue().toUpperCase() + "_X");
                type.addProperty(p);
            }
        }
        LocalCurrencyConfigVO config = config("SecLocalCurrency", "t3_mc_ledger");
        assertTrue(MulLocalDeployServiceHelper.validateAfterDeployed(config));
        ((DynamicSimpleProperty) type.getProperty("debit_x")).setAlias("fother");
        assertFalse(MulLocalDeployServiceHelper.validateAfterDeployed(config));
        ((DynamicSimpleProperty) type.getProperty("debit_x")).setAlias("fdebit_x");
        assertFalse(MulLocalDeployServiceHelper.validateAfterDeployed(config, config("TrdLocalCurrency", "t3_mc_none")));
    }
}
