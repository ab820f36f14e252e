package kd.swc.hpdi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.schedule.executor.Scheduler;
import kd.swc.hpdi.HostTestCase;

/** Job 73: the scheduled run of a task rule's waiting tasks (executetask with taskexecmanner auto). */
public class TaskRuleExecTaskTest extends HostTestCase {

    private static final String TASK = "kd.swc.hpdi.business.task.TaskRuleExecTask";

    private static DynamicObject event(String enable) {
        DynamicObject sub = row("hrcs_msgsubscriber", "number", "SUB" + enable, "name", "SUB");
        row("hpdi_subapiset", "enable", "1", "status", "C", "msgsubscriber", sub);
        return row("hpdi_msgreceive", "msgsubno", "SUB" + enable, "enable", enable, "msgcenterbo", 77L,
                "taskcreatestatus", "B", "msgcontent", "[{\"flowType\":\"0\"}]");
    }

    private static DynamicObject task(DynamicObject rule, DynamicObject event, String status) {
        DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType("hpdi_taskcenter"));
        task.set("enable", "1");
        task.set("taskexecutestatus", status);
        task.set("executeseq", 1);
        task.set("flowtype", "0");
        task.set("orgmsgrecvcenter", event);
        task.set("taskrule", rule);
        DynamicObject entry = new DynamicObject(task.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        entry.set("collarule", row("hpdi_collarulesal", "number", "SAL"));
        entry.set("collaruleclass", "hpdi_collarulesal");
        entry.set("taskexecutestatusent", "B");
        task.getDynamicObjectCollection("entryentity").add(entry);
        DataStore.save("hpdi_taskcenter", new DynamicObject[] {task});
        return task;
    }

    private static Map<String, Object> params(DynamicObject rule) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskRuleId", String.valueOf(rule.getLong("id")));
        return params;
    }

    private static DynamicObject stored(DynamicObject task) {
        return stored("hpdi_taskcenter", task.getPkValue());
    }

    @Test
    public void runsOnlyTheRulesWaitingTasksAutomatically() {
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject other = row("hpdi_taskrule", "enable", "1");
        DynamicObject event = event("1");
        DynamicObject waiting = task(rule, event, "B");
        DynamicObject failed = task(rule, event, "E");
        DynamicObject otherRules = task(other, event, "B");

        Scheduler.runTask(TASK, params(rule));

        assertEquals("D", stored(waiting).getString("taskexecutestatus"));
        assertEquals("auto", stored(waiting).getDynamicObjectCollection("entryentity").get(0).getString("taskexecmanner"));
        assertEquals("E", stored(failed).getString("taskexecutestatus"));
        assertEquals("B", stored(otherRules).getString("taskexecutestatus"));
    }

    @Test
    public void refusedTasksFailTheRunAfterTheOthersRan() {
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject refused = task(rule, event("0"), "B");
        DynamicObject waiting = task(rule, event("1"), "B");

        try {
            Scheduler.runTask(TASK, params(rule));
            fail("the refused task's error should end the run");
        } catch (RuntimeException e) {
            assertEquals("任务关联的业务事件已废弃，不允许执行。", e.getMessage());
        }
        assertEquals("B", stored(refused).getString("taskexecutestatus"));
        assertEquals("D", stored(waiting).getString("taskexecutestatus"));
    }

    @Test
    public void runWithoutRuleIdDoesNothing() {
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject waiting = task(rule, event("1"), "B");

        Scheduler.runTask(TASK, new HashMap<>());

        assertEquals("B", stored(waiting).getString("taskexecutestatus"));
    }
}
