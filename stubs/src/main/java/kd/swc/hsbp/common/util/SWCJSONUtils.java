// Stand-in for the maker's JSON helpers, on fastjson.
package kd.swc.hsbp.common.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class SWCJSONUtils {

    public static String toString(Object o) throws IOException {
        try {
            return JSON.toJSONString(o);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            if (type == Map.class) {
                return (T) JSON.parseObject(json, LinkedHashMap.class);
            }
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> collectionType, Class<?> elementType) throws IOException {
        try {
            return (T) JSON.parseArray(json, elementType);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknown) throws IOException {
        return cast(json, type);
    }

    public static Map<String, Object> convertObjectToMap(Object bean) {
        return new LinkedHashMap<>((JSONObject) JSON.toJSON(bean));
    }

    public static <T> T map2Bean(Map<String, Object> map, Class<T> type) {
        return new JSONObject(map).toJavaObject(type);
    }
}
