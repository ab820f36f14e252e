/*
 * Runs the task rule operations directly through execute, without a form, on hpdi_taskrule and
 * hpdi_taskarrange, then reads back stored rows, policies and scheduler entries to check their
 * effects. The setup makes one org (id 100) and one subscribed, enabled event S1. Every rule
 * helper builds a current-version rule of that pair, so rules in one test compete with each other
 * unless a test moves one to another org or event. Scheduler jobs and plans are created through
 * Scheduler and found again by the job.id and schedule.id kept on the rule. Policies are
 * brm_policy_edit rows linked through the rule's policy field.
 */
package kd.swc.hpdi.taskrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.executor.Scheduler;
import kd.swc.hpdi.HostTestCase;

/** Save, submit, audit, enable, disable, mutex, confirm change and delete of task rules. */
public class TaskRuleOpTest extends HostTestCase {

    /**
     * Plan JSON shared with the edit tests: a start time and an end time in milliseconds and a
     * cron. assertScheduled checks the cron and the end time against it.
     */
    static final String PLAN = "{\"starttime\":1767225600000,\"endtime\":1893456000000,\"plan\":\"0 0 2 * * ?\"}";

    private DynamicObject org;

    private DynamicObject sub;

    @Before
    public void orgAndEvent() {
        org = row("bos_org", "id", 100L, "name", "O1", "masterid", 100L);
        // substatus 1, enable 1 and subscribebd 107010 are values the import checks accept; the
        // import test builds S2 with substatus 0, and it is reported.
        sub = row("hrcs_msgsubscriber", "name", "S1", "substatus", "1", "enable", "1", "subscribebd", 107010L);
    }

    /** A current-version rule of the org and event (boid = id), with the given values. */
    private DynamicObject rule(String entity, Object... values) {
        // Defaults are status A, enabled, not immediate, with PLAN. The pairs overwrite them, boid
        // is then set from id, and the stored copy is returned to the caller.
        DynamicObject rule = row(entity, "name", "R", "number", "TR", "createorg", org, "msgsubscriber", sub,
            "iscurrentversion", "1", "status", "A", "enable", "1", "immediately", Boolean.FALSE, "execplanjson", PLAN);
        for (int i = 0; i < values.length; i += 2) {
            rule.set((String) values[i], values[i + 1]);
        }
        rule.set("boid", rule.getLong("id"));
        save(rule);
        return stored(entity, rule.getPkValue());
    }

    /** A collaboration rule of the type with the given activity ids. */
    private DynamicObject collaRule(String type, String enable, String status, long... activities) {
        // Each activity id becomes one entry pointing to an activity named A plus the id, which is
        // how the messages name them (A1, A2).
        DynamicObject collaRule = row(type, "name", "CR", "enable", enable, "status", status, "createorg", org,
            "msgsubscriber", sub);
        for (long activity : activities) {
            addRow(collaRule, "entryentity", "payrollact", row("hpdi_payrollact", "id", activity, "name", "A" + activity));
        }
        save(collaRule);
        return stored(type, collaRule.getPkValue());
    }

    /**
     * A row gets only a type and a rule; an empty type string is passed through unchanged.
     */
    private static void addEntry(DynamicObject rule, String type, Object collaRule) {
        addRow(rule, "entryentity", "collaruletype", type, "collarule", collaRule);
    }

    /**
     * A policy with one rule line numbered number-1 and one unit line for the test org; enable
     * sets only the header flag.
     */
    private DynamicObject policy(String number, boolean enable) {
        DynamicObject policy = row("brm_policy_edit", "number", number, "name", number, "enable", enable);
        addRow(policy, "entryrulelist", "rulenumber", number + "-1");
        addRow(policy, "entrybulist", "entitybu", org);
        return save(policy);
    }

