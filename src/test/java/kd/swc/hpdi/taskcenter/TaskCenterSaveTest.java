/*
 * Saves hpdi_taskcenter tasks through the save operation, then reads them back to check what the
 * save did to their statuses. Each task is built unsaved on one received event and has a single
 * payroll (hpdi_collarulesal) entry. In the first test, only the task rule's immediately flag
 * tells the two tasks apart. In the second test the event is disabled first, so the automatic run
 * is refused.
 */
package kd.swc.hpdi.taskcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Saving tasks stores them with status C and runs at once those whose rule says "immediately".
 */
public class TaskCenterSaveTest extends TaskCenterTestCase {

    /**
     * Fixes the entity, status B, sequence 1, flow type 0 and one entry; the base class reads the
     * trailing values in threes (rule, its class, entry status B).
     */
    private static DynamicObject newTask(DynamicObject event, DynamicObject rule, DynamicObject collaRule) {
        return newTask("hpdi_taskcenter", event, rule, "B", 1, "0", collaRule, "hpdi_collarulesal", "B");
    }

    @Test
    public void saveStoresTasksAndRunsImmediateOnesAutomatically() {
        DynamicObject event = event(ONE_RECORD);
        DynamicObject immediate = row("hpdi_taskrule", "enable", "1", "immediately", Boolean.TRUE);
        DynamicObject scheduled = row("hpdi_taskrule", "enable", "1", "immediately", Boolean.FALSE);
        DynamicObject sal = row("hpdi_collarulesal", "number", "SAL");
        DynamicObject now = newTask(event, immediate, sal);
        DynamicObject later = newTask(event, scheduled, sal);

        // Both tasks go through one save call, so the immediate run happens inside the same
        // operation.
        OperationResult result = execute("save", "hpdi_taskcenter", OperateOption.create(), now, later);

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject nowStored = stored("hpdi_taskcenter", now.getPkValue());
        DynamicObject laterStored = stored("hpdi_taskcenter", later.getPkValue());
        assertEquals("C", nowStored.getString("status"));
        assertEquals("C", laterStored.getString("status"));
        // Only the immediate task leaves B: it ends at D and its first entry records the auto
        // manner, while the scheduled task keeps the B it was built with.
        assertEquals("D", nowStored.getString("taskexecutestatus"));
        assertEquals("auto", nowStored.getDynamicObjectCollection("entryentity").get(0).getString("taskexecmanner"));
        assertEquals("B", laterStored.getString("taskexecutestatus"));
    }

    @Test
    public void immediateRunRejectedByTheExecuteCheckMarksTheTaskFailed() {
        DynamicObject event = event(ONE_RECORD);
        // Disabling and re-saving the event before the task is built is what makes the execute
        // check reject the run.
        event.set("enable", "0");
        save(event);
        DynamicObject immediate = row("hpdi_taskrule", "enable", "1", "immediately", Boolean.TRUE);
        DynamicObject task = newTask(event, immediate, row("hpdi_collarulesal", "number", "SAL"));

        // The save itself still succeeds; the refusal shows up on the stored task, not on the
        // operation result.
        assertTrue(execute("save", "hpdi_taskcenter", OperateOption.create(), task).isSuccess());

        DynamicObject stored = stored("hpdi_taskcenter", task.getPkValue());
        assertEquals("E", stored.getString("taskexecutestatus"));
        // The stored message joins the validation header and the event error with the platform
        // line separator, so the expected text differs between systems.
        assertEquals("数据校验发现错误。" + System.lineSeparator() + "任务关联的业务事件已废弃，不允许执行。",
                stored.getString("executefailmsg"));
    }
}
