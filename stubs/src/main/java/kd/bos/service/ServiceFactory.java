// Stand-in for the host platform: looks up platform services; only the audit log service is here.
package kd.bos.service;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.log.LogServiceHelper;

public class ServiceFactory {

    private static final ILogService LOG_SERVICE = new ILogService() {
        public void addLog(AppLogInfo log) {
            LogServiceHelper.addLog(log);
        }

        public void addBatchLog(List<AppLogInfo> logs) {
            for (AppLogInfo log : logs) {
                LogServiceHelper.addLog(log);
            }
        }
    };

    /** Null for a service that is not available here. */
    public static Object getService(Class<?> type) {
        return type == ILogService.class ? LOG_SERVICE : null;
    }
}
