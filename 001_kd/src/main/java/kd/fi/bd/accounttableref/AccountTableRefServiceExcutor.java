/*
 * Runs the enable and disable steps of account table versioning for one organization by calling a
 * chain of business services, each asked first to check and then to act. A general-ledger book
 * service goes first when the book flag is set. Two fixed general-ledger services follow. Then
 * come the enabled services read from the bd_service_register cache. These are split into a
 * transactional set, run inline, and a non-transactional set, run through excuteNonTxService,
 * either directly or from a background job. A registered service found in serviceImpls is called
 * as a local object; any other service is dispatched by cloud, app and service name.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.ext.fi.accountref.impl.AifsTargetsetImpl;
import kd.bos.ext.fi.accountref.impl.AnasysReportUtilImpl;
import kd.bos.ext.fi.accountref.impl.CommonFormImpl;
import kd.bos.ext.fi.accountref.impl.GlAcceditImpl;
import kd.bos.ext.fi.accountref.impl.MultColSchemeImpl;
import kd.bos.ext.fi.accountref.impl.ReciprocalSchemeImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.QFBuilder;

public class AccountTableRefServiceExcutor {

	private static final Log LOG = LogFactory.getLog(AccountTableRefServiceExcutor.class);

	private static final String FIBD = "fibd";

	private static final String SERVICE_TASK = "kd.fi.bd.accounttableref.AccountTableRefServiceTask";

	private AccountTableRefServiceExcutor() {
	}

	/**
	 * 总账服务，仅在 book 为 true 时调用
	 */
	private static final AccountTableRefService bookService = new AccountTableRefService("fi", "gl", "GLAccountTableRefService");

	/**
	 * Services checked and run on every enable or disable, after the book service and before the
	 * registered ones; a check failure here stops the remaining checks.
	 */
	private static final List<AccountTableRefService> defaultServices = new ArrayList<>(2);

	/**
	 * Used only by excuteBalTransService, always with the enable operation and with no check step.
	 */
	private static final List<AccountTableRefService> balanceTransServices = new ArrayList<>(2);

	/**
	 * Local implementations keyed by the string form of an AccountTableRefService; a registered
	 * service whose string matches a key is called directly on this object instead of through the
	 * dispatcher, in both the check and the execute paths.
	 */
	private static final Map<String, IAccountTableRefService> serviceImpls = new HashMap<>(8);

	/**
	 * Single shared instance, built at the end of the static block so the lists and map above are
	 * already filled when getInstance hands it out.
	 */
	private static final AccountTableRefServiceExcutor INSTANCE;

	static {
		defaultServices.add(new AccountTableRefService("fi", "gl", "BalanceTransferService"));
		defaultServices.add(new AccountTableRefService("fi", "gl", "AcccurrentTransferService"));
		balanceTransServices.add(new AccountTableRefService("fi", "gl", "BalanceTransBalService"));
		balanceTransServices.add(new AccountTableRefService("fi", "gl", "AcccurrentTransRecordService"));
		serviceImpls.put("fi-bd-CommonFormImpl", new CommonFormImpl());
		serviceImpls.put("fi-bd-GlAcceditImpl", new GlAcceditImpl());
		serviceImpls.put("fi-bd-AifsTargetsetImpl", new AifsTargetsetImpl());
		serviceImpls.put("fi-bd-MultColSchemeImpl", new MultColSchemeImpl());
		serviceImpls.put("fi-bd-ReciprocalSchemeImpl", new ReciprocalSchemeImpl());
		serviceImpls.put("fi-bd-AnasysReportUtilImpl", new AnasysReportUtilImpl());
		INSTANCE = new AccountTableRefServiceExcutor();
	}

	public static AccountTableRefServiceExcutor getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs only the check phase, always including the book service. The protected single-phase
	 * methods do no checking of their own, so a caller must run a check and read its result before
	 * calling the matching execute method.
	 */
	protected ServiceExcuteResult excuteEnableCheckService(SingleOrgExcuteParam excuteParam) {
		return excuteCheckService(excuteParam.getOrgId(), excuteParam.getExcuteDate(), excuteParam.getAccountTableRef(), "enableCheck", true);
	}

	protected ServiceExcuteResult excuteDisableCheckService(SingleOrgExcuteParam excuteParam, boolean book) {
		return excuteCheckService(excuteParam.getOrgId(), excuteParam.getExcuteDate(), excuteParam.getAccountTableRef(), "disableCheck", book);
	}

	protected ServiceExcuteResult excuteEnableService(SingleOrgExcuteParam excuteParam) {
		return excuteService(excuteParam.getOrgId(), excuteParam.getExcuteDate(), excuteParam.getAccountTableRef(), "enable", true);
	}

	protected ServiceExcuteResult excuteDisableService(SingleOrgExcuteParam excuteParam, boolean book) {
		return excuteService(excuteParam.getOrgId(), excuteParam.getExcuteDate(), excuteParam.getAccountTableRef(), "disable", book);
	}

	public ServiceExcuteResult excuteEnableService(long orgId, Date eventDate, AccountTableRef accountIdRef) {
		return excuteService(orgId, eventDate, accountIdRef, "enable", "enableCheck", true);
	}

	public ServiceExcuteResult excuteEnableService(long orgId, Date eventDate, AccountTableRef accountIdRef, boolean book) {
		return excuteService(orgId, eventDate, accountIdRef, "enable", "enableCheck", book);
	}

	public ServiceExcuteResult excuteDisableService(long orgId, Date eventDate, AccountTableRef accountIdRef) {
		return excuteService(orgId, eventDate, accountIdRef, "disable", "disableCheck", true);
	}

	public ServiceExcuteResult excuteDisableService(long orgId, Date eventDate, AccountTableRef accountIdRef, boolean book) {
		return excuteService(orgId, eventDate, accountIdRef, "disable", "disableCheck", book);
	}

	/**
	 * Two-phase entry: the execute phase runs only when the check reports success and carries no
	 * exception; otherwise the check result and its messages come back unchanged and no service is
	 * executed.
	 */
	private ServiceExcuteResult excuteService(long orgId, Date eventDate, AccountTableRef accountIdRef, String op, String opCheck, boolean book) {
		ServiceExcuteResult result = excuteCheckService(orgId, eventDate, accountIdRef, opCheck, book);
		if (result.getCommonResult().isSuccess() && Objects.isNull(result.getException())) {
			return excuteService(orgId, eventDate, accountIdRef, op, book);
		} else {
			return result;
		}
	}

	/**
	 * Book and default checks stop at the first failure and return that single message. Every
	 * registered transactional service is checked, and each failure adds its message, so two
	 * failing registered services give one unsuccessful result with two messages.
	 */
	private ServiceExcuteResult excuteCheckService(long orgId, Date eventDate, AccountTableRef accountIdRef, String opCheck, boolean book) {
		ServiceExcuteResult result = new ServiceExcuteResult();
		if (book) {
			CheckResult bookCheckResult = invokeCheckService(bookService, opCheck, orgId, eventDate, accountIdRef);
			if (!bookCheckResult.isSuccess()) {
				result.getCommonResult().addMsg(bookCheckResult.getMessage());
				result.getCommonResult().setSuccess(false);
				return result;
			}
		}
		for (AccountTableRefService defaultService : defaultServices) {
			CheckResult defaultServiceCheckResult = invokeCheckService(defaultService, opCheck, orgId, eventDate, accountIdRef);
			if (!defaultServiceCheckResult.isSuccess()) {
				result.getCommonResult().addMsg(defaultServiceCheckResult.getMessage());
				result.getCommonResult().setSuccess(false);
				return result;
			}
		}
		List<AccountTableRefService> registerServices = getTxServices();
		CheckResult checkResult;
		for (AccountTableRefService accountTableRefService : registerServices) {
			// A local implementation replaces the dispatched call; opCheck equal to enableCheck
			// runs enableCheck, and any other value runs disableCheck.
			IAccountTableRefService serviceImpl = serviceImpls.get(accountTableRefService.toString());
			if (Objects.isNull(serviceImpl)) {
				checkResult = invokeCheckService(accountTableRefService, opCheck, orgId, eventDate, accountIdRef);
			} else {
				if ("enableCheck".equals(opCheck)) {
					checkResult = serviceImpl.enableCheck(orgId, eventDate, accountIdRef);
				} else {
					checkResult = serviceImpl.disableCheck(orgId, eventDate, accountIdRef);
				}
			}
			// A null check result counts as a pass.
			if (!Objects.isNull(checkResult) && !checkResult.isSuccess()) {
				result.getCommonResult().setSuccess(false);
				result.getCommonResult().addMsg(checkResult.getMessage());
			}
		}
		return result;
	}

	/**
	 * Executes in the same order as the check: the book service when flagged, the two default
	 * services, then the registered transactional services. Dispatch replies are dropped, and the
	 * returned result is a fresh one that this method never fills in.
	 */
	private ServiceExcuteResult excuteService(long orgId, Date eventDate, AccountTableRef accountIdRef, String op, boolean book) {
		ServiceExcuteResult result = new ServiceExcuteResult();
		if (book) {
			invokeExcuteService(bookService, op, orgId, eventDate, accountIdRef);
		}
		for (AccountTableRefService defaultService : defaultServices) {
			invokeExcuteService(defaultService, op, orgId, eventDate, accountIdRef);
		}
		List<AccountTableRefService> registerServices = getTxServices();
		excuteServices(registerServices, orgId, eventDate, accountIdRef, op);
		return result;
	}

	public void excuteBalTransService(long orgId, Date eventDate, AccountTableRef accountIdRef) {
		for (AccountTableRefService accountTableRefService : AccountTableRefServiceExcutor.balanceTransServices) {
			AccountTableRefServiceExcutor.invokeExcuteService(accountTableRefService, "enable", orgId, eventDate, accountIdRef);
		}
	}

	/**
	 * Queues a background business job whose task class is AccountTableRefServiceTask. The date
	 * and the reference are serialized to Base64 strings, and the four parameter keys must match
	 * what that task reads back. Returns the value given by the schedule dispatch.
	 */
	public String excuteServiceTask(long orgId, Date eventDate, AccountTableRef accountIdRef, String op) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setName(ResManager.loadKDString("执行“科目表版本化”接口后台操作", "AccountTableRefServiceExcutor_0", "fi-bd-common", new Object[0]));
		jobInfo.setJobType(JobType.BIZ);
		jobInfo.setRunByUserId(ContextUtil.getUserId());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setAppId(FIBD);
		jobInfo.setTaskClassname(SERVICE_TASK);
		Map<String, Object> params = new HashMap<>(4);
		params.put("orgId", orgId);
		params.put("date", SerializationUtils.serializeToBase64(eventDate));
		params.put("accountIdRef", SerializationUtils.serializeToBase64(accountIdRef));
		params.put("op", op);
		jobInfo.setParams(params);
		return ScheduleServiceHelper.dispatch(jobInfo);
	}

	/**
	 * Checks every enabled non-transactional registered service and collects all failure messages,
	 * then executes them all only if none failed. The op value enable maps to enableCheck, and any
	 * other value maps to disableCheck; the same rule picks enable or disable in the execute step.
	 */
	public ServiceExcuteResult excuteNonTxService(long orgId, Date eventDate, AccountTableRef accountIdRef, String op) {
		if (DebugTrace.enable()) {
			LOG.info("excuteNonTxService on org: {}, date: {}, accountIdRef: {}, op: {}", orgId, eventDate, DebugTraceHelper.toString(accountIdRef), op);
		}
		ServiceExcuteResult result = new ServiceExcuteResult();
		List<AccountTableRefService> registerServices = getNonTxServices();
		CheckResult checkResult;
		String opCheck = "enable".equals(op) ? "enableCheck" : "disableCheck";
		for (AccountTableRefService accountTableRefService : registerServices) {
			IAccountTableRefService serviceImpl = serviceImpls.get(accountTableRefService.toString());
			if (Objects.isNull(serviceImpl)) {
				checkResult = invokeCheckService(accountTableRefService, opCheck, orgId, eventDate, accountIdRef);
			} else {
				if ("enable".equals(op)) {
					checkResult = serviceImpl.enableCheck(orgId, eventDate, accountIdRef);
				} else {
					checkResult = serviceImpl.disableCheck(orgId, eventDate, accountIdRef);
				}
			}
			if (!Objects.isNull(checkResult) && !checkResult.isSuccess()) {
				result.getCommonResult().setSuccess(false);
				result.getCommonResult().addMsg(checkResult.getMessage());
			}
			if (DebugTrace.enable()) {
				LOG.info("excuteNonTxService on service: {}, impl: {}, check result: {}", accountTableRefService.toString(),
								null == serviceImpl ? "null" : serviceImpl.getClass().getName(), DebugTraceHelper.toString(checkResult));
			}
		}
		if (DebugTrace.enable()) {
			LOG.info("excuteNonTxService service check final result: {}", DebugTraceHelper.toString(result.getCommonResult()));
		}
		// One failed check blocks execution of the whole list, including services whose checks
		// passed.
		if (result.getCommonResult().isSuccess()) {
			excuteServices(registerServices, orgId, eventDate, accountIdRef, op);
		}
		return result;
	}

	/**
	 * Executes each service in list order, using the local implementation when one is registered
	 * and dispatching otherwise; op equal to enable calls enable, and any other value calls
	 * disable. An exception from one service ends the loop, so the services after it do not run.
	 */
	private static void excuteServices(List<AccountTableRefService> registerServices, long orgId, Date eventDate, AccountTableRef accountIdRef, String op) {
		for (AccountTableRefService accountTableRefService : registerServices) {
			IAccountTableRefService serviceImpl = serviceImpls.get(accountTableRefService.toString());
			if (DebugTrace.enable()) {
				LOG.info("excuteNonTxService start_execute_service: {}, impl: {}", accountTableRefService.toString(),
								null == serviceImpl ? "null" : serviceImpl.getClass().getName());
			}
			if (Objects.isNull(serviceImpl)) {
				invokeExcuteService(accountTableRefService, op, orgId, eventDate, accountIdRef);
			} else {
				if ("enable".equals(op)) {
					serviceImpl.enable(orgId, eventDate, accountIdRef);
				} else {
					serviceImpl.disable(orgId, eventDate, accountIdRef);
				}
			}
			if (DebugTrace.enable()) {
				LOG.info("excuteNonTxService finished_execute_service: {}, impl: {}", accountTableRefService.toString(),
								null == serviceImpl ? "null" : serviceImpl.getClass().getName());
			}
		}
	}

	private static List<AccountTableRefService> getNonTxServices() {
		return getServices(Boolean.FALSE);
	}

	private static List<AccountTableRefService> getTxServices() {
		return getServices(Boolean.TRUE);
	}

	/**
	 * Keeps cached bd_service_register rows whose enable flag is true and whose isconsistent flag
	 * equals the argument, and turns each row's bizcloud, bizapp and service fields into a
	 * descriptor; true gives the transactional set, false the non-transactional one.
	 */
	private static List<AccountTableRefService> getServices(Boolean isConsistent) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("enable", "=", Boolean.TRUE);
		qfBuilder.add("isconsistent", "=", isConsistent);
		Map<Object, DynamicObject> serviceDynObjs = BusinessDataServiceHelper.loadFromCache("bd_service_register", qfBuilder.toArray());
		return serviceDynObjs.values().stream().map(x -> new AccountTableRefService(x.getString("bizcloud"), x.getString("bizapp"), x.getString("service")))
						.collect(Collectors.toList());
	}

	/**
	 * Dispatches the method named by opCheck with orgId, eventDate and accountIdRef as its three
	 * arguments, and casts the reply to CheckResult.
	 */
	private static CheckResult invokeCheckService(AccountTableRefService accountTableRefService, String opCheck, Object orgId, Object eventDate,
					Object accountIdRef) {
		return (CheckResult) DispatchServiceHelper.invokeBizService(accountTableRefService.getCloud(), accountTableRefService.getApp(),
						accountTableRefService.getServiceName(), opCheck, new Object[] { orgId, eventDate, accountIdRef });
	}

	/**
	 * Dispatches the method named by op with the same three arguments and discards any reply.
	 */
	private static void invokeExcuteService(AccountTableRefService accountTableRefService, String op, Object orgId, Object eventDate,
					Object accountIdRef) {
		if (DebugTrace.enable()) {
			LOG.info("excuteNonTxService call_execute_service on {}", accountTableRefService.toString());
		}
		DispatchServiceHelper.invokeBizService(accountTableRefService.getCloud(), accountTableRefService.getApp(), accountTableRefService.getServiceName(),
						op, new Object[] { orgId, eventDate, accountIdRef });
	}

	/**
	 * Result shared by the check and execute paths: the common result holds the success flag and
	 * the messages, and the exception is read by the two-phase excuteService to decide whether
	 * execution may follow.
	 */
	public static class ServiceExcuteResult {
		private ExcuteCommonResult commonResult = new ExcuteCommonResult();
		private Exception e;

		/**
		 * @return the commonResult
		 */
		public ExcuteCommonResult getCommonResult() {
			return commonResult;
		}

		/**
		 * @param commonResult
		 *            the commonResult to set
		 */
		public void setCommonResult(ExcuteCommonResult commonResult) {
			this.commonResult = commonResult;
		}

		/**
		 * @return the e
		 */
		public Exception getException() {
			return e;
		}

		/**
		 * @param e
		 *            the e to set
		 */
		public void setException(Exception e) {
			this.e = e;
		}
	}
}
