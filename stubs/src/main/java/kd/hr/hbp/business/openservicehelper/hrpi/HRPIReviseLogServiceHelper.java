// Stand-in for the maker's revise-log helper: revise-detail rows built from the revise service's data and kept in the store.
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HRPIReviseLogServiceHelper {

    /**
     * One row per revised business object; reviseData maps the object id to its revise record
     * (keys "_$revisetype", "_$entitynumber", "_$reviseboid", "_$revisebeforeid", "_$reviseafterid",
     * "_$changefields", "person", "employee").
     */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> generateReviseLogDynList(String entityName, Map<String, Object> reviseData) {
        List<DynamicObject> rows = new ArrayList<>();
        if (reviseData == null) {
            return rows;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        for (Object value : reviseData.values()) {
            Map<String, Object> record = (Map<String, Object>) value;
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("revisetype", record.get("_$revisetype"));
            row.set("revisenumber", record.get("_$entitynumber"));
            row.set("revisebo", record.get("_$reviseboid"));
            row.set("revisebefore", record.get("_$revisebeforeid"));
            row.set("reviseafter", record.get("_$reviseafterid"));
            row.set("person", record.get("person"));
            row.set("employee", record.get("employee"));
            Object fields = record.get("_$changefields");
            row.set("reviseabstract", record.get("_$entitynumber") + (fields instanceof Collection
                ? ": " + String.join(", ", (Collection<String>) fields) : ""));
            rows.add(row);
        }
        return rows;
    }

    public static void saveReviseLogDyn(List<DynamicObject> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        new SWCDataServiceHelper(rows.get(0).getDataEntityType().getName()).save(rows.toArray(new DynamicObject[0]));
    }

    public static Map<Long, String> queryAbstractByIdList(String entityName, List<Long> ids) {
        Map<Long, String> result = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (DynamicObject row : new SWCDataServiceHelper(entityName).queryOriginalArray("id,reviseabstract",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            result.put(row.getLong("id"), row.getString("reviseabstract"));
        }
        return result;
    }
}
