// Stand-in for the host platform's JSON to record reader: objects become references, arrays of objects entry rows.
package kd.bos.workflow.engine.impl.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DynamicObjectJsonSerializer {

    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        DynamicObject record = new SWCDataServiceHelper(entityNumber).generateEmptyDynamicObject();
        fill(record, JSON.parseObject(json));
        return record;
    }

    private static void fill(DynamicObject record, JSONObject values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                DynamicObject reference = new DynamicObject(new DynamicObjectType(entry.getKey()));
                fill(reference, (JSONObject) value);
                record.set(entry.getKey(), reference);
            } else if (value instanceof JSONArray && !((JSONArray) value).isEmpty()
                && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(entry.getKey());
                for (Object item : (JSONArray) value) {
                    DynamicObject row = new DynamicObject(new DynamicObjectType(entry.getKey()));
                    fill(row, (JSONObject) item);
                    rows.add(row);
                }
            } else {
                record.set(entry.getKey(), value);
            }
        }
    }
}
