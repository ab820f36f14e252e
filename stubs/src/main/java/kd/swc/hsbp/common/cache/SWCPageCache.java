// Stand-in for the maker's page cache wrapper: values kept as JSON in the view's page cache.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {

    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public <T> T get(String key, Class<T> type) {
        String json = pageCache.get(key);
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, type);
    }

    public void put(String key, Object value) {
        pageCache.put(key, JSON.toJSONString(value));
    }
}
