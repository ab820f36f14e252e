package kd.swc.hpdi.taskcenter;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hpdi.HostTestCase;

/**
 * Rows of a received business event and of tasks on it, for the task center tests.
 */
public abstract class TaskCenterTestCase extends HostTestCase {

    /** The content of an event holding one record of flow type 0. */
    protected static final String ONE_RECORD = "[{\"flowType\":\"0\"}]";

    /** A received event of subscription SUB1 (with its API setting) holding the given records as JSON. */
    protected static DynamicObject event(String records) {
        DynamicObject sub = row("hrcs_msgsubscriber", "number", "SUB1", "name", "SUB1");
        row("hpdi_subapiset", "enable", "1", "status", "C", "msgsubscriber", sub);
        return row("hpdi_msgreceive", "msgsubno", "SUB1", "enable", "1", "msgcenterbo", 77L,
                "taskcreatestatus", "B", "msgcontent", records);
    }

    /** A task of the entity on the event, not yet saved, with one entry per given rule (collarule, collaruleclass, status). */
    protected static DynamicObject newTask(String entity, DynamicObject event, DynamicObject rule, String status,
            int seq, String flowType, Object... entries) {
        DynamicObject task = record(entity, "number", "T" + seq + flowType, "enable", "1", "taskexecutestatus", status,
                "executeseq", seq, "flowtype", flowType, "orgmsgrecvcenter", event, "taskrule", rule);
        for (int i = 0; i < entries.length; i += 3) {
            addRow(task, "entryentity", "collarule", entries[i], "collaruleclass", entries[i + 1],
                    "taskexecutestatusent", entries[i + 2]);
        }
        return task;
    }

    /** {@link #newTask}, saved. */
    protected static DynamicObject task(String entity, DynamicObject event, DynamicObject rule, String status,
            int seq, String flowType, Object... entries) {
        return save(newTask(entity, event, rule, status, seq, flowType, entries));
    }

    /** A saved hpdi_taskcenter task of the rule on the event, flow type 0, with one entry of a new payroll rule. */
    protected static DynamicObject salTask(DynamicObject event, DynamicObject rule, String status, int seq,
            String entryStatus) {
        return task("hpdi_taskcenter", event, rule, status, seq, "0", row("hpdi_collarulesal", "number", "SAL"),
                "hpdi_collarulesal", entryStatus);
    }

    protected static OperationResult operate(String key, String entity, OperateOption option, DynamicObject... tasks) {
        DynamicObject[] rows = new DynamicObject[tasks.length];
        for (int i = 0; i < tasks.length; i++) {
            rows[i] = stored(entity, tasks[i].getPkValue());
        }
        return execute(key, entity, option == null ? OperateOption.create() : option, rows);
    }

    protected static String status(String entity, DynamicObject task) {
        return stored(entity, task.getPkValue()).getString("taskexecutestatus");
    }
}
