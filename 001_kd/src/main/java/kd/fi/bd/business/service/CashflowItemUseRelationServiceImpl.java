/*
 * Reads and maintains the "gl" tables that record which organizations may use each cash flow item:
 * the use-registration table t_gl_cashflowitemusereg, the exclusion table t_gl_cashflowitemexc and
 * the use-range table t_gl_cashflowitem_u. Query methods build SQL with SqlBuilder, run it on the
 * gl route and fold the rows into sets or maps keyed by item id or item number, or return the open
 * DataSet to the caller. writeUseRange replaces exclusion and registration rows by
 * delete-then-insert and then rebuilds the use-range rows from the same parameters. deleteUseRange
 * clears a pair from all three tables. No state is kept between calls.
 */
package kd.fi.bd.business.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.interfaces.service.ICashflowItemUseRelationService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

public class CashflowItemUseRelationServiceImpl implements ICashflowItemUseRelationService {

	@Override
    public Map<Long, Long> getAllSubCfIncludeAssign(Long id, String longNumber, List<Long> orgIds, boolean isOnlyLeaf) {
        // Collects sub-item id to master id. It stays empty when orgIds is empty or when no
        // sub-item exists. With longNumber "1001", the pattern "1001@%" matches "1001@01" and
        // "1001@01@02" but not "1001" itself or "10010".
        Map<Long, Long> id2Masterid = new HashMap<>(16);
        if (orgIds.isEmpty()) {
            return id2Masterid;
        }
        // Prefix match on longnumber up to the level separator "@", so only sub-items match.
        QFilter qnumber = new QFilter("longnumber", "like", longNumber + "@%");
        List<Object> allCfItemIds = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem", new QFilter[]{qnumber}, null, -1);
        // Drops the parent's own id in case it is among the matched keys.
        allCfItemIds.remove(id);
        if (allCfItemIds.isEmpty()) {
            return id2Masterid;
        }
        SqlBuilder sql = new SqlBuilder();
        // Gets sub-items registered for use by one of the orgs. The LEFT JOIN with b.fdataid IS
        // NULL keeps only registrations that have no exclusion row for the same item, create org
        // and use org.
        sql.append("SELECT a.fdataid id FROM t_gl_cashflowitemusereg a LEFT JOIN t_gl_cashflowitemexc b ON (a.fdataid = b.fdataid AND a.fcreateorgid=b.fcreateorgid" +
                " AND a.fuseorgid=b.fuseorgid) WHERE b.fdataid IS NULL");

        sql.appendIn(" AND a.fdataid ", allCfItemIds);
        sql.appendIn(" AND a.fuseorgid ", orgIds.toArray(new Object[0]));
        List<Object> assignidList = DB.query(DBRoute.of("gl"), sql, (rs) -> {
            List<Object> list = new ArrayList<>(16);
			try {
				while (rs.next()) {
	                list.add(rs.getLong("id"));
	            }
				return list;
			} catch (SQLException e2) {
				throw new KDException(e2, BosErrorCode.sQL, String.format("Error:%s", e2.getMessage()));
			}
        });
        // Gets the sub-items created by the orgs themselves, other than the parent, and adds the
        // assigned ones. An id found both ways appears twice in the list, but it becomes a single
        // map key.
        QFilter qorg = new QFilter("createorg", "in", orgIds);
        QFilter qown = new QFilter("id", "!=", id);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem", new QFilter[]{qorg, qnumber, qown}, null, -1);
        ids.addAll(assignidList);

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("id", "in", ids));
        // With isOnlyLeaf, intermediate levels are dropped and only leaf items stay in the result.
        if (isOnlyLeaf) {
            qFilters.add(new QFilter("isleaf", "=", true));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("getAllSubCfIncludeAssign",
                "gl_cashflowitem", "id,masterid", qFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                id2Masterid.put(row.getLong("id"), row.getLong("masterid"));
            }
        }
        return id2Masterid;
    }
    
	@Override
	public Map<String, Set<Long>> queryExcDataId(long useOrgId, String[] numbers) {
		// Groups exclusion rows for useOrgId by item number. Each number maps to the set of
		// excluded data ids, so several versions that share a number fall under one key.
		Map<String, Set<Long>> useOrgExcdatas = new HashMap<>(16);
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(" select acct.fnumber, exc.fdataid fdataid from t_gl_cashflowitemexc exc ");
		sqlBuilder.append(" left join t_gl_cashflowitem acct on exc.fdataid=acct.fid  ");
		sqlBuilder.append(" where exc.fuseorgid = ? ", useOrgId);
		sqlBuilder.appendIn(" and acct.fnumber ", numbers);
		try (DataSet dataSet = DB.queryDataSet("assignAllOldVersionAccts", DBRoute.of("gl"), sqlBuilder)) {
			for (Row row : dataSet) {
				useOrgExcdatas.computeIfAbsent(row.getString("fnumber"), k -> new HashSet<>()).add(row.getLong("fdataid"));
			}
		}
		return useOrgExcdatas;
	}

	@Override
    public DataSet queryExcDataIdByNumber(long useOrgId, List<Object> numbers) {
        // Returns the open DataSet of number, data id, create org and use org for the exclusions
        // of useOrgId. The caller must close it.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select a.FNUMBER, exc.FDATAID,exc.FCREATEORGID,exc.FUSEORGID ");
        sqlBuilder.append(" from  t_gl_cashflowitemexc exc ");
        sqlBuilder.append(" inner join T_GL_CASHFLOWITEM a ON exc.fdataid=a.fid ");
        sqlBuilder.append(" where exc.FUSEORGID = ? ", useOrgId);
        sqlBuilder.appendIn(" and fnumber ", numbers);
        return DB.queryDataSet("AssignUtil.findCashFlowItemsByCreateOrgId123123", DBRoute.of("gl"), sqlBuilder);
    }
    
	@Override
	public Set<Long> queryIndivisionOrgIds(long itemId, List<Long> orgIds) {
		// Lists the use orgs that have exclusion rows for itemId. A null or empty orgIds adds no
		// org filter, so every excluding org is returned.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fuseorgid from t_gl_cashflowitemexc ");
		sql.append(" WHERE fdataid = ?", itemId);
		if (orgIds != null && !orgIds.isEmpty()) {
			sql.appendIn(" AND fuseorgid ", new ArrayList<>(orgIds));
		}
		Set<Long> customizedOrgIds = new HashSet<>();
		try (DataSet dt = DB.queryDataSet(CashflowItemUseRelationServiceImpl.class.getName(), DBRoute.of("gl"), sql)) {
			for (Row row : dt) {
				customizedOrgIds.add(row.getLong("fuseorgid"));
			}
		}
		return customizedOrgIds;
	}

	@Override
	public Set<Long> queryAssignOrgIds(long itemId) {
		// Lists the orgs registered for the item that are not its create org, which means the orgs
		// it was assigned to. The long id is appended straight into the SQL text.
		StringBuilder sql = new StringBuilder();
		sql.append("select fuseorgid from t_gl_cashflowitemusereg ");
		sql.append(" WHERE fdataid = ").append(itemId);
		sql.append(" AND fcreateorgid != fuseorgid ");
		Set<Long> assignOrgIds = new HashSet<>();
		try (DataSet dt = DB.queryDataSet(CashflowItemUseRelationServiceImpl.class.getName(), DBRoute.of("gl"),
				sql.toString())) {
			for (Row row : dt) {
				assignOrgIds.add(row.getLong("fuseorgid"));
			}
		}
		return assignOrgIds;
	}

	@Override
	public Map<Long, Set<Long>> queryAssignRelationByMid(long masterId, List<Object> useOrgIds) {
		// Covers every version row whose fmasterid equals masterId. It maps each version id to the
		// subset of useOrgIds registered for it, and versions with no such registration are
		// absent.
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT u.fdataid id, u.fuseorgid FROM t_gl_cashflowitemusereg AS u");
		sql.append(" INNER JOIN t_gl_cashflowitem AS c ON u.fdataid = c.fid WHERE ");
		sql.append(" c.fmasterid = ?",masterId);
		sql.appendIn(" AND u.fuseorgid ", useOrgIds);
		Map<Long, Set<Long>> accOrgRelation = new HashMap<>(8);
		try (DataSet dataSet = DB.queryDataSet(CashflowItemUseRelationServiceImpl.class.getName(),
				DBRoute.of("gl"), sql)) {
            for (Row row : dataSet) {
                accOrgRelation.computeIfAbsent(row.getLong("id"), k -> new HashSet<>()).add(row.getLong("fuseorgid"));
            }
        }
        return accOrgRelation;
	}

	@Override
    public DataSet queryAssignDataByNumbers(long userOrgId, List<Object> numbers) {
        // Returns the open DataSet of item fields plus the use org for items registered to
        // userOrgId with the given numbers. The caller must close it.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select a.fid,a.fmasterid,a.fparentid,a.fnumber,a.fcreateOrgId," +
                "a.fctrlstrategy,a.fenddate,a.flevel, ");
        sqlBuilder.append(" reg.fuseorgid ");
        sqlBuilder.append(" from  t_gl_cashflowitemusereg reg ");
        sqlBuilder.append(" inner join t_gl_cashflowitem a ON reg.fdataid=a.fid ");
        sqlBuilder.append(" where reg.FUSEORGID = ? ", userOrgId);
        sqlBuilder.appendIn(" and a.fnumber ", numbers);
        return DB.queryDataSet("AssignUtil.findCashFlowItemsByCreateOrgId123123", DBRoute.of("gl"), sqlBuilder);
    }
    
    @Override
    public Map<String, Set<Long>> queryAssignDataId(long useOrgId, String[] numbers) {
        // Works like queryExcDataId but reads registrations instead of exclusions. Each item
        // number maps to the set of data ids registered for useOrgId.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select a.fnumber, reg.fdataid fdataid ");
        sqlBuilder.append(" from t_gl_cashflowitemUseReg reg ");
        sqlBuilder.append(" left join t_gl_cashflowitem a on reg.FDATAID = a.fid ");
        sqlBuilder.append(" where reg.fuseorgid = ? ", useOrgId);
        sqlBuilder.appendIn(" and a.fnumber ", numbers);
        Map<String, Set<Long>> assignOrgUseregDatas = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("CashflowItemUseRelationServiceImpl.queryAssignDataId",
                DBRoute.of("gl"), sqlBuilder)) {
            for (Row row : dataSet) {
                assignOrgUseregDatas.computeIfAbsent(row.getString("fnumber"), k -> new HashSet<>()).add(row.getLong("fdataid"));
            }
        }
        return assignOrgUseregDatas;
    }
    
	@Override
	public void writeUseRange(List<Object[]> excParams, List<Object[]> useRegParams) {
		// Each exclusion row is (fdataid, fcreateorgid, fuseorgid) and each registration row
		// follows the insert column order, from fuseorgid to fassignorgid.
		String insertExcSql = "insert into t_gl_cashflowitemexc(fdataid,fcreateorgid,fuseorgid) values(?,?,?)";
		if (excParams != null && !excParams.isEmpty()) {
			// The delete on the same key before the insert makes repeated writes replace a row
			// rather than duplicate it.
			DB.executeBatch(DBRoute.of("gl"),
					"delete from t_gl_cashflowitemexc where fdataid = ? and fcreateorgid = ? and fuseorgid = ?",
					excParams);
			DB.executeBatch(DBRoute.of("gl"), insertExcSql, excParams);
		}
		String insertUseRegSql = "insert into t_gl_cashflowitemusereg(fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid) values(?,?,?,?,?,?,?)";
		if (useRegParams != null && !useRegParams.isEmpty()) {
            List<Object[]> delParams = new ArrayList<>(useRegParams.size());
            for (Object[] param : useRegParams) {
                // with ( fdataid,fcreateorgid,fuseorgid) = (param[1] param[2]，param[0] )
                delParams.add(new Object[] {param[1], param[2], param[0]});
			}
            DB.executeBatch(DBRoute.of("gl"), "delete from t_gl_cashflowitemusereg where fdataid = ? and fcreateorgid = ? and fuseorgid = ?", delParams);
			DB.executeBatch(DBRoute.of("gl"), insertUseRegSql, useRegParams);
		}
        // Runs after both tables are written, using the same parameters, so the use-range table
        // follows this call's exclusions and registrations.
        refreshBaseDataUseRange(excParams, useRegParams);
	}

	private static void refreshBaseDataUseRange(List<Object[]> excParams, List<Object[]> useRegParams) {
        // Removes the use-range row for each excluded (data id, use org) pair.
        if (excParams != null && !excParams.isEmpty()) {
            List<Object[]> deleteRParams = new ArrayList<>(excParams.size());
            for (Object[] param : excParams) {
                 deleteRParams.add(new Object[] {param[0], param[2]});
			}
            String sql = "delete from t_gl_cashflowitem_u where fdataid = ? and fuseorgid = ?";
            DB.executeBatch(DBRoute.of("gl"), sql, deleteRParams);
		}
        if (useRegParams != null && !useRegParams.isEmpty()) {
            List<Object[]> insertRParams = new ArrayList<>(useRegParams.size());
            for (Object[] param : useRegParams) {
                // param[0]:use org param[1]:data id
                if (excParams != null && !excParams.isEmpty()) {
                    // Skips a registration when an exclusion in this same call has the same data
                    // id and use org. The casts require Long elements. For example, the exclusion
                    // [5, 1, 9] blocks the registration [9, 5, 1, ...] but not [8, 5, 1, ...],
                    // which becomes the use-range row (5, 8).
                    boolean containsExc = excParams.stream()
                            .anyMatch(excParam -> ((Long) excParam[0]).compareTo((Long) param[1]) == 0
                                    && ((Long) excParam[2]).compareTo((Long) param[0]) == 0);
                    if (containsExc) {
                        continue;
                    }
                }
                insertRParams.add(new Object[]{param[1], param[0]});
            }
            if (!insertRParams.isEmpty()) {
                // Deleting before inserting keeps a single use-range row per (data id, use org)
                // pair.
                String deleteSql = "delete from t_gl_cashflowitem_u where fdataid = ? and fuseorgid = ?";
                DB.executeBatch(DBRoute.of("gl"), deleteSql, insertRParams);
                String sql = "insert into t_gl_cashflowitem_u(fdataid,fuseorgid) values(?,?)";
                DB.executeBatch(DBRoute.of("gl"), sql, insertRParams);
            }
        }
	}

	@Override
	public void deleteUseRange(List<Object[]> params) {
		// Each row is two values. They bind as (fdataid, fuseorgid) in the plain deletes and as
		// (fmasterid, fcreateorgid) in the subquery deletes.
		if (params != null && !params.isEmpty()) {
			String deleteUseRangeSql = "delete from t_gl_cashflowitemusereg where fdataid = ? and fuseorgid = ?";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
			// 删与主版本相关的数据
			deleteUseRangeSql = "DELETE from t_gl_cashflowitemusereg  where FDataID in(SELECT fid from t_gl_cashflowitem where fid <> fmasterid  and fmasterid = ?  and fcreateorgid = ? ) ";
			// The second value is read here as the create org. This removes registrations of every
			// non-master version under that master that was created by that org.
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
			deleteUseRangeSql = "delete from t_gl_cashflowitemExc where fdataid = ? and fuseorgid = ?";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
			// 删主版本的排出
			deleteUseRangeSql = "DELETE from t_gl_cashflowitemExc  where FDataID in(SELECT fid from t_gl_cashflowitem where fid <> fmasterid  and fmasterid = ?  and fcreateorgid = ? ) ";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
			// The use-range rows are removed last, for the same (data id, use org) pairs.
			deleteUseRangeSql = "delete from t_gl_cashflowitem_u where fdataid = ? and fuseorgid = ?";
			DB.executeBatch(DBRoute.of("gl"), deleteUseRangeSql, params);
		}
	}

	@Override
	public Optional<DynamicObject> findPreVersion(long curOrgId, String number) {

		// Reads the registrations of curOrgId for this number in ascending start-date order.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select r.fcreateorgid,r.fdataid from t_gl_cashflowitemusereg as r inner join t_gl_cashflowitem as c on r.fdataid = c.fid ");
		sql.append(" where r.fuseorgid = ?", curOrgId);
		sql.append(" and c.fnumber = ?", number);
		sql.append(" order by c.fstartdate asc ");

		Map<Long, Long> assignOrgVersionMap = new HashMap<>(8);

		try(DataSet dt = DB.queryDataSet(AccountVersionUtil.class.getName(), DBRoute.of("gl"), sql)){
			while(dt.hasNext()){
				Row row = dt.next();
				long assignOrgId = row.getLong("fcreateorgid");
				long versionAccId = row.getLong("fdataid");
				// A later row overwrites an earlier one, so each create org keeps its
				// latest-starting version. For example, (org 10, item 100) followed by (org 10,
				// item 101) leaves {10: 101}.
				assignOrgVersionMap.put(assignOrgId,versionAccId);
			}
		}

		if(!assignOrgVersionMap.isEmpty()){
			// Walks the superiors in the order BDUtil returns them and loads the first version
			// whose create org is among them. The result is empty when no superior matches or no
			// registration exists.
			List<Long> parentOrgIds = BDUtil.getAllSuperiorOrgIds(curOrgId, false);
			for(Long pOrgId : parentOrgIds){
				if(Objects.nonNull(assignOrgVersionMap.get(pOrgId))){
					long lastVersionId = assignOrgVersionMap.get(pOrgId);
					return Optional.of(BusinessDataServiceHelper.loadSingle(lastVersionId, "gl_cashflowitem"));
				}
			}

		}

		return Optional.empty();
	}

	@Override
	public Set<Long> queryAssignDataIds(long useOrgId, Set<Long> itemIds){
		SqlBuilder sql = new SqlBuilder();
		// Returns the subset of itemIds that have a registration for useOrgId.
		sql.appendIn("select fdataid from t_gl_cashflowitemusereg where fdataid", itemIds.toArray());
		sql.append("and fuseorgid = ?",useOrgId);
		Set<Long> result = new HashSet<>(10);
		try(DataSet dt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql)){
			for(Row row : dt){
				result.add(row.getLong("fdataid"));
			}
		}
		return result;
	}

	@Override
	public Set<Long> queryExcnDataIds(long createOrgId, Set<Long> itemIds) {
		SqlBuilder sql = new SqlBuilder();
		// Returns the subset of itemIds that have exclusion rows, filtered by create org rather
		// than by use org.
		sql.appendIn("select fdataid id from t_gl_cashflowitemexc where fdataid", itemIds.toArray());
		sql.append("and fcreateorgid = ?",createOrgId);
		Set<Long> result = new HashSet<>(10);
		try(DataSet dt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql)){
			for(Row row : dt){
				result.add(row.getLong("id"));
			}
		}
		return result;
	}
}
