package kd.fi.bd.util.iterators;

/**
 * <p>用于包装Buffer的使用统计信息，建议用于做成一次性数据包装器</p>
 */
public interface IBufferContextWrapper<SRC, OUT> extends Iterable<OUT>
{
    /**
     * 缓存容器是否初始化过
     * @return boolean 缓存容器是否已初始化
     */
    boolean isBufferInitialized();
    
    /**
     * 获取缓存容器当前序号
     *
     * @return int 缓存容器当前序号
     */
    int getCurrentSeqNum();
    
    /**
     * 获取缓存容器当前批次序号
     *
     * @return int 缓存容器当前批次
     */
    int getCurrentBatchNum();
    
    /**
     * 添加新值(用于迭代器遍历时使用)
     *
     * @param newValue 新值
     * @return boolean 容器是否已满
     */
    boolean addValue(final SRC newValue);
    
    /**
     * 返回缓存容器大小
     *
     * @return int 缓存容器大小
     */
    int getBufferSize();
    
    /**
     * 获取缓存集合大小
     *
     * @return int 缓存集合大小
     */
    int size();
    
    /**
     * 缓存集合是否为空
     *
     * @return boolean
     */
    boolean isEmpty();
    
    /**
     * 清空缓存集合
     */
    void clear();
    
    /**
     * 重置
     *
     * @param batchNum 下一批次号
     */
    void reset(int batchNum);
    
    /**
     * 重置
     */
    default void reset() {
        reset(0);
    }
    
    /**
     * 本批次缓存拷出并重置
     * @return OUT[] 本批次数据
     */
    default OUT[] resetToNextBatch(){
        // The copy has to be taken before reset, because reset sets the position back to 0.
        final OUT[] result = toArray();
        reset(getCurrentBatchNum() + 1);
        return result;
    }
    
    /**
     * 默认转成数组
     * @return OUT[] 缓存大小数组
     */
    OUT[] toArray();
}
