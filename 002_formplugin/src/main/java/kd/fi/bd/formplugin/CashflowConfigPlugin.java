/*
 * Lets a user mark each accounting organisation's books as having the own side designated for cash
 * flow, with a designation date, and writes accepted changes back to the account books.
 * afterCreateNewData fills the "entry" grid with one row per permitted organisation whose books
 * have a cash flow initialisation period. registerListener limits the date picker, and
 * afterDoOperation handles save. On save, each organisation's form values are compared with the
 * stored book values; candidates go through dealChange, which sets the periodType field through
 * initPeriodType before bizHappend and getAllAfterPeriod read it. dealChange also records rejected
 * organisations in errorMsg, which buildErrorMsg reads.
 */
package kd.fi.bd.formplugin;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.FibdApp;
import kd.fi.bd.util.PermissonType;

/**
 * 会计账簿配置本方是否指定现金流量配置功能
 * 
 */
public class CashflowConfigPlugin extends AbstractFormPlugin {

	/**
	 * Distinct period type ids of the books being saved; getAllAfterPeriod filters periods by this
	 * list, so initPeriodType must fill it first.
	 */
	private List<Long> periodType = new ArrayList<>(1);
	private DBRoute fi = DBRoute.of("fi");
	/**
	 * Organisation id mapped to the check date from which cash flow business was found; filled by
	 * dealChange, counted by afterDoOperation and printed by buildErrorMsg.
	 */
	private Map<Long, Date> errorMsg = new HashMap<>(16);

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		int index = this.getModel().getEntryCurrentRowIndex("entry");
		Long orgId = (Long) this.getModel().getValue("org_id", index);
		if (orgId == null) {
			return;
		}
		// 获取核算主体的当前期间与首次现金流量初始化期间中最小的日期
		DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_accountbook",
				"curperiod.begindate curdate, cashinitperiod.begindate initdate",
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("isbizunit", "=", Boolean.TRUE) }, null);
		// Replacing a null initialisation date with the current period date means initdate is
		// filled whenever curdate is. Taking the minimum of each column over all of the
		// organisation's books then gives one row.
		dataSet = dataSet.select(new String[] { "curdate",
				"case when initdate is null then curdate else initdate end initdate" }).groupBy().min("curdate")
				.min("initdate").finish();
		if (!dataSet.isEmpty()) {
			Row next = dataSet.next();
			Date curdate = next.getDate("curdate");
			Date initdate = next.getDate("initdate");
			// The picker's lower bound is the earlier of the two minimums, so a date before both
			// the current period and the cash flow initialisation period cannot be chosen.
			Date minDate = curdate.before(initdate) ? curdate : initdate;
			DateEdit dateEdit = (DateEdit) this.getControl("localsetdate");
			dateEdit.setMinDate(minDate);
		}

	}

	@SuppressWarnings("resource")
	@Override
	public void afterCreateNewData(EventObject event) {

		// Only organisations the user may create account books for are queried; the id list is
		// split into batches and each batch is ordered by org.
		List<Long> pkSet = BDUtil.getAcctOrgPkList("gl_accountbook", PermissonType.NEW);
		// 获取当前用户所有有权限的会计账簿信息
		DataSet ds = BatchProcessUtil.batchQueryDataSet(pkSet,
				batchData -> QueryServiceHelper.queryDataSet("CashflowConfigPlugin", "gl_accountbook",
						"org,localset,localsetdate,cashinitperiod", new QFilter[] {new QFilter("org", "in", batchData) }, "org"));
		try {
			IDataModel model = this.getModel();
			// The grid is cleared and refilled between beginInit and endInit, and updateView on
			// the entry grid then refreshes the screen.
			model.beginInit();
			DynamicObjectCollection col = model.getEntryEntity("entry");
			model.deleteEntryData("entry");
			col.clear();
			long org = 0;
			// 过滤已经初始化现金流量科目的业务单元
			DataSet dataSet = ds.filter("cashinitperiod <> 0");
			for (Row row : dataSet) {
				// 同一核算主体只取一行
				if (org != 0 && row.getLong("org") == org) {
					continue;
				}
				org = row.getLong("org");
				int i = model.createNewEntryRow("entry");
				// 核算主体
				model.setValue("org", row.getLong("org"), i);
				// 现金流量本方是否已指定
				model.setValue("localset", row.getBoolean("localset"), i);
				// 现金流量本方指定日期
				model.setValue("localsetdate", row.getDate("localsetdate"), i);
			}
			model.endInit();
			this.getView().updateView("entry");
			// An empty grid means either no permission or no initialised books, and both cases
			// share one tip.
			if (model.getEntryEntity("entry").isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("当前用户没有实体“会计账簿”的“查询”权限或会计账簿未配置“现金流量初始化期间”，无法进行本方指定配置。",
						 "CashflowConfigPlugin_6",
						FibdApp.instance.formpluginModule()));
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

	}

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		if ("save".equals(key)) {
			IDataModel model = this.getModel();
			DynamicObjectCollection entry = (DynamicObjectCollection) model.getValue("entry");
			Map<Long, DynamicObject> org2Row = new HashMap<>(entry.size());
			for (DynamicObject row : entry) {
				// If the same org appeared twice in the grid, the later row would win.
				org2Row.put(row.getLong("org_id"), row);
			}
			DataSet ds = QueryServiceHelper.queryDataSet("CashflowConfigPlugin", "gl_accountbook",
					"org,localset,localsetdate", new QFilter[] { new QFilter("org", "in", org2Row.keySet()) }, "org");
			try {
				Map<Long, Tuple2<Date, Date>> pendingData = new HashMap<>(8);
				Map<Long, String> firstCheckErrorMsg = new HashMap<>(16);
				Map<Long, String> orgId2Name = new HashMap<>(org2Row.size());
				// Each stored book row is compared with the grid row of its organisation; several
				// books of one org write the same map key, so the last book read decides its
				// pending entry.
				for (Row rowDB : ds) {
					long org = rowDB.getLong("org");
					DynamicObject rowDyn = org2Row.get(org);
					DynamicObject orgDyn = rowDyn.getDynamicObject("org");
					orgId2Name.put(org, orgDyn.getString("name"));
					// 界面上的值
					boolean curLocalSet = rowDyn.getBoolean("localset");
					Date curLocalSetDate = rowDyn.getDate("localsetdate");

					//从账簿取出来的值
					boolean dbLocalSet = rowDB.getBoolean("localset");
					Date dbLocalSetDate = rowDB.getDate("localsetdate");
					// Both designated with different dates: checking starts at the earlier date.
					// For example, moving the date from the 20th back to the 10th checks from the
					// 10th, and moving from the 10th to the 20th also checks from the 10th; the
					// new date is stored in either case.
					if (curLocalSet && dbLocalSet ) {
						if (dbLocalSetDate.getTime() != curLocalSetDate.getTime()) {
							Date checkDate = dbLocalSetDate.getTime() < curLocalSetDate.getTime()
									? dbLocalSetDate
									: curLocalSetDate;
							pendingData.put(org, new Tuple2<Date, Date>(checkDate, curLocalSetDate));
						}
					} else if (curLocalSet && !dbLocalSet) {
						pendingData.put(org, new Tuple2<Date, Date>(curLocalSetDate, curLocalSetDate));
					} else if (!curLocalSet && dbLocalSet) {
						firstCheckErrorMsg.put(org, ResManager.loadKDString("不允许由本方指定改为对方指定。", "CashflowConfigPlugin_1", "fi-bd-formplugin"));
					}
				}
				int successCount = 0;
				if (!pendingData.isEmpty()) {
					successCount = dealChange(pendingData);
				}
				// Example: two orgs updated and one rejected gives allCount 3 and a confirm box
				// reading 2 succeeded, 1 failed with the details; a single rejected org alone gets
				// only an error notification.
				int errorCount = errorMsg.size() + firstCheckErrorMsg.size();
				int allCount = errorCount + successCount;
				if (errorCount == 0) {
					this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "CashflowConfigPlugin_2", "fi-bd-formplugin"));
				} else if (allCount > 1) {
					MessageBoxOptions options = MessageBoxOptions.OK;
					ConfirmTypes confirmTypes = ConfirmTypes.Save;
					String successMsg = String.format(ResManager.loadKDString("成功%1$s个组织，失败%2$s个组织。", "CashflowConfigPlugin_3", "fi-bd-formplugin"),
							successCount, errorCount);
					this.getView().showConfirm(successMsg, buildErrorMsg(firstCheckErrorMsg, orgId2Name), options,
							confirmTypes, null, null);
				} else {
					this.getView().showErrorNotification(buildErrorMsg(firstCheckErrorMsg, orgId2Name));
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
	}

	
	/**
	 * Builds one line per failure, "org name：message", first for the rule errors passed in, then
	 * for the errorMsg entries, which add the check date as yyyy-MM-dd before the message.
	 */
	private String buildErrorMsg(Map<Long, String> errorMap, Map<Long, String> orgId2Name) {
		StringBuilder sb = new StringBuilder(16);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
			sb.append(orgId2Name.get(entry.getKey()));
			sb.append("：");
			sb.append(entry.getValue());

			sb.append("\n");
		}
		for (Map.Entry<Long, Date> entry : errorMsg.entrySet()) {
			sb.append(orgId2Name.get(entry.getKey()));
			sb.append("：");
			sb.append(format.format(entry.getValue()));
			sb.append(ResManager.loadKDString("设置日期之后存在现金流量业务，不允许更改指定状态。", "CashflowConfigPlugin_5", "fi-bd-formplugin"));
			sb.append("\n");
		}
		if (sb.length() > 0) {
			// Removes the final newline so the text does not end with an empty line.
			sb.delete(sb.length() - 1, sb.length());
		}
		return sb.toString();
	}
	
	/**
	 * 更新会计账簿并检查是否符合要求
	 * 
	 * @param pendingData
	 *            组织ID，检查日期，修改后设置日期
	 * @return 成功的个数
	 */
	private int dealChange(Map<Long, Tuple2<Date, Date>> pendingData) {
		// Each pending org is updated only if bizHappend finds no cash flow business from its
		// check date; otherwise it is recorded in errorMsg and left unchanged.
		int successCount = 0;
		// 初始化期间类型
		initPeriodType(pendingData.keySet());

		// The where clause matches by organisation, so all of the org's books get the designation
		// and date.
		String sql = "update t_bd_accountbooks set flocalset= ? , flocalsetdate= ? where forgid = ?";
		List<Object[]> params = new ArrayList<>(8);

		for (Map.Entry<Long, Tuple2<Date, Date>> pendindEntry : pendingData.entrySet()) {
			Tuple2<Date, Date> pendingDate = pendindEntry.getValue();
			long org = pendindEntry.getKey();
			// 检查是否有业务数据产生
			if (!bizHappend(pendingDate.t1, org)) {
				params.add(new Object[] { true, pendingDate.t2, org });
				successCount++;
			} else {
				errorMsg.put(org, pendingDate.t1);
			}
		}
		if (!params.isEmpty()) {
			// All accepted orgs are written in one batch, then the cached gl_accountbook data is
			// dropped so later reads see the new values.
			DB.executeBatch(DBRoute.of("fi"), sql, params);
			BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("gl_accountbook"));
		}
		return successCount;
	}

	/**
	 * 初始化期间类型
	 */
	private void initPeriodType(Set<Long> orgs) {
		SqlBuilder sb = new SqlBuilder();
		// Grouping by period type returns each type once across all the orgs' books.
		sb.appendIn("select fperiodtypeid from t_bd_accountbooks where forgid ", orgs.toArray());
		sb.append(" group by fperiodtypeid", new Object[] {});
		periodType = DB.query(fi, sb, new ResultSetHandler<List<Long>>() {
			@Override
			public List<Long> handle(ResultSet resultSet) throws Exception {
				List<Long> bookTypes = new ArrayList<>(1);
				while (resultSet.next()) {
					bookTypes.add(resultSet.getLong(1));
				}
				return bookTypes;
			}
		});
	}

	/**
	 * 指定日期之后是否有业务数据发生
	 * 
	 * @param curLocalSetDate
	 *            指定日期
	 * @param orgId
	 *            核算主体ID
	 * @return true 有业务数据发生,false 没有业务数据发生
	 */
	private boolean bizHappend(Date curLocalSetDate, long orgId) {
		// 获取指定日期之后大于等于的期间
		List<Long> periodIds = getAllAfterPeriod(curLocalSetDate);
		// No period ending on or after the date means nothing can have been posted after it.
		if (periodIds.isEmpty()) {
			return false;
		}
		// 检查凭证
		SqlBuilder vouSql = new SqlBuilder();
		// Only existence matters, so one row is enough; both voucher and entry are limited to the
		// org, the later periods and a booked date no earlier than the check date.
		vouSql.append(
				"select top 1 v.fid from t_gl_voucher v inner join t_gl_voucherentry ve on v.fid = ve.fid where v.forgid = ? ",
				new Object[] { orgId });
		vouSql.appendIn(" and v.fperiodid ", periodIds.toArray());
		vouSql.append(" and v.fbookeddate >= ? ", new Object[] { curLocalSetDate });
		vouSql.append(" and ve.forgid = ? ", new Object[] { orgId });
		vouSql.appendIn(" and ve.fperiodid ", periodIds.toArray());
		// An entry counts as cash flow business when it carries a main or supplementary cash flow
		// item.
		vouSql.append("and (ve.fmaincfitemid > 0 or ve.fsuppcfitemid >0)", new Object[] {});
		boolean hasBiz = DB.query(fi, vouSql, new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet resultSet) throws Exception {
				return resultSet.next();
			}
		});
		// 检查初始化期间是否存在现金流量初始化数据
		if (!hasBiz) {
			DataSet ds = QueryServiceHelper.queryDataSet("CashflowConfigPlugin", "gl_accountbook",
					"cashinitperiod,bookstype", new QFilter[] { new QFilter("org", "=", orgId) }, null);
			try {
				List<Long> bookTypes = new ArrayList<>(2);
				for (Row row : ds) {
					// If none of the org's books has its cash flow initialisation period among the
					// later periods, initial cash flow data cannot be affected and hasBiz stays
					// false.
					if (periodIds.contains(row.getLong("cashinitperiod"))) {
						bookTypes.add(row.getLong("bookstype"));
					}
				}
				if (!bookTypes.isEmpty()) {
					// Initial cash flow records for the org under any of those book types also
					// block the change.
					hasBiz = QueryServiceHelper.exists("gl_initcashflow",
							new QFilter[] { new QFilter("org", "=", orgId), new QFilter("booktype", "in", bookTypes) });
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}

		return hasBiz;
	}

	/**
	 * 获取指定日期开始的所有大于等于的期间
	 * 
	 * @param curLocalSetDate
	 *            指定日期
	 * @return 所有期间ID
	 */
	private List<Long> getAllAfterPeriod(Date curLocalSetDate) {
		List<Long> periodIds = new ArrayList<>(16);
		QFilter typeF = new QFilter("periodtype", "in", periodType);
		// Filtering on end date includes the period that contains the check date as well as all
		// later ones.
		QFilter dateF = new QFilter("enddate", ">=", curLocalSetDate);
		DataSet ds = QueryServiceHelper.queryDataSet("CashflowConfigPlugin", "bd_period", "id",
				new QFilter[] { typeF, dateF }, null);
		try {
			for (Row row : ds) {
				periodIds.add(row.getLong("id"));
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return periodIds;
	}
}
