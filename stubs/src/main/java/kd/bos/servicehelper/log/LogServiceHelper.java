// Stand-in for the host platform: echoes audit log entries to the console.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    public static void addLog(AppLogInfo log) {
        System.out.println("[AUDIT] " + log);
    }
}
