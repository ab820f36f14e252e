// Stand-in for an app's collaboration-task service: runs each task-centre entry whose collaboration rule exists, applying the app's verified objects, recording the run and writing the outcome back to the task.
package standin.colla;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CloudCollaService {

    /** One row per executed entry: app, centerentid, collarule, collaruleclass, taskcenter, executetime, convertedapiresult (as received). */
    public static final String EXEC_RECORD = "standin_collaexec";

    private final String app;

    public CloudCollaService() {
        this("hsas");
    }

    protected CloudCollaService(String app) {
        this.app = app;
    }

    public Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> param) {
        return execute(app, param);
    }

    /**
     * The verified objects of this app (verifyBillData keys "<app>_…") are saved and handed on as
     * the entry's data; an entry whose collaboration rule is not in the store fails.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, Object>> execute(String app, Map<String, Object> param) {
        List<Map<String, Object>> entries = (List<Map<String, Object>>) param.getOrDefault("taskCenterEntryData",
            Collections.emptyList());
        Map<String, Object> verified = (Map<String, Object>) param.get("verifyBillData");
        verified = verified == null ? Collections.emptyMap() : verified;
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        for (Map<String, Object> entry : entries) {
            Long centerEntId = (Long) entry.get("centerEntId");
            String ruleClass = (String) entry.get("payRollActGrpClass");
            Object ruleId = entry.get("payRollActGrpId");
            Map<String, Object> answer = new HashMap<>(4);
            if (ruleClass == null || !new SWCDataServiceHelper(ruleClass).isExists(new QFilter[] {new QFilter("id", "=", ruleId)})) {
                answer.put("success", Boolean.FALSE);
                answer.put("msg", "collaboration rule " + ruleClass + " " + ruleId + " not found");
                result.put(centerEntId, answer);
                writeBack(param, centerEntId, answer);
                continue;
            }
            Map<String, List<DynamicObject>> data = new HashMap<>(4);
            verified.forEach((entity, value) -> {
                if (entity.startsWith(app + "_") && value instanceof List) {
                    List<DynamicObject> objects = new ArrayList<>();
                    for (Object object : (List<?>) value) {
                        if (object instanceof DynamicObject) {
                            objects.add((DynamicObject) object);
                        }
                    }
                    if (!objects.isEmpty()) {
                        new SWCDataServiceHelper(entity).save(objects.toArray(new DynamicObject[0]));
                        data.put(entity, objects);
                    }
                }
            });
            SWCDataServiceHelper records = new SWCDataServiceHelper(EXEC_RECORD);
            DynamicObject record = records.generateEmptyDynamicObject();
            record.set("app", app);
            record.set("centerentid", centerEntId);
            record.set("collarule", ruleId);
            record.set("collaruleclass", ruleClass);
            record.set("taskcenter", param.get("taskCenterId"));
            record.set("convertedapiresult", param.get("convertedApiResult"));
            record.set("executetime", new java.util.Date());
            records.saveOne(record);
            answer.put("success", Boolean.TRUE);
            answer.put("msg", null);
            answer.put("data", data);
            result.put(centerEntId, answer);
            writeBack(param, centerEntId, answer);
        }
        return result;
    }

    /** The app reports each entry's outcome back to the task on the project's op-sync queue ("writebacktaskcenter"). */
    private void writeBack(Map<String, Object> param, Long centerEntId, Map<String, Object> answer) {
        Map<String, Object> data = new HashMap<>(8);
        data.put("id", param.get("taskCenterId"));
        data.put("entryentity.id", centerEntId);
        data.put("entryentity.taskexecutestatusent", Boolean.TRUE.equals(answer.get("success")) ? "D" : "E");
        data.put("entryentity.executefailmsgent", answer.get("msg") == null ? "" : answer.get("msg"));
        data.put("entryentity.taskexecmanner", param.get("taskExecManner"));
        data.put("entryentity.taskexecutetime", new java.util.Date());
        data.put("entryentity.taskexecuser", kd.bos.context.RequestContext.get().getCurrUserId());
        Map<String, Object> message = new HashMap<>(4);
        message.put("tag", "writebacktaskcenter");
        message.put("entity", param.get("taskCenterClass"));
        message.put("data", data);
        kd.bos.mq.MessageQueue.publish("hpdi.opsync", message);
    }
}
