/*
 * Builds currency configs and checks what the mulcur deployers leave in the database and in
 * deployed metadata. config and shipped build LocalCurrencyConfigVO tables keyed by entity and MCT
 * tag: config uses generic names, and shipped uses the names the shipped scripts use. Results are
 * read from INFORMATION_SCHEMA column lists and from the deployed metadata map exposed by
 * MetadataServiceTest. Tables made through TestTables are dropped once, after the whole class.
 */
package kd.fi.bd.business.service.mulcur;

import static kd.fi.bd.TestData.set;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.TestTables;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.service.metadata.MetadataServiceTest;
import kd.fi.bd.business.service.mulcur.enums.MulLocalMeta;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;

/** Enabling a further local currency: metadata and DDL per kind of ledger data, and the check afterwards. */
public class MulLocalDeployServiceHelperTest {

    /**
     * Gives every tag of each entity a field keyed tag plus "_x" with column "f" plus that key,
     * for example debit_x and fdebit_x; the number picks the currency and the other constructor
     * arguments stay null.
     */
    static LocalCurrencyConfigVO config(String number, String... entities) {
        Table<String, MCT, MetaField> fields = HashBasedTable.create();
        for (String entity : entities) {
            for (MCT tag : MCT.values()) {
                fields.put(entity, tag, new MetaField(entity, tag.getValue() + "_x", "f" + tag.getValue() + "_x", tag.getValue()));
            }
        }
        return new LocalCurrencyConfigVO(true, number, null, null, null, fields);
    }

    /**
     * The entities whose fields shipped fills for every tag.
     */
    static final String[] LEDGER = {"gl_voucher", "gl_balance", "gl_balance_log", "gl_initbalance"};

    static final DBRoute FI = DBRoute.of("fi");

    /** A field as the shipped scripts and metadata name it: level + tag (+ "local" for amounts), column "f" + that. */
    static MetaField shippedField(String entity, String level, MCT tag) {
        // Exchange rate and currency are the two tags without "local", and only currency gets an
        // "id" column suffix; level sec gives seccurrency with fseccurrencyid, and secdebitlocal
        // with fsecdebitlocal.
        boolean amount = tag != MCT.EX_RATE && tag != MCT.CURRENCY;
        String key = level + tag.getValue() + (amount ? "local" : "");
        return new MetaField(entity, key, "f" + key + (tag == MCT.CURRENCY ? "id" : ""), tag.getValue());
    }

    /** Every tag of the ledger entities, named as shipped. */
    static LocalCurrencyConfigVO shipped(String number) {
        // The level is the first three letters in lower case, so SecLocalCurrency gives sec,
        // TrdLocalCurrency gives trd and GrpLocalCurrency gives grp.
        String level = number.substring(0, 3).toLowerCase();
        Table<String, MCT, MetaField> fields = HashBasedTable.create();
        for (String entity : LEDGER) {
            for (MCT tag : MCT.values()) {
                fields.put(entity, tag, shippedField(entity, level, tag));
            }
        }
        return new LocalCurrencyConfigVO(true, number, null, null, null, fields);
    }

    /** A row of the bd_mulcurconfig per tag of each {entity, tag...}, named as shipped. */
    public static void shippedRows(DynamicObject config, String level, String[][] entities) {
        // Element 0 of each array is the entity and the rest are tag values resolved by MCT.of;
        // each pair adds one entry row with the shipped key and column.
        for (String[] entity : entities) {
            for (int i = 1; i < entity.length; i++) {
                MetaField field = shippedField(entity[0], level, MCT.of(entity[i]));
                set(config.getDynamicObjectCollection("entryentity").addNew(), "subcontrolmetadata", entity[0], "fieldtype", entity[i],
                        "fieldname", field.getMetaId(), "dbname", field.getDbId());
            }
        }
    }

