package kd.fi.bd.util.filter;

/**
 * @Description: 实现lookup查询准备
 */
public interface ILookupKeyInfo {
    /**
     * 重建hashcode
     * @param wildcardPosition 通配符位置
     * @param keyLength  小于源的长度
     * @return 是否重建成功
     */
    boolean rebuildHashCode(WildcardPositionEnum wildcardPosition, int keyLength);
    /**
     * Returns the position last passed to a successful rebuild.
     */
    WildcardPositionEnum getWildcardPosition();
    /**
     * Number of characters that take part in hashing and matching.
     */
    int getKeyLength();
}
