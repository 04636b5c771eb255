/*
 * Handles deletion of cash flow items, both before and after the delete transaction. Before
 * validation it builds the set of referencing entities whose references are not checked, stores it
 * on the operation option, and registers a delete validator. In the new model it records, per
 * item, the organizations the item is assigned to, before the delete runs. After the transaction
 * it reopens the latest remaining version with the same number and create org, may drop a parent's
 * latest version, and then rewrites assignment, exclusion and effective-table rows for same-master
 * data. beforeExecuteOperationTransaction must run first on the same thread, because in the new
 * model delRelateExcRecord reads the map it fills.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;

/**
 * 现金流量项目删除事务
 */
public class CashflowItemDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * Route to the gl database, used for the exclusion, use-range and effective-table statements
     * in delRelateExcRecord.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("gl");
    /**
     * Per-thread map from item id to its assigned organization ids. An existing map is reused and
     * new ids are merged into existing sets, so entries accumulate across calls on the same
     * thread.
     */
    private static final ThreadLocal<Map<Long, Set<Long>>> assignItemIdAndOrgIdsThl = ThreadLocals.create();

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {

        // Comma-separated entity ids from a parameter, defaulting to gl_voucher; they are added on
        // top of the set from getIgnoreref.
        String appendIds = BillParamUtil.getStringValue("P9H6JC5EVP1", "fi.bd.account.delete.ignorerefentityids", "gl_voucher");// 默认财务引用跳过检查

        // May query metadata, depending on the ignorerefentitycheck parameter inside getIgnoreref.
        Set<String> ignorerefSet = getIgnoreref();

        // Duplicates collapse in the set: with the default "gl_voucher", the set is unchanged
        // because getIgnoreref already holds it.
        Collections.addAll(ignorerefSet, appendIds.split(","));

        // The joined order follows HashSet iteration, not the order the ids were added.
        appendIds = String.join(",", ignorerefSet);

        // Stored before the validator below is registered.
        getOption().setVariableValue("ignorerefentityids", appendIds);

        super.onAddValidators(event);
        // 添加校验器
        event.getValidators().add(new CashflowItemDeleteValidator());
    }

    /**
     * 选择字段预处理
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these fields loaded, the later reads of createorg_id, startdate and level in
        // endOperationTransaction would find properties missing from the data entities.
        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("createorg");
        keys.add("startdate");
        keys.add("enddate");
        keys.add("level");
        keys.add("ctrlstrategy");
    }

    /**
     * 在删除执行之前记录各项目已分配的组织
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // Only the new model records assignments here; the old model queries them again after the
        // delete, in delRelateExcRecord.
        if (CashflowItemVersionUtil.isNewModel("gl_cashflowitem")) {
            Map<Long, Set<Long>> itemIdAndOrgIdsThl = assignItemIdAndOrgIdsThl.get();
            if (itemIdAndOrgIdsThl == null) {
                itemIdAndOrgIdsThl = new HashMap<>(16);
            }
            for (DynamicObject data : e.getDataEntities()) {
                long itemId = data.getLong("id");
                // Queried while the item still exists, before the delete transaction runs.
                Set<Long> assignOrgIds = CashflowRelationFactory.get().queryAssignOrgIds(itemId);
                // If the same item id appears twice, or is already in the map from an earlier
                // call, the org ids are merged into one set.
                itemIdAndOrgIdsThl.computeIfAbsent(itemId, k -> new HashSet<>()).addAll(assignOrgIds);
                // Stores the same map on each pass; with no data entities nothing is stored.
                assignItemIdAndOrgIdsThl.set(itemIdAndOrgIdsThl);
            }
        }
    }

    /**
     * 事物处理完后进行数据库层次的批量更新操作
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dyn : e.getDataEntities()) {
            String number = dyn.getString("number");
            long userOrgId = dyn.getLong("createorg_id");
            // Finds the rows still present with the deleted item's number and create org.
            QFilter fnumber = new QFilter("number", "=", number);
            QFilter fcreateOrg = new QFilter("createorg", "=", userOrgId);
            // Ordered by startdate ascending, so the last element is the latest remaining version.
            DynamicObjectCollection objs = QueryServiceHelper.query("",
                    "gl_cashflowitem", "id,startdate", new QFilter[]{fnumber, fcreateOrg}, "startdate");

            if (!objs.isEmpty()) {// 同编码项目，同创建组织
                String sql1 = "update t_gl_cashflowitem set fenddate = ? where fid = ?";
                // The latest remaining version gets the end date from getEndDate. Example: if
                // versions starting 2020 and 2022 remain, the 2022 row is updated.
                DB.execute(DBRoute.of("gl"), sql1, new Object[]{CashflowItemVersionUtil.getEndDate(), objs.get(objs.size() - 1).getLong("id")});
            } else {
                DynamicObject parent = dyn.getDynamicObject("parent");
                // Reached only when no same-number row remains, the item has a parent, and its
                // start date differs from getBeginDate.
                if (parent != null && dyn.getDate("startdate").compareTo(CashflowItemVersionUtil.getBeginDate()) != 0) {
                    //查询当前项目下是否存在叶子项目
                    String longNum = dyn.getString("longnumber");
                    // Takes the parent prefix of longnumber, e.g. "A@B@C" gives "A@B". longnumber
                    // must contain "@" here, since substring(0, -1) throws
                    // StringIndexOutOfBoundsException.
                    number = longNum.substring(0, longNum.lastIndexOf("@"));
                    userOrgId = dyn.getLong("createorg_id");
                    // Together with the level filter, this matches siblings at the same level that
                    // are still visible to the create org through the base-data filter.
                    QFilter fnumLike = new QFilter("longnumber", "like", number + "@%");
                    QFilter flevel = new QFilter("level", "=", dyn.getInt("level"));
                    QFilter forg = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", userOrgId);
                    boolean isExistLeaf = QueryServiceHelper.exists("gl_cashflowitem", new QFilter[]{fnumLike, flevel, forg});
                    if (!isExistLeaf) {//不存在
                        fnumber = new QFilter("number", "=", parent.getString("number"));
                        fcreateOrg = new QFilter("createorg", "=", userOrgId);
                        // The parent's versions with the same create org, ordered by startdate
                        // ascending.
                        DynamicObjectCollection objects = QueryServiceHelper.query("",
                                "gl_cashflowitem", "id,startdate", new QFilter[]{fnumber, fcreateOrg}, "startdate");

                        // At least two versions are needed. Example: parent versions starting 2019
                        // and 2023 leave the 2023 row deleted and the 2019 row given the
                        // getEndDate end date.
                        if (objects.size() >= 2) {//删除无日期限制的父节点
                            // Deletes through the entity type's delete service, not through raw
                            // SQL.
                            DeleteServiceHelper.delete(dyn.getDataEntityType(), new Object[]{objects.get(objects.size() - 1).getLong("id")});
                            String sql1 = "update t_gl_cashflowitem set fenddate = ? where fid = ?";
                            DB.execute(DBRoute.of("gl"), sql1, new Object[]{CashflowItemVersionUtil.getEndDate(), objects.get(objects.size() - 2).getLong("id")});
                        }
                    }
                }
            }
            //要删除  其他组织此项目被选中的数据
            delRelateExcRecord(dyn);
        }
    }

    private void delRelateExcRecord(DynamicObject dyo) {
        // Parses the createOrg option variable; a missing or non-numeric value throws
        // NumberFormatException.
        long useOrgId = Long.parseLong(this.getOption().getVariableValue("createOrg"));
        long masterId = dyo.getLong("masterid");
        long itemId = dyo.getLong("id");
        String number = dyo.getString("number");
        // All cleanup below runs only when personalize returns true for this org, master, item and
        // number.
        if (CashflowItemVersionUtil.personalize(useOrgId, masterId, itemId, number)) {
            Set<Long> delDataIds = new HashSet<>();
            // Every row sharing both the master id and the number, not only the deleted one.
            DynamicObjectCollection sameMasterData = QueryServiceHelper.query("gl_cashflowitem", "id", new QFilter[]{new QFilter("masterid", "=", masterId), new QFilter("number", "=", number)});
            Set<Long> sameMasterDataIds = sameMasterData.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            if (!sameMasterDataIds.isEmpty()) {
                // Both org arguments start at the current org; constructDelData then walks up the
                // organization tree.
                constructDelData(sameMasterDataIds, delDataIds, useOrgId, useOrgId);
                if (!delDataIds.isEmpty()) {
                    if (CashflowItemVersionUtil.isNewModel("gl_cashflowitem")) {
                        Map<Long, Set<Long>> itemIdAndOrgIdsThl = assignItemIdAndOrgIdsThl.get();
                        // Reads the ids recorded in beforeExecuteOperationTransaction for this
                        // same item on this thread.
                        Set<Long> assignOrgIds = itemIdAndOrgIdsThl.get(itemId);
                        // Holds one [assignOrgId, delDataId] pair per combination, so 2 data ids
                        // and 3 orgs give 6 entries.
                        List useRegParams = new ArrayList(10);
                        for (Long delDataId :
                                delDataIds) {
                            for (Long assignOrgId :
                                    assignOrgIds) {
                                useRegParams.add(new Object[]{assignOrgId, delDataId});
                            }
                        }
                        // Passes an empty first list together with the pairs built above.
                        CashflowItemVersionUtil.doAssign(new ArrayList<>(1), useRegParams);
                    } else {
                        Set<Long> assignOrgIds = CashflowRelationFactory.get().queryAssignOrgIds(itemId);
                        if (!assignOrgIds.isEmpty()) {
                            SqlBuilder sql = new SqlBuilder();
                            // The two IN clauses together remove exclusion rows for every data-id
                            // and org combination.
                            sql.appendIn("delete from t_gl_cashflowitemexc where fdataid", delDataIds.toArray());
                            sql.appendIn("AND fuseorgid", assignOrgIds.toArray());
                            DB.execute(DB_ROUTE, sql);
                            // Builds the cross product as [dataId, orgId]; the order is the
                            // reverse of the new-model pairs above.
                            List<Object[]> insertParams = assignOrgIds.stream().map(orgId -> delDataIds.stream().map(dataid -> new Object[]{dataid, orgId}).collect(Collectors.toList())).collect(ArrayList::new, (r, x) -> r.addAll(x), ArrayList::addAll);
                            if (!insertParams.isEmpty()) {
                                // Deleting the pairs first means the insert that follows does not
                                // duplicate pairs already in the effective table.
                                DB.executeBatch(DB_ROUTE, "delete from t_gl_cashflowitem_u where fdataid = ? and fuseorgid = ?", insertParams);
                                DB.executeBatch(DB_ROUTE, "insert into t_gl_cashflowitem_u(fdataid,fuseorgid) values(?,?)", insertParams);
                            }
                        }
                    }

                } else {
                    // No ancestor exclusion was found, so the current org's use-range rows for
                    // every same-master id are removed, followed by its exclusion and
                    // effective-table rows.
                    SqlBuilder dataUseRangeSql = new SqlBuilder();
                    dataUseRangeSql.appendIn("delete from t_gl_cashflowitemusereg where fdataid", sameMasterDataIds.toArray());
                    dataUseRangeSql.append("and fuseorgid = ?", new Object[]{useOrgId});
                    DB.execute(DB_ROUTE, dataUseRangeSql);
                    //维护排除表
                    dataUseRangeSql = new SqlBuilder();
                    dataUseRangeSql.appendIn("delete from t_gl_cashflowitemexc where fdataid", sameMasterDataIds.toArray());
                    dataUseRangeSql.append("and fuseorgid = ?", new Object[]{useOrgId});
                    DB.execute(DB_ROUTE, dataUseRangeSql);
                    //维护有效表
                    dataUseRangeSql = new SqlBuilder();
                    dataUseRangeSql.appendIn("delete from t_gl_cashflowitem_u where fdataid", sameMasterDataIds.toArray());
                    dataUseRangeSql.append("and fuseorgid = ?", new Object[]{useOrgId});
                    DB.execute(DB_ROUTE, dataUseRangeSql);
                }
            }
        }
    }

    /**
     * 逐级向上查找被上级组织排除的同 master id 数据，收集需要删除的数据id
     *
     * @param sameMasterDataIds  同master id 的现金流数据id
     * @param delDataIds         需要删除id
     * @param iterUseOrgId       当前遍历的组织id
     * @param useOrgId           当前使用组织id
     */
    private void constructDelData(Set<Long> sameMasterDataIds, Set<Long> delDataIds, long iterUseOrgId, long useOrgId) {
        // A parent id of 0 marks the top of the tree and ends the search.
        long parentOrg = CashflowItemCheckUtil.getParentOrgId(iterUseOrgId);// 上层组织id
        if (parentOrg == 0) return;
        // 查询子组织排除父组织的数据
        Set<Long> itemIds = CashflowRelationFactory.get().queryExcnDataIds(parentOrg, sameMasterDataIds);
        if (itemIds.size() == 0) {// 未查询到子组织排除的父组织数据，继续向上级组织查找
            // The recursion climbs one org level per call, so its depth is bounded by the height
            // of the organization tree.
            constructDelData(sameMasterDataIds, delDataIds, parentOrg, useOrgId);
        } else {
            if (CashflowItemVersionUtil.isNewModel("gl_cashflowitem")) {
                // The new model collects the first ancestor level that has exclusions, with no
                // further check.
                delDataIds.addAll(itemIds);
            } else {
                // The old model also requires the current org to use those ids; otherwise it keeps
                // climbing.
                Set<Long> dataIds = CashflowRelationFactory.get().queryAssignDataIds(useOrgId, itemIds);// 查询当前组织被使用的数据
                if (dataIds.size() == 0) {// 未查询到父组织被子组织启用
                    constructDelData(sameMasterDataIds, delDataIds, parentOrg, useOrgId);
                } else {
                    // The search stops at the first level that satisfies the check; higher levels
                    // are not examined.
                    delDataIds.addAll(itemIds);
                }
            }
        }
    }

    /**
     * 获取不判断的引用实体集合
     */
    private Set<String> getIgnoreref() {
        // Fixed set of finance entities; the metadata queries below may extend it.
        Set<String> ignorerefSet = new HashSet<>(20);
        //校验是否引用凭证
        ignorerefSet.add("gl_voucher");//凭证
        ignorerefSet.add("gl_voucher_ajust");//凭证调整
        ignorerefSet.add("gl_voucher_cashflowedit");//增加的凭证表
        ignorerefSet.add("gl_voucher_ref");
        ignorerefSet.add("gl_cashflow");//现金流量底稿
        ignorerefSet.add("gl_cashflow_log");
        ignorerefSet.add("gl_initcashflow");//现金流量期初数
        ignorerefSet.add("gl_initacccurrent");//往来底稿期初数
        ignorerefSet.add("gl_acnotice");//流水通知
        ignorerefSet.add("gl_acccurrent");//往来底稿
        ignorerefSet.add("ai_bizvoucher");//业务核算流水
        ignorerefSet.add("ict_relcfrecord");//划款关联记录表
        ignorerefSet.add("ai_voucher");//核算总表
        ignorerefSet.add("fr_manualtallybill");//手工钩稽单
        ignorerefSet.add("gl_cfnotice");//现金流量核对记录表
        ignorerefSet.add("gl_templatevoucher");//模板凭证
        ignorerefSet.add("gl_voucher_mid");//月末处理中间表

        // Only the value "check", which is also the default, enables the metadata lookups; any
        // other value returns the fixed set.
        String ignorerefentitycheck = BillParamUtil.getStringValue("P9H6JC5EVP1", "fi.bd.account.delete.ignorerefentitycheck", "check");// 跳过财务引用的实体数据检查
        if (!ignorerefentitycheck.equals("check")) {
            return ignorerefSet;
        }
        // 非财务云中引用现金流量项目的实体id
        SqlBuilder allOutFiEntityIdSql = new SqlBuilder();
        // Selects entities outside the FI cloud that reference gl_cashflowitem and have a
        // non-blank table name.
        allOutFiEntityIdSql.append("select distinct re.fobjecttypeid", new Object[0]);
        allOutFiEntityIdSql.append("from t_meta_objecttyperef as re", new Object[0]);
        allOutFiEntityIdSql.append("inner join T_META_BIZUNITRELFORM as bf on bf.fformid =re.fentityid", new Object[0]);
        allOutFiEntityIdSql.append("inner join t_meta_bizapp as bizapp on bizapp.fid=bf.fbizappid", new Object[0]);
        allOutFiEntityIdSql.append("inner join t_meta_bizcloud as bizcloud on bizapp.fbizcloudid=bizcloud.fid", new Object[0]);
        allOutFiEntityIdSql.append("WHERE re.frefobjecttypeid='gl_cashflowitem'", new Object[0]);
        allOutFiEntityIdSql.append("and bizcloud.fnumber != 'FI'", new Object[0]);
        allOutFiEntityIdSql.append("and re.ftablename != ''", new Object[0]);
        allOutFiEntityIdSql.append("and re.ftablename != ' '", new Object[0]);
        try (DataSet dataSet = DB.queryDataSet("CashflowItemDeleteOp", DBRoute.of("sys.meta"), allOutFiEntityIdSql)) {
            for (Row row : dataSet) {
                ignorerefSet.add(row.getString("fobjecttypeid"));
            }
        }

        // 查询跳过检查的实体对应的表名
        Set<String> ignorerefTablename = new HashSet<>(20);
        SqlBuilder findTableName = new SqlBuilder();
        // Looks up the table names of every ignored entity collected so far, the fixed ones
        // included.
        findTableName.appendIn("select distinct ftablename from t_meta_entityinfo where fid", new ArrayList(ignorerefSet));
        try (DataSet dataSet1 = DB.queryDataSet("CashflowItemDeleteOp", DBRoute.of("sys.meta"), findTableName)) {
            for (Row row : dataSet1) {
                ignorerefTablename.add(row.getString("ftablename"));
            }
        }

        // 获取 N 1 关联同一张表的实体
        if (ignorerefTablename.size() > 0) {
            // The size check above keeps this IN clause from being built with an empty list. Any
            // entity that stores its gl_cashflowitem reference in one of these tables is ignored
            // as well.
            SqlBuilder sb = new SqlBuilder();
            sb.append("select distinct fobjecttypeid", new Object[0]);
            sb.append("from t_meta_objecttyperef", new Object[0]);
            sb.append("WHERE frefobjecttypeid ='gl_cashflowitem' ", new Object[0]);
            sb.appendIn("and ftablename", new ArrayList(ignorerefTablename));
            try (DataSet dataSet2 = DB.queryDataSet("CashflowItemDeleteOp", DBRoute.of("sys.meta"), sb)) {
                for (Row row : dataSet2) {
                    ignorerefSet.add(row.getString("fobjecttypeid"));
                }
            }
        }
        // Holds the fixed ids plus whatever the metadata queries added.
        return ignorerefSet;
    }
}
