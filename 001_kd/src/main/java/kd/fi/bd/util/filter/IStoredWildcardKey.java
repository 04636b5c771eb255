/*
 * Declares what a stored key exposes: its wildcard position, its active length, a string match
 * test, and its compare key with or without the wildcard, defaulting to without.
 */
package kd.fi.bd.util.filter;

import java.io.Serializable;

/**
 * @Description: 实现获取自己的compareKey
 */
public interface IStoredWildcardKey extends Serializable {
    WildcardPositionEnum getWildcardPosition();

    int getKeyLength();

    boolean isMatch(String targetValue);

    /**
     * @return 默认返回不带通配符的compareKey
     */
    default String getCompareKey(){
        return getCompareKey(false);
    }
    String getCompareKey(boolean withWildcardKey);
}
