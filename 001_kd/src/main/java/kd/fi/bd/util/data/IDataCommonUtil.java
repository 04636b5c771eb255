/*
 * Static helpers that build small mutable maps and turn single values, lists of arrays and
 * collections into typed arrays. Arrays are created through java.lang.reflect.Array, so their
 * runtime component type matches the requested class. Elements are either cast or, in
 * convertCollectionToArrayEx, converted through the matching IDataValueUtil getter. Null or empty
 * input gives null from the collection converters, but an empty array from convertArrayElementType
 * and an empty list from the list converter.
 */
package kd.fi.bd.util.data;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 常用数据处理方法
 */
public class IDataCommonUtil {
    /**
     * 将单个key-value的键值对放入新的Map中返回
     * @param key
     * @param value
     * @param <K> 键值类型
     * @param <V> 值类型
     * @return
     */
    public static <K, V> Map<K, V> singleValueMap(K key, V value)  {
        // A new HashMap is built on each call, so callers may change the result. A null key or
        // value is stored as given.
        Map<K, V> resultMap = new HashMap<K, V>();
        resultMap.put(key, value);
        return resultMap;
    }
    /**
     * 将两个key-value的键值对放入到新的Map中返回
     *
     * @param key
     * @param value
     * @param key2
     * @param value2
     * @param <K> 键值类型
     * @param <V> 值类型
     * @return
     */
    public static <K , V> Map<K, V> twoValueMap(K key, V value, K key2, V value2) {
        Map<K, V> resultMap = new HashMap<K, V>();
        resultMap.put(key, value);
        // If key2 equals key, the second put overwrites the first and the map holds one entry with
        // value2.
        resultMap.put(key2, value2);
        return resultMap;
    }

    /**
     * 将三个key-value的键值对放入到新的Map中返回
     *
     * @param key
     * @param value
     * @param key2
     * @param value2
     * @param key3
     * @param value3
     * @param <K> 键值类型
     * @param <V> 值类型
     * @return
     */
    public static <K, V> Map<K, V> tripleValueMap(K key, V value, K key2, V value2, K key3, V value3) {
        Map<K, V> resultMap = new HashMap<K, V>();
        resultMap.put(key, value);
        resultMap.put(key2, value2);
        // Later puts win for equal keys. With key and key2 distinct and key3 equal to key, value3
        // replaces value and the map has two entries.
        resultMap.put(key3, value3);
        return resultMap;
    }

    /**
     * 将单个的泛型值转换为数组
     * @param value
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] singleValueToArray(Object value) {
        if (value == null) {
            return null;
        }
        // The array's component type is the exact runtime class of value, so an Integer gives an
        // Integer[] of length one. Storing a value of another class into it later throws
        // ArrayStoreException.
        T[] result = (T[]) Array.newInstance(value.getClass(), 1);
        result[0] = (T) value;
        return result;
    }

    /**
     * 将多参数的ListArray转换为单参数的ListArray指定取出序号的参数
     *
     * @param multipleValueList
     * @param valueIndex
     * @param defaultValueForNull
     * @param <T>
     * @return
     */
    public static <T> List<T> multipleValueListToSingleValueList(List<T[]> multipleValueList, int valueIndex, T defaultValueForNull) {
        // A negative index, or a null or empty list, gives a new empty list rather than null.
        if (multipleValueList == null || multipleValueList.isEmpty() || valueIndex < 0) {
            return new ArrayList<>(0);
        }
        List<T> resultList = new ArrayList<>(multipleValueList.size());
        for (T[] v : multipleValueList) {
            // The default replaces only a null row or a row too short for valueIndex; a null
            // stored at that index stays null. Example with index 1 and default d: rows [a, b],
            // [c] and null give [b, d, d].
            resultList.add(v == null || v.length <= valueIndex ? defaultValueForNull : v[valueIndex]);
        }
        return resultList;
    }

    /**
     * 将多参数的ListArray转换为单参数的ListArray指定取出序号的参数
     * 注意：默认使用List的第一个参数取值给构建的ListArray
     *
     * @param multipleValueList
     * @param <T>
     * @return
     */
    public static <T> List<T> multipleValueListToSingleValueList(List<T[]> multipleValueList) {
        // Takes the first element of each row, with null for rows that are null or empty.
        return multipleValueListToSingleValueList(multipleValueList, 0, null);
    }

