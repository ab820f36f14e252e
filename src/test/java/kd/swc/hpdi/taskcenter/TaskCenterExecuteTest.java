/*
 * Drives the executetask operation on both task entities, then checks the stored task status,
 * entry fields and failure message. Each run of a collaboration rule leaves one standin_collaexec
 * row, so counting those rows shows whether any app was called. The tests cover a normal run,
 * failures found before any app call (deleted rule, deleted arrangement, missing event record),
 * and a task with nothing left to run. They also cover the order between flow type 2 and flow type
 * 1 tasks of one event, and the validators' messages.
 */
package kd.swc.hpdi.taskcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * The executetask operation on hpdi_taskcenter / hpdi_collatask runs each entry's collaboration rule in its app, and
 * the app's write-back ends the task in D or E.
 */
public class TaskCenterExecuteTest extends TaskCenterTestCase {

    /**
     * Counts every standin_collaexec row with no filter, so an expected 0 depends on nothing in
     * the same test having run a rule before.
     */
    private static int runs() {
        return DataStore.count("standin_collaexec", null, new QFilter[0]);
    }

    @Test
    public void executeTaskRunsEachEntryRuleAndEndsSucceeded() {
        DynamicObject event = event(ONE_RECORD);
        DynamicObject rule = row("hpdi_taskarrange", "enable", "1");
        DynamicObject sal = row("hpdi_collarulesal", "number", "SAL");
        DynamicObject cdm = row("hpdi_collarulecdm", "number", "CDM");
        // Two entries: the SAL entry is waiting (B) and the CDM entry is already D, so only the
        // SAL rule is expected to run, in the hsas app.
        DynamicObject task = task("hpdi_collatask", event, rule, "B", 1, "0",
                sal, "hpdi_collarulesal", "B", cdm, "hpdi_collarulecdm", "D");

        OperationResult result = operate("executetask", "hpdi_collatask", null, task);

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject after = stored("hpdi_collatask", task.getPkValue());
        assertEquals("D", after.getString("taskexecutestatus"));
        assertEquals("D", after.getDynamicObjectCollection("entryentity").get(0).getString("taskexecutestatusent"));
        assertEquals("manual", after.getDynamicObjectCollection("entryentity").get(0).getString("taskexecmanner"));
        // only the entry not yet done ran, in its own app
        DynamicObject[] execs = query("standin_collaexec");
        assertEquals(1, execs.length);
        assertEquals("hsas", execs[0].getString("app"));
    }

    @Test
    public void entryWhoseRuleIsGoneFailsTheTask() {
        DynamicObject event = event(ONE_RECORD);
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject gone = row("hpdi_collarulesal", "number", "SAL");
        DynamicObject task = task("hpdi_taskcenter", event, rule, "E", 1, "0", gone, "hpdi_collarulesal", "E");
        // The rule row is deleted after the task refers to it. The operation still reports
        // success, while the task itself ends E with a failure message containing not found.
        DataStore.delete("hpdi_collarulesal", new Object[] {gone.getPkValue()});

        assertTrue(operate("executetask", "hpdi_taskcenter", null, task).isSuccess());

        DynamicObject after = stored("hpdi_taskcenter", task.getPkValue());
        assertEquals("E", after.getString("taskexecutestatus"));
        assertTrue(after.getString("executefailmsg"), after.getString("executefailmsg").contains("not found"));
    }

    @Test
    public void taskWhoseArrangementWasDeletedFailsBeforeAnyRun() {
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject task = salTask(event(ONE_RECORD), rule, "B", 1, "B");
        // Deleting the task rule, which is the task's arrangement, makes the task fail with its
        // message before any app is called, so runs() stays 0.
        DataStore.delete("hpdi_taskrule", new Object[] {rule.getPkValue()});

        operate("executetask", "hpdi_taskcenter", null, task);

        DynamicObject after = stored("hpdi_taskcenter", task.getPkValue());
        assertEquals("E", after.getString("taskexecutestatus"));
        assertEquals("协作任务编排已被删除。", after.getString("executefailmsg"));
        assertEquals(0, runs());
    }

    @Test
    public void taskWithoutItsEventRecordFailsBeforeAnyRun() {
        // executeseq 2 asks for the second record of an event that holds one
        DynamicObject task = salTask(event(ONE_RECORD), row("hpdi_taskrule", "enable", "1"), "B", 2, "B");

        assertTrue(operate("executetask", "hpdi_taskcenter", null, task).isSuccess());

        DynamicObject after = stored("hpdi_taskcenter", task.getPkValue());
        assertEquals("E", after.getString("taskexecutestatus"));
        assertEquals("该协作任务的已订阅业务事件中没有任何有效数据。", after.getString("executefailmsg"));
        assertEquals(0, runs());
    }

