/*
 * Holds a lookup key as a character array of which only an active slice of keyLength characters
 * counts: the first keyLength for Suffix (ABC*) and None, and the last keyLength for Prefix
 * (*ABC). hashCode and equals look only at that slice and the wildcard position, so keys from
 * different source strings are equal once trimmed to the same slice. rebuildHashCode retargets an
 * existing key to a new position and length, and reuses the old hash when the same position is
 * lengthened. isMatch tests a candidate string against the active slice.
 */
package kd.fi.bd.util.filter;

/**
 * @Description: 只实现了“无”、左、“右”的检索，没有能力检索中间包含*的字符串
 */
public class BaseLookupWildcardKey<T> implements IStoredWildcardKey,ILookupKeyInfo {
    /**
     * 此处定义是方便hashcode使用
     * 无的定义会进行精确匹配
     * 头*指：*ABC 类型
     * 尾*指：ABC* 类型
     */
    WildcardPositionEnum wildcardPosition;
    /**
     * 精确比较字符串，此处就不做只读处理了，尽量不要拿它做修改
     */
    final char[] compareKey;
    /**
     * 实际参与比较的长度
     */
    int keyLength;
    /**
     * 哈希散列算法
     */
    int hash;

    public BaseLookupWildcardKey(String srcKey) {
        this(srcKey,WildcardPositionEnum.None);
    }

    public BaseLookupWildcardKey(String srcKey, WildcardPositionEnum wildcardPosition) {
        compareKey = srcKey.toCharArray();
        // The position field is still null at this point, so this call always takes the
        // full-recomputation path and sets the position itself.
        rebuildHashCode(wildcardPosition,compareKey.length);
        // Repeating the assignment keeps the position for an empty srcKey, which rebuildHashCode
        // rejects, leaving hash and keyLength at 0.
        this.wildcardPosition = wildcardPosition;
    }

    @Override
    public String toString() {
        return "BaseLookupWildcardKey{" +
                "hash=" + hash +
                ", wildcardPosition=" + wildcardPosition +
                ", compareKey="+String.valueOf(compareKey)+
                ", keyLength=" + keyLength +
                '}';
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Copies another key's position and length onto this key; it returns false if that length
     * exceeds this key's own array.
     */
    public boolean rebuildHashCode(BaseLookupWildcardKey targetTemplate){
        return rebuildHashCode(targetTemplate.wildcardPosition,targetTemplate.keyLength);
    }

    /**
     * 重建hash，避免重新创建对象
     *
     * @param wildcardPosition 通配符位置
     * @param keyLength 参与比较的长度
     * @return 长度合法并完成重建时返回true
     */
    @Override
    public boolean rebuildHashCode(WildcardPositionEnum wildcardPosition, int keyLength) {
        // An out-of-range length returns false and leaves hash, position and keyLength untouched.
        if (keyLength > 0 && keyLength <= compareKey.length) {
            // The value -1 marks a position change and forces a full recomputation; a positive
            // value means the same position grew, so hashing can resume from the old hash.
            int incrementCnt = -1;
            if (wildcardPosition == this.wildcardPosition) {
                incrementCnt = keyLength - this.keyLength;
            }else{
                this.wildcardPosition = wildcardPosition;
            }
            //true 0 to+ false -1 to 0
            boolean calDirection = true;
            int startPos = 0;
            int endPos = keyLength;
            switch (wildcardPosition) {
                // Suffix hashes forward over the first keyLength chars from seed 0, and when
                // growing it folds in only the new chars: "ABC" at length 1 gives 65, and growing
                // to 2 gives 31*65+66=2081, the same as hashing "AB" fresh.
                case Suffix:
                    if (incrementCnt > 0) {
                        startPos = this.keyLength;
                    } else {
                        hash = 0;
                    }
                    break;
                // Prefix walks backward from the last char down to index length-keyLength from
                // seed -31; when growing, it resumes just before the tail it has already hashed.
                case Prefix:
                    calDirection =false;
                    if (incrementCnt>0) {
                        startPos = compareKey.length-1-this.keyLength;
                    } else {
                        hash = -31;
                        startPos = compareKey.length-1;
                    }
                    endPos = compareKey.length - keyLength;
                    break;
                // None is always rehashed from seed 47; the distinct seeds give the same slice
                // different hashes per position.
                default:
                    hash = 31 + 16;
            }
            // This is set only after the start positions above have been computed from the old
            // length.
            this.keyLength = keyLength;
            if (calDirection) {
                for (int i = startPos; i < endPos; i++) {
                    hash = 31 * hash + compareKey[i];
                }
            } else {
                for (int i = startPos; i >=endPos; i--) {
                    hash = 31 * hash + compareKey[i];
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object targetObject) {
        if (this == targetObject) {
            return true;
        }
        if (targetObject instanceof BaseLookupWildcardKey) {
            BaseLookupWildcardKey anotherKey = (BaseLookupWildcardKey) targetObject;
            // Compares this key's active slice against the other key's active slice.
            if (wildcardPosition == anotherKey.wildcardPosition && keyLength == anotherKey.keyLength) {
                char[] anotherCompareKey = anotherKey.compareKey;
                int startPos = 0;
                int anotherStartPos = 0;
                // Prefix keys compare their trailing slices, which can start at different indexes
                // when the two arrays differ in length.
                switch (wildcardPosition) {
                    case Prefix:
                        startPos = compareKey.length - keyLength;
                        anotherStartPos = anotherCompareKey.length - keyLength;
                        break;
                }
                for (int i = 0; i < keyLength; i++) {
                    if (compareKey[startPos + i] != anotherCompareKey[anotherStartPos + i]) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMatch(String targetValue) {
        if (targetValue == null || keyLength > targetValue.length()) {
            return false;
        }
        int startPos;
        int endPos;
        // 头*时按尾部对齐比较
        int offset = 0;
        switch (wildcardPosition) {
            // Aligns the end of compareKey with the end of the target: for "XABC" with keyLength 3
            // against "ZZABC", the offset is 1 and indexes 1..3 meet 2..4, so it matches; the
            // length guard keeps indexes non-negative.
            case Prefix:
                startPos = compareKey.length - keyLength;
                endPos = compareKey.length;
                offset = targetValue.length() - compareKey.length;
                break;
            case None:
                // The target length must equal keyLength, not the full array length.
                if (targetValue.length() != keyLength) {
                    return false;
                }
                startPos = 0;
                endPos = keyLength;
                break;
            // For Suffix, the target must start with the first keyLength chars.
            default:
                startPos = 0;
                endPos = keyLength;
                break;
        }
        for (int i = startPos; i < endPos; i++) {
            if (targetValue.charAt(i + offset) != compareKey[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public WildcardPositionEnum getWildcardPosition() {
        return wildcardPosition;
    }

    @Override
    public String getCompareKey() {
        return new String(compareKey);
    }

    @Override
    public String getCompareKey(boolean withWildcardKey) {
        return WildcardMatcher.addOrRemoveWildcard(wildcardPosition,withWildcardKey,new String(compareKey));
    }

    @Override
    public int getKeyLength() {
        return keyLength;
    }
}
