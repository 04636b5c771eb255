/*
 * Looks up values registered under dimension patterns in which some positions hold a wildcard.
 * addAssisDimGroup files each pattern into an AssisDimGroup chosen by the BitSet of its
 * non-wildcard positions, under an AssisDimKey whose hash and equality cover only those positions.
 * A query visits every group, retargets one shared AssisDimKey to that group's positions with
 * setUsedDimIndexs and looks it up, so a full key {A, B, C} finds values stored under {A, *, C},
 * {A, *, *} and so on. Each group's value set, or null, goes to a consumer, and
 * getMatchDimGroupValues unions them.
 */
package kd.fi.bd.model.muldims;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class AssisDimLookupGroup<V> {
    // region field
    protected String wildcardDimKey;
    public static final int DefaultHashSize = 4;
    protected Map<String, Integer> dimNameIndexMap;
    /**
     * Keyed by the set of concrete positions, so all patterns with the same wildcard layout share
     * one group.
     */
    protected Map<BitSet, AssisDimGroup<V>> dimGroups;
    // endregion

    // region constructor
    public AssisDimLookupGroup(String wildcardDimKey, String ... dimNames) {
        this.wildcardDimKey = wildcardDimKey;
        this.dimNameIndexMap = new LinkedHashMap<>(DefaultHashSize);
        this.dimGroups = new HashMap<>(DefaultHashSize<<1);
        if (dimNames != null && dimNames.length > 0){
            int i = 0;
            for (String dimName : dimNames) {
                this.dimNameIndexMap.put(dimName, i++);
            }
        }
    }

    @Override
    public String toString() {
        return "AssisDimLookupGroup{" +
                "wildcardDimKey='" + wildcardDimKey + '\'' +
                ", dimNameIndexMap=" + dimNameIndexMap +
                ", dimGroups=" + dimGroups +
                '}';
    }
    // endregion

    // region gener method
    public void addAssisDimGroup(String[] rawDimKey, V value){
        // Example with wildcard "*": {A, *, C} sets bits 0 and 2, trims requiredDimIndexs to [0,
        // 2], and stores the value in the group for {0, 2} under a key comparing positions 0 and
        // 2. A pattern of only wildcards gives an empty bitset and a key that matches every query
        // of the same length.
        int dimIndex = 0;
        BitSet requiredDimBitset = new BitSet();
        int[] requiredDimIndexs = new int[rawDimKey.length];
        int i = 0;
        for (String dimKey : rawDimKey) {
            // wildcardDimKey.equals is called on it, so the wildcard key must be non-null.
            if (!wildcardDimKey.equals(dimKey)){
                requiredDimBitset.set(dimIndex);
                requiredDimIndexs[i++] =  dimIndex;
            }
            dimIndex++;
        }
        requiredDimIndexs = Arrays.copyOf(requiredDimIndexs, i);

        // Values go into a set, so the same value under the same pattern is kept once.
        this.dimGroups.computeIfAbsent(requiredDimBitset, (k) -> new AssisDimGroup<V>(k))
                .addMappingDimGroupInner(new AssisDimKey(rawDimKey, requiredDimIndexs), value);
    }

    // passes the matching value set of every dim group (null when none) to the consumer
    public void foundMatchDimGroup(String[] rawDimKey, Consumer<Set<V>> matchValueConsumer){
         foundMatchDimGroup(new AssisDimKey(rawDimKey), matchValueConsumer);
    }
    /**
     * Mutates the passed key once per group, in HashMap iteration order, leaving it set to the
     * last group's positions; it must not be a key stored in any group's map, since changing its
     * hash would strand that entry.
     */
    public void foundMatchDimGroup(AssisDimKey dimKey, Consumer<Set<V>> matchValueConsumer){
        for (AssisDimGroup dimGroup : this.dimGroups.values()) {
            dimGroup.foundMatchValues(dimKey.setUsedDimIndexs(dimGroup.requiredDimIndexs), matchValueConsumer);
        }
    }

    public Set<V> getMatchDimGroupValues(String[] rawDimKey, StringBuilder dimKeyOutputBuffer){
        return getMatchDimGroupValues(new AssisDimKey(rawDimKey));
    }
    public Set<V> getMatchDimGroupValues(AssisDimKey dimKey){
        // Nulls from groups without a match are skipped, so an unmatched key yields an empty set
        // rather than null.
        Set<V> result = new HashSet<>(DefaultHashSize);
        foundMatchDimGroup(dimKey, rs -> {
            if (rs != null){
                result.addAll(rs);
            }
        });
        return result;
    }
    /**
     * Clears output, then appends the value at each set bit followed by '|' in ascending bit
     * order: {A, B, C} with bits {0, 2} gives "A|C|". Each set bit must be below rawDimKey.length.
     */
    public static StringBuilder buildDimKey(String[] rawDimKey, BitSet requiredDimIndexs,StringBuilder output){
        int setBitIndex = -1;
        output.setLength(0);
        while((setBitIndex = requiredDimIndexs.nextSetBit(setBitIndex + 1)) >= 0){
            output.append(rawDimKey[setBitIndex]).append('|');
        }
        return output;
    }

    public void clear(){
        // Forgets the dimension names as well as every group.
        this.dimNameIndexMap.clear();
        this.dimGroups.clear();
    }
    // endregion

    // region nested class

    public static class AssisDimGroup<V>{
        /**
         * Ascending positions that this group's keys compare; foundMatchDimGroup passes this same
         * array to the query key without copying it.
         */
        protected int[] requiredDimIndexs;
        protected Map<AssisDimKey, Set<V>> dimIndexMap;

        @Override
        public String toString() {
            return "AssisDimGroup{" +
                    "requiredDimIndexs=" + Arrays.toString(requiredDimIndexs) +
                    ", dimIndexMap=" + dimIndexMap +
                    '}';
        }

        public AssisDimGroup(int[] requiredDimIndexs) {
            this.requiredDimIndexs = requiredDimIndexs;
            this.dimIndexMap = new HashMap<>(DefaultHashSize);
        }
        /**
         * Converts the set bits to an ascending array, so bits {0, 2} become [0, 2].
         */
        public AssisDimGroup(BitSet requiredDimBitSet) {
            int dimIndex = -1;
            List<Integer> dimIndexBufList = new LinkedList<>();
            while((dimIndex = requiredDimBitSet.nextSetBit(dimIndex + 1)) >= 0){
                dimIndexBufList.add(dimIndex);
            }
            requiredDimIndexs = new int[dimIndexBufList.size()];
            dimIndex = 0;
            for (Integer index : dimIndexBufList) {
                requiredDimIndexs[dimIndex++] = index;
            }
            this.dimIndexMap = new HashMap<AssisDimKey, Set<V>>(DefaultHashSize);
        }

        /**
         * Builds the key with this group's positions so it hashes to the right bucket; rawDimKey
         * must be longer than the highest position.
         */
        public void addMappingDimGroup(String [] rawDimKey, V value){
            this.dimIndexMap.computeIfAbsent(new AssisDimKey(rawDimKey, this.requiredDimIndexs), (k) -> new HashSet<>(DefaultHashSize))
                    .add(value);
        }
        protected void addMappingDimGroupInner(AssisDimKey dimGroupKey, V value){
            this.dimIndexMap.computeIfAbsent(dimGroupKey, (k) -> new HashSet<>(DefaultHashSize))
                    .add(value);
        }

        public void clear(){
            this.dimIndexMap.clear();
        }

        public void foundMatchValues(String [] rawDimKey, Consumer<Set<V>> matchValueConsumer){
            matchValueConsumer.accept(this.dimIndexMap.get(new AssisDimKey(rawDimKey, this.requiredDimIndexs)));
        }
        /**
         * Expects a key whose used positions already equal this group's; unlike the String[]
         * overload it does not set them.
         */
        public void foundMatchValues(AssisDimKey rawDimKey, Consumer<Set<V>> matchValueConsumer){
            matchValueConsumer.accept(this.dimIndexMap.get(rawDimKey));
        }

        public Set<V> getMatchValues(String [] rawDimKey){
            return this.dimIndexMap.get(new AssisDimKey(rawDimKey, this.requiredDimIndexs));
        }
        public Set<V> getMatchValues(AssisDimKey rawDimKey){
            return this.dimIndexMap.get(rawDimKey);
        }


    }

    /**
     * Pairs a position bitset with its index array; equality compares only the bitsets.
     */
    public static class AssisDimGroupKey{
        protected BitSet groupKey;
        protected int [] usedDimIndexs;

        protected transient int _hashCodeCache = 0;

        public AssisDimGroupKey(BitSet groupKey, int[] usedDimIndexs) {
            this.groupKey = groupKey;
            this.usedDimIndexs = usedDimIndexs;
        }
        /**
         * usedDimCnt must be at least the bitset's cardinality, otherwise filling the array
         * overflows; any extra slots stay 0.
         */
        public AssisDimGroupKey(BitSet groupKey, int usedDimCnt) {
            this.groupKey = groupKey;
            int i = -1, index = 0;
            int [] usedDimIndexs = new int[usedDimCnt];
            while((i = groupKey.nextSetBit(i + 1)) >= 0){
                usedDimIndexs[index++] = i;
            }
            this.usedDimIndexs = usedDimIndexs;
        }

        @Override
        public int hashCode(){
            return _hashCodeCache;
        }

        public int[] getUsedDimIndexs() {
            return usedDimIndexs;
        }

        @Override
        public boolean equals(Object targetDimKey) {
            if(!(targetDimKey instanceof AssisDimGroupKey)){
                return false;
            }

            return this.groupKey.equals(((AssisDimGroupKey) targetDimKey).groupKey);
        }
    }

    public static class AssisDimKey{
        /**
         * Hash of each raw value, computed once so that retargeting the key to other positions
         * only recombines ints.
         */
        protected int[] rawDimKeyHashCodes;

        protected String [] rawDimKeys;

        protected int [] usedDimIndexs;

        protected transient int _hashCodeCache = 0;

        protected AssisDimKey() { }

        /**
         * Leaves usedDimIndexs null and the hash at 0, so setUsedDimIndexs must be called before
         * the key is hashed or compared; every raw value must be non-null.
         */
        public AssisDimKey(String[] rawDimKeys) {
            this.rawDimKeys = rawDimKeys;
            // pregenerate the hashcode of every raw dim key
            preGenRawDimKeyHashCode();
        }
        protected void preGenRawDimKeyHashCode(){
            int length = this.rawDimKeys.length;
            this.rawDimKeyHashCodes = new int[length];
            for (int i = 0; i < length;i++) {
                this.rawDimKeyHashCodes[i] = this.rawDimKeys[i].hashCode();
            }
        }

        public AssisDimKey(String[] rawDimKeys, int[] usedDims) {
            this(rawDimKeys);
            this.usedDimIndexs = usedDims;

            // pregenerate the key hashcode over the used dims
            pregenHashCode(usedDims);
        }

        // keeps the given array without copying it
        public AssisDimKey setRawDimKeys(String[] rawDimKeys) {
            // Does not recompute the key hash, so setUsedDimIndexs must follow if positions were
            // already set.
            this.rawDimKeys = rawDimKeys;
            preGenRawDimKeyHashCode();
            return this;
        }

        @Override
        public String toString() {
            return "AssisDimKey{" +
                    "rawDimKeyHashCodes=" + Arrays.toString(rawDimKeyHashCodes) +
                    ", rawDimKeys=" + Arrays.toString(rawDimKeys) +
                    ", usedDimIndexs=" + Arrays.toString(usedDimIndexs) +
                    ", _hashCodeCache=" + _hashCodeCache +
                    '}';
        }

        public String[] getRawDimKeys() {
            return rawDimKeys;
        }

        public int[] getUsedDimIndexs() {
            return usedDimIndexs;
        }

        // keeps the given array without copying it
        public AssisDimKey setUsedDimIndexs(int[] usedDimIndexs) {
            this.usedDimIndexs = usedDimIndexs;
            pregenHashCode(usedDimIndexs);
            return this;
        }

        /**
         * Same formula as List.hashCode over the selected values: positions [0, 2] give 31 * (31 *
         * 1 + h0) + h2, and an empty array gives 1. Each index must be below rawDimKeys.length.
         */
        protected void pregenHashCode(int[] usedDimIndexs) {
            this._hashCodeCache = 1;
            for (int setBitIndex : usedDimIndexs) {
                _hashCodeCache = 31 * _hashCodeCache + rawDimKeyHashCodes[setBitIndex];
            }
        }

        @Override
        public int hashCode(){
            return this._hashCodeCache;
        }

        @Override
        public boolean equals(Object targetDimKey) {
            if(!(targetDimKey instanceof AssisDimKey)){
                return false;
            }

            // Only the positions in this key's own usedDimIndexs are compared, plus the overall
            // length, so the receiver decides which positions count; foundMatchDimGroup aligns the
            // query key to the group's positions first, which makes both sides compare the same
            // set.
            String[] compareTarget = (((AssisDimKey) targetDimKey).rawDimKeys);

            if (compareTarget.length != this.rawDimKeys.length){
                return false;
            }

            for(int setBitIndex : this.usedDimIndexs){
                if(!this.rawDimKeys[setBitIndex].equals(compareTarget[setBitIndex])){
                    return false;
                }
            }
            return true;
        }
    }

    // endregion
}
