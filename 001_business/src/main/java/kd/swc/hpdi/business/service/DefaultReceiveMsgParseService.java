package kd.swc.hpdi.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Parses a message whose content is JSON: either one record, a list of records, or a bill
 * header whose records are listed under "data" (each record takes the header's values for the
 * keys it lacks). Keys are the property names of CoreHRMessageContentEntity.
 */
public class DefaultReceiveMsgParseService implements IReceiveMsgParseService {

    protected static final String KEY_DATA = "data";

    protected DefaultReceiveMsgParseService() {}

    private static class Load {
        private static DefaultReceiveMsgParseService instance = new DefaultReceiveMsgParseService();
    }

    public static IReceiveMsgParseService getInstance() {
        return Load.instance;
    }

    @Override
    public List<CoreHRMessageContentEntity> parse(String msgContent) {
        if (SWCStringUtils.isEmpty(msgContent)) {
            return Collections.emptyList();
        }
        Object content = JSON.parse(msgContent);
        List<CoreHRMessageContentEntity> result = new ArrayList<>(10);
        if (content instanceof JSONArray) {
            for (Object record : (JSONArray) content) {
                if (record instanceof JSONObject) {
                    result.add(toEntity(Collections.emptyMap(), (JSONObject) record));
                }
            }
        } else if (content instanceof JSONObject) {
            JSONObject object = (JSONObject) content;
            JSONArray records = object.getJSONArray(recordListKey());
            if (records == null) {
                result.add(toEntity(Collections.emptyMap(), object));
            } else {
                Map<String, Object> header = new HashMap<>(object);
                header.remove(recordListKey());
                for (Object record : records) {
                    if (record instanceof JSONObject) {
                        result.add(toEntity(header, (JSONObject) record));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Key under which a bill header lists its records.
     */
    protected String recordListKey() {
        return KEY_DATA;
    }

    protected CoreHRMessageContentEntity toEntity(Map<String, Object> header, JSONObject record) {
        JSONObject values = new JSONObject(new HashMap<>(header));
        values.putAll(record);
        return values.toJavaObject(CoreHRMessageContentEntity.class);
    }
}
