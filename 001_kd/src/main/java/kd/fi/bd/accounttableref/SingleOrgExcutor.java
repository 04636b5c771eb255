/*
 * Runs enable, disable and balance-adjustment operations for one organisation's account table
 * versioning relationship, and keeps the outcome as rows of the bd_accttabref_record entity. The
 * enable and disable entry points each take a shared lock through ShareLockExcutor. Under the lock
 * they run a validate step, then the external service through AccountTableRefServiceExcutor, then
 * task generation, then writes to the record entity. Records form a chain by date: a new enable
 * closes the disable date of earlier records whose new table is this relationship's old table, and
 * a disable that deletes its record reopens them to AccountVersionUtil's end date. A null lock
 * result becomes a "busy" failure result.
 */
package kd.fi.bd.accounttableref;

import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceExcutor.ServiceExcuteResult;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.ContextUtil;

/**
 * <p>
 * 单组织科目表版本化基础资料服务执行器。
 * <p>
 * 单例，其中提供启用，反启用，启用校验，反启用校验服务。
 */
public class SingleOrgExcutor {

	/**
	 * The constructor is private, so the only instance is the static EXCUTOR returned by
	 * getInstance.
	 */
	private SingleOrgExcutor() {
	}

	// 所有服务共用一个执行器
	private static final SingleOrgExcutor EXCUTOR = new SingleOrgExcutor();

	/**
	 * The class keeps no instance fields, so every call's state travels in the parameter object.
	 */
	protected static SingleOrgExcutor getInstance() {
		return EXCUTOR;
	}

