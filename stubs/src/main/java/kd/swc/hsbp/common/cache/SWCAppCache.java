// Stand-in for the maker's application cache: process-wide named regions that keep serialized copies of their values.
package kd.swc.hsbp.common.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;

public class SWCAppCache implements ISWCAppCache {

    private static final Map<String, SWCAppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, byte[]> values = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new SWCAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        byte[] bytes = values.get(key);
        return bytes == null ? null : type.cast(SerializationUtils.deserialize(bytes));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, SerializationUtils.serialize((Serializable) value));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
