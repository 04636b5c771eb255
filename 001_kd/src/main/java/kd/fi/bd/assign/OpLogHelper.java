/*
 * Writes operation-log records through the platform ILogService, which is looked up when each
 * helper is created. The form-based addOperateLog collects the user, app, entity, org, time,
 * client type and IP from the form view and the current request context into an OpLogAppInfo. It
 * then passes that record to the single-record overload, while addBatchOperateLog hands a list
 * straight to the service.
 */
package kd.fi.bd.assign;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class OpLogHelper {
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    /**
     * 新增操作日志
     */
    public void addOperateLog(IFormView formView, long orgId, String opKeyWord, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... param) {
        try {
            String appNumber = formView.getFormShowParameter().getAppId();
            String appId = getAppId(appNumber);
            RequestContext requestContext = RequestContext.get();
            OpLogAppInfo info = new OpLogAppInfo();
            // The request context holds the user id as a string; a non-numeric value makes
            // parseLong throw NumberFormatException.
            info.setUserID(Long.parseLong(RequestContext.get().getUserId()));
            info.setBizAppID(appId);
            info.setBizObjID(formView.getEntityId());
            // An orgId of 0 stands for "none given", so the org of the current request is logged
            // instead.
            info.setOrgID(orgId != 0 ? orgId : requestContext.getOrgId());
            info.setOpTime(TimeServiceHelper.now());
            info.setClientType(requestContext.getClient());
            info.setClientIP(requestContext.getLoginIP());
            info.setKeyWord(opKeyWord);
            info.setOpName(opKey, opNameBridge);
            info.setOpDesc(opDescBridge, param);
            this.addOperateLog(info);
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Returns the app id for an app number, or a single space when the number is empty or the
     * metadata cache has no such app, so the log record never gets an empty id.
     */
    private String getAppId(String appNumber) {
        // 如果根据业务应用编码无法获取应用Id，就按指定的空格存
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        return appId;
    }

    public void addOperateLog(AppLogInfo appLogInfo) {
        logService.addLog(appLogInfo);
    }

    public void addBatchOperateLog(List<AppLogInfo> appLogInfoList) {
        logService.addBatchLog(appLogInfoList);
    }
}
