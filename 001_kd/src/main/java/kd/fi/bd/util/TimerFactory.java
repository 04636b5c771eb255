/*
 * Builds timers that log, through a logger named after the given class, how many milliseconds
 * passed since the previous mark. The clock is advanced only while DebugTrace.enable() is true, so
 * while tracing is off the reference time stays where it last was.
 */
package kd.fi.bd.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimerFactory {

	public static Timer getTimer(Class<?> timeOn) {
		return new Timer(timeOn);
	}

	public static class Timer {
		private long time;
		private final Log logger;

		protected Timer(Class<?> timeOn) {
			time = System.currentTimeMillis();
			logger = LogFactory.getLog(timeOn);
			time(timeOn.getSimpleName() + " time begin ===========================================");
		}

		public final void time(String timeAt) {
			if (DebugTrace.enable()) {
				// preTs is the previous mark; the cost is the gap from it to now.
				long preTs = time;
				time = System.currentTimeMillis();
				logger.info(timeAt + " cost " + (time - preTs) + " ms at ts " + preTs + " .");
			}
		}
	}
}
