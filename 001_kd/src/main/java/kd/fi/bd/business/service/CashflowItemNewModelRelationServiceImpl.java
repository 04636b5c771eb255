/*
 * Answers questions about which organizations may use which cash flow items, over the
 * "gl_cashflowitem" entity and its table t_gl_cashflowitem on the "gl" route. Three sources are
 * combined: the platform base-data visibility filter, org relation records held by
 * BaseDataOrgRelExtService, and rows that point through fsourcedataid at another row of the same
 * table. The class has no fields, so the methods share no state and can be called in any order.
 * Methods that return a DataSet hand it to the caller open; every other method reads its data sets
 * fully and closes them before returning.
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.ext.version.BaseDataOrgRelExtService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.interfaces.service.ICashflowItemUseRelationService;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

public class CashflowItemNewModelRelationServiceImpl implements ICashflowItemUseRelationService {

    @Override
    public Map<Long, Long> getAllSubCfIncludeAssign(Long itemId, String longNumber, List<Long> orgIds, boolean isOnlyLeaf) {
        Map<Long, Long> id2Masterid = new HashMap<>(16);
        // An empty org list returns the empty map without querying; a null list would throw here.
        if (orgIds.isEmpty()) {
            return id2Masterid;
        } else {
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgIds, false));
            // The prefix match ends with the level separator "@", so siblings whose long number
            // merely starts with the same text, such as "10010", are not caught.
            filters.add(new QFilter("longnumber", "like", longNumber + "@%"));
            filters.add(new QFilter("id", "!=", itemId));
            if (isOnlyLeaf) {
                filters.add(new QFilter("isleaf", "=", true));
            }

            DataSet ds = QueryServiceHelper.queryDataSet("getAllSubCfIncludeAssign", "gl_cashflowitem", "id,masterid", filters.toArray(new QFilter[0]), null);
            // Holds the failure from the loop so the finally block can attach a close failure to
            // it as a suppressed exception instead of replacing it. Without an error, close runs
            // plainly and its own exception propagates. The same pattern closes the data sets in
            // the methods below.
            Throwable e = null;

            try {
                Iterator<Row> iterator = ds.iterator();

                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    id2Masterid.put(row.getLong("id"), row.getLong("masterid"));
                }

                return id2Masterid;
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (ds != null) {
                    if (e != null) {
                        try {
                            ds.close();
                        } catch (Throwable e2) {
                            e.addSuppressed(e2);
                        }
                    } else {
                        ds.close();
                    }
                }

            }
        }
    }

    @Override
    public Map<String, Set<Long>> queryExcDataId(long useOrgId, String[] numbers) {
        Map<String, Set<Long>> numMap = new HashMap<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.fnumber,b.fcreateorgid from t_gl_cashflowitem a inner join t_gl_cashflowitem b on a.fsourcedataid = b.fid ", new Object[0]);
        sqlBuilder.append(" where a.fcreateorgid = ? ", new Object[]{useOrgId});
        sqlBuilder.append(" and b.fid != b.fsourcedataid ", new Object[0]);
        // Rows are matched on the use org's row number (a.fnumber), but the map below is keyed by
        // b.fnumber, so a key can differ from the requested number if a and b carry different
        // numbers.
        sqlBuilder.appendIn(" and a.fnumber ", numbers);
        DataSet ds = DB.queryDataSet("queryExcDataId", DBRoute.of("gl"), sqlBuilder);
        Throwable e = null;

        try {
            Iterator<Row> iterator = ds.iterator();

            while (iterator.hasNext()) {
                Row row = iterator.next();
                // Several source rows with the same number add their create orgs to one set, and
                // duplicate orgs collapse.
                numMap.computeIfAbsent(row.getString("fnumber"), (k) -> {
                    return new HashSet<>();
                }).add(row.getLong("fcreateorgid"));
            }

            return numMap;
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    ds.close();
                }
            }

        }
    }

    @Override
    public DataSet queryExcDataIdByNumber(long useOrgId, List<Object> numbers) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.fid fdataid,b.fmasterid,b.fparentid, b.fnumber,b.fcreateOrgId,b.fctrlstrategy,b.fenddate from t_gl_cashflowitem a ", new Object[0]);
        sqlBuilder.append(" inner join t_gl_cashflowitem b on a.fsourcedataid = b.fid ", new Object[0]);
        sqlBuilder.append(" where a.fcreateorgid = ? ", new Object[]{useOrgId});
        sqlBuilder.append(" and b.fid != b.fsourcedataid ", new Object[0]);
        sqlBuilder.appendIn(" and a.fnumber ", numbers);
        return DB.queryDataSet("queryExcDataId", DBRoute.of("gl"), sqlBuilder);
    }

    @Override
    public Set<Long> queryIndivisionOrgIds(long itemId, List<Long> orgIds) {
        Set<Long> ids = new HashSet<>();
        QFilter filter = new QFilter("sourcedata", "=", itemId);
        QFilter fid = new QFilter("id", "!=", itemId);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryIndivisionOrgIds", "gl_cashflowitem", "createorg", new QFilter[]{filter, fid}, null, -1);
        Throwable e = null;

        try {
            Iterator<Row> iterator = dataSet.iterator();

            while (iterator.hasNext()) {
                Row row = iterator.next();
                ids.add(row.getLong("createorg"));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        // A null or empty org list means no restriction; otherwise only orgs present in both sets
        // are kept.
        if (orgIds != null && !orgIds.isEmpty()) {
            ids.retainAll(orgIds);
        }

        return ids;
    }

    @Override
    public Set<Long> queryAssignOrgIds(long itemId) {
        Set<Long> assignOrgIds = new HashSet<>(10);
        BaseDataOrgRelExtService service = new BaseDataOrgRelExtService("gl_cashflowitem");
        Map<Long, Set<Long>> dataOrgRelation = service.getDataOrgRelation(Collections.singletonList(itemId));
        if (dataOrgRelation.get(itemId) != null) {
            assignOrgIds.addAll(dataOrgRelation.get(itemId));
        }

        // Expects the item to exist; the create org, number and masterid read here drive both the
        // org tree and the SQL below.
        DynamicObject cfitem = QueryServiceHelper.queryOne("gl_cashflowitem", "number,createorg,masterid", (new QFilter("id", "=", itemId)).toArray());
        BiTreeNode<Long, OrgVO> useOrgTree = BDUtil.buildSubTreeByOrgId(10, Optional.of(cfitem.getLong("createorg")));
        // useOrgDomain is the id of every node in the subtree rooted at the item's create org, and
        // it bounds both the SQL and the assignment results.
        List<Long> useOrgDomain = new ArrayList<>(useOrgTree.collect(BiTreeNode::getId));
        Map<Long, List<Long>> orgToIds = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select fid,fmasterid,fparentid,fnumber,fcreateOrgId,fctrlstrategy,fenddate ", new Object[0]);
        sqlBuilder.append(" from t_gl_cashflowitem ", new Object[0]);
        // The domain is copied into a new list because appendIn takes the values as a list of
        // objects.
        sqlBuilder.appendIn(" where fcreateorgid", new ArrayList(useOrgDomain));
        sqlBuilder.append(" and fnumber = ? ", new Object[]{cfitem.getString("number")});
        sqlBuilder.append(" and fmasterid = ? ", new Object[]{cfitem.getLong("masterid")});
        DataSet dataSet = DB.queryDataSet("CashflowItemNewModelRelationServiceImpl.queryAssignOrgIds", DBRoute.of("gl"), sqlBuilder);
        Throwable e = null;

        try {
            Iterator<Row> iterator = dataSet.iterator();

            while (iterator.hasNext()) {
                Row row = iterator.next();
                // Groups matching row ids by their create org, so each org is queried for
                // assignments once below.
                orgToIds.computeIfAbsent(row.getLong("fcreateOrgId"), (k) -> {
                    return new ArrayList<>();
                }).add(row.getLong("fid"));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        Iterator<Map.Entry<Long, List<Long>>> entryIterator = orgToIds.entrySet().iterator();

        while (true) {
            while (entryIterator.hasNext()) {
                Map.Entry<Long, List<Long>> entry = entryIterator.next();
                // Each org that owns a matching row counts as using the item even when it has no
                // assignments.
                assignOrgIds.add(entry.getKey());
                List<Long> cfitemIds = entry.getValue();
                // Assignments are asked per create org; an unsuccessful response skips that org's
                // rows but keeps the org itself, already added above.
                AssignQueryResponse queryResponse = BaseDataServiceHelper.assignQueryByData(cfitemIds, "gl_cashflowitem", entry.getKey(), "gl");
                if (queryResponse.isSuccess()) {
                    Iterator<Long> idIterator = cfitemIds.iterator();

                    while (idIterator.hasNext()) {
                        Long cfitemId = idIterator.next();
                        List<Long> assignOrgs = (List) queryResponse.getData().get(cfitemId);
                        if (assignOrgs != null && assignOrgs.size() > 0) {
                            // retainAll changes the list held inside the response, keeping only
                            // orgs inside the create org's subtree; orgs outside it are dropped.
                            assignOrgs.retainAll(useOrgDomain);
                            if (assignOrgs.size() > 0) {
                                assignOrgIds.addAll(assignOrgs);
                            }
                        }
                    }
                }
            }

            return assignOrgIds;
        }
    }

    @Override
    public Set<Long> queryAssignDataIds(long useOrgId, Set<Long> itemIds) {
        BaseDataOrgRelExtService service = new BaseDataOrgRelExtService("gl_cashflowitem");
        Map<Long, Set<Long>> dataOrgRelation = service.getDataOrgRelation(itemIds);
        Set<Long> result = new HashSet<>(10);
        Iterator<Map.Entry<Long, Set<Long>>> entryIterator = dataOrgRelation.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Long, Set<Long>> entry = entryIterator.next();
            if (entry.getValue().contains(useOrgId)) {
                result.add(entry.getKey());
            }
        }

        return result;
    }

    @Override
    public Set<Long> queryExcnDataIds(long createOrgId, Set<Long> itemIds) {
        Set<Long> result = new HashSet<>(10);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.fid from t_gl_cashflowitem a inner join t_gl_cashflowitem b on a.fsourcedataid = b.fid ", new Object[0]);
        sqlBuilder.append(" where b.fcreateorgid = ? ", new Object[]{createOrgId});
        // The set is turned into an array for appendIn; order does not matter because results go
        // into a set.
        sqlBuilder.appendIn(" and b.fid ", itemIds.toArray());
        DataSet ds = DB.queryDataSet("queryExcDataId", DBRoute.of("gl"), sqlBuilder);
        Throwable e = null;

        try {
            Iterator<Row> iterator = ds.iterator();

            while (iterator.hasNext()) {
                Row row = iterator.next();
                result.add(row.getLong("fid"));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return result;
    }

    @Override
    public Map<Long, Set<Long>> queryAssignRelationByMid(long masterId, List<Object> useOrgIds) {
        Map<Long, Set<Long>> datas = new HashMap<>();
        BaseDataOrgRelExtService service = new BaseDataOrgRelExtService("gl_cashflowitem");
        QFilter fmid = new QFilter("masterid", "=", masterId);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryAssignRelationByMid", "gl_cashflowitem", "id", new QFilter[]{fmid}, null);
        Throwable e = null;

        try {
            List<Long> ids = new ArrayList<>();
            int i = 0;

            for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext(); ++i) {
                Row row = iterator.next();
                // When the row counter reaches 499, the ids gathered so far are resolved and the
                // list cleared before the current id is added; the counter itself keeps counting.
                if (i >= 499) {
                    Map<Long, Set<Long>> dataOrgRelation = service.getDataOrgRelation(ids);
                    datas.putAll(dataOrgRelation);
                    ids.clear();
                }

                ids.add(row.getLong("id"));
            }

            // Ids left after the loop are resolved here, so the final partial batch is not lost.
            if (!ids.isEmpty()) {
                Map<Long, Set<Long>> dataOrgRelation = service.getDataOrgRelation(ids);
                datas.putAll(dataOrgRelation);
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return datas;
    }

    @Override
    public DataSet queryAssignDataByNumbers(long useOrgId, List<Object> numbers) {
        QFilter forg = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", useOrgId);
        QFilter fnumber = new QFilter("number", "in", numbers);
        // Aliases give the entity query the same column names and order as the SQL select below,
        // which the union needs to line up the two data sets.
        String selField = "id fid,masterid fmasterid,parent fparentid,number fnumber,createorg fcreateorgid,ctrlstrategy fctrlstrategy,enddate fenddate, level flevel";
        DataSet useRange = QueryServiceHelper.queryDataSet("queryAssignDataId", "gl_cashflowitem", selField, new QFilter[]{forg, fnumber}, null);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid, a.fmasterid, a.fparentid, a.fnumber, a.fcreateorgid, a.fctrlstrategy, a.fenddate, a.flevel from t_gl_cashflowitem a inner join t_gl_cashflowitem b on a.fsourcedataid=b.fid ", new Object[0]);
        sqlBuilder.appendIn(" where a.fnumber", numbers);
        sqlBuilder.append(" and a.fcreateorgid=?", new Object[]{useOrgId});
        DataSet excDs = DB.queryDataSet("queryAssignDataId", DBRoute.of("gl"), sqlBuilder);
        // The union may return a row twice when a row created by the use org also passes the
        // base-data filter.
        return useRange.union(excDs);
    }

    @Override
    public Map<String, Set<Long>> queryAssignDataId(long useOrgId, String[] numbers) {
        Map<String, Set<Long>> datas = new HashMap<>();
        QFilter forg = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", useOrgId);
        QFilter fnumber = new QFilter("number", "in", numbers);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryAssignDataId", "gl_cashflowitem", "id,number", new QFilter[]{forg, fnumber}, null);
        Throwable e = null;

        try {
            Iterator<Row> iterator = dataSet.iterator();

            while (iterator.hasNext()) {
                Row row = iterator.next();
                datas.computeIfAbsent(row.getString("number"), (k) -> {
                    return new HashSet<>();
                }).add(row.getLong("id"));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid,a.fnumber from t_gl_cashflowitem a inner join t_gl_cashflowitem b on a.fsourcedataid=b.fid ", new Object[0]);
        sqlBuilder.appendIn(" where a.fnumber", numbers);
        sqlBuilder.append(" and a.fcreateorgid=?", new Object[]{useOrgId});
        // Rows created by the use org that point at a source row are added to the same per-number
        // sets, so an id found by both queries appears once.
        DataSet dataSet1 = DB.queryDataSet("queryAssignDataId", DBRoute.of("gl"), sqlBuilder);
        Throwable e1 = null;

        try {
            Iterator<Row> iterator = dataSet1.iterator();

            while (iterator.hasNext()) {
                Row row = iterator.next();
                datas.computeIfAbsent(row.getString("fnumber"), (k) -> {
                    return new HashSet<>();
                }).add(row.getLong("fid"));
            }
        } catch (Throwable e2) {
            e1 = e2;
            throw e2;
        } finally {
            if (dataSet1 != null) {
                if (e1 != null) {
                    try {
                        dataSet1.close();
                    } catch (Throwable e2) {
                        e1.addSuppressed(e2);
                    }
                } else {
                    dataSet1.close();
                }
            }

        }

        return datas;
    }

    @Override
    public void writeUseRange(List<Object[]> excParams, List<Object[]> useRegParams) {
        Map<Object, List<Object>> exc = new HashMap<>(16);
        Iterator<Object[]> excIterator = excParams.iterator();

        while (excIterator.hasNext()) {
            Object[] excParam = excIterator.next();
            // Keys are the raw objects, so the org values in both lists must be of the same type
            // and equal for the exclusion lookup to find them.
            exc.computeIfAbsent(excParam[2], (k) -> {
                return new ArrayList<>();
            }).add(excParam[0]);
        }

        Map<Object, List<Object>> useReg = new HashMap<>(16);
        Iterator<Object[]> useRegIterator = useRegParams.iterator();

        while (useRegIterator.hasNext()) {
            Object[] useRegParam = useRegIterator.next();
            useReg.computeIfAbsent(useRegParam[0], (k) -> {
                return new ArrayList<>();
            }).add(useRegParam[1]);
        }

        BaseDataOrgRelExtService service = new BaseDataOrgRelExtService("gl_cashflowitem");
        Iterator<Map.Entry<Object, List<Object>>> entryIterator = useReg.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Object, List<Object>> entry = entryIterator.next();
            List<Object> useData = entry.getValue();
            if (exc != null) {
                List<Object> excData = exc.get(entry.getKey());
                if (excData != null) {
                    // removeAll compares with equals before any parsing, so an excluded id given
                    // as a String does not remove the same id given as a Long. Example: org 5
                    // using [101, 102] with exclusion [102] writes [101].
                    useData.removeAll(excData);
                }
            }

            // Each id goes through toString and Long.parseLong, so numbers and numeric strings are
            // both accepted; any other value throws NumberFormatException.
            List<Long> datas = useData.stream().map((x) -> {
                return Long.parseLong(x.toString());
            }).collect(Collectors.toList());
            // Writing happens once per org with its remaining ids, including an empty list when
            // every id was excluded.
            service.writeOrgRel(Long.parseLong(entry.getKey().toString()), datas);
        }

    }

    @Override
    public Optional<DynamicObject> findPreVersion(long curOrgId, String number) {
        Optional<DynamicObject> preVersion = Optional.empty();
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs("10", curOrgId);
        // With no superior org, the result is an empty Optional without querying.
        if (!superiorOrgs.isEmpty()) {
            Long parentOrgId = superiorOrgs.get(0);
            QFilter forgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", parentOrgId);
            QFilter fnumber = new QFilter("number", "=", number);
            // Sorting by startdate descending with a limit of one picks the row with the latest
            // start date when several match.
            DataSet ds = QueryServiceHelper.queryDataSet("findPreVersion", "gl_cashflowitem", "id", new QFilter[]{fnumber, forgFilter}, "startdate desc", 1);
            Throwable e = null;

            try {
                if (ds.hasNext()) {
                    Long lastVersionId = ds.next().getLong("id");
                    preVersion = Optional.of(BusinessDataServiceHelper.loadSingle(lastVersionId, "gl_cashflowitem"));
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (ds != null) {
                    if (e != null) {
                        try {
                            ds.close();
                        } catch (Throwable e2) {
                            e.addSuppressed(e2);
                        }
                    } else {
                        ds.close();
                    }
                }

            }
        }

        return preVersion;
    }

    @Override
    public void deleteUseRange(List<Object[]> useParams) {
        Map<Long, List<Long>> map = new HashMap<>();
        Iterator<Object[]> paramIterator = useParams.iterator();

        while (paramIterator.hasNext()) {
            Object[] param = paramIterator.next();
            // Grouping by org means the relation service is called once per org with all of that
            // org's data ids.
            List<Long> dataIds = map.computeIfAbsent(Long.parseLong(param[1].toString()), (x) -> {
                return new ArrayList<>();
            });
            dataIds.add(Long.valueOf(Long.parseLong(param[0].toString())));
        }

        BaseDataOrgRelExtService service = new BaseDataOrgRelExtService("gl_cashflowitem");
        Iterator<Map.Entry<Long, List<Long>>> entryIterator = map.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Long, List<Long>> entry = entryIterator.next();
            // The map is a HashMap, so orgs are processed in no defined order.
            service.deleteOrgRel(entry.getKey(), entry.getValue());
        }

    }
}
