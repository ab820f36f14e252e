/*
 * Calls the disable operation on task entities and reads the results back from storage. One test
 * disables three tasks in a single call and checks three things: the tasks' enable flag becomes 0,
 * the linked summary verify bill's collataskid is cleared to 0, and each event's taskcreatestatus
 * is reset or kept. The other test passes four tasks that the validator must refuse. It checks the
 * exact messages in order and that the task another task depends on stays enabled.
 */
package kd.swc.hpdi.taskcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Abandoning (disable) tasks frees their verify bills and resets the events no other task uses.
 */
public class TaskCenterDisableTest extends TaskCenterTestCase {

    /**
     * Sets sumverifybillid to the bill's key and saves, returning the same task so it can be used
     * inline when building fixtures.
     */
    private static DynamicObject linked(DynamicObject task, DynamicObject bill) {
        task.set("sumverifybillid", bill.getPkValue());
        save(task);
        return task;
    }

    @Test
    public void disableFreesVerifyBillsAndResetsUnusedEvents() {
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject billEvent = event("[]");
        DynamicObject freeEvent = event("[]");
        DynamicObject sharedEvent = event("[]");
        DynamicObject bill = row("hpdi_summaryvbill", "billno", "S1", "collataskclass", "hpdi_taskcenter");
        DynamicObject withBill = linked(task("hpdi_taskcenter", billEvent, rule, "E", 1, "0"), bill);
        // The bill points back at its task through collataskid; after disable the test expects
        // this to read 0.
        bill.set("collataskid", withBill.getPkValue());
        save(bill);
        DynamicObject alone = task("hpdi_taskcenter", freeEvent, rule, "B", 1, "0");
        DynamicObject shared = task("hpdi_taskcenter", sharedEvent, rule, "B", 2, "0");
        // A second task on sharedEvent is left out of the disable call, so that event is still in
        // use and is expected to keep taskcreatestatus B, while freeEvent, whose only task is
        // disabled, becomes A.
        task("hpdi_taskcenter", sharedEvent, rule, "B", 1, "0");

        OperationResult result = operate("disable", "hpdi_taskcenter", null, withBill, alone, shared);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("0", stored("hpdi_taskcenter", alone.getPkValue()).getString("enable"));
        assertEquals(0L, stored("hpdi_summaryvbill", bill.getPkValue()).getLong("collataskid"));
        assertEquals("B", stored("hpdi_msgreceive", billEvent.getPkValue()).getString("taskcreatestatus"));
        assertEquals("A", stored("hpdi_msgreceive", freeEvent.getPkValue()).getString("taskcreatestatus"));
        assertEquals("B", stored("hpdi_msgreceive", sharedEvent.getPkValue()).getString("taskcreatestatus"));
    }

    @Test
    public void validatorRejectsAbandonedRunningSucceededAndDependedOnTasks() {
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject event = event("[]");
        DynamicObject abandoned = task("hpdi_collatask", event("[]"), rule, "B", 1, "0");
        abandoned.set("enable", "0");
        save(abandoned);
        DynamicObject running = task("hpdi_collatask", event("[]"), rule, "C", 1, "0");
        DynamicObject succeeded = task("hpdi_collatask", event("[]"), rule, "D", 1, "0");
        DynamicObject first = task("hpdi_collatask", event, rule, "B", 1, "0");
        // This sequence 2 task on the same event is the one reported as depending on first, so
        // first is refused and keeps enable 1; its message is the last one expected.
        task("hpdi_collatask", event, rule, "B", 2, "0");

        OperationResult result = operate("disable", "hpdi_collatask", null, abandoned, running, succeeded, first);

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("任务已为废弃状态。", "不允许废弃任务执行状态为执行中的任务。",
                "不允许废弃任务执行状态为执行成功的任务。", "T10: 协作任务“T20”依赖当前协作任务，不允许废弃。"), messages(result));
        assertEquals("1", stored("hpdi_collatask", first.getPkValue()).getString("enable"));
    }
}
