/*
 * Times a supplied function in wall-clock milliseconds and logs an info warning naming the caller
 * when it runs longer than a threshold. The function's result or exception passes through
 * unchanged. watchAny is watch with a threshold of 0. parseCallSource skips this class's own stack
 * frames to find the calling code.
 */
package kd.fi.bd.util;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 性能监视器， 用于跟踪指定的函数执行时间， 超过一定时间则输出日志，不阻碍程序执行
 * 
 */
public class PerformanceMonitor {

	private static final Log LOG = LogFactory.getLog(PerformanceMonitor.class);

	/**
	 * 执行函数，控制耗时，超过指定的ms阈值则输出日志
	 * 
	 * @param func，待执行的函数
	 * @param costMillSecThreshold，耗时阈值，ms
	 * @param watchParam，用于日志输出帮助定位问题的参数
	 * @return 函数的执行结果
	 */
	public static <T> T watch(Supplier<T> func, int costMillSecThreshold, Object watchParam) {
		long tick = System.currentTimeMillis();
		try {
			return func.get();
		} finally {
			// Measured in finally, so a call that throws is timed and reported too. The check is
			// strictly greater-than: with threshold 100, a cost of 100 logs nothing, and under
			// watchAny any call measuring at least 1 ms logs.
			long cost = System.currentTimeMillis() - tick;
			if (cost > costMillSecThreshold) {
				LOG.info("performance_warning: source: {}, cost:{}[{}] ms with {}", parseCallSource(new Throwable()), cost, costMillSecThreshold, null == watchParam ? "null" : watchParam.toString());
			}
		}
	}
	
	/**
	 * 执行函数, 不控制耗时， 简单的输出，可用于事务等
	 */
	public static <T> T watchAny(Supplier<T> func, Object watchParam) {
		return watch(func, 0, watchParam);
	}
	
	/**
	 * 从Throwable提取调用来源
	 */
	private static String parseCallSource(Throwable e) {
		StackTraceElement[] stack = e.getStackTrace();
		if (stack.length > 0) {
			for (int i = 0; i < stack.length; i++) {
				StackTraceElement ste = stack[i];
				if (!PerformanceMonitor.class.getName().equals(ste.getClassName())) {
					return String.format("Class: %s.%s, Line: %s", ste.getClassName(), ste.getMethodName(),
							ste.getLineNumber());
				}
			}
		}
		return "";
	}

	/**
	 * 从Throwable提取调用栈
	 */
	public static String parseFullCallSource(Throwable e) {
		StackTraceElement[] stack = e.getStackTrace();
		if (stack.length > 0) {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < stack.length; i++) {
				StackTraceElement ste = stack[i];
				// Keeps only frames from kd.fi. packages, each ending in "|"; a stack with none of
				// them yields an empty string.
				if (ste.getClassName().startsWith("kd.fi.")) {
					sb.append(String.format("Class: %s.%s, Line: %s|", ste.getClassName(), ste.getMethodName(),
							ste.getLineNumber()));
				}
			}
			return sb.toString();
		}

		return "";
	}
}
