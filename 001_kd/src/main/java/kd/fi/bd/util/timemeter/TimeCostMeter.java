package kd.fi.bd.util.timemeter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.fi.bd.util.optimizor.OptimizeControlPanel;

/**
 * 耗时计费器(时间计量器), 来实现不同环节的耗时关联
 * 
 *
 */
public class TimeCostMeter {

	/** 计量器名称映射计量器的列/索引 */
	private Map<String, Integer> meterNameIndex;

	/** 相应计量器时刻, 索引编号与meterNameIndex中的索引一一对应 */
	private List<Long> timeValues;

	private BiConsumer<String, Object[]> defaultLogOutput;

	private boolean enableSystemOut;

	/** 输出日志通道 */
	private List<BiConsumer<String, Object[]>> meterOutput;

	private String fixLogPrefix;

	/**
	 * 耗时计费器(时间计量器)
	 * 
	 * @param enableSystemOut 是否打印System.out输出
	 * @param initSize        初始大小
	 * @param startTime       初始时间
	 */
	public TimeCostMeter(boolean enableSystemOut, int initSize, Long startTime) {
		// At least one slot is kept, so index 0 is always valid after construction.
		if (initSize <= 0) {
			initSize = 1;
		}
		meterNameIndex = new HashMap<String, Integer>(initSize);
		timeValues = new ArrayList<Long>(initSize);
		// Slots are prefilled with startTime, and addTimeMeters appends after them. With initSize
		// 3 and names a, b, c, the names get indexes 3 to 5, which are the slots holding their
		// values.
		for (int i = 0; i < initSize; i++) {
			timeValues.add(startTime);
		}
		meterOutput = new ArrayList<>(1);
		this.enableSystemOut = enableSystemOut;
	}

	/**
	 * 耗时计费器(时间计量器)
	 * 
	 * @param initSize  初始大小
	 * @param startTime 初始时间
	 */
	public TimeCostMeter(int initSize, Long startTime) {
		this(__isDefaultEnabledSystemOutput(), initSize, startTime);
	}

	/**
	 * 耗时计费器(时间计量器)
	 * 
	 * @param initSize 初始大小
	 */
	public TimeCostMeter(int initSize) {
		this(__isDefaultEnabledSystemOutput(), initSize, System.currentTimeMillis());
	}

	/**
	 * 耗时计费器(时间计量器)
	 * 
	 * @param enableSystemOut 是否打印System.out输出
	 * @param initSize        初始大小
	 * @param startTime       初始时间
	 * @param logOutput       关联日志输出
	 * @return
	 */
	public static TimeCostMeter create(boolean enableSystemOut, int initSize, Long startTime,
			BiConsumer<String, Object[]> logOutput) {
		TimeCostMeter timeCostMeter = new TimeCostMeter(enableSystemOut, initSize, startTime);
		timeCostMeter.addLogOutput(logOutput);
		return timeCostMeter;
	}

	/**
	 * 耗时计费器(时间计量器)
	 * 
	 * @param enableSystemOut 是否打印System.out输出
	 * @param initSize        初始大小
	 * @param logOutput       关联日志输出
	 * @return 耗时计费器(时间计量器)
	 */
	public static TimeCostMeter create(boolean enableSystemOut, int initSize, BiConsumer<String, Object[]> logOutput) {
		return create(enableSystemOut, initSize, System.currentTimeMillis(), logOutput);
	}

	/**
	 * 耗时计费器(时间计量器)
	 * 
	 * @param enableSystemOut 是否打印System.out输出
	 * @param startTime       初始时间
	 * @param logOutput       关联日志输出
	 * @param initialMeters   初始化计费器
	 * @return
	 */
	public static TimeCostMeter create(boolean enableSystemOut, Long startTime,
			BiConsumer<String, Object[]> logOutput, String... initialMeters) {
		TimeCostMeter timeCostMeter;
		// Each named meter adds its own slot on top of the initialMeters.length slots that are
		// prefilled.
		if (initialMeters != null && initialMeters.length > 0) {
			timeCostMeter = new TimeCostMeter(enableSystemOut, initialMeters.length, startTime);
			for (String meter : initialMeters) {
				timeCostMeter.addTimeMeters(meter, startTime);
			}
		} else {
			timeCostMeter = new TimeCostMeter(enableSystemOut, 1, startTime);
		}
		if (logOutput != null) {
			timeCostMeter.addLogOutput(logOutput);
		}
		return timeCostMeter;
	}

