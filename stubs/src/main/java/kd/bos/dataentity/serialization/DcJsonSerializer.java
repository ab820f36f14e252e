// Stand-in for the host platform's record JSON serializer: a record's fields to a JSON object and back.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** Fills target (a new record of the binder's type when null) with the fields of the JSON object. */
    public Object deserializeFromString(String json, Object target) {
        DynamicObject record = target instanceof DynamicObject ? (DynamicObject) target : new DynamicObject(binder.getType());
        fill(record, JSON.parseObject(json));
        return record;
    }

    /** The record's fields as a JSON object: references as objects, entries as arrays, dates as milliseconds. */
    public String serializeToString(Object dataEntity, Object context) {
        return toJson((DynamicObject) dataEntity).toJSONString();
    }

    private static JSONObject toJson(DynamicObject record) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> field : record.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = toJson((DynamicObject) value);
            } else if (value instanceof java.util.Date) {
                value = ((java.util.Date) value).getTime();
            }
            json.put(field.getKey(), value);
        }
        return json;
    }

    private static void fill(DynamicObject record, JSONObject json) {
        if (json == null) {
            return;
        }
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject) {
                DynamicObject ref = new DynamicObject();
                fill(ref, (JSONObject) value);
                record.set(field.getKey(), ref);
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                for (Object item : (JSONArray) value) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    fill(row, item instanceof JSONObject ? (JSONObject) item : null);
                    rows.add(row);
                }
            } else {
                record.set(field.getKey(), value);
            }
        }
    }
}
