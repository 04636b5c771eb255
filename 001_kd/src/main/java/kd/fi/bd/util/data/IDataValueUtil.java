/*
 * Static helpers that turn loosely typed values (scalars, arrays, collections, iterators, strings
 * and fastjson JSON) into typed Java values, and that read, write and copy properties of platform
 * DynamicObject entities. Collections, arrays, iterators and single values all pass through
 * enumerateObject, and the list, array and concatenation helpers build on it. The index-based
 * getters read one slot of an Object[] row and hand it to a single-value converter, many of which
 * delegate to ObjectConverter. Date parsing and type detection share one static array of strict
 * SimpleDateFormat patterns, and each pattern is locked while it parses. Property copy mappings
 * are resolved from entity metadata once per group key and kept in a shared ConcurrentHashMap.
 */
package kd.fi.bd.util.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.fi.bd.consts.DataValueTypeEnum;
import kd.fi.bd.consts.IByteCodeEnum;
import kd.fi.bd.model.common.BasePropModel;
import kd.fi.bd.model.common.IJsonArraySerialization;
import kd.fi.bd.util.bean.IDataBeanUtil;

import org.apache.commons.beanutils.ConvertUtils;

public class IDataValueUtil {

    //region Basic Convert Utils
    /**
     * 将一个long型整数转换位8个byte元素的byte数组
     *
     * @param val long值
     * @return 长度为8的byte数组
     */
    public static byte[] longToBytes(long val) {
        byte[] result = new byte[8];
        int index = result.length - 1;

        // Fills the array from the last slot backwards, taking the low byte each time, so the
        // output is big-endian: 258 (0x0102) gives {0,0,0,0,0,0,1,2}, and -1 gives eight bytes of
        // 0xFF because the shift is arithmetic.
        while (index >= 0) {
            result[index] = (byte) (val & 255L);
            val >>= 8;
            --index;
        }

        return result;
    }

