package kd.swc.hpdi.business.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

/**
 * Parses an experience change message (action type 101260): a bill header whose change records
 * are listed under "records"; each record's "id" is the change record id (recordId).
 */
public class ExpChangeReceiveMsgParseService extends DefaultReceiveMsgParseService {

    private static final String KEY_RECORDS = "records";

    private ExpChangeReceiveMsgParseService() {}

    private static class Load {
        private static ExpChangeReceiveMsgParseService instance = new ExpChangeReceiveMsgParseService();
    }

    public static IReceiveMsgParseService getInstance() {
        return Load.instance;
    }

    @Override
    protected String recordListKey() {
        return KEY_RECORDS;
    }

    @Override
    protected CoreHRMessageContentEntity toEntity(Map<String, Object> header, JSONObject record) {
        CoreHRMessageContentEntity entity = super.toEntity(header, record);
        if (entity.getRecordId() == null && record.get("id") != null) {
            entity.setRecordId(record.getLong("id"));
        }
        return entity;
    }
}
