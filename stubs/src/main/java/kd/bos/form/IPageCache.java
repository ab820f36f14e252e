// Stand-in for the host platform's page cache: a per-view String to String store.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
