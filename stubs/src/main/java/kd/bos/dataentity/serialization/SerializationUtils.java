// Stand-in for the host platform: JSON text (fastjson; untyped objects and arrays read back as java.util maps and lists) and Base64 Java serialization of objects.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** Where the type leaves it open (Object, Map, HashMap, List, ArrayList, also as a field), as the platform: HashMaps and ArrayLists. */
    private static final ParserConfig JAVA_UTIL = new ParserConfig();

    static {
        ObjectDeserializer javaUtil = new ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                return (T) javaUtil(parser.parse(fieldName));
            }

            public int getFastMatchToken() {
                return JSONToken.LBRACE;
            }
        };
        for (Class<?> type : new Class<?>[]{Object.class, Map.class, HashMap.class, List.class, ArrayList.class}) {
            JAVA_UTIL.putDeserializer(type, javaUtil);
        }
    }

    private static Object javaUtil(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), javaUtil(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(javaUtil(item));
            }
            return list;
        }
        return value;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type, JAVA_UTIL);
    }

    /** A JSON array becomes a list of the given element type; any other JSON text becomes one object of that type. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonStringToList(String json, Class<?> type) {
        if (json != null && json.trim().startsWith("[")) {
            return (T) JSON.parseArray(json, type);
        }
        return (T) JSON.parseObject(json, type);
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize " + value, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot deserialize", e);
        }
    }
}
