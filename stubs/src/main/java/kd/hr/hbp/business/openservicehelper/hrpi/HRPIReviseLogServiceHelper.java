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
     * One row per revise log of the revise service's data ({entityNumber, reviseBoList: [{reviseBo, person,
     * employee, reviseLogList: [{reviseType, reviseBefore, reviseAfter, reviseCompareLogList}]}]}); the abstract
     * names the entity and the fields that changed.
     */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> generateReviseLogDynList(String entityName, Map<String, Object> reviseData) {
        List<DynamicObject> rows = new ArrayList<>();
        if (reviseData == null || !(reviseData.get("reviseBoList") instanceof Collection)) {
            return rows;
        }
        Object entityNumber = reviseData.get("entityNumber");
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        for (Map<String, Object> bo : (Collection<Map<String, Object>>) reviseData.get("reviseBoList")) {
            Object logs = bo.get("reviseLogList");
            for (Map<String, Object> log : logs instanceof Collection ? (Collection<Map<String, Object>>) logs
                : new ArrayList<Map<String, Object>>()) {
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("revisetype", log.get("reviseType"));
                row.set("revisenumber", entityNumber);
                row.set("revisebo", bo.get("reviseBo"));
                row.set("revisebefore", log.get("reviseBefore"));
                row.set("reviseafter", log.get("reviseAfter"));
                row.set("person", bo.get("person"));
                row.set("employee", bo.get("employee"));
                List<String> fields = new ArrayList<>();
                Object compares = log.get("reviseCompareLogList");
                if (compares instanceof Collection) {
                    for (Map<String, Object> compare : (Collection<Map<String, Object>>) compares) {
                        fields.add(String.valueOf(compare.get("reviseField")));
                    }
                }
                row.set("reviseabstract", entityNumber + (fields.isEmpty() ? "" : ": " + String.join(", ", fields)));
                rows.add(row);
            }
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
