// Stand-in for the personnel-file app's revise-record service: compares the before and after rows of each revise record (hspm_reviserecord) in the store.
package standin.hspm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.hrpi.Rows;

public class ReviseRecordService {

    /** One row per revision: entitynumber, revisetype, reviseboid, revisebeforeid, reviseafterid, person, employee. */
    public static final String REVISE_RECORD = "hspm_reviserecord";

    /** Per revised business object id: the record's ids and the fields that changed ("_$changefields"). */
    public Map<String, Object> queryAndCompareReviseLog(String entityNumber, List<Long> reviseList) {
        Map<Long, Map<String, Object>> data = new HashMap<>(16);
        SWCDataServiceHelper rows = new SWCDataServiceHelper(entityNumber);
        for (DynamicObject record : new SWCDataServiceHelper(REVISE_RECORD).query(new QFilter[] {
            new QFilter("id", "in", reviseList), new QFilter("entitynumber", "=", entityNumber)})) {
            DynamicObject before = rows.queryOne(record.getLong("revisebeforeid"));
            DynamicObject after = rows.queryOne(record.getLong("reviseafterid"));
            Map<String, Object> beforeValues = before == null ? new HashMap<>() : Rows.toMap(before);
            Map<String, Object> afterValues = after == null ? new HashMap<>() : Rows.toMap(after);
            Set<String> fields = new HashSet<>(beforeValues.keySet());
            fields.addAll(afterValues.keySet());
            List<String> changed = new ArrayList<>();
            for (String field : fields) {
                if (!"id".equals(field) && !field.endsWith("_id")
                    && !Objects.equals(String.valueOf(beforeValues.get(field)), String.valueOf(afterValues.get(field)))) {
                    changed.add(field);
                }
            }
            changed.sort(null);
            Map<String, Object> item = new HashMap<>(16);
            item.put("_$revisetype", record.getString("revisetype"));
            item.put("_$entitynumber", entityNumber);
            item.put("_$reviseboid", record.getLong("reviseboid"));
            item.put("_$revisebeforeid", record.getLong("revisebeforeid"));
            item.put("_$reviseafterid", record.getLong("reviseafterid"));
            item.put("_$changefields", changed);
            item.put("person", record.getLong("person"));
            item.put("employee", record.getLong("employee"));
            data.put(record.getLong("reviseboid"), item);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("message", null);
        result.put("data", data);
        return result;
    }
}
