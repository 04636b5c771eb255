package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Shared test data, tables and validator runs for the operation plug-in tests. */
public final class OpTestKit {

    /** The metadata reference table, the same for every test that reads it. */
    public static final String META_REF = "t_meta_objecttyperef (fobjecttypeid varchar(50), fentityid varchar(50), ftablename varchar(50),"
            + " ffieldname varchar(50), frefobjecttypeid varchar(50))";

    /** The tables the account business checks and use ranges read. */
    public static final String[] BIZ_TABLES = {"t_gl_tempvoucher_index (fid bigint, faccountid bigint, forgid bigint, fperiodid bigint)",
        "t_gl_balance (fid bigint, faccountid bigint, forgid bigint, fperiodid bigint)",
        "t_gl_initbalance (fid bigint, forgid bigint, fbooktypeid bigint, faccountid bigint, fisdeleted char(1))",
        "t_bd_accountbooks (forgid bigint, fbookstypeid bigint, fstartperiodid bigint)",
        "t_gl_initacccurrent (fid bigint, forgid bigint, fbooktypeid bigint, faccountid bigint)",
        "t_gl_reci_init_state (fid bigint, forgid bigint, fbooktypeid bigint, faccountid bigint, fendinitperiod bigint, fisendinit char(1))",
        "t_gl_balance_log (fid bigint, fcalculated char(1), faccountid bigint, forgid bigint, fperiodid bigint)",
        "t_bd_account (fid bigint, fnumber varchar(50), faccounttableid bigint, fmasterid bigint)", "t_bd_account_u (fdataid bigint, fuseorgid bigint)",
        "t_bd_accountusereg (fdataid bigint, fuseorgid bigint, fcreateorgid bigint)"};

    /**
     * Static helpers only.
     */
    private OpTestKit() {
    }

    /** A new (not saved) entity with an id and the given name/value pairs. */
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // The fresh id is set first, so an "id" pair in kv replaces it.
        o.set("id", DataStore.newId());
        // kv alternates name and value; an odd length fails on the last name, and a name that is
        // not a String fails the cast.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** An entity stored in the data store (and so marked as loaded from the database). */
    public static DynamicObject saved(String entity, Object... kv) {
        return store(obj(entity, kv));
    }

    public static DynamicObject store(DynamicObject o) {
        DataStore.save(new DynamicObject[] {o});
        return o;
    }

    /** Org tree of view 10: root "R" (总部) above the leaf "S" (子公司); returns {root, sub}. */
    public static DynamicObject[] orgs() {
        DynamicObject root = saved("bos_org", "number", "R", "name", "总部");
        DynamicObject sub = saved("bos_org", "number", "S", "name", "子公司");
        // The explicit id 10 replaces the generated one, so the view id is fixed.
        DynamicObject view = saved("bos_org_viewschema", "id", 10L, "treetype", "10", "isdefault", true);
        // Root has parent 0 and level 1; sub sits under it at level 2 as a leaf.
        saved("bos_org_structure", "org", root, "parent", 0L, "level", 1, "view", view, "isleaf", false);
        saved("bos_org_structure", "org", sub, "parent", root.getPkValue(), "level", 2, "view", view, "isleaf", true);
        return new DynamicObject[] {root, sub};
    }

    /** Creates the tables ("name (columns)") if missing and empties them. */
    public static void tables(String... ddls) {
        for (String ddl : ddls) {
            // The table name is the text before the first space, so the DDL needs a space right
            // after the name: "t_x (a int)" gives "t_x". Without any space, indexOf gives -1 and
            // substring throws.
            sql("CREATE TABLE IF NOT EXISTS " + ddl);
            sql("DELETE FROM " + ddl.substring(0, ddl.indexOf(' ')));
        }
    }

    public static void sql(String sql, Object... params) {
        // Every statement goes to the "fi" route.
        DB.execute(DBRoute.of("fi"), sql, params);
    }

    /** The first column of every row of a query. */
    public static List<Object> column(String sql) {
        // No ordering is added; the list follows the row order the database returns.
        return DB.query(DBRoute.of("fi"), sql, rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        });
    }

    public static OperateOption option(String... kv) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < kv.length; i += 2) {
            option.setVariableValue(kv[i], kv[i + 1]);
        }
        return option;
    }

    /** The (first) validator the plug-in adds. */
    public static AbstractValidator validator(AbstractOperationServicePlugIn plugin) {
        AddValidatorsEventArgs e = new AddValidatorsEventArgs();
        plugin.onAddValidators(e);
        // Only the first validator is used; get(0) throws if the plug-in adds none.
        return e.getValidators().get(0);
    }

    /** Validates with the plug-in's validator, then returns the operation (releasing the locks it took); returns the messages. */
    public static List<String> validateAndReturn(AbstractOperationServicePlugIn plugin, String entityKey, DynamicObject... objs) {
        List<String> messages = validate(validator(plugin), entityKey, option(), objs);
        // An empty result is enough to end the operation and release what the validator locked.
        plugin.onReturnOperation(new ReturnOperationArgs(new OperationResult()));
        return messages;
    }

    /** Hands the entities to the validator the way the host does, runs it and returns its messages. */
    public static List<String> validate(AbstractValidator v, String entityKey, OperateOption option, DynamicObject... objs) {
        ExtendedDataEntity[] rows = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            // The index is the row's place in the batch.
            rows[i] = new ExtendedDataEntity(objs[i], i);
        }
        v.setEntityKey(entityKey);
        // The operate key is always "save", whatever the validator checks.
        v.setOperateKey("save");
        v.setOption(option);
        v.setDataEntities(rows);
        v.validate();
        List<String> messages = new ArrayList<>();
        // Messages keep the order of the result's error list.
        for (OperateErrorInfo info : v.getValidateResult().getAllErrorInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
