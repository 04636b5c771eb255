/*
 * Maps wildcard patterns to values and answers lookups by exact key first, then by registered
 * Suffix and Prefix keys, and finally by one global fallback value. Keys are normalized to strings
 * by getObjectKey (lowercased when case-insensitive), classified by getWildcardPos, trimmed by
 * trimWildcardKeys and stored in keyMatchMaps, while the trimmed lengths of Suffix and Prefix keys
 * go into registeredKeyLengthInfos. A lookup walks those lengths, lets the lookup key rebuild its
 * hash for each position and length, and probes the map again. packBeforeMatch, called after
 * adding, sorts the lengths so shorter ones are probed first. Static helpers classify, trim, add
 * or remove wildcards on plain strings and filter iterators by position.
 */
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.data.IDataValueUtil;

public class WildcardMatcher<T> {

    /**
     * When false, every addMatchKey overload refuses a key already present, or a second global
     * value, and returns false instead of replacing it.
     */
    private boolean allowOverwriteAdd;

    /**
     * Used when no custom keys are given, and always by the static overloads that take no wildcard
     * array, such as getWildcardPos(String), trimWildcardKeys(direction, String) and
     * addOrRemoveWildcard; index 0 is the character addOrRemoveWildcard inserts.
     */
    public static final char[] Default_WildcardKeys = new char[] {'%', '*'};

    /**
     * Instance wildcard set used when adding keys and by isWildCardKey(char); the array is held by
     * reference, not copied.
     */
    private char[] wildcardKeys;

    /**
     * Stored keys of every position except Global mapped to their values; a lookup only hits when
     * the lookup key equals a stored key under the map's hashCode and equals.
     */
    protected Map<IStoredWildcardKey, T> keyMatchMaps;

    /**
     * Index i holds the distinct trimmed key lengths registered for CanRelength_Positions[i], so
     * index 0 is Suffix and index 1 is Prefix; addMatchKey writes these indexes directly, so both
     * must keep the same order.
     */
    protected Set<Integer>[] registeredKeyLengthInfos;

    private final boolean caseSensitive;

    /**
     * Order of positions tried after an exact miss: Suffix lengths are probed before Prefix
     * lengths.
     */
    private static final WildcardPositionEnum[] CanRelength_Positions =
            new WildcardPositionEnum[] {WildcardPositionEnum.Suffix, WildcardPositionEnum.Prefix};

    /**
     * Value for an all-wildcard key or a null position; returned when nothing else matches and
     * reported by getAllMatchValues with a null key.
     */
    private T globalMatchValue = null;

    /**
     * @param caseSensitive 是否区分大小写，为false时添加和查找的键都会转换为小写
     * @param allowOverwriteAdd 是否允许覆盖已存在的匹配键
     * @param customWildcardKeys 自定义的通配符，未指定时使用{'%','*'}
     */
    public WildcardMatcher(boolean caseSensitive, boolean allowOverwriteAdd, char... customWildcardKeys) {
        this(caseSensitive, allowOverwriteAdd);
        // A null or empty array keeps the Default_WildcardKeys set by the delegated constructor.
        if(customWildcardKeys != null && customWildcardKeys.length > 0) {
            wildcardKeys = customWildcardKeys;
        }

    }

    public WildcardMatcher(boolean caseSensitive, boolean allowOverwriteAdd) {
        super();
        this.caseSensitive = caseSensitive;
        this.allowOverwriteAdd = allowOverwriteAdd;
        keyMatchMaps = new HashMap<>(4);
        // Raw array creation because Java cannot create an array of a generic Set; one set per
        // entry of CanRelength_Positions.
        registeredKeyLengthInfos = new LinkedHashSet[CanRelength_Positions.length];
        for(int i = 0; i < registeredKeyLengthInfos.length; i++) {
            registeredKeyLengthInfos[i] = new LinkedHashSet<>(2);
        }
        wildcardKeys = Default_WildcardKeys;
    }

