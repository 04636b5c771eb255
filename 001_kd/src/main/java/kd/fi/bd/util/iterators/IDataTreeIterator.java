package kd.fi.bd.util.iterators;

import java.util.Iterator;

/**
 * <pre>
 *  数据树迭代器
 * </pre>
 */
public interface IDataTreeIterator {
    
    /**
     * 获取对应分支ID的子迭代器
     */
    Iterator<?> getChildIterator(Object ...branchId);
    
    /**
     * 当前查询的分支是否为叶子分支
     */
    default boolean isLeafBranch(Object ...branchId){return false;}
}
