// Stand-in for the maker's application cache region: values by key; reads hand back copies.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
