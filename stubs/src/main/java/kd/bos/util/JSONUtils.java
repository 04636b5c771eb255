// Stand-in for the host platform: JSON text to and from objects (fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
