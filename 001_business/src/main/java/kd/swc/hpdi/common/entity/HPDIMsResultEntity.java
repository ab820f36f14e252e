package kd.swc.hpdi.common.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;

/**
 * The result of a micro-service API called for a collaboration message, normalised to a list of
 * rows keyed by the API's field names.
 */
public class HPDIMsResultEntity {

    private final List<Map<String, Object>> resultEntity;

    private HPDIMsResultEntity(List<Map<String, Object>> resultEntity) {
        this.resultEntity = resultEntity;
    }

    /**
     * Null gives no rows; a map with "success" and "data" is unwrapped to its data (a failure
     * throws with its message); a map is one row; a list, array or collection gives one row per
     * element; records give one row each, by property name.
     */
    public static HPDIMsResultEntity build(Object serviceResult) {
        return new HPDIMsResultEntity(toRows(serviceResult));
    }

    public List<Map<String, Object>> getResultEntity() {
        return resultEntity;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toRows(Object value) {
        if (value == null) {
            return new ArrayList<>(0);
        }
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.containsKey("success") && map.containsKey("data")) {
                if (!Boolean.parseBoolean(String.valueOf(map.get("success")))) {
                    Object message = map.containsKey("message") ? map.get("message") : map.get("errorMsg");
                    throw new KDBizException(String.valueOf(message));
                }
                return toRows(map.get("data"));
            }
            List<Map<String, Object>> rows = new ArrayList<>(1);
            rows.add(map);
            return rows;
        }
        if (value instanceof DynamicObject) {
            List<Map<String, Object>> rows = new ArrayList<>(1);
            rows.add(toRow((DynamicObject) value));
            return rows;
        }
        Collection<?> elements;
        if (value instanceof Collection) {
            elements = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            elements = java.util.Arrays.asList((Object[]) value);
        } else {
            elements = Collections.singletonList(value);
        }
        List<Map<String, Object>> rows = new ArrayList<>(elements.size());
        for (Object element : elements) {
            if (element instanceof Map) {
                rows.add((Map<String, Object>) element);
            } else if (element instanceof DynamicObject) {
                rows.add(toRow((DynamicObject) element));
            } else if (element != null) {
                Map<String, Object> row = new LinkedHashMap<>(2);
                row.put("id", element);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * One record as a row: a reference gives its id, an entry collection its rows.
     */
    private static Map<String, Object> toRow(DynamicObject object) {
        Map<String, Object> row = new LinkedHashMap<>(16);
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entries = new ArrayList<>(((DynamicObjectCollection) value).size());
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    entries.add(toRow(entry));
                }
                value = entries;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            row.put(name, value);
        }
        return row;
    }
}