	/**
	 * 启用校验。
	 * 
	 * @param excuteParam 启用参数
	 * @return 启用校验通用结果
	 */
	protected ExcuteCommonResult enableValidate(SingleOrgExcuteParam excuteParam) {
		// The result starts as successful. Each local check that fails sets it to false, adds one
		// message and returns at once.
		ExcuteCommonResult result = new ExcuteCommonResult();
		result.setSuccess(true);
		// The date format comes from the current user's preference and is used only to show the
		// execution date inside messages.
		Format format = FormatFactory.get(FormatTypes.Date).getFormat(InteServiceHelper.getUserFormat(ContextUtil.getUserId()));
		// 获取要启用的版本关系
		DynamicObject accountTableRefDO = excuteParam.getAccountTableRefDO();
		// A missing relationship object stops the enable, with a message that the enable date
		// differs from the parent organisation's.
		if (Objects.isNull(accountTableRefDO)) {
			result.setSuccess(false);
			result.addMsg(String.format(ResManager.loadKDString("该组织下当前科目表版本化基础资料的启用日期与上级组织不一致：%s", "SingleOrgExcutor_0", "fi-bd-common", new Object[0]), format.format(excuteParam.getExcuteDate())));
			return result;
		}

		// 启用日期不能在已有启用日期之前
		QFilter orgFilter = new QFilter("org", QCP.equals, excuteParam.getOrgId());
		// The query returns this org's records dated on or after the execution date. When the
		// relationship has a positive old table id, it also keeps only records from that source
		// table.
		QFilter dateLargeFilter = new QFilter("enabledate", QCP.large_equals, excuteParam.getExcuteDate());

		AccountTableRef accountTableRef = excuteParam.getAccountTableRef();
		if (Objects.nonNull(accountTableRef) && accountTableRef.getOldAccountTableId() > 0) {
			long oldAccountTableId = accountTableRef.getOldAccountTableId();
			dateLargeFilter.and(new QFilter("oldaccttab", QCP.equals, oldAccountTableId));
		}
		DynamicObjectCollection orgRecords = QueryServiceHelper.query("bd_accttabref_record", String.join(",", "enabledate", "accountref.masterid", "enablestatus", "oldaccttab"),
				new QFilter[] { orgFilter, dateLargeFilter });

		// Any record dated strictly after the execution date blocks the enable. A record on
		// exactly the execution date passes here and is examined below as a possible re-enable.
		if (orgRecords.stream().anyMatch(x -> x.getDate("enabledate").compareTo(excuteParam.getExcuteDate()) > 0)) {
			result.setSuccess(false);
			result.addMsg(String.format(ResManager.loadKDString("该组织当前启用日期“%s” 之后存在科目表版本化启用记录。", "SingleOrgExcutor_1", "fi-bd-common", new Object[0]),
					format.format(excuteParam.getExcuteDate())));
			return result;
		}

		// 判断是否存在相同的启用状态的基础资料，如果存在则提示无需再次启用「仅提示」
		Map<Long, String> masterIdStatus = orgRecords.stream().filter(x -> x.getLong("oldaccttab") == accountTableRefDO.getLong("oldacttable_id"))
				.collect(Collectors.toMap(x -> x.getLong("accountref.masterid"), x -> x.getString("enablestatus")));

		// The same master may already have a record on this date only if it is the sole master
		// recorded for this source table on that date.
		if (masterIdStatus.containsKey(excuteParam.getAccountTableRefMasterId())) {
			// 已经存在启用记录，判断是否为一条
			if (masterIdStatus.size() != 1) {
				result.setSuccess(false);
				result.addMsg(ResManager.loadKDString("该组织当前所选科目表版本化的基础资料来源科目表存在启用记录。", "SingleOrgExcutor_2", "fi-bd-common", new Object[0]));
				return result;
			}

			// 获取当前基础资料启用状态
			String status = masterIdStatus.get(excuteParam.getAccountTableRefMasterId());
			// Status C returns success together with a notice. doEnable stops on any message, so
			// nothing is written. Any other status falls through, and the existing row is
			// re-enabled.
			if ("C".equals(status)) {
				result.setSuccess(true);
				result.addMsg(ResManager.loadKDString("该组织当前所选科目表版本化基础资料已启用过，无需再次启用。", "SingleOrgExcutor_3", "fi-bd-common", new Object[0]));
				return result;
			}
		} else {
			// A different master from the same source table already recorded on this date blocks
			// the enable.
			if (masterIdStatus.size() > 0) {
				// 同一源科目表已存在其他版本化关系的启用记录
				result.setSuccess(false);
				result.addMsg(ResManager.loadKDString("该组织当前所选科目表版本化的基础资料来源科目表存在启用记录。", "SingleOrgExcutor_2", "fi-bd-common", new Object[0]));
				return result;
			}
		}

		//验证是否有权限
		if (PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), excuteParam.getOrgId(),
				"10", "fibd", "bd_accounttableref", "4730fc5d000000ac") == 0) {
			// A permission check result of 0 means the user lacks the enable permission for this
			// org.
			result.setSuccess(false);
			result.addMsg(ResManager.loadKDString("当前用户没有该组织启用的权限。", "SingleOrgExcutor_4", "fi-bd-common", new Object[0]));
			return result;
		}

		//执行启用校验服务
		ServiceExcuteResult checkResult = AccountTableRefServiceExcutor.getInstance().excuteEnableCheckService(excuteParam);
		// An exception from the check service is rethrown, wrapped with the
		// ACCOUNT_REF_SERVICE_ERROR code. A failed check returns the service's own result in place
		// of the local one.
		Exception exception = checkResult.getException();
		if (!Objects.isNull(exception)) {
			throw new KDException(exception, new ErrorCode("ACCOUNT_REF_SERVICE_ERROR",
					ResManager.loadKDString("接口执行失败，请联系开发人员。", "SingleOrgExcutor_5", "fi-bd-common", new Object[0])));
		}
		if (!checkResult.getCommonResult().isSuccess()) {
			return checkResult.getCommonResult();
		}
		return result;
	}

	/**
	 * 启用一个组织版本化基础资料
	 * 
	 * @param excuteParam 启用参数
	 * @return 执行结果
	 */
	protected SingleOrgExcuteResult enable(SingleOrgExcuteParam excuteParam) {
		// doEnable runs under the shared lock. A null from requireLock is read as "lock not
		// obtained" and turned into the busy failure result.
		SingleOrgExcuteResult excuteResult = ShareLockExcutor.requireLock(excuteParam, () -> {
			return doEnable(excuteParam);
		});
		if (Objects.isNull(excuteResult)) {
			return createNonLockResult(excuteParam);
		}
		return excuteResult;
	}

	private SingleOrgExcuteResult doEnable(SingleOrgExcuteParam excuteParam) {
		SingleOrgExcuteResult result = new SingleOrgExcuteResult(excuteParam);
		// A message with success, such as "already enabled", also stops here, so validation
		// notices never lead to writes.
		ExcuteCommonResult commonResult = enableValidate(excuteParam);
		result.setCommonResult(commonResult);
		if (!commonResult.isSuccess() || !commonResult.getMsgs().isEmpty()) {
			return result;
		}

		// With a disable parameter present, the record for this date is first disabled through
		// doDisable, still under the same lock, and its result replaces this one. A disable that
		// succeeds with only a notice still lets the enable continue. The parameter is then
		// cleared.
		if (!Objects.isNull(excuteParam.getDisableParam())) {
			// 内部执行下反启用
			result = doDisable(excuteParam);
			if (!result.getCommonResult().isSuccess()) {
				return result;
			}
			// 反启用后置空
			excuteParam.setDisableParam(null);
		}
		
		//执行启用服务
		ServiceExcuteResult serviceExcuteResult = AccountTableRefServiceExcutor.getInstance().excuteEnableService(excuteParam);
		// Service exceptions are wrapped and rethrown as in validation.
		Exception exception = serviceExcuteResult.getException();
		if (!Objects.isNull(exception)) {
			throw new KDException(exception, new ErrorCode("ACCOUNT_REF_SERVICE_ERROR",
					ResManager.loadKDString("接口执行失败，请联系开发人员。", "SingleOrgExcutor_5", "fi-bd-common", new Object[0])));
		}

		// A failed enable service returns before any task or record is written.
		if (!serviceExcuteResult.getCommonResult().isSuccess()) {
			result.setCommonResult(serviceExcuteResult.getCommonResult());
			return result;
		}
		
		//生成任务
		AccountTableRefServiceExcutor.getInstance().excuteServiceTask(excuteParam.getOrgId(), excuteParam.getExcuteDate(), excuteParam.getAccountTableRef(), "enable");

		// 一切无误，保存启用记录，启用记录即是组织版本化启用
		long oldAcctTabId = excuteParam.getAccountTableRefDO().getLong("oldacttable_id");

		// A record with the same org, master and exact date is looked up so that a re-enable
		// updates that row instead of adding a second one.
		QFilter orgFilter = new QFilter("org", QCP.equals, excuteParam.getOrgId());
		QFilter dateFilter = new QFilter("enabledate", QCP.equals, excuteParam.getExcuteDate());
		QFilter masterEqualsFilter = new QFilter("accountref.masterid", QCP.equals, excuteParam.getAccountTableRefMasterId());
		boolean isUpdate = true;
		DynamicObject recordDO = BusinessDataServiceHelper.loadSingleFromCache("bd_accttabref_record", new QFilter[] { orgFilter, masterEqualsFilter, dateFilter });
		if (Objects.isNull(recordDO)) {
			isUpdate = false;
			recordDO = BusinessDataServiceHelper.newDynamicObject("bd_accttabref_record");
		}
		
		// The record gets status C, the org, the relationship id, the date, and the old and new
		// table ids. Its disable date is set to AccountVersionUtil.getEndDate(), which marks it
		// open-ended.
		if (result.getCommonResult().isSuccess()) {
			recordDO.set("enablestatus", "C");
			recordDO.set("org", excuteParam.getOrgId());
			recordDO.set("accountref", excuteParam.getAccountTableRefDO().getLong("id"));
			recordDO.set("enabledate", excuteParam.getExcuteDate());
			recordDO.set("oldaccttab", oldAcctTabId);
			recordDO.set("newaccttab", excuteParam.getAccountTableRefDO().getLong("newacttable_id"));
			recordDO.set("disabledate", AccountVersionUtil.getEndDate());
			
			// isUpdate chooses update for a loaded row and save for a new one.
			if (isUpdate) {
				BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), new DynamicObject[] { recordDO });
			} else {
				BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), new DynamicObject[] { recordDO });
			}
			
			//更新和该旧科目表对应的反启用日期
			QFilter dateLessFilter = new QFilter("enabledate", QCP.less_equals, excuteParam.getExcuteDate());
			QFilter dateLargeFilter = new QFilter("disabledate", QCP.large_than, excuteParam.getExcuteDate());
			QFilter newTableFilter = new QFilter("newaccttab", QCP.equals, oldAcctTabId);
			Map<Object, DynamicObject> oldTabEnableRecords = BusinessDataServiceHelper.loadFromCache("bd_accttabref_record",
					new QFilter[] { orgFilter, dateLessFilter, dateLargeFilter, newTableFilter });
			// The values are copied into a list so they can be passed to update as an array. With
			// no matches, an empty array is passed.
			List<DynamicObject> values = new ArrayList<>(oldTabEnableRecords.values());
			for (DynamicObject oldTabRecord : values) {
				oldTabRecord.set("disabledate", excuteParam.getExcuteDate());
			}
			BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), values.toArray(new DynamicObject[0]));
		}
		return result;
	}

	/**
	 * 反启用校验
	 * 
	 * @param excuteParam 执行参数
	 * @return 反启用校验通用结果
	 */
	protected ExcuteCommonResult disableValidate(SingleOrgExcuteParam excuteParam) {
		// The result starts successful, and each check returns early once it has added its
		// message.
		ExcuteCommonResult result = new ExcuteCommonResult();
		result.setSuccess(true);
		DynamicObject accountTableRefDO = excuteParam.getAccountTableRefDO();
		// A missing relationship object means the org has no usage right for this master.
		if (Objects.isNull(accountTableRefDO)) {
			result.setSuccess(false);
			result.addMsg(ResManager.loadKDString("该组织下没有当前所选科目表版本化基础资料的使用权。", "SingleOrgExcutor_6", "fi-bd-common", new Object[0]));
			return result;
		}

		QFilter orgFilter = new QFilter("org", QCP.equals, excuteParam.getOrgId());
		QFilter dateEqualsFilter = new QFilter("enabledate", QCP.equals, excuteParam.getExcuteDate());
		QFilter masterEqualsFilter = new QFilter("accountref.masterid", QCP.equals, excuteParam.getAccountTableRefMasterId());
		// Only the record for this exact org, execution date and master is checked.
		DynamicObject record = QueryServiceHelper.queryOne("bd_accttabref_record", String.join(",", "oldaccttab", "newaccttab", "enablestatus", "disabledate"),
				new QFilter[] { orgFilter, dateEqualsFilter, masterEqualsFilter });
		// With no record, the method returns success plus a notice, and doDisable treats this as
		// nothing to do.
		if (Objects.isNull(record)) {
			result.setSuccess(true);
			result.addMsg(ResManager.loadKDString("该组织下当前日期没有当前所选科目表版本化基础资料的启用记录，无需反启用。", "SingleOrgExcutor_7", "fi-bd-common", new Object[0]));
			return result;
		}

		String existsStatus = record.getString("enablestatus");
		// getDisableParam() must not be null here. A non-deleting real disable stops with a notice
		// if the status is E. A fake disable stops with a notice if the status is D. A deleting
		// disable requires status C and fails otherwise.
		if (!excuteParam.getDisableParam().isDeleteRecord()) {
			if (excuteParam.getDisableParam().isRealDisable()) {
				if (Objects.equals("E", existsStatus)) {
					result.setSuccess(true);
					result.addMsg(ResManager.loadKDString("当前组织所选科目表版本化基础资料已经反启用，无需再次反启用。", "SingleOrgExcutor_8", "fi-bd-common", new Object[0]));
					return result;
				}
			} else {
				if (Objects.equals("D", existsStatus)) {
					result.setSuccess(true);
					result.addMsg(ResManager.loadKDString("当前组织所选科目表版本化基础资料已经反启用，无需再次反启用。", "SingleOrgExcutor_8", "fi-bd-common", new Object[0]));
					return result;
				}
			}
		} else {
			if (!Objects.equals("C", existsStatus)) {
				result.setSuccess(false);
				result.addMsg(ResManager.loadKDString("当前组织所选科目表版本化基础资料未启用，不能反启用并还原数据。", "SingleOrgExcutor_13", "fi-bd-common", new Object[0]));
				return result;
			}
		}
		
		// Only the latest record in a chain can be disabled. A disable date before the end date
		// means a later enable has already closed this record in doEnable.
		Date disableDate = record.getDate("disabledate");
		
		//反启用日期早于结束日期，说明之后存在启用记录
		if (disableDate.compareTo(AccountVersionUtil.getEndDate()) < 0) {
			result.setSuccess(false);
			Format format = FormatFactory.get(FormatTypes.Date).getFormat(InteServiceHelper.getUserFormat(ContextUtil.getUserId()));
			result.addMsg(String.format(ResManager.loadKDString("该组织当前启用日期“%s” 之后存在科目表版本化启用记录。", "SingleOrgExcutor_1", "fi-bd-common", new Object[0]),
					format.format(excuteParam.getExcuteDate())));
			return result;
		}
		
		//验证是否有权限
		if (PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), excuteParam.getOrgId(), "10",
				"fibd", "bd_accounttableref", "47150e89000000ac") == 0) {
			// A permission check result of 0 means the user lacks the disable permission for this
			// org.
			result.setSuccess(false);
			result.addMsg(ResManager.loadKDString("当前用户没有该组织反启用的权限。", "SingleOrgExcutor_9", "fi-bd-common", new Object[0]));
			return result;
		}
		
		//假反启用不需要进行反启用检查
		if (!excuteParam.getDisableParam().isRealDisable()) {
			return result;
		}

		//如果不是删除启用记录，且版本化关系未变更，无需校验删除服务
		if (!excuteParam.getDisableParam().isDeleteRecord() && !excuteParam.isRefChanged()) {
			return result;
		}

		// 执行反启用校验服务
		ServiceExcuteResult checkResult = AccountTableRefServiceExcutor.getInstance().excuteDisableCheckService(excuteParam, excuteParam.isAccountTableChanged());
		// An exception from the check service is wrapped and rethrown, and a failed check replaces
		// the local result.
		Exception exception = checkResult.getException();
		if (!Objects.isNull(exception)) {
			throw new KDException(exception, new ErrorCode("ACCOUNT_REF_SERVICE_ERROR",
					ResManager.loadKDString("接口执行失败，请联系开发人员。", "SingleOrgExcutor_5", "fi-bd-common", new Object[0])));
		}
		if (!checkResult.getCommonResult().isSuccess()) {
			return checkResult.getCommonResult();
		}
		return result;
	}

	/**
	 * 单组织版本化基础资料反启用。
	 * 
	 * @param excuteParam 执行参数
	 * @return 执行结果
	 */
	protected SingleOrgExcuteResult disable(SingleOrgExcuteParam excuteParam) {
		// The disable runs under the same lock with the same busy handling as enable.
		SingleOrgExcuteResult excuteResult = ShareLockExcutor.requireLock(excuteParam, () -> {
			return doDisable(excuteParam);
		});
		if (Objects.isNull(excuteResult)) {
			return createNonLockResult(excuteParam);
		}
		return excuteResult;
	}

	private SingleOrgExcuteResult doDisable(SingleOrgExcuteParam excuteParam) {
		// Validation runs first; any failure or notice returns before anything is changed.
		ExcuteCommonResult disableValidateResult = disableValidate(excuteParam);
		SingleOrgExcuteResult result = new SingleOrgExcuteResult(excuteParam);
		result.setCommonResult(disableValidateResult);
		if (!disableValidateResult.isSuccess() || !disableValidateResult.getMsgs().isEmpty()) {
			return result;
		}
		
		QFilter orgFilter = new QFilter("org", QCP.equals, excuteParam.getOrgId());
		QFilter dateFilter = new QFilter("enabledate", QCP.equals, excuteParam.getExcuteDate());
		QFilter masterEqualsFilter = new QFilter("accountref.masterid", QCP.equals, excuteParam.getAccountTableRefMasterId());
		
		if (excuteParam.getDisableParam().isRealDisable()) {
			// The external disable service and task generation run only when the relationship
			// changed or the record is being deleted. A real disable with neither change writes
			// nothing here and leaves the record's status as it was.
			if (excuteParam.isRefChanged() || excuteParam.getDisableParam().isDeleteRecord()) {
				//真反启用：版本化关系变更或删除记录时，执行删除服务
				ServiceExcuteResult serviceExcuteResult = AccountTableRefServiceExcutor.getInstance().excuteDisableService(excuteParam, excuteParam.isAccountTableChanged());
				Exception exception = serviceExcuteResult.getException();
				if (!Objects.isNull(exception)) {
					throw new KDException(exception, new ErrorCode("ACCOUNT_REF_SERVICE_ERROR",
							ResManager.loadKDString("接口执行失败，请联系开发人员。", "SingleOrgExcutor_5", "fi-bd-common", new Object[0])));
				}
				if (!serviceExcuteResult.getCommonResult().isSuccess()) {
					result.setCommonResult(serviceExcuteResult.getCommonResult());
					return result;
				}
				
				//生成任务
				AccountTableRefServiceExcutor.getInstance().excuteServiceTask(excuteParam.getOrgId(), excuteParam.getExcuteDate(), excuteParam.getAccountTableRef(), "disable");
			}
			
			// Deleting reverses doEnable. Predecessors whose disable date equals the execution
			// date and whose new table is this relationship's old table are reopened to the end
			// date. Then this record is deleted.
			if (excuteParam.getDisableParam().isDeleteRecord()) {
				//删除记录时，将反启用日期等于当前日期的上一版本记录的反启用日期恢复为结束日期
				QFilter disableDateEuqalsEnableDateFilter = new QFilter("disabledate", QCP.equals, excuteParam.getExcuteDate());
				QFilter newTabEuqalsOldTabFilter = new QFilter("newaccttab", QCP.equals, excuteParam.getAccountTableRefDO().getLong("oldacttable_id"));
				Map<Object, DynamicObject> lastRecordDynObjs = BusinessDataServiceHelper.loadFromCache("bd_accttabref_record", 
						new QFilter[] { orgFilter, disableDateEuqalsEnableDateFilter, newTabEuqalsOldTabFilter });
				Collection<DynamicObject> lastRecords = lastRecordDynObjs.values();
				for (DynamicObject lastRecord : lastRecords) {
					lastRecord.set("disabledate", AccountVersionUtil.getEndDate());
				}
				BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), lastRecords.toArray(new DynamicObject[0]));

				//删除启用记录
				DeleteServiceHelper.delete("bd_accttabref_record", new QFilter[] { orgFilter, dateFilter, masterEqualsFilter });
				
			}
		} else {
			//假反启用，更新启用状态
			DynamicObject recordDO = BusinessDataServiceHelper.loadSingleFromCache("bd_accttabref_record", new QFilter[] { orgFilter, dateFilter, masterEqualsFilter });
			if (!Objects.isNull(recordDO)) {
				recordDO.set("enablestatus", "D");
				BusinessDataWriter.update(EntityMetadataCache.getDataEntityType("bd_accttabref_record"), new DynamicObject[] { recordDO });
			}
		}
		
		return result;
	}
	
	/**
	 * 余额调整
	 * 
	 * @param orgId 组织ID
	 * @param accountTableRefId 科目表版本化基础资料ID
	 * @param date 日期
	 * @return 执行结果
	 */
	protected SingleOrgExcuteResult balTrans(long orgId, long accountTableRefId, Date date) {
		// 通用的参数校验
		if (!QueryServiceHelper.exists("bd_accounttableref", accountTableRefId)) {
			throw new KDBizException(String.format(ResManager.loadKDString("当前ID“%s”对应的科目表版本化关系已经不存在，数据可能被删除。", "SingleOrgExcutor_10", "fi-bd-common", new Object[0]), accountTableRefId));
		}

		// The master id is read from the relationship, and the parameter is built with a null
		// disable parameter, since balance adjustment never disables.
		long accountTableRefMasterId = BusinessDataServiceHelper.loadSingle(accountTableRefId, "bd_accounttableref", "masterid").getLong("masterid");
		SingleOrgExcuteParam param = SingleOrgExcuteParam.create(orgId, date, accountTableRefMasterId, null);
		// Without a relationship object the org has no usage right, so a KDBizException is thrown
		// before any lock is taken.
		if (Objects.isNull(param.getAccountTableRefDO())) {
			throw new KDBizException(ResManager.loadKDString("当前组织没有该新科目对照关系使用权。", "SingleOrgExcutor_11", "fi-bd-common", new Object[0]));
		}

		// The balance adjustment service runs under the lock. The returned result keeps its
		// default common result, because the service's outcome is not inspected.
		SingleOrgExcuteResult result = ShareLockExcutor.requireLock(param, () -> {
			SingleOrgExcuteResult excuteResult = new SingleOrgExcuteResult(param);
			//调整余额服务
			AccountTableRefServiceExcutor.getInstance().excuteBalTransService(param.getOrgId(), param.getExcuteDate(), param.getAccountTableRef());
			return excuteResult;
		});

		if (Objects.isNull(result)) {
			return createNonLockResult(param);
		}
		return result;
	}

	/**
	 * This is the failure returned whenever the shared lock for this org and source table could
	 * not be obtained.
	 */
	private static SingleOrgExcuteResult createNonLockResult(SingleOrgExcuteParam param) {
		return createFailResult(param, Collections.singletonList(ResManager.loadKDString("当前组织当前源科目表正在进行其他操作，请稍后再尝试。", "SingleOrgExcutor_12", "fi-bd-common", new Object[0])));
	}

	/**
	 * The messages are added to the result's default common result, which is then marked failed.
	 */
	private static SingleOrgExcuteResult createFailResult(SingleOrgExcuteParam param, List<String> errorMsgs) {
		SingleOrgExcuteResult excuteResult = new SingleOrgExcuteResult(param);
		excuteResult.getCommonResult().addMsgs(errorMsgs);
		excuteResult.getCommonResult().setSuccess(Boolean.FALSE);
		return excuteResult;
	}

}
