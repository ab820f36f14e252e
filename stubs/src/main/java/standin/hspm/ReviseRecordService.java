// Stand-in for the personnel-file app's revise-record service: compares the before and after rows of each revise record (hspm_reviserecord) in the store.
package standin.hspm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.hrpi.Rows;

@SuppressWarnings("unchecked")
public class ReviseRecordService {

    /**
     * One row per revision: entitynumber, revisetype, reviseboid, revisebeforeid, reviseafterid, person, employee,
     * and optionally description and reason.
     */
    public static final String REVISE_RECORD = "hspm_reviserecord";

    /**
     * The revisions grouped by revised business object: data = {entityNumber, reviseBoList: [{reviseBo, person,
     * employee, reviseLogList: [{reviseType, reviseBo, reviseBefore, reviseAfter, reviseDesc, reviseReason: [{name}],
     * reviseCompareLogList: [{reviseField, reviseValBefore, reviseValAfter}]}]}]}, the fields compared between the
     * before and after rows of the entity.
     */
    public Map<String, Object> queryAndCompareReviseLog(String entityNumber, List<Long> reviseList) {
        Map<Long, Map<String, Object>> bos = new LinkedHashMap<>(16);
        SWCDataServiceHelper rows = new SWCDataServiceHelper(entityNumber);
        for (DynamicObject record : new SWCDataServiceHelper(REVISE_RECORD).query("", new QFilter[] {
            new QFilter("id", "in", reviseList), new QFilter("entitynumber", "=", entityNumber)}, "id")) {
            DynamicObject before = rows.queryOne(record.getLong("revisebeforeid"));
            DynamicObject after = rows.queryOne(record.getLong("reviseafterid"));
            Map<String, Object> beforeValues = before == null ? new HashMap<>() : Rows.toMap(before);
            Map<String, Object> afterValues = after == null ? new HashMap<>() : Rows.toMap(after);
            Set<String> fields = new TreeSet<>(beforeValues.keySet());
            fields.addAll(afterValues.keySet());
            List<Map<String, Object>> compares = new ArrayList<>();
            for (String field : fields) {
                String valBefore = beforeValues.get(field) == null ? "" : String.valueOf(beforeValues.get(field));
                String valAfter = afterValues.get(field) == null ? "" : String.valueOf(afterValues.get(field));
                if (!"id".equals(field) && !field.endsWith("_id") && !valBefore.equals(valAfter)) {
                    Map<String, Object> compare = new HashMap<>(4);
                    compare.put("reviseField", field);
                    compare.put("reviseValBefore", valBefore);
                    compare.put("reviseValAfter", valAfter);
                    compares.add(compare);
                }
            }
            Map<String, Object> log = new HashMap<>(16);
            log.put("reviseType", record.getString("revisetype"));
            log.put("reviseBo", record.getLong("reviseboid"));
            log.put("reviseBefore", record.getLong("revisebeforeid"));
            log.put("reviseAfter", record.getLong("reviseafterid"));
            log.put("reviseDesc", record.getString("description") == null ? new ArrayList<>()
                : Collections.singletonList(record.getString("description")));
            List<Map<String, Object>> reasons = new ArrayList<>(1);
            if (record.getString("reason") != null) {
                reasons.add(Collections.singletonMap("name", record.getString("reason")));
            }
            log.put("reviseReason", reasons);
            log.put("reviseCompareLogList", compares);
            Map<String, Object> bo = bos.computeIfAbsent(record.getLong("reviseboid"), id -> {
                Map<String, Object> item = new HashMap<>(8);
                item.put("reviseBo", id);
                item.put("person", record.getLong("person"));
                item.put("employee", record.getLong("employee"));
                item.put("reviseLogList", new ArrayList<Map<String, Object>>());
                return item;
            });
            ((List<Map<String, Object>>) bo.get("reviseLogList")).add(log);
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("entityNumber", entityNumber);
        data.put("reviseBoList", new ArrayList<>(bos.values()));
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("message", null);
        result.put("data", data);
        return result;
    }
}
