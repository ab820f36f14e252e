// Stand-in for the shared-service centre's task service: the review tasks of bills (ssc_task: billid, entitynumber, state, pooltype, personid) in the store.
package standin.ssc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaskService {

    public static final String TASK = "ssc_task";

    private final SWCDataServiceHelper tasks = new SWCDataServiceHelper(TASK);

    /** Per bill of the list (billId, entityNumber): its tasks (taskId, state, poolType, personId). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> taskQueryByBillId(Map<String, Object> param) {
        List<Map<String, Object>> bills = new ArrayList<>();
        for (Map<String, Object> bill : (List<Map<String, Object>>) param.get("list")) {
            List<Map<String, Object>> taskList = new ArrayList<>();
            for (DynamicObject task : tasks.query(new QFilter[] {new QFilter("billid", "=", bill.get("billId")),
                new QFilter("entitynumber", "=", bill.get("entityNumber"))})) {
                Map<String, Object> item = new HashMap<>(8);
                item.put("taskId", task.getLong("id"));
                item.put("state", task.getString("state"));
                item.put("poolType", task.getString("pooltype"));
                item.put("personId", task.getLong("personid"));
                taskList.add(item);
            }
            Map<String, Object> billTasks = new HashMap<>(4);
            billTasks.put("billId", bill.get("billId"));
            billTasks.put("taskList", taskList);
            bills.add(billTasks);
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("billTaskMapList", bills);
        return answer(data);
    }

    /** Ends the listed tasks (state "terminated"). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> taskApproveByTerminate(Map<String, Object> param) {
        List<Object> ids = taskIds((List<Map<String, Object>>) param.get("list"));
        DynamicObject[] rows = tasks.query(new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("state", "terminated");
        }
        tasks.update(rows);
        return answer(rows.length);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> taskDeleteByTaskId(Map<String, Object> param) {
        List<Object> ids = taskIds((List<Map<String, Object>>) param.get("list"));
        tasks.delete(ids.toArray());
        return answer(ids.size());
    }

    private static List<Object> taskIds(List<Map<String, Object>> list) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> item : list) {
            ids.add(item.get("taskId"));
        }
        return ids;
    }

    private static Map<String, Object> answer(Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", "true");
        result.put("data", data);
        return result;
    }
}