	public static TimeCostMeter create(boolean enableSystemOut, BiConsumer<String, Object[]> logOutput,
			String... initialMeters) {
		return create(enableSystemOut, System.currentTimeMillis(), logOutput, initialMeters);
	}

	public static TimeCostMeter create(BiConsumer<String, Object[]> logOutput, String... initialMeters) {
		return create(__isDefaultEnabledSystemOutput(), System.currentTimeMillis(), logOutput, initialMeters);
	}

	public static TimeCostMeter create(BiConsumer<String, Object[]> logOutput, int meterCnt) {
		TimeCostMeter timeCostMeter = new TimeCostMeter(__isDefaultEnabledSystemOutput(), meterCnt, System.currentTimeMillis());
		timeCostMeter.addLogOutput(logOutput);
		return timeCostMeter;
	}

	public static TimeCostMeter create(boolean enableSystemOut, String... initialMeters) {
		return create(enableSystemOut, System.currentTimeMillis(), null, initialMeters);
	}

	public static boolean __isDefaultEnabledSystemOutput() {
		return OptimizeControlPanel.debug_isDefaultEnabledSystemOutput();
	}
	
	/**
	 * 重置所有计费器数据
	 */
	public TimeCostMeter reset() {
		long time = System.currentTimeMillis();
		for (int i = 0; i < timeValues.size(); i++) {
			timeValues.set(i, time);
		}
		return this;
	}

	/**
	 * 清空计费器
	 */
	public TimeCostMeter clear() {
		meterNameIndex.clear();
		timeValues.clear();
		fixLogPrefix = null;
		return this;
	}

	public int getLastTimeValueIndex() {
		return (timeValues == null || timeValues.isEmpty()) ? -1 : timeValues.size() - 1;
	}

	/**
	 * 调用此方法,新增一个计费器, 并且立即生效
	 * 
	 * @param meterName 计费器名称/简称
	 * @param startTime 开始时间
	 * @return 新加计费器索引
	 */
	public int addTimeMeters(String meterName, long startTime) {
		if (meterNameIndex.containsKey(meterName)) {
			throw new IllegalArgumentException("Duplicate Meter Name: " + meterName);
		}
		// The new index is the size of timeValues, which is the slot appended below.
		int indexResult = timeValues.size();
		meterNameIndex.put(meterName, indexResult);
		timeValues.add(startTime);
		return indexResult;
	}

	/**
	 * 调用此方法,新增一个计费器, 并且立即生效
	 * 
	 * @param meterName 计费器名称/简称
	 * @return 新加计费器索引
	 */
	public int addTimeMeters(String meterName) {
		return addTimeMeters(meterName, System.currentTimeMillis());
	}

	/**
	 * 调用此方法,新增一系列计费器, 并且立即生效
	 * 
	 * @param meterNamePrefx 计费器名称/简称前缀
	 * @param meterCnt       计费器个数
	 * @return 新加计费器索引，计费器索引连续: indexFrom - indexTo
	 */
	public int[] addTimeMeters(String meterNamePrefx, int meterCnt) {
		long startTime = System.currentTimeMillis();
		// Only the first and last index are kept, as {from, to}. When meterCnt is 1 the second
		// entry stays 0, and when meterCnt is 0 or less both stay 0. Names are prefix plus
		// 1..meterCnt; a duplicate name throws after the earlier names are already added.
		int[] indexResult = new int[2];
		for (int i = 1; i <= meterCnt; i++) {
			indexResult[i == 1 ? 0 : 1] = addTimeMeters(meterNamePrefx + i, startTime);
		}
		return indexResult;
	}

