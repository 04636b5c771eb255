/*
 * Wrappers over fastjson for writing and parsing JSON, a quick brace check for JSON-object text,
 * conversion of an Object[] into a typed array, and Java serialization to bytes or Base64 text.
 * Failures in array conversion and in byte serialization or deserialization are rethrown as
 * KDBizException with an empty code and the cause attached.
 */
package kd.fi.bd.util.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Base64;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Json相关处理方案集合
 *
 */
public class IDataJsonUtil {
    public static String toJSONString(Object source) {
        if (source == null) {
            return null;
        }
        // Null input returns null. DisableCircularReferenceDetect writes repeated references out
        // in full rather than as $ref paths.
        return JSON.toJSONString(source, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T parseJsonString(String jsonText, Class<T> clazz, Feature... features) {
        return JSON.parseObject(jsonText, clazz, features);
    }

    public static JSONObject parseObject(String text, Feature... features) {
        return JSON.parseObject(text, features);
    }

    public static JSONArray parseArray(String text) {
        return JSON.parseArray(text);
    }

    /**
     * 检测传入字符串是否为 JSON 格式
     *
     * @param srcString
     * @param checkContainString 必须包含的字符串
     * @return
     */
    public static boolean isJSonFormat(String srcString, String ... checkContainString) {
        if (srcString == null) {
            return false;
        }
        String strBuf = srcString.trim();
        // Only the outer braces and the required substrings are checked, not full JSON syntax. A
        // top-level array such as [1] returns false, while {abc} passes.
        if (!strBuf.startsWith("{") || !strBuf.endsWith("}")) {
            return false;
        }
        if (checkContainString != null && checkContainString.length > 0) {
            for (String s : checkContainString) {
                // Each required string must appear somewhere in the trimmed text; {"id":1} with id
                // required passes.
                if (!strBuf.contains(s)) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public static <E> E[] convertFromJSonArray(Object[] source, Class<E> elementClassType) {
        if (source != null && source.length > 0) {
            // The first non-null element decides the source type; later elements are not
            // inspected.
            Class<?> sourceClassType = null;
            for (Object obj : source) {
                if (obj != null) {
                    sourceClassType = obj.getClass();
                    break;
                }
            }
            if (sourceClassType == null) {
                // If every element is null, the result is a new array of the same length, filled
                // with nulls.
                return (E[]) Array.newInstance(elementClassType, source.length);
            }
            if (elementClassType.isAssignableFrom(sourceClassType)) {
                // When the array's own component type already fits, the same array is returned
                // rather than a copy. Otherwise the elements are copied into a new E[].
                if (elementClassType.isAssignableFrom(source.getClass().getComponentType())) {
                    return (E[]) source;
                }
                E[] typed = (E[]) Array.newInstance(elementClassType, source.length);
                System.arraycopy(source, 0, typed, 0, source.length);
                return typed;
            }
            // Elements that are fastjson JSON values are rebuilt through E's public constructor
            // taking a JSONArray, each passed through IDataValueUtil.toJSONArray first. A null
            // element stays null.
            if (JSON.class.isAssignableFrom(sourceClassType)) {
                Constructor<E> constrcutor;
                try {
                    constrcutor = elementClassType.getConstructor(JSONArray.class);
                } catch (Exception ex) {
                    throw new KDBizException(ex, new ErrorCode("", String.format("Element Class[%s] not support JSONArray Constructor!", elementClassType)));
                }
                E[] result = (E[]) Array.newInstance(elementClassType, source.length);
                Object buf = null;
                try {
                    for (int i = 0; i < result.length; ++i) {
                        if ((buf = source[i]) == null) {
                            result[i] = null;
                            continue;
                        }
                        result[i] = constrcutor.newInstance(IDataValueUtil.toJSONArray(buf));
                    }
                    return result;
                } catch (Exception ex) {
                    // buf names the element being converted when the failure happened.
                    throw new KDBizException(ex, new ErrorCode("", String.format("Element Class[%s] Parse Object Error! [Source Object=%s]", elementClassType, buf)));
                }
            }
            // Any other source type goes through per-type conversion or casting to the requested
            // class.
            return IDataCommonUtil.convertCollectionToArrayEx(Arrays.asList(source), elementClassType);
        }
        // A null or empty source gives a zero-length array.
        return (E[]) Array.newInstance(elementClassType, 0);
    }

    /**
     * 序列化对象为byte[]数组
     * @param o
     * @return
     */
    public static byte[] toByte(Object o) {
        // Uses standard Java serialization, so o and everything it references must be
        // Serializable. Any failure becomes a KDBizException.
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            return baos.toByteArray();
        } catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    /**
     * 将byte[]数组反序列化为对象
     * @param bytes
     * @return
     */
    public static Object fromByte(byte[] bytes) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return ois.readObject();
        } catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    /**
     * 序列化对象为Base64字符串
     * @param o
     * @return
     */
    public static String serializeToBase64(Object o) {
        // Uses the standard Base64 alphabet with padding, the same form deSerializeFromBase64
        // decodes.
        return Base64.getEncoder().encodeToString(toByte(o));
    }

    /**
     * 将序列化为Base64字符串的对象，反序列化后返回
     * @param base64String
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String base64String) {
        // Invalid Base64 text throws IllegalArgumentException from the decoder before fromByte
        // runs. The cast to T is unchecked, so a type mismatch shows up as ClassCastException
        // where the caller uses the result.
        return (T)fromByte(Base64.getDecoder().decode(base64String));
    }
}