    /** The table's columns in order, "!" after those that take no null. */
    static String columns(String table) {
        // The table name is upper-cased for the INFORMATION_SCHEMA lookup, and the column names
        // are lower-cased in the result.
        return DB.query(FI, "SELECT COLUMN_NAME, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION",
                new Object[] {table.toUpperCase()}, rs -> {
                    StringBuilder sb = new StringBuilder();
                    while (rs.next()) {
                        sb.append(rs.getString(1).toLowerCase()).append("NO".equals(rs.getString(2)) ? "! " : " ");
                    }
                    return sb.toString().trim();
                });
    }

    static String deployed(String path) throws Exception {
        return MetadataServiceTest.deployed().get(path);
    }

    @AfterClass
    public static void dropTables() {
        TestTables.dropAll();
    }

    /**
     * Creates the ledger tables with fid alone, so every other column the tests see comes from the
     * deploy scripts.
     */
    static void ledgerTables() {
        for (String table : new String[] {"t_gl_voucherentry", "t_gl_templatevoucherentry", "t_gl_balance_log", "t_gl_balance",
                "t_gl_acctbalance", "t_gl_initbalance"}) {
            TestTables.ensure(table, "fid BIGINT");
        }
    }

    @Test
    public void scriptsAndMetadataFollowTheKindAndTheCurrencyNumber() throws Exception {
        ledgerTables();
        // t_gl_balance already holds a row when the scripts add columns to it, including the sec
        // columns that take no null.
        DB.execute(FI, "INSERT INTO t_gl_balance (fid) VALUES (?)", new Object[] {1L});
        for (MulLocalMeta meta : MulLocalMeta.values()) {
            IMulLocalMetaDeployer deployer = meta.getDeployerGetter().get();
            // Each deployer reports its own meta, and an empty config array is expected to count
            // as not deployed.
            assertSame(meta, deployer.getMeta());
            assertFalse(deployer.isDeployed(new LocalCurrencyConfigVO[0]));
            // a currency without scripts of its own gets no constraints
            deployer.asyncCheckDDL(new LocalCurrencyConfigVO[] {config("X", LEDGER)});
        }
        MulLocalDeployServiceHelper.deployAll();
        // the scripts can run again without harm
        for (int i = 0; i < 2; i++) {
            MulLocalDeployServiceHelper.deployAll(shipped("SecLocalCurrency"), shipped("TrdLocalCurrency"));
            MulLocalDeployServiceHelper.checkAddConstraintAll(shipped("SecLocalCurrency"));
        }
        // Sec columns are marked "!" and take no null while trd columns allow null, after
        // checkAddConstraintAll ran for sec alone.
        assertEquals("fid fsecbeginlocal! fsecdebitlocal! fseccreditlocal! fsecyeardebitlocal! fsecyearcreditlocal! fsecendlocal! "
                + "ftrdbeginlocal ftrddebitlocal ftrdcreditlocal ftrdyeardebitlocal ftrdyearcreditlocal ftrdendlocal", columns("t_gl_balance"));
        assertEquals("fid fsecdebitlocal! fseccreditlocal! fsecexrate! fseccurrencyid! ftrddebitlocal ftrdcreditlocal ftrdexrate ftrdcurrencyid",
                columns("t_gl_voucherentry"));
        String voucher = deployed("metadata/gl_voucher_mc_en_US.dym");
        assertTrue(voucher, voucher.contains("<Key>seccurrency</Key><FieldName>fseccurrencyid</FieldName>"));
        assertTrue(voucher, voucher.contains("<Key>grpdebitlocal</Key><FieldName/>"));
        assertTrue(deployed("metadata/gl_initbalance_mc_zh_TW.dymx").contains(
                "<Key>trdyearprofitdebitlocal</Key><Visible>init,new,edit,view,submit,audit</Visible>"));
        // the group currency alone reads a folder of its own
        MulLocalDeployServiceHelper.deploy(new MulLocalMeta[] {MulLocalMeta.GL_INITBAL_MC}, shipped("GrpLocalCurrency"));
        // Only GL_INITBAL_MC is deployed for grp, and its two year-profit columns are expected at
        // the end of the table.
        assertTrue(columns("t_gl_initbalance").endsWith("fgrpyearprofitcreditlocal fgrpyearprofitdebitlocal"));
        assertTrue(deployed("metadata/grp/gl_initbalance_mc_zh_CN.dym").contains(
                "<Key>grpbegindebitlocal</Key><FieldName>fgrpbegindebitlocal</FieldName>"));
    }

