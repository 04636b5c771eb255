/*
 * Runs the account check as a scheduled task. execute reports progress 0, and check then builds a
 * CheckContext from the account table id and the selected organisations in the task parameters,
 * reports 20 and runs the check service. Completion is reported as custom data with "success" and
 * "msg" entries, followed by progress 98 with a waiting message. Any exception is logged and
 * reported as custom data with success false and an error message.
 */
package kd.fi.bd.formplugin.account.check;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bd.accounthealth.AccountCheckService;
import kd.fi.bd.accounthealth.CheckContext;
import kd.fi.bd.accounthealth.impl.AccountCheckServiceImpl;

public class AccountCheckTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(AccountCheckTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {
            feedbackProgress(0, "", null);
            check(map);
            String desc = ResManager.loadKDString("检查完成，请等待页面加载。",
                    "AccountCheckTask_0", "fi-bd-formplugin");
            int progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            log.error("AccountCheckTask.execute error", e);
            wrapFeedBack(false, ResManager.loadKDString("检查失败，请联系管理员。",
                    "AccountCheckTask_1", "fi-bd-formplugin"));
        }
    }

    private void check(Map<String, Object> param){
        // accountTableId must be a Long, and selectorgs must be a JSON array of ids; it is copied
        // into a set, so duplicate organisations collapse.
        long accountTableId = (Long) param.get("accountTableId");
        List<Long> orgs = SerializationUtils.fromJsonStringToList((String) param.get("selectorgs"), Long.class);
        CheckContext context = new CheckContext(accountTableId, new HashSet<>(orgs));
        feedbackProgress(20, "", null);
        AccountCheckService accountCheckService=new AccountCheckServiceImpl(context);
        accountCheckService.check();
        wrapFeedBack(true, ResManager.loadKDString("检查成功。",
                "AccountCheckTask_2", "fi-bd-formplugin"));

    }

    /**
     * Sends the outcome as custom task data rather than as progress, so a reader of the task's
     * feedback sees both the flag and the message.
     */
    private void wrapFeedBack(boolean success, String msg){
        HashMap<String, Object> result= new HashMap<String,Object>(8);
        result.put("success",success);
        result.put("msg",msg);
        this.feedbackCustomdata(result);
    }

}
