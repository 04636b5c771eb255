// Stand-in for the host platform: keeps audit log entries in memory and echoes them to the console.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<AppLogInfo>());

    public static void addLog(AppLogInfo log) {
        LOGS.add(log);
        System.out.println("[AUDIT] " + log);
    }

    public static List<AppLogInfo> getLogs() {
        return LOGS;
    }
}