    @Test
    public void saveStoresARuleWithValidCollaRules() {
        // Both rules are enabled and at C. Activity 1010 is in both, yet the save succeeds, and
        // 1010 is not reported in the next test either.
        DynamicObject sal = collaRule("hpdi_collarulesal", "1", "C", 1L, 1010L);
        DynamicObject cdm = collaRule("hpdi_collarulecdm", "1", "C", 2L, 1010L);
        DynamicObject rule = record("hpdi_taskarrange", "name", "new", "createorg", org, "msgsubscriber", sub);
        addEntry(rule, "hpdi_collarulesal", sal);
        addEntry(rule, "hpdi_collarulecdm", cdm);

        OperationResult result = execute("save", "hpdi_taskarrange", null, rule);

        assertTrue(messages(result).toString(), result.isSuccess());
        // The saved key is taken from the result's success ids.
        DynamicObject saved = stored("hpdi_taskarrange", result.getSuccessPkIds().get(0));
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void saveAndSubmitReportMissingDisabledUnauditedRulesAndRepeatedActivities() {
        // disabled has enable 0 and status A; repeats shares activities 1 and 2 with it; missing
        // is a record never saved, referenced by two rows, one of them with an empty type.
        DynamicObject disabled = collaRule("hpdi_collarulesal", "0", "A", 1L, 2L, 1010L);
        DynamicObject repeats = collaRule("hpdi_collaruletax", "1", "C", 2L, 1L, 1010L);
        DynamicObject missing = record("hpdi_collarulecsi", "id", 999L, "name", "gone");
        DynamicObject rule = rule("hpdi_taskrule");
        addEntry(rule, "hpdi_collarulesal", disabled);
        addEntry(rule, "hpdi_collaruletax", repeats);
        addEntry(rule, "hpdi_collarulecsi", missing);
        addEntry(rule, "", missing);

        // Save and submit run the same checks, and each leaves the stored rule untouched.
        for (String op : new String[] {"save", "submit"}) {
            OperationResult result = execute(op, "hpdi_taskrule", null, rule);

            assertFalse(result.isSuccess());
            List<String> messages = messages(result);
            // Five messages: not usable, not audited, two does-not-exist, and one for repeated
            // activities. The disabled rule's two problems are reported separately.
            assertEquals(messages.toString(), 5, messages.size());
            assertTrue(messages.contains("协作规则CR不可用，请重新选择。"));
            assertTrue(messages.contains("协作规则CR不是已审核，请重新选择。"));
            assertEquals(2, messages.stream().filter("协作规则gone不存在，请重新选择。"::equals).count());
            // The repeated-activity message names 2 and 1 but not 1010, although all three appear
            // in both rules.
            assertTrue(messages.contains("协作规则设置中存在重复的协作活动“A2”、“A1”，请重新选择。"));
            // The stored rule keeps status A and no entries, because rule() saved it before the
            // entries were added.
            assertEquals("A", stored("hpdi_taskrule", rule.getPkValue()).getString("status"));
            assertTrue(stored("hpdi_taskrule", rule.getPkValue()).getDynamicObjectCollection("entryentity").isEmpty());
        }
    }

    /**
     * importtype new puts save through the import checks tested below.
     */
    private static OperateOption importing() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "new");
        return option;
    }

    @Test
    public void importKeepsOnlyThePolicyAndRuleDesignsOfTheRuleScene() {
        DynamicObject app = row("bos_devportal_bizapp", "number", "hpdi");
        DynamicObject scene = row("brm_scene", "name", "S", "bizappid", app);
        DynamicObject otherScene = row("brm_scene", "name", "S2", "bizappid", app);
        DynamicObject sceneDesign = row("brm_ruledesign", "scene", scene);
        // The rule's policy belongs to a different scene than the rule itself, so the import drops
        // it.
        DynamicObject rule = rule("hpdi_taskrule", "scene", scene,
            "policy", row("brm_policy_edit", "number", "P", "scene", otherScene));
        addEntry(rule, "hpdi_collarulesal", collaRule("hpdi_collarulesal", "1", "C", 1L));
        addEntry(rule, "hpdi_collarulecdm", collaRule("hpdi_collarulecdm", "1", "C", 2L));
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // Row 0 is marked for manual verification and keeps its design; row 1 is not marked and
        // loses its design, although both designs belong to the rule's scene.
        entries.get(0).set("ismanualverify", Boolean.TRUE);
        entries.get(0).set("ruledesign", sceneDesign);
        entries.get(1).set("ruledesign", sceneDesign);

        OperationResult result = execute("save", "hpdi_taskrule", importing(), rule);

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject saved = stored("hpdi_taskrule", rule.getPkValue());
        assertNull(saved.get("policy"));
        entries = saved.getDynamicObjectCollection("entryentity");
        assertEquals(sceneDesign.getPkValue(), entries.get(0).getDynamicObject("ruledesign").getPkValue());
        assertNull(entries.get(1).get("ruledesign"));
    }

    @Test
    public void importReportsSceneEventOrgAndSubscriberErrors() {
        // One rule built to break several import checks: its scene's app is hrpi, it is already at
        // C, and its event is switched below to S2, which has substatus 0.
        DynamicObject audited = rule("hpdi_taskarrange", "status", "C",
            "scene", row("brm_scene", "bizappid", row("bos_devportal_bizapp", "number", "hrpi")));
        DynamicObject otherSub = row("hrcs_msgsubscriber", "name", "S2", "substatus", "0", "enable", "1",
            "subscribebd", 107010L);
        DynamicObject ownRule = collaRule("hpdi_collarulesal", "1", "C", 1L);
        DynamicObject foreignRule = collaRule("hpdi_collarulecdm", "1", "C", 2L);
        // Moving the cdm rule to org 200 after it was built makes its org differ from the rule's
        // org.
        foreignRule.set("createorg", row("bos_org", "id", 200L));
        save(foreignRule);
        audited.set("msgsubscriber", otherSub);
        addEntry(audited, "hpdi_collarulesal", ownRule);
        addEntry(audited, "hpdi_collarulecdm", foreignRule);
        // The empty-type row is what produces the unsupported-type message.
        addEntry(audited, "", ownRule);

        OperationResult result = execute("save", "hpdi_taskarrange", importing(), audited);

        assertFalse(result.isSuccess());
        List<String> messages = messages(result);
        assertTrue(messages.contains("只允许引入“所属应用”为薪资数据集成或薪资核算的场景，请重新填写后再试。"));
        assertTrue(messages.contains("只允许引入订阅方业务类型为算发薪管理，且已订阅并可用的“已订阅业务事件”，请重新填写后再试。"));
        assertTrue(messages.contains("不允许修改已审核数据的“已订阅业务事件”，请重新填写后再试。"));
        assertEquals(1, messages.stream().filter(
            "只允许引入“使用组织”等于协作任务编排的“薪酬管理组织”的协作规则。"::equals).count());
        assertTrue(messages.contains("暂不支持该业务类型，请重新选择。"));
        // Two rows are reported as not matching the rule's event, because their rules were built
        // on S1 while the rule now names S2.
        assertEquals(2, messages.stream().filter(
            "该协作规则与协作任务编排的“已订阅业务事件”不一致，不允许引入，请重新填写后再试。"::equals).count());
        // The failed import leaves the stored event at S1.
        assertEquals(sub.getPkValue(), stored("hpdi_taskarrange", audited.getPkValue()).getLong("msgsubscriber.id"));
    }

    /** A scheduler job and plan for the rule, as an earlier audit left them. */
    private static void scheduled(DynamicObject rule) {
        // A bare job and plan: only the task class and the plan's link to the job are set.
        JobInfo job = new JobInfo();
        job.setTaskClassname("kd.swc.hpdi.business.task.TaskRuleExecTask");
        PlanInfo plan = new PlanInfo();
        plan.setJobId(Scheduler.createJob(job));
        rule.set("job", row("sch_job", "id", job.getId()));
        rule.set("schedule", row("sch_schedule", "id", Scheduler.createPlan(plan)));
        save(rule);
    }

    /**
     * Finds the job and plan from the ids on the rule and checks that they were built from it: app
     * hpdi, the exec task class, taskRuleId equal to boid, the plan tied to the job, and PLAN's
     * cron and end time.
     */
    private static void assertScheduled(DynamicObject rule) {
        JobInfo job = Scheduler.getJob(rule.getString("job.id"));
        assertEquals("hpdi", job.getAppId());
        assertEquals("kd.swc.hpdi.business.task.TaskRuleExecTask", job.getTaskClassname());
        assertEquals(String.valueOf(rule.getLong("boid")), job.getParams().get("taskRuleId"));
        PlanInfo plan = Scheduler.getPlan(rule.getString("schedule.id"));
        assertEquals(job.getId(), plan.getJobId());
        assertEquals("0 0 2 * * ?", plan.getCronExpression());
        assertEquals(1893456000000L, plan.getEndTime().getTimeInMillis());
    }

    @Test
    public void auditSchedulesTheRuleAndDisablesTheOtherEnabledRule() {
        // An enabled, scheduled rule at C in the same org and event as the rule about to be
        // audited.
        DynamicObject other = rule("hpdi_taskrule", "status", "C");
        scheduled(other);
        DynamicObject rule = rule("hpdi_taskrule", "status", "B");

        OperationResult result = execute("audit", "hpdi_taskrule", null, rule);

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject audited = stored("hpdi_taskrule", rule.getPkValue());
        assertEquals("C", audited.getString("status"));
        assertScheduled(audited);
        other = stored("hpdi_taskrule", other.getPkValue());
        assertEquals("0", other.getString("enable"));
        // The displaced rule records the current user as modifier and keeps its job; enable,
        // tested below, clears it instead.
        assertEquals(RequestContext.get().getCurrUserId(), other.getLong("modifier"));
        assertNotNull(other.get("job"));
    }

    @Test
    public void auditAndEnableRefuseBatchesWithTwoRulesOfOneOrgAndEvent() {
        // Two disabled rules at C of the same org and event, plus an immediate rule at B on
        // another event.
        DynamicObject first = rule("hpdi_taskrule", "status", "C", "enable", "0");
        DynamicObject second = rule("hpdi_taskrule", "status", "C", "enable", "0");
        DynamicObject immediate = rule("hpdi_taskrule", "status", "B", "immediately", Boolean.TRUE,
            "msgsubscriber", row("hrcs_msgsubscriber", "name", "S2"));

        OperationResult audit = execute("audit", "hpdi_taskrule", null, first, second, immediate);
        OperationResult enable = execute("enable", "hpdi_taskrule", null, first, second);

        // Each of the two clashing rules gets its own message, both for audit and for enable.
        assertEquals(2, messages(audit).stream()
            .filter("不允许批量审核创建组织和已订阅业务事件相同的数据，请重新选择。"::equals).count());
        assertEquals(2, messages(enable).stream()
            .filter("不允许批量启用创建组织和已订阅业务事件相同的已审核数据，请重新选择。"::equals).count());
        assertEquals("0", stored("hpdi_taskrule", first.getPkValue()).getString("enable"));
        // The immediate rule on its own event is still audited in the same batch, and it gets no
        // job.
        assertEquals("C", stored("hpdi_taskrule", immediate.getPkValue()).getString("status"));
        assertNull(stored("hpdi_taskrule", immediate.getPkValue()).get("job"));
    }

    @Test
    public void enableSchedulesTheRuleAndItsVersionsAndEnablesItsPolicy() {
        DynamicObject policy = policy("P1", false);
        DynamicObject rule = rule("hpdi_taskrule", "status", "C", "enable", "0", "policy", policy);
        // A non-current version sharing the rule's boid; enabling gives it the same job and plan
        // ids.
        DynamicObject version = row("hpdi_taskrule", "boid", rule.getLong("id"), "datastatus", "1",
            "iscurrentversion", "0");

        OperationResult result = execute("enable", "hpdi_taskrule", null, rule);

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject enabled = stored("hpdi_taskrule", rule.getPkValue());
        assertEquals("1", enabled.getString("enable"));
        assertScheduled(enabled);
        version = stored("hpdi_taskrule", version.getPkValue());
        assertEquals(enabled.getString("job.id"), version.getString("job.id"));
        assertEquals(enabled.getString("schedule.id"), version.getString("schedule.id"));
        policy = stored("brm_policy_edit", policy.getPkValue());
        assertTrue(policy.getBoolean("enable"));
        // Enabling turns on both the policy header and its rule line.
        assertTrue(policy.getDynamicObjectCollection("entryrulelist").get(0).getBoolean("ruleenable"));
    }

    @Test
    public void enableOfATaskArrangementSchedulesNothing() {
        // hpdi_taskarrange enables without creating a job.
        DynamicObject rule = rule("hpdi_taskarrange", "status", "C", "enable", "0");

        assertTrue(execute("enable", "hpdi_taskarrange", null, rule).isSuccess());

        assertEquals("1", stored("hpdi_taskarrange", rule.getPkValue()).getString("enable"));
        assertNull(stored("hpdi_taskarrange", rule.getPkValue()).get("job"));
    }

    @Test
    public void enableDisablesTheOtherEnabledRuleOfTheOrgAndEvent() {
        DynamicObject otherPolicy = policy("P2", true);
        DynamicObject other = rule("hpdi_taskrule", "status", "C", "policy", otherPolicy);
        scheduled(other);
        DynamicObject otherOrg = rule("hpdi_taskrule", "status", "C", "createorg", row("bos_org", "id", 200L));
        // The rule being enabled is immediate. The other rule of the same org and event loses its
        // enable flag, job, plan and policy, while the rule of org 200 stays enabled.
        DynamicObject rule = rule("hpdi_taskrule", "status", "C", "enable", "0", "immediately", Boolean.TRUE);

        assertTrue(execute("enable", "hpdi_taskrule", null, rule).isSuccess());

        other = stored("hpdi_taskrule", other.getPkValue());
        assertEquals("0", other.getString("enable"));
        assertNull(other.get("job"));
        assertNull(other.get("schedule"));
        assertFalse(stored("brm_policy_edit", otherPolicy.getPkValue()).getBoolean("enable"));
        assertEquals("1", stored("hpdi_taskrule", otherOrg.getPkValue()).getString("enable"));
    }

    @Test
    public void disableClearsTheScheduleOfTheRuleAndItsVersionsAndDisablesItsPolicy() {
        DynamicObject policy = policy("P1", true);
        DynamicObject rule = rule("hpdi_taskrule", "status", "C", "policy", policy);
        scheduled(rule);
        // An older version pointing to the same job and plan; disable clears them there too.
        DynamicObject version = row("hpdi_taskrule", "boid", rule.getLong("id"), "iscurrentversion", "0",
            "job", rule.get("job"), "schedule", rule.get("schedule"));

        // Disable gets the stored copy, so it carries the job and schedule that scheduled() saved.
        OperationResult result = execute("disable", "hpdi_taskrule", null, stored("hpdi_taskrule", rule.getPkValue()));

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject disabled = stored("hpdi_taskrule", rule.getPkValue());
        assertEquals("0", disabled.getString("enable"));
        assertNull(disabled.get("job"));
        assertNull(disabled.get("schedule"));
        assertNull(stored("hpdi_taskrule", version.getPkValue()).get("job"));
        assertFalse(stored("brm_policy_edit", policy.getPkValue()).getBoolean("enable"));
    }

    @Test
    public void disableRefusesDisabledRulesAndRulesWithRunningTasks() {
        DynamicObject disabled = rule("hpdi_taskarrange", "status", "C", "enable", "0");
        DynamicObject running = rule("hpdi_taskarrange", "status", "C");
        DynamicObject idle = rule("hpdi_taskarrange", "status", "C");
        // running has a collatask at C. idle has a collatask at D and an hpdi_taskcenter task at C
        // linked by id, and that task does not stop the disable.
        row("hpdi_collatask", "taskrule", running, "taskexecutestatus", "C", "enable", "1");
        row("hpdi_collatask", "taskrule", idle, "taskexecutestatus", "D", "enable", "1");
        row("hpdi_taskcenter", "taskrule", idle.getLong("id"), "taskexecutestatus", "C", "enable", "1");

        OperationResult result = execute("disable", "hpdi_taskarrange", null, disabled, running, idle);

        // One message each for the already disabled rule and for the running one; idle goes
        // through.
        assertEquals(messages(result).toString(), 2, messages(result).size());
        assertTrue(messages(result).contains("任务规则已为禁用状态。"));
        assertTrue(messages(result).contains("存在执行中的协作任务，不允许禁用该任务规则。"));
        assertEquals("1", stored("hpdi_taskarrange", running.getPkValue()).getString("enable"));
        assertEquals("0", stored("hpdi_taskarrange", idle.getPkValue()).getString("enable"));
    }

    @Test
    public void confirmingAChangeReschedulesTheVersionAndDisablesThePolicyOfTheCurrentRule() {
        DynamicObject policy = policy("P1", true);
        DynamicObject current = rule("hpdi_taskrule", "status", "C", "policy", policy);
        // A change version of current (not current, status A, same boid) that already has a job
        // and plan.
        DynamicObject change = row("hpdi_taskrule", "boid", current.getLong("id"), "iscurrentversion", "0",
            "status", "A", "name", "R", "number", "TR", "createorg", org, "msgsubscriber", sub,
            "execplanjson", PLAN);
        scheduled(change);
        String oldJob = change.getString("job.id");
        String oldPlan = change.getString("schedule.id");

        // Confirming the change audits it, replaces its old job and plan with new ones built from
        // it, and disables the current rule's policy while leaving the current rule enabled.
        OperationResult result = execute("auditconfirmchange", "hpdi_taskrule", null,
            stored("hpdi_taskrule", change.getPkValue()));

        assertTrue(messages(result).toString(), result.isSuccess());
        change = stored("hpdi_taskrule", change.getPkValue());
        assertEquals("C", change.getString("status"));
        // The old job and plan are removed from the scheduler, not just unlinked from the rule.
        assertNull(Scheduler.getJob(oldJob));
        assertNull(Scheduler.getPlan(oldPlan));
        assertScheduled(change);
        assertFalse(stored("brm_policy_edit", policy.getPkValue()).getBoolean("enable"));
        assertEquals("1", stored("hpdi_taskrule", current.getPkValue()).getString("enable"));
    }

    @Test
    public void confirmingAChangeToImmediateClearsTheScheduleAndFailsWhenThePlanIsGone() {
        // immediate has a job that the confirmation must remove; unplanned has its plan deleted
        // from the scheduler beforehand.
        DynamicObject immediate = rule("hpdi_taskrule", "immediately", Boolean.TRUE);
        scheduled(immediate);
        String oldJob = immediate.getString("job.id");
        DynamicObject unplanned = rule("hpdi_taskrule", "number", "TR2");
        scheduled(unplanned);
        Scheduler.deletePlan(unplanned.getString("schedule.id"));

        OperationResult done = execute("auditconfirmchange", "hpdi_taskrule", null, immediate);
        OperationResult failed = execute("auditconfirmchange", "hpdi_taskrule", null, unplanned);

        assertTrue(done.isSuccess());
        assertNull(stored("hpdi_taskrule", immediate.getPkValue()).get("job"));
        assertNull(stored("hpdi_taskrule", immediate.getPkValue()).get("schedule"));
        assertNull(Scheduler.getJob(oldJob));
        assertFalse(failed.isSuccess());
        // Deleting the missing plan fails the whole operation with the scheduler message and
        // leaves the rule at A.
        assertEquals("禁用失败，删除调度计划发生异常，请稍后再试。", failed.getMessage());
        assertEquals("A", stored("hpdi_taskrule", unplanned.getPkValue()).getString("status"));
    }

    @Test
    public void deleteRemovesTheRuleAndItsPolicy() {
        DynamicObject policy = policy("P1", true);
        // A second policy not linked to the rule, showing that delete removes only the linked one.
        DynamicObject kept = policy("P2", true);
        DynamicObject rule = rule("hpdi_taskrule", "policy", policy);

        assertTrue(execute("delete", "hpdi_taskrule", null, rule).isSuccess());

        assertNull(stored("hpdi_taskrule", rule.getPkValue()));
        assertNull(stored("brm_policy_edit", policy.getPkValue()));
        assertNotNull(stored("brm_policy_edit", kept.getPkValue()));
    }
}