    public WildcardMatcher(boolean caseSensitive) {
        // Defaults to refusing overwrites.
        this(caseSensitive, false);
    }

    /**
     * Sorts each length set ascending and rebuilds it as a LinkedHashSet so lookups iterate
     * shorter registered lengths first; without it they run in insertion order, and lengths added
     * afterwards are appended at the end again.
     */
    public void packBeforeMatch() {
        for(int i = 0; i < registeredKeyLengthInfos.length; i++) {
            List<Integer> sortBuf = new ArrayList<>(registeredKeyLengthInfos[i]);
            Collections.sort(sortBuf);
            registeredKeyLengthInfos[i] = new LinkedHashSet<>(sortBuf);
        }
    }

    public boolean isEmpty() {
        return this.keyMatchMaps.isEmpty() && this.globalMatchValue == null;
    }

    /**
     * Counts stored keys only; the global value is excluded here but counted by
     * getTotalMatchKeyCnt and isEmpty.
     */
    public int size() {
        return this.keyMatchMaps.size();
    }

    public int getTotalMatchKeyCnt() {
        return this.keyMatchMaps.size() + (this.globalMatchValue != null ? 1 : 0);
    }

    // 此处既生成了String对象，又返回了String对象，提供统一查找接口使用
    public String getObjectKey(Object srcObject) {
        return getObjectKey(srcObject, this.caseSensitive);
    }

    /**
     * Strings are used as they are; for other objects the values reported by
     * IDataValueUtil.enumerateObject are collected, a single one becomes String.valueOf of it, and
     * zero or several become Arrays.deepToString, e.g. two values a and b give "[a, b]". Without
     * case sensitivity the result is lowercased so stored and looked-up keys compare alike.
     */
    public static String getObjectKey(Object srcObject, boolean caseSensitive) {
        if(srcObject == null)
            return null;
        String result;
        if(srcObject instanceof String) {
            result = (String) srcObject;
        } else {
            final LinkedList<Object> buf = new LinkedList<>();
            IDataValueUtil.enumerateObject(srcObject, (i, v) -> {
                buf.add(v);
            });
            if(buf.size() == 1) {
                // 如果只是单值，直接转换，不调用Arrays.deepToString()
                result = String.valueOf(buf.getFirst());
            } else {
                result = Arrays.deepToString(buf.toArray());
            }
        }
        return caseSensitive ? result : result.toLowerCase();
    }

    /**
     * 
     * @param srcKey
     * @param wildcardPosition 只提取Suffix和Prefix
     * @return
     */
    public static IStoredWildcardKey buildStoredWildcardKey(String srcKey, WildcardPositionEnum wildcardPosition) {
        return buildStoredWildcardKey(srcKey, wildcardPosition, Default_WildcardKeys);
    }

    /**
     * Only Prefix and Suffix keys lose their wildcards on that side, e.g. "abc%" with Suffix
     * becomes "abc"; other positions keep the string as given, wildcards included. A null key
     * gives null, which addMatchKey rejects with false.
     */
    public static IStoredWildcardKey buildStoredWildcardKey(String srcKey, WildcardPositionEnum wildcardPosition, char[] wildcardKeys) {
        if(srcKey == null)
            return null;
        switch(wildcardPosition) {
            case Prefix:
            case Suffix:
                srcKey = trimWildcardKeys(wildcardPosition, srcKey, wildcardKeys);
                break;
            default:
                break;
        }
        return new BaseLookupWildcardKey(srcKey, wildcardPosition);
    }

    public ILookupKeyInfo buildLookupKeyInfo(Object srcKey) {
        // Builds the lookup key from the normalized string so its case folding matches what
        // addMatchKey stored.
        return srcKey == null ? null : new BaseLookupWildcardKey<>(getObjectKey(srcKey));
    }

