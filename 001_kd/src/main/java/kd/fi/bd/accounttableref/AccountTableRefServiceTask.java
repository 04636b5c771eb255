/*
 * Background job body queued by AccountTableRefServiceExcutor.excuteServiceTask. It reads back the
 * organization id, the Base64-serialized date and account table reference, and the operation, then
 * runs the non-transactional registered services and logs the success flag with all messages
 * joined by newlines.
 */
package kd.fi.bd.accounttableref;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class AccountTableRefServiceTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(AccountTableRefServiceTask.class);
	
	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		try {
			String op = (String) params.get("op");
			// Parsed from its string form, which works whether the stored value is a number or a
			// string.
			long orgId = Long.parseLong(params.get("orgId").toString());
			Date date = (Date) SerializationUtils.deSerializeFromBase64(params.get("date").toString());
			AccountTableRef accountIdRef = (AccountTableRef) SerializationUtils.deSerializeFromBase64(params.get("accountIdRef").toString());
			AccountTableRefServiceExcutor.ServiceExcuteResult result = AccountTableRefServiceExcutor.getInstance().excuteNonTxService(orgId, date, accountIdRef, op);
			LOGGER.info(String.format(ResManager.loadKDString("执行结果：%1$s,信息：%2$s", "AccountTableRefServiceTask_0", "fi-bd-common", new Object[0]),
						result.getCommonResult().isSuccess(), StringUtils.join(result.getCommonResult().getMsgs().toArray(), "\n")));
		} catch (Exception e) {
			LOGGER.error(String.format(ResManager.loadKDString("科目表版本化后台接口执行失败：%s", "AccountTableRefServiceTask_1", "fi-bd-common", new Object[0]), e.getMessage()), e);
			// Any failure is logged and rethrown so the scheduler sees the job fail; a failed
			// check alone throws nothing and shows only in the log line above.
			throw e;
		}
	}

}