    @Test
    public void enablingACurrencyDeploysItsFieldsIntoTheEntityTypesAndMarksItEnabled() {
        ledgerTables();
        // The config table needs only number and enable; enable starts at "0", so a later "1"
        // shows that initSpecificLocalCur set it.
        TestTables.ensure("t_bd_mulcurconfig", "fnumber VARCHAR(50)", "fenable CHAR(1)");
        DB.execute(FI, "INSERT INTO t_bd_mulcurconfig VALUES (?, ?)", new Object[] {"SecLocalCurrency", "0"});
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bd_mulcurconfig");
        // Every text field is filled with x except number, which must match the table row.
        for (String f : new String[] {"number", "name", "controlmetadata", "curfieldname", "curdbname", "exratetablefieldname", "exratetabledbname"}) {
            config.set(f, "number".equals(f) ? "SecLocalCurrency" : "x");
        }
        config.set("enable", false);
        // the fields each deployer changes, named as the shipped scripts and metadata name them
        String[][] entities = {{"gl_voucher", "debit", "credit", "exrate", "currency"},
                {"gl_balance", "begin", "debit", "credit", "yeardebit", "yearcredit", "end"}, {"gl_balance_log", "debit", "credit"},
                {"gl_initbalance", "begindebit", "begincredit", "yeardebit", "yearcredit", "yearprofitdebit", "yearprofitcredit"}};
        shippedRows(config, "sec", entities);
        SaveServiceHelper.save(new DynamicObject[] {config});

        // Expected to deploy the sec fields into the cached entity types, so that seccurrency gets
        // column fseccurrencyid, and to mark the row enabled.
        assertTrue(LocalCurrencyConfigService.initSpecificLocalCur("SecLocalCurrency"));
        assertEquals("fseccurrencyid", EntityMetadataCache.getDataEntityType("gl_voucher").getAllFields().get("seccurrency").getAlias());
        assertEquals("1", DB.query(FI, "SELECT fenable FROM t_bd_mulcurconfig WHERE fnumber = ?", new Object[] {"SecLocalCurrency"},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    public void deployedFieldsMustExistWithTheirColumn() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("t3_mc_ledger");
        for (MCT tag : MCT.values()) {
            // Properties are added only when absent from the cached type; their aliases are upper
            // case while config names the columns in lower case, so the check is expected to
            // ignore case.
            if (type.getProperties().get(tag.getValue() + "_x") == null) {
                DynamicSimpleProperty p = new DynamicSimpleProperty(tag.getValue() + "_x", java.math.BigDecimal.class, null);
                p.setAlias("F" + tag.getValue().toUpperCase() + "_X");
                type.addProperty(p);
            }
        }
        LocalCurrencyConfigVO config = config("SecLocalCurrency", "t3_mc_ledger");
        assertTrue(MulLocalDeployServiceHelper.validateAfterDeployed(config));
        ((DynamicSimpleProperty) type.getProperty("debit_x")).setAlias("fother");
        // debit_x was pointed at another column just before this check, so it is expected to fail;
        // the alias is then restored in lower case.
        assertFalse(MulLocalDeployServiceHelper.validateAfterDeployed(config));
        ((DynamicSimpleProperty) type.getProperty("debit_x")).setAlias("fdebit_x");
        // The first config is valid again, so the false result is expected from the
        // TrdLocalCurrency config on t3_mc_none, to which no fields were added.
        assertFalse(MulLocalDeployServiceHelper.validateAfterDeployed(config, config("TrdLocalCurrency", "t3_mc_none")));
    }
}
