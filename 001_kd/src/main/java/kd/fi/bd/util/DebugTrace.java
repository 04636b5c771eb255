/*
 * Reads the debug-trace switch from a system property, false when unset.
 */
package kd.fi.bd.util;

import kd.fi.bd.util.optimizor.OptimizeControlPanel;

/**
 * 调试跟踪开关：系统参数 fi.bd.debugtrace.enable 为 true 时输出调试日志
 */
public class DebugTrace {

    private static final String DEBUG_TRACE_ENABLE = "fi.bd.debugtrace.enable";

    public static boolean enable() {
        return OptimizeControlPanel.getSysPropertyBoolean(DEBUG_TRACE_ENABLE, false);
    }
}