    /**
     * 使用8个byte构建一个long型整数
     */
    public static long longFromByteArray(byte[] bytes) {
        // Only the first eight bytes are read and any extra bytes are ignored; a shorter array
        // fails with IllegalArgumentException from Preconditions, and a null array fails with
        // NullPointerException.
        Preconditions.checkArgument(bytes.length >= 8, "array too small: %s < %s", new Object[]{Integer.valueOf(bytes.length), Integer.valueOf(8)});
        long bVal = longFromBytes(bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7]);
        return bVal;
    }

    /**
     * 将指定的八个字节的数据转成long值
     *
     * @return long型整数
     */
    public static long longFromBytes(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8) {
        // Masking each byte with 0xff before shifting stops sign extension: byte -1 widens to a
        // long with every bit set, and the mask reduces it to 255. Without the mask the higher
        // bytes would be overwritten. This is the inverse of longToBytes.
        return (((long) b1 & 0xffL) << 56) | (((long) b2 & 0xffL) << 48) | (((long) b3 & 0xffL) << 40) | (((long) b4 & 0xffL) << 32) | (((long) b5 & 0xffL) << 24) | (((long) b6 & 0xffL) << 16) | (((long) b7 & 0xffL) << 8) | (((long) b8 & 0xffL));
    }

    /**
     * 将一个int整数转成byte数组
     */
    public static byte[] intToBytes(int val) {
        byte[] result = new byte[4];
        int index = result.length - 1;

        // Same big-endian layout as longToBytes, using four bytes: 0x01020304 becomes {1,2,3,4}.
        while (index >= 0) {
            result[index] = (byte) (int) ((long) val & 255L);
            val >>= 8;
            --index;
        }

        return result;
    }

    public static int intFromByteArray(byte[] bytes) {
        // Reads only bytes 0 to 3 and rejects arrays shorter than four with
        // IllegalArgumentException.
        Preconditions.checkArgument(bytes.length >= 4, "array too small: %s < %s", new Object[]{Integer.valueOf(bytes.length), Integer.valueOf(4)});
        int bVal = intFromBytes(bytes[0], bytes[1], bytes[2], bytes[3]);
        return bVal;
    }

    public static int intFromBytes(byte b1, byte b2, byte b3, byte b4) {
        // Each byte is masked to 0..255 so a negative byte cannot spread its sign bits. The top
        // bit of b1 becomes the sign bit of the result, so {0x80,0,0,0} gives Integer.MIN_VALUE.
        return (b1 & 255) << 24 | (b2 & 255) << 16 | (b3 & 255) << 8 | b4 & 255;
    }

    /**
     * Calls the consumer once per element along with a running zero-based index. A plain object
     * counts as one element at index 0, and a null source or a null consumer does nothing. The
     * shape is chosen by getObjectEnumType.
     */
    public static void enumerateObject(Object src, BiConsumer<Integer, Object> consumer) {
        if (src == null || consumer == null)
            return;
        int i = 0;
        switch (getObjectEnumType(src)) {
            case 0:
                consumer.accept(0, src);
                break;
            case 1:
                for (Object v : (Collection<?>)src)
                    consumer.accept(i++, v);
                break;
            case 2:
                // Reflection handles primitive arrays as well: Array.get boxes each element, so an
                // int[] delivers Integer values.
                for (int length = Array.getLength(src); i < length; i++)
                    consumer.accept(i, Array.get(src, i));
                break;
            case 3:
                // The iterator is used up by this walk and cannot be enumerated again afterwards.
                for (Iterator<?> it = (Iterator<?>)src; it.hasNext(); i++)
                    consumer.accept(i, it.next());
                break;
            default:
                throw new IllegalArgumentException("Support Object Enum Type: " + getObjectEnumType(src));
        }
    }

    /**
     * The order of the checks matters. Returns -1 for null, 1 for any Collection, 2 for any array
     * and 3 for an Iterator, so an object that is both a Collection and an Iterator counts as a
     * Collection. A Map is not a Collection, so it gets 0 and is treated as a single element.
     */
    public static int getObjectEnumType(Object src) {
        if (src == null)
            return -1;
        if (src instanceof Collection)
            return 1;
        if (src.getClass().isArray())
            return 2;
        if (src instanceof Iterator)
            return 3;
        return 0;
    }

    /**
     * A null source gives the shared immutable empty list, while every other input gives a new
     * LinkedList, so callers must not add to the result in the null case.
     */
    public static List<Object> enumerateObjectToList(Object srcValue) {
        if (srcValue == null)
            return Collections.emptyList();
        List<Object> result = new LinkedList<>();
        enumerateObject(srcValue, (i, v) -> result.add(v));
        return result;
    }

    /**
     * When no convertor is given, each element is cast without a check, so a wrong element type
     * only fails later when the caller uses it as T.
     */
    public static <T> List<T> enumerateObjectToList(Object srcValue, Function<Object, T> convertor) {
        if (srcValue == null)
            return Collections.emptyList();
        List<T> result = new LinkedList<>();
        if (convertor != null) {
            enumerateObject(srcValue, (i, v) -> result.add(convertor.apply(v)));
        } else {
            enumerateObject(srcValue, (i, v) -> result.add((T)v));
        }
        return result;
    }

    /**
     * The zero-length array of outputClass only fixes the runtime element type. An element that
     * cannot be stored in that type makes toArray throw ArrayStoreException.
     */
    public static <T> T[] enumerateObjectToArray(Object srcValue, Class<T> outputClass, Function<Object, T> convertor) {
        return enumerateObjectToList(srcValue, convertor).toArray((T[])Array.newInstance(outputClass, 0));
    }

    public static <T> T[] enumerateObjectToArray(Object srcValue, Class<T> outputClass) {
        return enumerateObjectToList(srcValue, (Function<Object, T>)null).toArray((T[])Array.newInstance(outputClass, 0));
    }

    /**
     * Flattens its arguments by one level. Arrays, collections and iterators are expanded, while
     * other arguments are appended as they are. Null arguments are skipped, but null elements
     * inside a collection are kept. For example, (1, new int[]{2,3}, null) gives [1,2,3].
     */
    public static Object[] concatToArray(Object... params) {
        if (params == null || params.length <= 0)
            return new Object[0];
        List<Object> result = new LinkedList<>();
        for (Object obj : params)
            if (obj != null)
                enumerateObject(obj, (i, v) -> result.add(v));
        return result.toArray();
    }

    /**
     * A null element is replaced by defaultValue, so [1,null,3] with default 0 gives {1,0,3}. A
     * null or empty collection gives an empty array.
     */
    public static int[] convertIntListToArray(Collection<Integer> srcList, int defaultValue) {
        if (srcList == null || srcList.isEmpty())
            return new int[0];
        int[] result = new int[srcList.size()];
        int i = 0;
        for (Integer v : srcList)
            result[i++] = (v != null) ? v.intValue() : defaultValue;
        return result;
    }

    /**
     * Same rule as convertIntListToArray, applied to long values.
     */
    public static long[] convertLongListToArray(Collection<Long> srcList, long defaultValue) {
        if (srcList == null || srcList.isEmpty())
            return new long[0];
        long[] result = new long[srcList.size()];
        int i = 0;
        for (Long v : srcList)
            result[i++] = (v != null) ? v.longValue() : defaultValue;
        return result;
    }

    public static Class<?> getBaseDataTypeClass(String dataType) {
        if (dataType == null)
            return null;
        // The lookup ignores case and uses the English locale, so results do not depend on the
        // JVM's default locale. Both "float" and "double" map to Double, a null name gives null,
        // and any other name throws IllegalArgumentException.
        switch (dataType.toLowerCase(Locale.ENGLISH)) {
            case "string":
                return String.class;
            case "long":
                return Long.class;
            case "int":
            case "integer":
                return Integer.class;
            case "date":
                return Date.class;
            case "float":
            case "double":
                return Double.class;
            case "bigdecimal":
                return BigDecimal.class;
            case "biginteger":
                return BigInteger.class;
            case "character":
                return Character.class;
            case "boolean":
                return Boolean.class;
            case "char":
                return Character.class;
        }
        throw new IllegalArgumentException("Not Support Class Type:" + dataType);
    }

    /**
     * Joins the values with the delimiter. A null value is either skipped or written as
     * defaultValue. When defaultValue equals the delimiter, no extra delimiter is placed around it
     * and the next value also gets none: with delimiter "," and default ",", the values a, null, b
     * give "a,b" and not "a,,,b".
     */
    public static String iteratorToString(Iterator<?> sourceIterator, String delimiter, String defaultValue, boolean skipNullValue) {
        if (sourceIterator == null)
            return defaultValue;
        StringBuilder builder = new StringBuilder();
        // The delimiter must not be null, because equals is called on it even when the iterator is
        // empty.
        boolean defaultSameAsDelimiter = delimiter.equals(defaultValue), lastValueIsDelimiter = false;
        Object val;
        while (sourceIterator.hasNext()) {
            if ((val = sourceIterator.next()) != null) {
                // The builder-length check also means that leading empty-string values do not
                // start the delimiter run.
                if (builder.length() > 0 && !lastValueIsDelimiter)
                    builder.append(delimiter);
                builder.append(val);
                lastValueIsDelimiter = false;
                continue;
            }
            if (!skipNullValue) {
                if (builder.length() > 0 && !defaultSameAsDelimiter)
                    builder.append(delimiter);
                builder.append(defaultValue);
                lastValueIsDelimiter = defaultSameAsDelimiter;
            }
        }
        return builder.toString();
    }

    public static String iteratorToString(Iterator<?> sourceIterator, String delimiter) {
        // Null values are skipped, so the null default is never written.
        return iteratorToString(sourceIterator, delimiter, null, true);
    }

    /**
     * Returns null rather than "" for a null or empty array. When nulls are not skipped they are
     * written as "null": [a,null,b] gives "a,b" when skipping and "a,null,b" otherwise. An array
     * holding only nulls gives "" when skipping.
     */
    public static String arrayToString(Object[] array, char delimiter, boolean skipNullValue) {
        if (array == null)
            return null;
        int iMax = array.length - 1;
        if (iMax == -1)
            return null;
        StringBuilder builder = new StringBuilder();
        boolean appended = false;
        for (int i = 0; i <= iMax; i++) {
            if (array[i] != null || !skipNullValue) {
                if (appended)
                    builder.append(delimiter);
                builder.append(array[i]);
                appended = true;
            }
        }
        return builder.toString();
    }

    public static String arrayToString(Object[] array) {
        return arrayToString(array, ',', true);
    }

    public static boolean isSpliterChar(String srcText, int pos) {
        // A position before the start or after the end counts as a separator, so a match that ends
        // at the end of the text still qualifies in replaceIgnoreCase.
        if (pos < 0 || pos >= srcText.length())
            return true;
        char check = srcText.charAt(pos);
        switch (check) {
            case ' ':
            case '\'':
            case '"':
            case '*':
            case '-':
            case '+':
            case ',':
            case '/':
            case ';':
            case '{':
            case '[':
            case ']':
            case '(':
            case ')':
                return true;
        }
        return false;
    }

    /**
     * Matches are found in a lower-cased copy of the text, and replaceValue is written into the
     * original text. A match is replaced only when the character right after it is a separator or
     * the end of the text; the character before the match is not checked. For example, replacing
     * "id" with "fid" in "ID, idx" replaces the first match (followed by ',') and keeps "idx",
     * giving "fid, idx".
     */
    public static String replaceIgnoreCase(String srcText, String lookupValue, String replaceValue) {
        if (srcText == null || lookupValue == null || replaceValue == null)
            return srcText;
        int lookupKeyLength = lookupValue.length(), lookupIndex = 0, startIndex = 0;
        lookupValue = lookupValue.toLowerCase();
        String lookText = srcText.toLowerCase();
        StringBuilder result = new StringBuilder();
        while ((lookupIndex = lookText.indexOf(lookupValue, lookupIndex)) >= 0) {
            if (isSpliterChar(srcText, lookupIndex + lookupKeyLength) &&
                    startIndex <= lookupIndex) {
                result.append(srcText.substring(startIndex, lookupIndex)).append(replaceValue);
                startIndex = lookupIndex + lookupKeyLength;
            }
            // The search resumes after the full match length whether or not the match was
            // replaced, so overlapping matches are never considered: "aa" in "aaa" is found only
            // at 0.
            lookupIndex += lookupKeyLength;
        }
        // Adds the unchanged text that follows the last replacement.
        if (startIndex < srcText.length())
            result.append(srcText.substring(startIndex));
        return result.toString();
    }
    //endregion

    //region DynamicObject Process

    public static IDataEntityProperty getDataEntityProperty(DynamicObject sourceDyn, String propertyName) {
        // Looks the property up by name in the entity type's property collection. A null sourceDyn
        // throws NullPointerException.
        return (IDataEntityProperty) sourceDyn.getDataEntityType().getProperties().get(propertyName);
    }

    /**
     * An unknown property gives null instead of an error. Otherwise the raw value read through
     * getValueFast is converted to clazzType by ObjectConverter.
     */
    public static <T> T getDynPropValue(DynamicObject sourceDyn, String propertyName, Class<T> clazzType) {
        IDataEntityProperty prop = getDataEntityProperty(sourceDyn, propertyName);
        if (prop == null)
            return null;
        return (T) ObjectConverter.convert(prop.getValueFast(sourceDyn), clazzType, false);
    }

    public static Object getDynPropValue(DynamicObject sourceDyn, String propertyName) {
        IDataEntityProperty prop = getDataEntityProperty(sourceDyn, propertyName);
        if (prop == null)
            return null;
        return prop.getValueFast(sourceDyn);
    }

    public static BasePropModel getBasePropModel(DynamicObject sourceDynamicObject, String propertyName) {
        return getBasePropObject(sourceDynamicObject, propertyName, BasePropModel.class);
    }

    /**
     * Reads a reference property as a DynamicObject and wraps it by calling targetClass's
     * constructor that takes a DynamicObject, which IDataBeanUtil.getConstructor locates. A null
     * source or an empty property value gives null. Any reflection or constructor failure is
     * rethrown as a KDException whose error code carries the exception message.
     */
    public static <T> T getBasePropObject(DynamicObject sourceDynamicObject, String propertyName, Class<T> targetClass) {
        if (sourceDynamicObject == null)
            return null;
        DynamicObject dynBuf = getDynPropValue(sourceDynamicObject, propertyName, DynamicObject.class);
        if (dynBuf != null) {
            try {
                return IDataBeanUtil.getConstructor(targetClass, DynamicObject.class).newInstance(dynBuf);
            } catch (Exception ex) {
                throw new KDException(ex, new kd.bos.exception.ErrorCode(null, ex.getMessage()), new Object[0]);
            }
        } else {
            return null;
        }
    }

    /**
     * Needs an accessible no-argument constructor. Any exception, including one thrown by the
     * constructor itself, is wrapped in KDException.
     */
    public static final <T> T getClassNewInstance(Class<T> targetClass) {
        try {
            return targetClass.newInstance();
        } catch (Exception e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode(null, e.getMessage()), new Object[0]);
        }
    }

    public static <T> Class getEntityPropValueDataType(IDataEntityProperty entityProp) {
        Class dataTypeClass = entityProp.getPropertyType();
        return dataTypeClass;
    }

    /**
     * Normalises the value to the property's declared type before storing it. Since newValue has
     * the static type Object, the getDate(Object) overload is used, which accepts Long
     * milliseconds, Date, or text. A boolean property never receives null, because getBoolean
     * turns null into FALSE. Other types are stored unchanged.
     */
    public static void setEntityPropValue(IDataEntityProperty entityProp, DynamicObject dataEntity, Object newValue) {
        Class dataTypeClass = entityProp.getPropertyType();
        if (Date.class.isAssignableFrom(dataTypeClass)) {
            newValue = IDataValueUtil.getDate(newValue);
        } else if (Boolean.class.isAssignableFrom(dataTypeClass) || boolean.class.isAssignableFrom(dataTypeClass)) {
            newValue = IDataValueUtil.getBoolean(newValue);
        }

        entityProp.setValueFast(dataEntity, newValue);
    }
    //endregion

    //region Common Data Common Process Utils
    public static Long dumpDateValue(Date srcDate) {
        // Gives epoch milliseconds and passes null through.
        return (srcDate != null) ? srcDate.getTime() : null;
    }

    public static Byte getByteCodeEnumCode(IByteCodeEnum<?> val) {
        return (val == null) ? null : val.getCode();
    }

    public static String getByteCodeEnumCodeString(IByteCodeEnum<?> val) {
        return (val == null) ? null : val.getCodeString();
    }

    /**
     * Performs no parsing: anything that is not already a JSONObject is rejected, including JSON
     * text, which toJSONArray would accept.
     */
    public static JSONObject toJSONObject(Object source) {
        if (source == null)
            return null;
        if (source instanceof JSONObject)
            return (JSONObject) source;
        throw new IllegalArgumentException(String.format("Expect JSONObject, but accutal=%s", source.getClass().getName()));
    }

    /**
     * A string that IDataJsonUtil recognises as JSON is parsed and sent through this method again,
     * so parsed object text yields the array stored under "v". A JSONObject likewise yields its
     * "v" array. Any other string, and any other type, throws IllegalArgumentException.
     */
    public static JSONArray toJSONArray(Object source) {
        if (source == null)
            return null;
        if (source instanceof String) {
            String jsonStr = source.toString();
            if (IDataJsonUtil.isJSonFormat(jsonStr)) {
                return toJSONArray(IDataJsonUtil.parseObject(jsonStr));
            }
        } else if (source instanceof JSONArray) {
            return (JSONArray) source;
        } else if (source instanceof JSONObject) {
            return ((JSONObject) source).getJSONArray("v");
        }
        throw new IllegalArgumentException(String.format("Expect JSONObject or JSONArray, but accutal[Class=%s]=%s",
                source.getClass().getName(), source));
    }

    /**
     * A source that is already of the target type is returned as it is. A JSON array, or the "v"
     * array of a JSON object, is passed to the target's JSONArray constructor. Any other source
     * throws.
     */
    public static <T> T toBasePropObject(Object source, Class<T> targetClassType) {
        if (source == null)
            return null;
        if (targetClassType.isAssignableFrom(source.getClass()))
            return targetClassType.cast(source);
        if (source instanceof JSONArray) {
            return jsonArrayToObject((JSONArray) source, targetClassType);
        } else if (source instanceof JSONObject) {
            return jsonArrayToObject(((JSONObject) source).getJSONArray("v"), targetClassType);
        }
        throw new IllegalArgumentException(String.format("Expect JSONObject or JSONArray, but accutal=%s", source.getClass().getName()));
    }

    /**
     * Builds the target through its public-facing JSONArray constructor, found with
     * IDataBeanUtil.getConstructor. Failures are wrapped in KDException.
     */
    public static <T> T jsonArrayToObject(JSONArray sourceValue, Class<T> targetClassType) {
        if (sourceValue == null)
            return null;
        try {
            return IDataBeanUtil.getConstructor(targetClassType, JSONArray.class).newInstance(sourceValue);
        } catch (Exception ex) {
            throw new KDException(ex, new kd.bos.exception.ErrorCode(null, ex.getMessage()), new Object[0]);
        }
    }

    /**
     * A null or empty array returns false and leaves the target untouched. Otherwise the elements
     * are copied into a new Object[] that is passed to setV.
     */
    public static boolean parseFromJSONArray(JSONArray jsonArray, IJsonArraySerialization target) {
        if (target == null || jsonArray == null || jsonArray.isEmpty())
            return false;
        target.setV(jsonArray.toArray());
        return true;
    }

    public static Object getObject(Object[] values, int index) {
        // Bounds-safe: a null array or an index out of range gives null. The getters built on this
        // method share that behaviour, whereas getJSONArray, getBasePropObject and the array
        // getters below index directly and throw ArrayIndexOutOfBoundsException.
        return (values == null || index < 0 || index >= values.length) ? null : values[index];
    }

    public static BasePropModel getBasePropModel(Object[] objectArray, int index) {
        return getBasePropObject(objectArray, index, BasePropModel.class);
    }

    public static JSONArray getJSONArray(Object[] objectArray, int index) {
        return toJSONArray(objectArray[index]);
    }

    public static JSONObject getJSONObject(Object[] objectArray, int index) {
        return toJSONObject(objectArray[index]);
    }

    public static <T> T getBasePropObject(Object[] objectArray, int index, Class<T> targetClassType) {
        return toBasePropObject(objectArray[index], targetClassType);
    }

    public static <T> T[] getArrayObject(Object[] objectArray, int index, Class<T> targetClassType) {
        return parseArrayObject(objectArray[index], targetClassType);
    }

    /**
     * Every element must be an instance of targetClassType, or toArray throws ArrayStoreException;
     * for example a string inside an array read as Number fails this way.
     */
    public static <T> T[] parseArrayObject(Object sourceObject, Class<T> targetClassType) {
        JSONArray targetJsonArray = toJSONArray(sourceObject);
        if (targetJsonArray == null)
            return null;
        return (T[])targetJsonArray.toArray((T[]) Array.newInstance(targetClassType, 0));
    }

    public static <T> T[][] getArraysObject(Object[] objectArray, int index, Class<T> targetClassType) {
        return parseArraysObject(objectArray[index], targetClassType);
    }

    /**
     * Reads an array of arrays. Null rows are dropped rather than kept as null entries, so
     * [[1,2],null,[3]] gives two rows and the later row indexes shift down by one.
     */
    public static <T> T[][] parseArraysObject(Object sourceObject, Class<T> targetClassType) {
        JSONArray targetJsonArray = toJSONArray(sourceObject);
        if (targetJsonArray == null)
            return null;
        int size;
        List<T[]> resultList = new ArrayList<>(size = targetJsonArray.size());
        T[] templateClass = (T[]) Array.newInstance(targetClassType, 0);
        for (int i = 0; i < size; i++) {
            JSONArray subArrayBuf;
            if ((subArrayBuf = targetJsonArray.getJSONArray(i)) != null)
                resultList.add((T[])subArrayBuf.toArray(templateClass));
        }
        // templateClass.getClass() is the T[] class, so the outer array is created as T[][] and
        // not Object[][].
        return (T[][]) resultList.toArray((T[][]) Array.newInstance(templateClass.getClass(), 0));
    }

    public static Map<String, Object> parseMap(JSONObject sourceObject) {
        // Always returns a new mutable LinkedHashMap, which is empty for null input. Its key order
        // follows the JSONObject's iteration order.
        return (sourceObject == null) ? new LinkedHashMap<>(0) : new LinkedHashMap<>(sourceObject);
    }

    public static Map<String, Object> parseMap(Object[] objectArray, int index) {
        return parseMap(getJSONObject(objectArray, index));
    }

    public static int[] getIntArray(Object[] objectArray, int index) {
        return getIntArray(objectArray[index]);
    }

    /**
     * Elements must be Numbers. A null element stays 0, and intValue truncates fractions and wraps
     * values outside the int range, so [1.9, null, 3] gives {1,0,3}.
     */
    public static int[] getIntArray(Object object) {
        Number[] arrayBuf = parseArrayObject(object, Number.class);
        if (arrayBuf == null)
            return null;
        int[] result = new int[arrayBuf.length];
        if (result.length > 0)
            for (int i = 0; i < arrayBuf.length; i++)
                if (arrayBuf[i] != null)
                    result[i] = arrayBuf[i].intValue();
        return result;
    }

    /**
     * Same as getIntArray but uses longValue, so a null element becomes 0L.
     */
    public static long[] getLongArray(Object object) {
        Number[] arrayBuf = parseArrayObject(object, Number.class);
        if (arrayBuf == null)
            return null;
        long[] result = new long[arrayBuf.length];
        if (result.length > 0)
            for (int i = 0; i < arrayBuf.length; i++)
                if (arrayBuf[i] != null)
                    result[i] = arrayBuf[i].longValue();
        return result;
    }

    /**
     * Boxed form: a null element stays null instead of becoming 0, so [1, null] gives {1L, null}.
     */
    public static Long[] getLongArrayEx(Object object) {
        Number[] arrayBuf = parseArrayObject(object, Number.class);
        if (arrayBuf == null)
            return null;
        Long[] result = new Long[arrayBuf.length];
        if (result.length > 0)
            for (int i = 0; i < arrayBuf.length; i++)
                if (arrayBuf[i] != null)
                    result[i] = arrayBuf[i].longValue();
        return result;
    }

    public static Long[] getLongArrayEx(Object[] values, int index) {
        return getLongArrayEx(values[index]);
    }

    public static long[] getLongArray(Object[] values, int index) {
        return getLongArray(values[index]);
    }

    public static Boolean getBoolean(Object[] values, int index) {
        return getBoolean(getObject(values, index));
    }

    /**
     * A Number is narrowed with byteValue and wraps, so 300 becomes 44. Any other value is parsed
     * as text by Byte.valueOf, which throws NumberFormatException for non-numeric text or values
     * outside -128..127.
     */
    public static Byte getByte(Object[] values, int index) {
        Object value = getObject(values, index);
        if (value == null)
            return null;
        if (value instanceof Number)
            return Byte.valueOf(((Number) value).byteValue());
        return Byte.valueOf(value.toString());
    }

    public static String getString(Object[] values, int index, boolean trim) {
        Object value = getObject(values, index);
        if (value == null)
            return null;
        // Trimming applies to the String.valueOf form, so a non-string value is first turned into
        // text and then trimmed.
        return (trim) ? String.valueOf(value).trim() : String.valueOf(value);
    }

    public static String getString(Object[] values, int index) {
        return getString(values, index, false);
    }

    public static String getString(Object value) {
        return getString(value, false);
    }

    public static String getString(Object value, boolean trim) {
        if (value == null)
            return null;
        return (trim) ? String.valueOf(value).trim() : String.valueOf(value);
    }

    public static Date getDate(Object[] values, int index) {
        return getDate(getObject(values, index));
    }

    /**
     * Long is read as epoch milliseconds and Date goes through ObjectConverter. Text is read
     * either as milliseconds or by the shared patterns. Any other type, such as Integer, gives
     * null, as does text that no rule accepts.
     */
    public static Date getDate(Object value) {
        if (value == null)
            return null;
        if (value instanceof Long)
            return new Date(((Long) value).longValue());
        else if (value instanceof Date)
            return (Date) ObjectConverter.convert(value, Date.class, false);
        else if (value instanceof String) {
            String srcBuf = (String) value;
            // Without date separators the text is taken as epoch milliseconds
            if (!srcBuf.contains("/") && !srcBuf.contains("-") && !srcBuf.contains(".")) {
                try {
                    // Text without any separator that is not a valid long, such as "abc", gives
                    // null here and never reaches the date patterns. The text "123" gives the Date
                    // at 123 ms after the epoch.
                    return new Date(Long.parseLong((String) value));
                } catch (Exception ignored) {
                    return null;
                }
            }
            // The first format that parses wins. "01/02/2020" does not fit yyyy/MM/dd and is then
            // read as MM/dd/yyyy, which is January 2, never as dd/MM/yyyy. The patterns parse
            // strictly.
            for (SimpleDateFormat formatter : dateFormats) {
                try {
                    // A parse failure is swallowed so that the next pattern is tried.
                    // DateFormat.parse(String) does not require the whole text to be consumed, so
                    // trailing characters after a valid date are ignored.
                    synchronized (formatter) {
                        return formatter.parse(srcBuf);
                    }
                } catch (Exception ignore) {

                }
            }
        }

        return null;
    }

    /**
     * These typed getters use getObject, so a missing slot gives null instead of an exception.
     */
    public static Integer getInteger(Object[] values, int index) {
        return getInteger(getObject(values, index));
    }

    public static Short getShort(Object[] values, int index) {
        return getShort(getObject(values, index));
    }

    public static Long getLong(Object[] values, int index) {
        return getLong(getObject(values, index));
    }

    public static Double getDouble(Object[] values, int index) {
        return getDouble(getObject(values, index));
    }

    public static Float getFloat(Object[] values, int index) {
        return getFloat(getObject(values, index));
    }

    /**
     * Date uses getDate(Object), and String uses String.valueOf, so null becomes "null". Double
     * and Int parse the text form and throw NumberFormatException on bad text, including null.
     * Every other enum value, such as Bool, reaches the default branch and throws
     * IllegalArgumentException.
     */
    public static <T> T convertValue(DataValueTypeEnum dataValueType, Object source) {
        T converted = null;
        switch (dataValueType) {
            case Date:
                converted = (T) getDate(source);
                break;
            case BaseProp:
                BasePropModel baseProp = null;
                // The text is treated as a base-property model only when IDataJsonUtil accepts it
                // as JSON with key "v". A string is parsed first, and a JSON value is converted
                // directly.
                if (IDataJsonUtil.isJSonFormat(String.valueOf(source), "v") &&
                        (baseProp = toBasePropObject(source instanceof String ?
                                IDataJsonUtil.parseObject((String) source) : source, BasePropModel.class)) != null)
                    converted = (T) baseProp;
                // Without a model, the value is read as a numeric id, so 100 gives Long 100, and
                // non-numeric text throws NumberFormatException.
                if (baseProp == null)
                    converted = (T) Long.valueOf(String.valueOf(source));
                break;
            case Double:
                converted = (T) Double.valueOf(String.valueOf(source));
                break;
            case Int:
                converted = (T) Integer.valueOf(String.valueOf(source));
                break;
            case String:
                converted = (T) String.valueOf(source);
                break;
            default:
                throw new IllegalArgumentException(String.format("Not Support DataValueType:%s, Object=%s", dataValueType, source.toString()));
        }
        return converted;
    }

    public static Long getLong(Object value) {
        return (value == null) ? null : (Long) ObjectConverter.convert(value, Long.class, false);
    }

    /**
     * Converts the elements to a Long[] with commons-beanutils ConvertUtils. The result type is
     * fixed at Long[], and a null array gives null.
     */
    public static Long[] parseObjectArray(Object[] value, Class targetClassType) {
        return (value == null) ? null :
                (Long[]) ConvertUtils.convert(value, Long[].class);
    }

    public static Double getDouble(Object value) {
        return (value == null) ? null : (Double) ObjectConverter.convert(value, Double.class, false);
    }

    /**
     * Never returns null. The text form is compared with the true spellings regardless of case,
     * and everything else, including null, gives FALSE: "Yes" gives TRUE and "2" gives FALSE.
     */
    public static Boolean getBoolean(Object value) {
        if (value != null)
            switch (String.valueOf(value).toLowerCase(Locale.ENGLISH)) {
                case "t":
                case "y":
                case "1":
                case "true":
                case "yes":
                    return Boolean.TRUE;
            }
        return Boolean.FALSE;
    }

    public static BigDecimal getBigDecimal(Object value) {
        return (value == null) ? null : (BigDecimal) ObjectConverter.convert(value, BigDecimal.class, false);
    }

    public static Byte getByte(Object value) {
        return (value == null) ? null : (Byte) ObjectConverter.convert(value, Byte.class, false);
    }

    public static LocaleString getLocaleString(Object value) {
        return (value == null) ? null : (LocaleString) ObjectConverter.convert(value, LocaleString.class, false);
    }

    public static Float getFloat(Object value) {
        return (value == null) ? null : (Float) ObjectConverter.convert(value, Float.class, false);
    }

    public static Short getShort(Object value) {
        return (value == null) ? null : (Short) ObjectConverter.convert(value, Short.class, false);
    }

    public static Integer getInteger(Object value) {
        return (value == null) ? null : (Integer) ObjectConverter.convert(value, Integer.class, false);
    }

    /**
     * Picks the narrowest type for text that parseObjectDataType has already reduced to digits.
     * "123" gives Integer. "0123" gives BigDecimal, because Integer.valueOf(...).toString() yields
     * "123", which differs from the text. "9999999999" gives Long, a 20-digit number gives
     * BigInteger, and any text containing E gives BigDecimal.
     */
    private static Class getIntegerNumberType(String srcValue) {
        if (srcValue.toUpperCase().contains("E"))
            return BigDecimal.class;
        // For the fraction part, which arrives as "0." plus digits, the total length decides the
        // type: "0.5" gives Double and "0.12345678" (ten characters) gives BigDecimal.
        if (srcValue.contains(".")) {
            return (srcValue.length() > 9) ? BigDecimal.class : Double.class;
        }
        int len;
        BigInteger temp;
        // The length test runs first, so text longer than 19 characters is treated as BigInteger
        // without being parsed. Otherwise the value is parsed and compared with the long range.
        // Non-numeric text makes new BigInteger throw NumberFormatException.
        if ((len = srcValue.length()) > 19 ||
                (temp = new BigInteger(srcValue)).compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0 ||
                temp.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0)
            return BigInteger.class;
        if (len <= 10 &&
                Long.parseLong(srcValue) <= 2147483647L && Long.parseLong(srcValue) >= -2147483648L) {
            if (srcValue.equals(Integer.valueOf(srcValue).toString()))
                return Integer.class;
            return BigDecimal.class;
        }
        return Long.class;
    }

    /**
     * The order of this array decides ambiguous text: year-first patterns come before month-first
     * patterns, which come before day-first patterns. The array is static and shared, and the
     * pattern-only constructor uses the JVM's default locale and time zone.
     */
    final static SimpleDateFormat[] dateFormats = new SimpleDateFormat[]{
            new SimpleDateFormat("yyyy/MM/dd"),
            new SimpleDateFormat("yyyy-MM-dd"),
            new SimpleDateFormat("yyyy.MM.dd"),
            new SimpleDateFormat("MM/dd/yyyy"),
            new SimpleDateFormat("MM-dd-yyyy"),
            new SimpleDateFormat("MM.dd.yyyy"),
            new SimpleDateFormat("dd/MM/yyyy"),
            new SimpleDateFormat("dd-MM-yyyy"),
            new SimpleDateFormat("dd.MM.yyyy")
    };

    static {
        // With lenient parsing off, an impossible field such as month 13 is rejected and the next
        // pattern is tried, instead of rolling over into a different date.
        for (SimpleDateFormat formatter : dateFormats)
            formatter.setLenient(false);
    }

    /**
     * Answers whether the value is any recognised true or false spelling, ignoring case, and never
     * whether it is true: "no" and "0" both give TRUE. Null and unknown text give FALSE.
     */
    public static Boolean isBooleanValue(Object value) {
        if (value != null)
            switch (String.valueOf(value).toLowerCase(Locale.ENGLISH)) {
                case "t":
                case "y":
                case "1":
                case "true":
                case "yes":
                case "n":
                case "no":
                case "f":
                case "false":
                case "0":
                    return Boolean.TRUE;
            }
        return Boolean.FALSE;
    }

    // Support
    // Boolean , String, Integer,Short,Long, Float , Double, BigDecimal, Date
    public static Class parseObjectDataType(Object srcObject) {
        if (srcObject == null) {
            return String.class;
        }
        if (srcObject instanceof String) {
            String srcBuf = ((String) srcObject).trim();
            if (srcBuf.length() <= 0) {
                return String.class;
            }
            try {
                srcBuf = srcBuf.replaceAll(",", "");
                if (srcBuf.length() <= 0) {
                    return String.class;
                }
                // The result is discarded. The call only serves to send text that ObjectConverter
                // cannot convert into the catch branch, where date and boolean detection are
                // tried.
                getBigDecimal(srcBuf);
                // split drops trailing empty parts, so "5." gives one part and is classed as
                // Integer, while "1e5" also has one part and is classed as BigDecimal.
                String[] vals = srcBuf.split("\\.");
                switch (vals.length) {
                    case 1:
                        return getIntegerNumberType(vals[0]);
                    case 2:
                        Class high = getIntegerNumberType(vals[0]);
                        Class low = getIntegerNumberType("0." + vals[1]);
                        // Any BigInteger or BigDecimal on either side of the point widens the
                        // whole value to BigDecimal; otherwise it is Double.
                        if (BigInteger.class.isAssignableFrom(high) ||
                                BigInteger.class.isAssignableFrom(low) ||
                                BigDecimal.class.isAssignableFrom(high) ||
                                BigDecimal.class.isAssignableFrom(low))
                            return BigDecimal.class;
                        return Double.class;
                    default:
                        return String.class;
                }
            } catch (Exception ex) {
                // As in getDate(Object), date patterns are tried only when the text contains a
                // separator, and the first pattern that parses decides the result.
                if (srcBuf.contains("/") || srcBuf.contains("-") || srcBuf.contains(".")) {
                    for (SimpleDateFormat formatter : dateFormats) {
                        try {
                            synchronized (formatter) {
                                formatter.parse(srcBuf);
                            }
                            return Date.class;
                        } catch (Exception ignore) {
                        }
                    }
                }
                // Boolean spellings are checked only after the numeric branch has thrown, so this
                // is also where the letter spellings such as "yes" or "f" are recognised.
                if (isBooleanValue(srcBuf).booleanValue()) {
                    return Boolean.class;
                }
                return String.class;
            }
        } else {
            return srcObject.getClass();
        }
    }

    /**
     * Chosen only when the argument's static type is String. Unlike getDate(Object), digit-only
     * text is not read as milliseconds; every pattern is tried, and empty or null text gives null.
     */
    public static Date getDate(String value) {
        if (StringUtils.isEmpty(value))
            return null;
        for (SimpleDateFormat formatter : dateFormats) {
            try {
                Date dt;
                synchronized (formatter) {
                    dt = formatter.parse(value);
                }
                return dt;
            } catch (Exception ignore) {

            }
        }
        return null;
    }

    public static boolean isInRange(Integer srcValue, Integer smallValue, Integer bigValue) {
        // Both bounds are inclusive, so (5,1,5) is true. Any null argument throws
        // NullPointerException on unboxing.
        return srcValue >= smallValue && srcValue <= bigValue;
    }

    /**
     * Integer, Long, Short and Byte map to Int, and every other Number subclass, such as
     * BigDecimal or Double, maps to Double. Reference properties map to BaseProp. A null property,
     * and any type not listed, falls back to String.
     */
    public static DataValueTypeEnum getDataType(IDataEntityProperty fieldProp) {
        if (fieldProp != null) {
            Class<?> propType = fieldProp.getPropertyType();

            if (Number.class.isAssignableFrom(propType)) {
                return (Integer.class.isAssignableFrom(propType) ||
                        Long.class.isAssignableFrom(propType) ||
                        Short.class.isAssignableFrom(propType) ||
                        Byte.class.isAssignableFrom(propType)) ?
                        DataValueTypeEnum.Int : DataValueTypeEnum.Double;
            } else if (Date.class.isAssignableFrom(propType)) {
                return DataValueTypeEnum.Date;
            } else if (Boolean.class.isAssignableFrom(propType) || boolean.class.isAssignableFrom(propType)) {
                return DataValueTypeEnum.Bool;
            } else if (DynamicObject.class.isAssignableFrom(propType)) {
                return DataValueTypeEnum.BaseProp;
            } else if (String.class.isAssignableFrom(propType)) {
                return DataValueTypeEnum.String;
            }
        }
        return DataValueTypeEnum.String;
    }

    public static IDataEntityProperty[] getDynamicObjectProperty(DataEntityPropertyCollection srcEntityProps,
                                                                 String[] propertyNames) {
        // Every name must resolve. The first missing name throws and the message lists all the
        // requested names. Null or empty names give an empty array.
        if (propertyNames != null && propertyNames.length > 0) {
            IDataEntityProperty[] pReaders = new IDataEntityProperty[propertyNames.length];
            for (int i = 0; i < pReaders.length; i++)
                if ((pReaders[i] = (IDataEntityProperty) srcEntityProps.get(propertyNames[i])) == null)
                    throw new IllegalArgumentException("Cannot retrieve Property: " + propertyNames[i] +
                            "; PropertyNames=" + Arrays.deepToString(propertyNames));
            return pReaders;
        }
        return new DynamicProperty[0];
    }

    /**
     * Each pair holds the source property at index 0 and the target property at index 1, as
     * getDynamicObjectCopyProperty builds it. Values are copied in pair order with the fast DT
     * accessors, and false means only that an argument was null.
     */
    public static boolean copyDynamicObjectValue(DynamicObject outputTarget, DynamicObject valueSrc,
                                                 DynamicProperty[][] copyProperties) {
        if (copyProperties == null || outputTarget == null || valueSrc == null) {
            return false;
        }
        for (DynamicProperty[] copyProperty : copyProperties)
            copyProperty[1].setDTValueFast(outputTarget, copyProperty[0].getDTValueFast(valueSrc));
        return true;
    }

    public static boolean copyDynamicObjectValue(DynamicObject outputTarget, DynamicObject valueSrc, String groupKey,
                                                 String[][] copyProperties) {
        if (copyProperties == null || outputTarget == null || valueSrc == null) {
            return false;
        }
        // The pairs come from the pool keyed only by groupKey. The first call for a key fixes its
        // entity names and property lists, and later calls with the same key reuse them even if
        // they pass different arguments. A null groupKey is rejected by ConcurrentHashMap.
        DynamicProperty[][] _copyProperty =
                getDynamicObjectCopyPropertyGroup(groupKey,
                        outputTarget.getDataEntityType().getName(),
                        valueSrc.getDataEntityType().getName(), copyProperties);

        for (DynamicProperty[] copyProperty : _copyProperty)
            copyProperty[1].setDTValueFast(outputTarget, copyProperty[0].getDTValueFast(valueSrc));
        return true;
    }

    public static DynamicProperty[][] getDynamicObjectCopyProperty(DataEntityPropertyCollection outputTarget,
                                                                   DataEntityPropertyCollection valueSrc, String[][] copyProperties) {
        if (copyProperties == null || outputTarget == null || valueSrc == null)
            return null;
        if (copyProperties.length <= 0)
            return new DynamicProperty[0][];
        // Each input row is {sourceName, targetName}, and each output row is {sourceProperty,
        // targetProperty}, the layout that copyDynamicObjectValue expects. Null inputs give null,
        // and an empty list gives an empty array.
        DynamicProperty[][] result = new DynamicProperty[copyProperties.length][2];
        int i = 0;
        for (String[] proper : copyProperties)
            result[i++] = new DynamicProperty[]{
                    (DynamicProperty) valueSrc.get(proper[0]),
                    (DynamicProperty) outputTarget.get(proper[1])};
        return result;
    }

    public static DynamicProperty[][] getDynamicObjectCopyProperty(DynamicObject outputTarget, DynamicObject valueSrc,
                                                                   String[][] copyProperties) {
        if (copyProperties == null || outputTarget == null || valueSrc == null) {
            return null;
        } else {
            return getDynamicObjectCopyProperty(outputTarget.getDataEntityType().getProperties(),
                    valueSrc.getDataEntityType().getProperties(),
                    copyProperties);
        }
    }

    public static DynamicProperty[][] getDynamicObjectCopyProperty(String outputTargetEntity,
                                                                   String valueSrcEntity,
                                                                   String[][] copyProperties) {
        if (copyProperties == null || outputTargetEntity == null || valueSrcEntity == null)
            return null;

        // Resolves both entity names through EntityMetadataCache, so they must be registered
        // entity type names.
        return getDynamicObjectCopyProperty(EntityMetadataCache.getDataEntityType(outputTargetEntity).getProperties(),
                EntityMetadataCache.getDataEntityType(valueSrcEntity).getProperties(),
                copyProperties);
    }

    /**
     * Holds one resolved copy mapping. The property pairs are resolved from metadata once, in the
     * constructor, and are reused for every copy done under the same key. Null entity names or a
     * null name list throw IllegalArgumentException.
     */
    public static class DynamicObjectPropertyCopyGroup implements Serializable {
        String groupKey;
        String outputTargetEntity;
        String valueSrcEntity;
        String[][] copyPropertyNames;
        final DynamicProperty[][] _copyProperties;

        public DynamicObjectPropertyCopyGroup(String groupKey,
                                              String outputTargetEntity,
                                              String valueSrcEntity,
                                              String[][] copyPropertyNames) {
            if (copyPropertyNames == null || outputTargetEntity == null || valueSrcEntity == null)
                throw new IllegalArgumentException();
            this.groupKey = groupKey;
            this.outputTargetEntity = outputTargetEntity;
            this.valueSrcEntity = valueSrcEntity;
            this.copyPropertyNames = copyPropertyNames;
            _copyProperties = getDynamicObjectCopyProperty(outputTargetEntity, valueSrcEntity, copyPropertyNames);
        }

        public String getOutputTargetEntity() {
            return outputTargetEntity;
        }

        public String getValueSrcEntity() {
            return valueSrcEntity;
        }

        public String[][] getCopyPropertyNames() {
            return copyPropertyNames;
        }

        public DynamicProperty[][] getCopyProperties() {
            return _copyProperties;
        }
    }

    /**
     * Maps a group key to its resolved copy mapping. Nothing in this class removes entries, so the
     * pool grows by one entry per distinct key.
     */
    private final static Map<String, DynamicObjectPropertyCopyGroup> DynamicObject_CopyPropertyPool =
            new ConcurrentHashMap<>(64);

    public static DynamicProperty[][] getDynamicObjectCopyPropertyGroup(String groupKey,
                                                                        String outputTargetEntityName,
                                                                        String valueSrcEntityName,
                                                                        String[][] copyPropertyNames) {

        // computeIfAbsent builds each group at most once per key, even under concurrent calls. If
        // the constructor throws, the exception propagates and nothing is stored, so a later call
        // tries again.
        return DynamicObject_CopyPropertyPool.computeIfAbsent(groupKey,
                v -> new DynamicObjectPropertyCopyGroup(groupKey, outputTargetEntityName,
                        valueSrcEntityName, copyPropertyNames))
                ._copyProperties;
    }


    //endregion
}
