/*
 * Runs the task rule execution job through Scheduler.runTask with a taskRuleId parameter, then
 * reads the stored hpdi_taskcenter rows to see which tasks the job touched. Only waiting (B) tasks
 * of the named rule are expected to reach D, with their entry marked auto. A task that its
 * validator refuses makes the job throw, but only after the rule's other waiting tasks have run. A
 * job started without the id changes nothing.
 */
package kd.swc.hpdi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.Scheduler;
import kd.swc.hpdi.taskcenter.TaskCenterTestCase;

/** The scheduled run of a task rule's waiting tasks (executetask with taskexecmanner auto). */
public class TaskRuleExecTaskTest extends TaskCenterTestCase {

    private static final String TASK = "kd.swc.hpdi.business.task.TaskRuleExecTask";

    /**
     * The rule id goes in as a string under taskRuleId; runWithoutRuleIdDoesNothing passes an
     * empty map and expects no change.
     */
    private static Map<String, Object> params(DynamicObject rule) {
        return map("taskRuleId", String.valueOf(rule.getLong("id")));
    }

    private static String status(DynamicObject task) {
        return status("hpdi_taskcenter", task);
    }

    @Test
    public void runsOnlyTheRulesWaitingTasksAutomatically() {
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject other = row("hpdi_taskrule", "enable", "1");
        DynamicObject event = event(ONE_RECORD);
        // The next three tasks share one event: a waiting task of this rule, a failed (E) task of
        // this rule that must stay E, and a waiting task of another rule that must stay B.
        DynamicObject waiting = salTask(event, rule, "B", 1, "B");
        DynamicObject failed = salTask(event, rule, "E", 1, "B");
        DynamicObject otherRules = salTask(event, other, "B", 1, "B");

        Scheduler.runTask(TASK, params(rule));

        assertEquals("D", status(waiting));
        assertEquals("auto", stored("hpdi_taskcenter", waiting.getPkValue()).getDynamicObjectCollection("entryentity")
                .get(0).getString("taskexecmanner"));
        assertEquals("E", status(failed));
        assertEquals("B", status(otherRules));
    }

    @Test
    public void refusedTasksFailTheRunAfterTheOthersRan() {
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject abandoned = row("hpdi_msgreceive", "msgsubno", "SUB0", "enable", "0", "msgcontent", ONE_RECORD);
        DynamicObject refused = salTask(abandoned, rule, "B", 1, "B");
        DynamicObject waiting = salTask(event(ONE_RECORD), rule, "B", 1, "B");

        // The job must throw with the refused task's message, yet the waiting task of the same
        // rule is still expected to reach D, so the error is raised only after the others ran.
        try {
            Scheduler.runTask(TASK, params(rule));
            fail("the refused task's error should end the run");
        } catch (RuntimeException e) {
            assertEquals("任务关联的业务事件已废弃，不允许执行。", e.getMessage());
        }
        assertEquals("B", status(refused));
        assertEquals("D", status(waiting));
    }

    @Test
    public void runWithoutRuleIdDoesNothing() {
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject waiting = salTask(event(ONE_RECORD), rule, "B", 1, "B");

        Scheduler.runTask(TASK, new HashMap<>());

        assertEquals("B", status(waiting));
    }
}