    /**
     * Rejects a duplicate before writing unless overwriting is allowed; on success the trimmed
     * length of a Suffix or Prefix key is recorded so getMatchValue will try it, while keys of
     * other positions are reachable only by exact lookup. Re-adding a length is harmless since
     * each store is a set.
     */
    public boolean addMatchKey(IStoredWildcardKey lookupKey, T value) {
        if(lookupKey == null)
            return false;
        if(!this.allowOverwriteAdd && this.keyMatchMaps.containsKey(lookupKey)) {
            return false;
        }
        this.keyMatchMaps.put(lookupKey, value);
        switch(lookupKey.getWildcardPosition()) {
            case Suffix:
                registeredKeyLengthInfos[0].add(lookupKey.getKeyLength());
                break;
            case Prefix:
                registeredKeyLengthInfos[1].add(lookupKey.getKeyLength());
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 注意srcKey和wildcardPosition必须匹配
     * 
     * @param srcKey
     * @param value
     * @param wildcardPosition 添加到指定的通配符位置（实际上在此重载函数中已经允许提供全部的通配符位置，包括排列组合，但是不建议这么做）
     * @return
     */
    public boolean addMatchKey(Object srcKey, T value, WildcardPositionEnum wildcardPosition) {
        boolean result = false;
        // A null position turns the value into the global fallback and srcKey is ignored.
        if(wildcardPosition == null) {
            // 未指定通配符位置时设置全局匹配值
            if(this.allowOverwriteAdd || this.globalMatchValue == null) {
                this.globalMatchValue = value;
                result = true;
            }
        } else {
            // The given position is taken as is and not checked against the wildcards in srcKey; a
            // null key string makes buildStoredWildcardKey return null, so this returns false.
            result = addMatchKey(buildStoredWildcardKey(getObjectKey(srcKey), wildcardPosition, this.wildcardKeys), value);
        }
        return result;
    }

    /**
     * 只允许注册Suffix、Prefix的匹配模式，其他模式参考BaseLookupWildcardKey自行封装
     * 
     * @param srcKey
     * @param value
     * @return
     */
    public boolean addMatchKey(Object srcKey, T value) {
        String key = getObjectKey(srcKey);
        if(key == null) {
            return false;
        }
        WildcardPositionEnum position;
        // Only Prefix and Suffix keep their position; Global, meaning all wildcards, sets the
        // fallback value, and every other class, including Mid, Pre_Suffix and plain text, is
        // stored untrimmed with position None, e.g. "%ab%" is kept as the literal "%ab%".
        switch(position = getWildcardPos(key, this.wildcardKeys)) {
            case Prefix:
            case Suffix:
                break;
            case Global:
                // 全局默认值
                if(!this.allowOverwriteAdd && this.globalMatchValue != null) {
                    return false;
                }
                this.globalMatchValue = value;
                return true;
            default:
                position = WildcardPositionEnum.None;
                // 默认都的当前行
                break;
        }
        return addMatchKey(buildStoredWildcardKey(key, position, this.wildcardKeys), value);
    }

    /**
     * 获取指定字符串的通配符位置分类
     * 
     * @param srcKey
     * @return
     */
    public static WildcardPositionEnum getWildcardPos(String srcKey, char... wildcardKey) {
        // Empty input or an empty wildcard set gives None.
        if(srcKey == null || srcKey.length() <= 0 || wildcardKey == null || wildcardKey.length <= 0) {
            return WildcardPositionEnum.None;
        }
        // result collects position bits (Prefix 4, Suffix 1, Mid 2) and flipCnt counts changes
        // between wildcard and plain runs; prevChar starts as a wildcard, so a leading plain
        // character already counts as the first flip.
        int result = 0;
        int flipCnt = 0;
        char prevChar = wildcardKey[0];
        char[] checkArray = srcKey.toCharArray();
        final int length = checkArray.length;
        for(int i = 0; i < checkArray.length; i++) {
            if(isWildCardKey(checkArray[i], wildcardKey)) {
                if(i == 0) {
                    result |= WildcardPositionEnum.Prefix.value;
                } else if(i == length - 1) {
                    result |= WildcardPositionEnum.Suffix.value;
                }
            }
            // The same character, or one of the same class as the previous run, is no change, so
            // runs like "%%" or "ab" count once.
            if(prevChar == checkArray[i]) {
                continue;
            }
            if(isWildCardKey(prevChar, wildcardKey) == isWildCardKey(checkArray[i], wildcardKey)) {
                continue;
            }
            prevChar = checkArray[i];
            flipCnt++;
            // Examples: "abc" flips once and gives None, "abc%" flips twice with bit 1 giving
            // Suffix, "%a%" gives 4|1 = Pre_Suffix, and "a%b" reaches a third flip at 'b' giving
            // Mid. Because the loop breaks here, the last character is checked for Suffix
            // separately, so "a%b%" gives Mid_Suffix.
            if(flipCnt >= 3) {
                // 根据匹配算法，达到3次翻转可判定为有中间通配位
                result |= WildcardPositionEnum.Mid.value;
                if(isWildCardKey(checkArray[length - 1], wildcardKey)) {
                    result |= WildcardPositionEnum.Suffix.value;
                }
                break;
            }
        }
        // No flip means every character was a wildcard, e.g. "%" or "**", since any plain
        // character flips away from the initial wildcard prevChar.
        if(flipCnt == 0) {
            // 全局匹配目前不支持PreMidSuffix位置
            return WildcardPositionEnum.Global;
        } else {
            return WildcardPositionEnum.parse(result);
        }
    }

    public static WildcardPositionEnum getWildcardPos(String srcKey) {
        return getWildcardPos(srcKey, Default_WildcardKeys);
    }

    /**
     * 查找最后一个通配符的位置
     * 
     * @param srcKey
     * @return 如果为通配符匹配前缀，返回小于srcKey.length()的下标，否则返回-1
     */
    protected int getWildcardKeyPosIndex(String srcKey) {
        // Scans back over trailing wildcards; if any were found it returns the index of the last
        // plain character, e.g. "ab%%" gives 1, or -1 when all are wildcards. Otherwise, for two
        // or more characters, a wildcard at index 0 returns length - 1, e.g. "%ab" gives 2, and
        // anything else gives -1.
        boolean found = false;
        boolean continueSearch = true;
        int checkIndex = srcKey.length() - 1;
        while(continueSearch && checkIndex >= 0) {
            // continueSearch turns false at the first plain character, ending the loop without
            // moving checkIndex.
            if(continueSearch = isWildCardKey(srcKey.charAt(checkIndex))) {
                found = true;
                checkIndex--;
            }
        }
        if(found) {
            // 正常情况下，就是SuffixKey的模式
            return checkIndex;
        }

        /**
         * 查找前缀
         */
        if(continueSearch = checkIndex > 0) {
            // The loop stops at the first plain character, so found becomes true only when index 0
            // is a wildcard.
            for(int i = 0; continueSearch && i < checkIndex; i++) {
                if(continueSearch = isWildCardKey(srcKey.charAt(i))) {
                    found = true;
                }
            }
            if(found) {
                // 还是返回从后面找到的下标，在lookup时区分SuffixKey还是PrefixKey
                return checkIndex;
            }
        }
        return -1;
    }

    /**
     * 将字符串两端的通配符删除
     * 
     * @param direction
     * @param srcString
     * @return
     */
    public static String trimWildcardKeys(WildcardPositionEnum direction, String srcString, char... wildcardKeys) {
        // check(Suffix, direction) holds for every direction whose value has bit 1, so Pre_Suffix
        // trims both ends while Global trims nothing; e.g. "%%ab%" with Pre_Suffix becomes "%%ab"
        // and then "ab". A string of only wildcards, or an empty one, returns "" from whichever
        // side is trimmed.
        int index;
        if(WildcardPositionEnum.check(WildcardPositionEnum.Suffix, direction)) {
            // 删除右边连续的通配符
            for(index = srcString.length() - 1; index >= 0; index--) {
                char check = srcString.charAt(index);
                if(!isWildCardKey(check, wildcardKeys)) {
                    // index + 1 keeps the last plain character.
                    srcString = srcString.substring(0, index + 1);
                    break;
                }
            }
            if(index == -1) {
                return "";
            }
        }
        if(WildcardPositionEnum.check(WildcardPositionEnum.Prefix, direction)) {
            // 删除左边连续的通配符
            int length = srcString.length();
            for(index = 0; index < length; index++) {
                char check = srcString.charAt(index);
                if(!isWildCardKey(check, wildcardKeys)) {
                    srcString = srcString.substring(index);
                    break;
                }
            }
            if(index == length) {
                return "";
            }
        }
        return srcString;
    }

    /**
     * 将字符串两端的通配符删除
     * 
     * @param direction
     * @param srcString
     * @return
     */
    public static String trimWildcardKeys(WildcardPositionEnum direction, String srcString) {
        return trimWildcardKeys(direction, srcString, Default_WildcardKeys);
    }

    public static String trimWildcardKeys(WildcardPositionEnum direction, Object srcValue) {
        if(srcValue == null) {
            return null;
        }
        // Non-string values are converted with String.valueOf, without the case folding or
        // enumeration that getObjectKey applies.
        return trimWildcardKeys(direction, String.valueOf(srcValue), Default_WildcardKeys);
    }

    /**
     * 添加或移除对象或者对象字符串键的通配符，添加时如果已经存在指定位置的通配符则不再添加
     * 
     * @param direction
     * @param addMode
     * @param value
     * @return
     */
    public static String addOrRemoveWildcard(WildcardPositionEnum direction, boolean addMode, Object value) {
        if(value == null) {
            return null;
        }
        // Case is kept and the default wildcard set is used, and pos is computed once from the
        // original string, so the prefix step below still sees the classification from before any
        // suffix edit.
        String strValue = getObjectKey(value, true);
        WildcardPositionEnum pos = getWildcardPos(strValue);
        // Acts only when the wanted state differs from the current one: adding a suffix to "abc"
        // gives "abc%", adding to "abc%" leaves it, removing from "abc%%" gives "abc"; with
        // Pre_Suffix in add mode, "abc" becomes "%abc%".
        if(WildcardPositionEnum.check(WildcardPositionEnum.Suffix, direction) && addMode != WildcardPositionEnum.check(WildcardPositionEnum.Suffix, pos)) {
            // 添加时不存在后置通配符，或移除时存在后置通配符
            if(addMode) {
                strValue = strValue + WildcardMatcher.Default_WildcardKeys[0];
            } else {
                strValue = trimWildcardKeys(WildcardPositionEnum.Suffix, strValue);
            }
        }
        if(WildcardPositionEnum.check(WildcardPositionEnum.Prefix, direction) && addMode != WildcardPositionEnum.check(WildcardPositionEnum.Prefix, pos)) {
            if(addMode) {
                strValue = WildcardMatcher.Default_WildcardKeys[0] + strValue;
            } else {
                strValue = trimWildcardKeys(WildcardPositionEnum.Prefix, strValue);
            }
        }
        return strValue;
    }

    protected boolean isWildCardKey(char checkKey) {
        return isWildCardKey(checkKey, this.wildcardKeys);
    }

    protected static boolean isWildCardKey(char checkKey, char[] wildcardKeys) {
        // An empty wildcard array makes every character plain.
        for(char c : wildcardKeys) {
            if(c == checkKey) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解析通配符
     * 
     * @param srcKey
     * @return
     */
    @Deprecated
    public PairTuple<WildcardPositionEnum, String> parseWildcardKey(String srcKey) {
        // A single plain character falls through to None. For longer keys, trailing wildcards give
        // Suffix with them removed, e.g. "ab%" gives "ab", or Global with a null string when every
        // character is a wildcard; otherwise a leading wildcard gives Prefix.
        if(srcKey.length() == 1) {
            // 只有一个*号
            if(isWildCardKey(srcKey.charAt(0))) {
                // 全局匹配
                return new PairTuple<>(WildcardPositionEnum.Global, srcKey);
            }
        } else {

            boolean found = false;
            boolean continueSearch = true;
            int checkIndex = srcKey.length() - 1;
            while(continueSearch && checkIndex >= 0) {
                if(continueSearch = isWildCardKey(srcKey.charAt(checkIndex))) {
                    found = true;
                    checkIndex--;
                }
            }
            if(found) {
                if(checkIndex < 0) {
                    // 全部是*号，等同于全局匹配，为了加快效率提前返回
                    return new PairTuple<>(WildcardPositionEnum.Global, null);
                } else {
                    // 正常情况下，就是SuffixKey的模式
                    return new PairTuple<>(WildcardPositionEnum.Suffix, srcKey.substring(0, checkIndex + 1));
                }
            }

            /**
             * 查找前缀
             */
            if(continueSearch = checkIndex > 0) {
                int i = 0;
                // When the loop stops at the first plain character j, the final i++ has already
                // run, so i - 1 equals j and substring(i - 1) drops the leading wildcards, e.g.
                // "%%ab" gives "ab".
                for(; continueSearch && i < checkIndex; i++) {
                    if(continueSearch = isWildCardKey(srcKey.charAt(i))) {
                        found = true;
                    }
                }
                if(found) {
                    // 返回去掉前导通配符后的字符串
                    return new PairTuple<>(WildcardPositionEnum.Prefix, srcKey.substring(i - 1));
                }
            }

            // 如果不是单纯的*号、非*起始、非*结尾，则直接设置为当前行匹配（也就是不包含任何*号的匹配）
        }
        return new PairTuple<>(WildcardPositionEnum.None, srcKey);
    }

    public T getMatchValue(String targetValue) {
        if(targetValue == null)
            return null;
        // Case folding must mirror addMatchKey, otherwise keys stored lowercased would never be
        // hit.
        return getMatchValue(new BaseLookupWildcardKey(this.caseSensitive ? targetValue : targetValue.toLowerCase()));
    }

    public T getMatchValue(Object targetValue) {
        return getMatchValue(buildLookupKeyInfo(targetValue));
    }

    public T getMatchValue(ILookupKeyInfo lookupKey) {
        if(lookupKey == null) {
            return null;
        }
        T result;
        // A stored null value cannot be told apart from a miss here or in any later probe.
        if((result = this.keyMatchMaps.get(lookupKey)) != null) {
            // 能直接找到匹配值
            return result;
        }
        int srcKeyLength = lookupKey.getKeyLength();
        Set<Integer> regParseKeyList;
        // Tries Suffix lengths, then Prefix lengths, each in the set's iteration order (ascending
        // after packBeforeMatch), and returns the first hit; a registered length longer than the
        // target is skipped. Each probe re-hashes the same lookupKey object through
        // rebuildHashCode and queries the map only when that reports true.
        for(int i = 0; i < CanRelength_Positions.length; i++) {
            if((regParseKeyList = this.registeredKeyLengthInfos[i]).isEmpty()) {
                continue;
            }
            for(Integer keyLength : regParseKeyList) {
                if(srcKeyLength < keyLength) {
                    continue;
                }
                if(lookupKey.rebuildHashCode(CanRelength_Positions[i], keyLength)) {
                    if((result = this.keyMatchMaps.get(lookupKey)) != null) {
                        return result;
                    }
                }
            }
        }
        // result is always null when reached, because every hit returned earlier, so this yields
        // the global fallback, which may itself be null.
        return result == null ? globalMatchValue : result;
    }

    public boolean contains(Object targetValue) {
        // Also true when only the global fallback matches.
        return getMatchValue(targetValue) != null;
    }

    public boolean remove(ILookupKeyInfo lookupKey) {
        // contains also counts wildcard and global matches, while the removal below drops only an
        // entry equal to lookupKey; the global value and the recorded lengths stay in place.
        if(contains(lookupKey)) {
            this.keyMatchMaps.remove(lookupKey);
            return true;
        }
        return false;
    }

    public boolean remove(Object targetValue) {
        return remove(buildLookupKeyInfo(targetValue));
    }

    /**
     * Unlike getMatchValue it reports every hit: the exact entry, each Suffix and Prefix length
     * for which rebuildHashCode reports true and the map holds a value, then the global value with
     * a null key; no length is skipped for being longer than the target. The consumer gets the
     * lookupKey object as re-hashed for that probe, so anything read from it should be read inside
     * the callback.
     */
    public int getAllMatchValues(ILookupKeyInfo lookupKey, BiConsumer<ILookupKeyInfo, T> matchValueConsumer) {
        int matchCnt = 0;
        T resultBuf;
        if((resultBuf = this.keyMatchMaps.get(lookupKey)) != null) {
            // 能直接找到匹配值
            matchValueConsumer.accept(lookupKey, resultBuf);
            matchCnt++;
        }

        Set<Integer> regParseKeyList;
        for(int i = 0; i < CanRelength_Positions.length; i++) {
            if((regParseKeyList = this.registeredKeyLengthInfos[i]).isEmpty()) {
                continue;
            }
            for(Integer keyLength : regParseKeyList) {
                if(lookupKey.rebuildHashCode(CanRelength_Positions[i], keyLength) && (resultBuf = this.keyMatchMaps.get(lookupKey)) != null) {
                    matchValueConsumer.accept(lookupKey, resultBuf);
                    matchCnt++;
                }
            }
        }
        if(this.globalMatchValue != null) {
            matchValueConsumer.accept(null, this.globalMatchValue);
            matchCnt++;
        }
        return matchCnt;
    }

    public List<T> getAllMatchValues(String targetValue) {
        if(targetValue == null) {
            return null;
        }
        List<T> resultList = new LinkedList<>();
        // Values come in the order getAllMatchValues reports them; a null target gives null rather
        // than an empty list.
        getAllMatchValues(new BaseLookupWildcardKey(this.caseSensitive ? targetValue : targetValue.toLowerCase()), (k, v) -> {
            resultList.add(v);
        });
        return resultList;
    }

    /**
     * 按照匹配度逐渐降低的思路，对当前行、前缀、通配符前缀和通配符后缀的匹配结果进行排序，多个最接近的值只要任意一个即可
     * 
     * @param targetValue
     * @return
     */
    public List<T> getCloseMatchValues(String targetValue) {
        if(targetValue == null) {
            return null;
        }
        // Groups hits by the position the lookup key reports at each callback, with the global
        // value filed under Global with a nominal length of 1.
        Map<WildcardPositionEnum, Set<PairTuple<Integer, T>>> matchValueBufMap = new EnumMap<>(WildcardPositionEnum.class);
        getAllMatchValues(new BaseLookupWildcardKey(this.caseSensitive ? targetValue : targetValue.toLowerCase()), (k, v) -> {
            // 键为null时表示全局匹配值
            WildcardPositionEnum positionEnum;
            int keyLength;
            if(k == null) {
                positionEnum = WildcardPositionEnum.Global;
                keyLength = 1;
            } else {
                positionEnum = k.getWildcardPosition();
                keyLength = k.getKeyLength();
            }
            matchValueBufMap.computeIfAbsent(positionEnum, x -> {
                return new LinkedHashSet<>();
            }).add(new PairTuple<>(keyLength, v));
        });
        if(!matchValueBufMap.isEmpty()) {
            List<T> resultList = new LinkedList<>();
            // EnumMap iterates in declaration order, so the result holds one value per matched
            // position from None through Suffix and Prefix to Global.
            for(Map.Entry<WildcardPositionEnum, Set<PairTuple<Integer, T>>> en : matchValueBufMap.entrySet()) {
                if(en.getValue().isEmpty()) {
                    continue;
                }
                List<PairTuple<Integer, T>> sortBuf = new ArrayList<>(en.getValue());
                // Sorted by key length ascending and the last, longest entry kept, e.g. two Suffix
                // hits of lengths 2 and 3 keep the length-3 value; the comparator never returns 0,
                // so among equal lengths any one may win.
                Collections.sort(sortBuf, (oldVal, newVal) -> {
                    if(oldVal == null) {
                        return -1;
                    }
                    if(newVal == null) {
                        return 1;
                    }
                    return oldVal.getKey() > newVal.getKey() ? 1 : -1;
                });
                resultList.add(sortBuf.get(sortBuf.size() - 1).getValue());
            }
            return resultList;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 将提交的iterator中的值根据matchPosition和matchNames进行匹配，对匹配的值依次调用processFunc，直到processFunc函数执行后返回false，结束调用
     * 
     * @param srcValueIterator
     * @param matchPosition
     * @param matchNames
     * @param processFunc
     */
    public static <T> void matchValues(Iterator<T> srcValueIterator, WildcardPositionEnum matchPosition, Set<String> matchNames,
        Function<T, Boolean> processFunc) {
        // Each value is compared as String.valueOf(value) against matchNames literally, with no
        // wildcard trimming. A null position means Global, which accepts every value; any other
        // position with no names processes nothing.
        if(srcValueIterator == null) {
            return;
        }
        WildcardPositionEnum position = matchPosition == null ? WildcardPositionEnum.Global : matchPosition;
        if(position != WildcardPositionEnum.Global && (matchNames == null || matchNames.isEmpty())) {
            return;
        }
        while(srcValueIterator.hasNext()) {
            T val = srcValueIterator.next();
            String name = String.valueOf(val);

            boolean matched = false;
            // Suffix and Mid_Suffix test endsWith, Prefix and Pre_Mid startsWith, Pre_Suffix,
            // Pre_Mid_Suffix and Mid test contains, and None needs the exact name in the set; e.g.
            // with Suffix and {"ab"}, "xab" matches and "abx" does not.
            switch(position) {
                case Suffix:
                case Mid_Suffix:
                    for(String p : matchNames) {
                        if(matched = name.endsWith(p)) {
                            break;
                        }
                    }
                    break;
                case Prefix:
                case Pre_Mid:
                    for(String p : matchNames) {
                        if(matched = name.startsWith(p)) {
                            break;
                        }
                    }
                    break;
                case Pre_Mid_Suffix:
                case Pre_Suffix:
                case Mid:
                    for(String p : matchNames) {
                        if(matched = name.contains(p)) {
                            break;
                        }
                    }
                    break;
                case None:
                    matched = matchNames.contains(name);
                    break;
                case Global:
                default:
                    matched = true;
                    break;
            }
            if(matched) {
                // Iteration stops as soon as processFunc returns false for a matched value.
                if(!processFunc.apply(val)) {
                    break;
                }
            }
        }

    }

    @Deprecated
    public static void filterSystemConfigured(WildcardPositionEnum matchPosition, Set<String> matchNames,
        BiFunction<String, String, Boolean> processFunc) {
        // 待完善
    }

    public boolean isAllowOverwriteAdd() {
        return allowOverwriteAdd;
    }

    public void setAllowOverwriteAdd(boolean allowOverwriteAdd) {
        // Affects only later adds.
        this.allowOverwriteAdd = allowOverwriteAdd;
    }

    public char[] getWildcardKeys() {
        // Returns the live array, so changes to it affect later classification and trimming.
        return wildcardKeys;
    }

    public void setWildcardKeys(char[] wildcardKeys) {
        // Replacing the set does not reclassify or re-trim keys already stored.
        this.wildcardKeys = wildcardKeys;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public T getGlobalMatchValue() {
        return globalMatchValue;
    }

}