    @Test
    public void taskWithNothingLeftToRunSucceedsWithoutCallingTheApp() {
        // Task status F with entry status D; the test expects the task to end D without any
        // standin_collaexec row being written.
        DynamicObject task = salTask(event(ONE_RECORD), row("hpdi_taskrule", "enable", "1"), "F", 1, "D");

        assertTrue(operate("executetask", "hpdi_taskcenter", null, task).isSuccess());

        assertEquals("D", status("hpdi_taskcenter", task));
        assertEquals(0, runs());
    }

    @Test
    public void succeededFlowTypeTwoTaskRunsTheWaitingFlowTypeOneTask() {
        DynamicObject event = event("[{\"flowType\":\"2\"},{\"flowType\":\"1\"}]");
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject sal = row("hpdi_collarulesal", "number", "SAL");
        DynamicObject csi = row("hpdi_collarulecsi", "number", "CSI");
        // The event's first record has flow type 2 and its second flow type 1, matching each
        // task's sequence and flow type arguments.
        DynamicObject first = task("hpdi_taskcenter", event, rule, "B", 1, "2", sal, "hpdi_collarulesal", "B");
        DynamicObject second = task("hpdi_taskcenter", event, rule, "B", 2, "1", csi, "hpdi_collarulecsi", "B");

        // the flow type 1 task waits for the flow type 2 task of its event
        OperationResult early = operate("executetask", "hpdi_taskcenter", null, second);
        // Run alone, the flow type 1 task is refused because the flow type 2 task of the same
        // event has not yet succeeded.
        assertFalse(early.isSuccess());
        assertEquals("同一业务事件下流程类型为2的任务未执行成功，暂不允许执行。",
                early.getAllErrorOrValidateInfo().get(0).getMessage());

        // When the flow type 2 task succeeds, the waiting flow type 1 task of the same event also
        // runs in this call. That gives two runs, and the second task's entry is marked auto
        // rather than manual.
        assertTrue(operate("executetask", "hpdi_taskcenter", null, first).isSuccess());

        assertEquals("D", status("hpdi_taskcenter", first));
        assertEquals("D", status("hpdi_taskcenter", second));
        assertEquals(2, runs());
        DynamicObject secondEntry = stored("hpdi_taskcenter", second.getPkValue()).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("auto", secondEntry.getString("taskexecmanner"));
        // the event's message center heard that all its tasks are done
        DynamicObject[] callbacks = DataStore.query("hrcs_msgconsume", null, "id", 0, 0);
        assertEquals("1", callbacks[callbacks.length - 1].getString("handlestatus"));
    }

    @Test
    public void validatorsRejectTasksThatMayNotRun() {
        DynamicObject event = event(ONE_RECORD);
        DynamicObject abandonedEvent = event(ONE_RECORD);
        abandonedEvent.set("enable", "0");
        save(abandonedEvent);
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject disabledRule = row("hpdi_taskrule", "enable", "0");
        DynamicObject abandoned = task("hpdi_taskcenter", event, rule, "B", 1, "0");
        abandoned.set("enable", "0");
        save(abandoned);
        DynamicObject running = task("hpdi_taskcenter", event, rule, "C", 1, "0");
        DynamicObject done = task("hpdi_taskcenter", event, rule, "D", 1, "0");
        DynamicObject noEvent = task("hpdi_taskcenter", null, rule, "B", 1, "0");
        DynamicObject eventAbandoned = task("hpdi_taskcenter", abandonedEvent, rule, "B", 1, "0");
        DynamicObject ruleDisabled = task("hpdi_taskcenter", event, disabledRule, "B", 1, "0");

        // All six tasks go through one call, and each breaks a different precondition. The test
        // expects exactly six messages, checked as a set because their order is not asserted.
        List<String> messages = messages(operate("executetask", "hpdi_taskcenter", null,
                abandoned, running, done, noEvent, eventAbandoned, ruleDisabled));

        assertTrue(messages.toString(), messages.containsAll(java.util.Arrays.asList(
                "任务已为废弃状态，不允许执行。", "任务正在执行中，不允许重复执行。", "任务已执行成功，不允许重复执行。",
                "任务关联的业务事件不存在，不允许执行。", "任务关联的业务事件已废弃，不允许执行。", "任务关联的任务规则已禁用，不允许执行。")));
        assertEquals(6, messages.size());
        // A refused task is not run, so the task of the disabled rule keeps status B.
        assertEquals("B", status("hpdi_taskcenter", ruleDisabled));
    }
}
