/*
 * Base for one-shot buffers that collect converted source values into a container owned by a
 * subclass. currentPos tracks a batch number and a position inside the current batch. addValue
 * checks capacity, runs formatConvertFunc with the current position, and hands storage to
 * addValueIntoBuffer, advancing only when that succeeds. A subclass either passes its container to
 * the public constructor, or uses the protected constructor and later calls lazyInitBuffer, which
 * also sets the capacity.
 */
package kd.fi.bd.util.iterators;

import java.util.function.BiFunction;

/**
 * <p>Iterator 缓存包装器</p>
 * <pre>
 *     BUF: 缓存类型
 *     SRC: 原始数据类型
 *     OUT: 转换后的数据类型
 * </pre>
 * <p>注意: 缓存在 jvm堆上，请检查环境或慎用 </p>
 *
 */
public abstract class AbstractBufferContextWrapper<BUF, SRC, OUT>
        implements IBufferContextWrapper<SRC, OUT>
{
    /**
     * 缓存尺寸
     * 仅在调用{@link #addValue(Object)}增加数据时才需要判断其大小
     *
     */
    protected int bufferSize;
    /**
     * 是否允许缓存空值
     */
    protected boolean skipNullValue;
    /**
     * 当前的迭代器位置，[0] 存放当前批次, [1] 存放当前序号
     */
    protected int[] currentPos;
    /**
     * 缓存容器
     */
    protected BUF bufferContext;
    /**
     * 转换方法
     * 转换后的类型仍然为缓存中对应的类型
     *
     */
    protected BiFunction<Integer, SRC, OUT> formatConvertFunc;
    
    /**
     * 缓存是否已初始化
     */
    protected boolean isBufferInitialized;
    
    /**
     * 构造器
     *
     * @param batchBufferRef   批次缓存列表
     * @param skipNullValue    是否忽略空值
     * @param formatConvertFunc Function 格式转换
     *                          此方法不进行空值的检测
     */
    public AbstractBufferContextWrapper(final BUF batchBufferRef, final boolean skipNullValue, final BiFunction<Integer, SRC, OUT> formatConvertFunc) {
        this.bufferContext = batchBufferRef;
        if (null == batchBufferRef) {
            throw new IllegalArgumentException("Buffer Context Cannot be null!");
        }
        this.formatConvertFunc = formatConvertFunc;
        if (null == formatConvertFunc) {
            // Without a converter the value is passed through by an unchecked cast, so a SRC that
            // is not an OUT fails only where the value is later used.
            this.formatConvertFunc = (seq, val)->(OUT) val;
        }
        isBufferInitialized = true;
        currentPos = new int[2];
        this.skipNullValue = skipNullValue;
        // Capacity starts at 0 and only lazyInitBuffer sets it in this class; addValue throws
        // while it stays 0.
        bufferSize = 0;
    }
    
    protected AbstractBufferContextWrapper(final boolean skipNullValue, final BiFunction<Integer, SRC, OUT> formatConvertFunc) {
        this.formatConvertFunc = formatConvertFunc;
        if (null == formatConvertFunc) {
            this.formatConvertFunc = (seq, val)->(OUT) val;
        }
        isBufferInitialized = false;
        currentPos = new int[2];
        this.skipNullValue = skipNullValue;
        bufferSize = 0;
    }
    
    /**
     * 初始化缓存值
     *
     * @param batchBufferRef 缓存容器
     * @param batchSize      缓存容器大小
     */
    protected void lazyInitBuffer(final BUF batchBufferRef, final int batchSize) {
        this.bufferContext = batchBufferRef;
        if (null == batchBufferRef) {
            throw new IllegalArgumentException("Buffer Context Cannot be null!");
        }
        // Sets the capacity that addValue checks; the batch position is left as it is.
        this.bufferSize = batchSize;
        isBufferInitialized = true;
    }
    
    /**
     * 构造器
     *
     * @param batchBufferRef   缓存列表
     * @param skipNullValue    是否忽略空值
     */
    public AbstractBufferContextWrapper(final BUF batchBufferRef, final boolean skipNullValue) {
        this(batchBufferRef, skipNullValue, null);
    }
    
    @Override
    public int getCurrentBatchNum() {
        return currentPos[0];
    }
    
    @Override
    public int getCurrentSeqNum() {
        return currentPos[1];
    }
    
    @Override
    public void reset(final int batchNum) {
        // Starts a new batch: the batch number is set and the in-batch position goes back to 0, so
        // the next add writes at slot 0 again.
        currentPos[0] = batchNum;
        for (int i = 1; i < currentPos.length; i++) {
            currentPos[i] = 0;
        }
    }
    
    @Override
    public boolean addValue(final SRC newValue) {
        // Adding once the position has reached the capacity throws instead of overwriting.
        if (currentPos[1] >= bufferSize) {
            throw new IndexOutOfBoundsException(String.format("Buffer is full! (size=%s, new value=%s)", bufferSize, newValue));
        }
        // A null is stored only when skipNullValue is true. Otherwise, or when the subclass
        // refuses the value, false is returned and the position stays.
        if (!(null == newValue && !skipNullValue) && addValueIntoBuffer(currentPos[1], formatConvertFunc.apply(currentPos[1], newValue))) {
            currentPos[1]++;
        } else {
            return false;
        }
        // Returns true on the add that fills the buffer, e.g. with capacity 3 the third accepted
        // value returns true and a fourth call throws.
        return (currentPos[1] >= bufferSize) ? true : false;
    }
    
    /**
     * 将处理好的值加入缓存，返回是否添加成功
     * @param seqNum 新值所在的位置
     * @param value  新值
     * @return false 代表未添加
     */
    protected abstract boolean addValueIntoBuffer(int seqNum, final OUT value);
    
    @Override
    public int getBufferSize() {
        return bufferSize;
    }
    
    public boolean isSkipNullValue() {
        return skipNullValue;
    }
    
    public void setSkipNullValue(final boolean skipNullValue) {
        this.skipNullValue = skipNullValue;
    }
    
    public BiFunction<Integer, SRC, OUT> getFormatConvertFunc() {
        return formatConvertFunc;
    }
    
    public void setFormatConvertFunc(final BiFunction<Integer, SRC, OUT> formatConvertFunc) {
        this.formatConvertFunc = formatConvertFunc;
    }
    
    @Override public boolean isBufferInitialized() {
        return this.isBufferInitialized;
    }
}
