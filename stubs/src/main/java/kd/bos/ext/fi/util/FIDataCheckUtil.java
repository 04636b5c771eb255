// Stand-in for another finance module: collects data-check results in memory; a stop flag ends checks early.
package kd.bos.ext.fi.util;

import java.util.ArrayList;
import java.util.List;

public class FIDataCheckUtil {
    private static final List<Object[]> RESULTS = new ArrayList<>();
    private static volatile boolean stop;

    /** Records one result: check number, app, passed or not, message, source. */
    public static synchronized void saveResult(String checkNumber, String appId, boolean success, String message,
            String source) {
        RESULTS.add(new Object[] {checkNumber, appId, success, message, source});
    }

    public static synchronized List<Object[]> getResults() {
        return new ArrayList<>(RESULTS);
    }

    public static boolean isStop() {
        return stop;
    }

    public static void setStop(boolean value) {
        stop = value;
    }
}
