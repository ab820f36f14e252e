// Stand-in helper of the HR master-data replacements: store records as the plain maps those services answer with.
package standin.hrpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Rows {

    private Rows() {
    }

    /** Field values by name; a reference also gives "<field>_id", and iscurrentversion is a Boolean. */
    public static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>(32);
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v instanceof List) {
                continue;
            }
            map.put(value.getKey(), v);
            if (v instanceof Long) {
                map.put(value.getKey() + "_id", v);
            }
        }
        Object current = map.get("iscurrentversion");
        map.put("iscurrentversion", current == null || "1".equals(String.valueOf(current))
            || "true".equalsIgnoreCase(String.valueOf(current)));
        return map;
    }

    public static List<Map<String, Object>> toMaps(DynamicObject[] rows) {
        List<Map<String, Object>> maps = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            maps.add(toMap(row));
        }
        return maps;
    }
}