    /**
     * 将多参数的ListArray转换为单参数的ListArray指定取出序号的参数
     * 注意：默认使用List的第一个参数取值给构建的ListArray
     *
     * @param multipleValueList
     * @param defaultValueForNull
     * @param <T>
     * @return
     */
    public static <T> List<T> multipleValueListToSingleValueList(List<T[]> multipleValueList, T defaultValueForNull) {
        return multipleValueListToSingleValueList(multipleValueList, 0, defaultValueForNull);
    }

    /**
     * 将序列中的元素合并多一个指定的数组类型数组中重新返回
     * @param sourceCollection
     * @param targetClassType 返回的数组类型
     * @param <T>
     * @return
     * @throws ClassCastException
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] convertCollectionToArray(List sourceCollection, Class<T> targetClassType) {
        // Null or empty input returns null, not an empty array.
        if (sourceCollection == null || sourceCollection.isEmpty()) {
            return null;
        }
        T[] result = (T[]) Array.newInstance(targetClassType, sourceCollection.size());
        int i = 0;
        for (Object obj : sourceCollection) {
            if (obj == null) {
                result[i++] = null;
            } else {
                // Class.cast throws ClassCastException for an element that is not a
                // targetClassType; nothing is converted.
                result[i++] = targetClassType.cast(obj);
            }
        }
        return result;
    }

    /**
     * 将集合中的元素复制到目标类型数组中返回
     * @param sourceCollection 源集合对象
     * @param targetClassType 目标范型类型
     * @param <T> 目标范型
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] convertCollectionToArrayEx(Collection sourceCollection, Class<T> targetClassType) {
        if (sourceCollection == null || sourceCollection.isEmpty()) {
            return null;
        }
        T[] result = (T[]) Array.newInstance(targetClassType, sourceCollection.size());
        int i = 0;
        // The converter is chosen by exact class name, so a class not named here, such as
        // java.sql.Timestamp, takes the default cast branch. Each case keeps nulls as null and
        // otherwise stores whatever the IDataValueUtil getter returns.
        switch (targetClassType.getName()) {
            case "java.lang.Long":
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        result[i++] = (T) IDataValueUtil.getLong(obj);
                    }
                }
                break;
            case "java.lang.Integer":
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        result[i++] = (T) IDataValueUtil.getInteger(obj);
                    }
                }
                break;
            case "java.lang.Byte":
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        result[i++] = (T) IDataValueUtil.getByte(obj);
                    }
                }
                break;
            case "java.lang.Short":
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        result[i++] = (T) IDataValueUtil.getShort(obj);
                    }
                }
                break;
            case "java.sql.Date":
            case "java.util.Date":
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        result[i++] = (T) IDataValueUtil.getDate(obj);
                    }
                }
                break;
            case "java.lang.Boolean":
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        result[i++] = (T) IDataValueUtil.getBoolean(obj);
                    }
                }
                break;
            case "java.lang.Float":
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        result[i++] = (T) IDataValueUtil.getFloat(obj);
                    }
                }
                break;
                case "java.lang.Double":
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        result[i++] = (T) IDataValueUtil.getDouble(obj);
                    }
                }
                break;
                case "java.math.BigDecimal":
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        result[i++] = (T) IDataValueUtil.getBigDecimal(obj);
                    }
                }
                break;
            default:
                for (Object obj : sourceCollection) {
                    if (obj == null) {
                        result[i++] = null;
                    } else {
                        // Unlisted types are cast as in convertCollectionToArray.
                        result[i++] = targetClassType.cast(obj);
                    }
                }
                break;
        }
        return result;
    }

    /**
     * 将Object类型的数组，转换为指定类型的范型数组
     *
     * @param sourceArray
     * @param targetClassType
     * @param <T>
     * @return
     */
    public static <T> T[] convertArrayElementType(Object[] sourceArray, Class<T> targetClassType) {
        if (sourceArray == null || sourceArray.length <= 0) {
            // Unlike convertCollectionToArray, null or empty input gives a zero-length array of
            // targetClassType.
            return (T[]) Array.newInstance(targetClassType, 0);
        }
        // Arrays.asList wraps sourceArray without copying, and each element is then cast.
        return convertCollectionToArray(Arrays.asList(sourceArray), targetClassType);
    }
}
