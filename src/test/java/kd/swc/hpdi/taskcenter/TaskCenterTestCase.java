package kd.swc.hpdi.taskcenter;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hpdi.HostTestCase;

/**
 * Rows of a received business event and of tasks on it, for the task center tests.
 */
public abstract class TaskCenterTestCase extends HostTestCase {

    /** A received event of subscription SUB1 (with its API setting) holding the given records as JSON. */
    protected static DynamicObject event(String records) {
        DynamicObject sub = row("hrcs_msgsubscriber", "number", "SUB1", "name", "SUB1");
        row("hpdi_subapiset", "enable", "1", "status", "C", "msgsubscriber", sub);
        return row("hpdi_msgreceive", "msgsubno", "SUB1", "enable", "1", "msgcenterbo", 77L,
                "taskcreatestatus", "B", "msgcontent", records);
    }

    /** A task of the entity on the event, with one entry per given rule (collarule, collaruleclass, status). */
    protected static DynamicObject task(String entity, DynamicObject event, DynamicObject rule, String status,
            int seq, String flowType, Object... entries) {
        DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        task.set("number", "T" + seq + flowType);
        task.set("enable", "1");
        task.set("taskexecutestatus", status);
        task.set("executeseq", seq);
        task.set("flowtype", flowType);
        task.set("orgmsgrecvcenter", event);
        task.set("taskrule", rule);
        for (int i = 0; i < entries.length; i += 3) {
            DynamicObject entry = new DynamicObject(task.getDynamicObjectCollection("entryentity").getDynamicObjectType());
            entry.set("collarule", entries[i]);
            entry.set("collaruleclass", entries[i + 1]);
            entry.set("taskexecutestatusent", entries[i + 2]);
            task.getDynamicObjectCollection("entryentity").add(entry);
        }
        DataStore.save(entity, new DynamicObject[] {task});
        return task;
    }

    protected static OperationResult operate(String key, String entity, OperateOption option, DynamicObject... tasks) {
        DynamicObject[] rows = new DynamicObject[tasks.length];
        for (int i = 0; i < tasks.length; i++) {
            rows[i] = stored(entity, tasks[i].getPkValue());
        }
        return OperationServiceHelper.executeOperate(key, entity, rows, option == null ? OperateOption.create() : option);
    }

    protected static String status(String entity, DynamicObject task) {
        return stored(entity, task.getPkValue()).getString("taskexecutestatus");
    }
}