	/**
	 * 调用此方法,新增一系列计费器, 并且立即生效
	 * 
	 * @param meterName 计费器名称
	 */
	public int[] addTimeMeters(String... meterName) {
		if (meterName != null && meterName.length > 0) {
			long time = System.currentTimeMillis();
			int[] result = new int[meterName.length];
			int i = 0;
			for (String n : meterName) {
				result[i++] = addTimeMeters(n, time);
			}
			return result;
		} else {
			throw new IllegalArgumentException("Time Meter Name Cannot be null!");
		}
	}

	/**
	 * 设置计量器时间对应的时间
	 * 
	 * @param meterName    计量器名称(简称)
	 * @param newTimeValue 新的时间值
	 * @return 旧的时间值, 如果没找到计量器,返回空
	 */
	public Long setMeterTimeValue(String meterName, long newTimeValue) {
		Integer index = meterNameIndex.get(meterName);
		Long oldValue = null;
		if (index != null) {
			oldValue = this.timeValues.get(index);
			this.timeValues.set(index, newTimeValue);
		}
		return oldValue;
	}

	public Long setMeterTimeValue(int meterIndex, long newTimeValue) {
		Long oldValue = null;
		// Out-of-range indexes are ignored and return null.
		if (meterIndex >= 0 && meterIndex < timeValues.size()) {
			oldValue = this.timeValues.get(meterIndex);
			this.timeValues.set(meterIndex, newTimeValue);
		}
		return oldValue;
	}

	public TimeCostMeter copy() {
		// The map size is used as initSize, but those prefilled slots are cleared before the
		// values are copied in.
		TimeCostMeter result = new TimeCostMeter(meterNameIndex.size());
		result.meterNameIndex.putAll(meterNameIndex);
		// 去掉构造时预填的时间, 使索引与复制的时间值对应
		result.timeValues.clear();
		result.timeValues.addAll(timeValues);
		return result;
	}

	public Integer getMeterIndex(String meterName) {
		return meterNameIndex.get(meterName);
	}

	public int getMeterIndexAndResetTime(String meterName) {
		// An unknown name is added on the spot with the current time. A known name has its time
		// reset.
		Integer meterIndex = meterNameIndex.get(meterName);
		if (meterIndex == null) {
			return addTimeMeters(meterName);
		} else {
			timeValues.set(meterIndex, System.currentTimeMillis());
			return meterIndex;
		}
	}

	public int[] getMeterIndexAndResetTime(String... meterNames) {
		if (meterNames != null && meterNames.length > 0) {
			int i = 0;
			int[] indexes = new int[meterNames.length];
			for (String name : meterNames) {
				indexes[i++] = getMeterIndexAndResetTime(name);
			}
			return indexes;
		} else {
			return new int[0];
		}

	}

	public long getAndReset(String meterName) {
		long newTime = System.currentTimeMillis();
		Long oldTime = setMeterTimeValue(meterName, newTime);
		// -1 means there is no such meter. Otherwise the result is the milliseconds since the last
		// reset; for example, a meter set at 1000 and read at 1250 gives 250.
		return oldTime == null ? -1L : newTime - oldTime;
	}

	public long getAndReset(int meterIndex) {
		long newTime = System.currentTimeMillis();
		Long oldTime = setMeterTimeValue(meterIndex, newTime);
		return oldTime == null ? -1L : newTime - oldTime;
	}

	public long getTimeCost(String meterName) {
		// An unknown name makes meterNameIndex.get return null, and unboxing it for List.get
		// throws NullPointerException.
		Long oldTime = this.timeValues.get(this.meterNameIndex.get(meterName));
		return oldTime == null ? -1L : System.currentTimeMillis() - oldTime;
	}

	public long getTimeCost(int meterIndex) {
		Long oldTime = this.timeValues.get(meterIndex);
		return oldTime == null ? -1L : System.currentTimeMillis() - oldTime;
	}

	public long resetMeter(int... meterIndex) {
		// An empty array resets nothing and still returns the current time.
		if (meterIndex == null) {
			return -1L;
		}
		long newTime = System.currentTimeMillis();
		for (int i : meterIndex) {
			setMeterTimeValue(i, newTime);
		}
		return newTime;
	}

