// Stand-in for the host platform's multi-language text: texts by language, zh_CN current.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    private static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String value = get(ZH_CN);
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(ZH_CN, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