	/**
	 * 添加定义时间日志输出通道
	 * 
	 * @param messagePrefix 配置输出的日志前缀(前缀+参数)
	 * @param logOutput    日志输出函数
	 * @return 返回输出通道索引(添加几个,就对应几个编号), 便于调用 outputTimeLog(int[], String, Object...)
	 *         方法,指定日志输出的通道
	 */
	public int addLogOutput(String messagePrefix, BiConsumer<String, Object[]> logOutput) {
		// messagePrefix is not stored; only the output function is added. A null output is ignored
		// and gives -1.
		if (logOutput == null) {
			return -1;
		}
		int index = meterOutput.size();
		meterOutput.add(logOutput);
		return index;
	}


	/**
	 * 添加定义时间日志输出通道
	 * 
	 * @param logOutput 日志输出函数
	 * @return 返回输出通道索引(添加几个,就对应几个编号), 便于调用 outputTimeLog(int[], String, Object...)
	 *         方法,指定日志输出的通道
	 */
	public int addLogOutput(BiConsumer<String, Object[]> logOutput) {
		return addLogOutput((String) null, logOutput);
	}

	public boolean isEnableSystemOut() {
		return enableSystemOut;
	}

	public TimeCostMeter setEnableSystemOut(boolean enableSystemOut) {
		this.enableSystemOut = enableSystemOut;
		return this;
	}
	
	public void setFixLogPrefix(String messagePrefix) {
		this.fixLogPrefix = messagePrefix;
	}

	/**
	 * 输出指定通道的时间日志, 日志消息体必须包含与参数一致数目的花括号`{}`进行合理占位.
	 * 
	 * <pre>
	 * 例如: meter.outputTimeLog(null, "heheheheheheheh:[A-{}]; the groups of B: [{}-{}]","xxProject",444,"Ignore");
	 * </pre>
	 * 
	 * @param outputChannels 日志输出通道
	 * @param messageTemplate 日志信息模板
	 * @param params 日志信息参数
	 */
	public void outputTimeLog(int[] outputChannels, String messageTemplate, Object... params) {
		String msgTemplate = fixLogPrefix != null ? fixLogPrefix + messageTemplate : messageTemplate;
		if (outputChannels == null) {
			for (BiConsumer<String, Object[]> out : meterOutput) {
				try {
					out.accept(msgTemplate, params);
				} catch (Exception ex) {
					// defaultLogOutput is never set by the constructors; without
					// setDefaultLogOutput, the error of a failing channel is skipped.
					if (defaultLogOutput != null) {
						defaultLogOutput.accept(ex.getMessage(), new Object[] { ex });
					}
				}
			}
		} else {
			for (int channel : outputChannels) {
				try {
					// An unknown channel index throws IndexOutOfBoundsException, which is caught
					// and passed to defaultLogOutput.
					meterOutput.get(channel).accept(msgTemplate, params);
				} catch (Exception ex) {
					if (defaultLogOutput != null) {
						defaultLogOutput.accept(ex.getMessage(), new Object[] { ex });
					}
				}
			}
		}
		if (enableSystemOut) {
			// The console line uses the template without fixLogPrefix. Any literal % in the
			// template is read as a format specifier.
			System.out.println(String.format(messageTemplate.replace("{}", "%s"), params));
		}
	}

	/**
	 * 输出指定通道的时间日志, 日志消息体必须包含与参数一致数目的花括号`{}`进行合理占位.
	 * 
	 * <pre>
	 * 例如: meter.outputTimeLog("heheheheheheheh:[A-{}]; the groups of B: [{}-{}]","xxProject",444,"Ignore");
	 * </pre>
	 * 
	 * @param messageTemplate 日志信息模板
	 * @param params 日志信息参数
	 */
	public void outputTimeLog(String messageTemplate, Object... params) {
		outputTimeLog(null, messageTemplate, params);
	}

	public BiConsumer<String, Object[]> getDefaultLogOutput() {
		return defaultLogOutput;
	}

	public void setDefaultLogOutput(BiConsumer<String, Object[]> defaultLogOutput) {
		this.defaultLogOutput = defaultLogOutput;
	}
	
}
