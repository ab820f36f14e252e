/*
 * Drives the task rule form on hpdi_taskrule and hpdi_taskarrange through FormView: opening,
 * lookups, entry row operations, confirmation dialogs, and saving with the schedule plan page. The
 * setup gives each test one org (id 100, name O1) and one subscriber S1, and the helpers build
 * stored collaboration rules and task rules on them, so the rules in a test share one org and
 * event. A dialog is answered after the operation or value change that raised it, and the stored
 * rows are read back to see what the answer did. On hpdi_taskrule the form shows a plan page whose
 * values reach the saved rule and the scheduler.
 */
package kd.swc.hpdi.taskrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.executor.Scheduler;
import kd.swc.hpdi.taskcenter.TaskCenterTestCase;

/** The task rule form (TaskRuleCommonEdit) on hpdi_taskrule and hpdi_taskarrange. */
public class TaskRuleEditTest extends TaskCenterTestCase {

    private DynamicObject org;

    private DynamicObject sub;

    @Before
    public void orgAndEvent() {
        org = row("bos_org", "id", 100L, "name", "O1", "masterid", 100L);
        sub = row("hrcs_msgsubscriber", "name", "S1");
    }

    /**
     * Creates a stored collaboration rule of the given entity: enabled, status C, in the test org
     * and event, with a payroll template whose app is named HSAS. The trailing key/value pairs
     * overwrite these defaults before the save, as the lookup test does for enable, event and org.
     */
    private DynamicObject collaRule(String type, String name, Object... values) {
        DynamicObject collaRule = row(type, "name", name, "enable", "1", "status", "C", "createorg", org,
            "msgsubscriber", sub, "payrollactgtpl", row("hpdi_payrollactgtpl", "bizapp", row("bos_devportal_bizapp", "name", "HSAS")));
        // Values are read as key, value pairs; an odd count fails on the missing value.
        for (int i = 0; i < values.length; i += 2) {
            collaRule.set((String) values[i], values[i + 1]);
        }
        save(collaRule);
        return collaRule;
    }

    /** A stored rule of the entity; its entries hold the given collaboration rules. */
    private DynamicObject rule(String entity, String status, DynamicObject... collaRules) {
        DynamicObject rule = row(entity, "name", "R", "number", "TR", "createorg", org, "msgsubscriber", sub,
            "iscurrentversion", "1", "status", status, "enable", "1", "execplanjson", TaskRuleOpTest.PLAN);
        // boid copies the rule's own id, so each rule built here is its own business object.
        rule.set("boid", rule.getLong("id"));
        // Entries start at sequence 5, so the 1 and 2 seen in the open test can only come from the
        // form renumbering them.
        int seq = 5;
        for (DynamicObject collaRule : collaRules) {
            addRow(rule, "entryentity", "collarule", collaRule, "collaruletype", collaRule.getDataEntityType().getName(),
                "executeseq", seq++);
        }
        save(rule);
        return rule;
    }

    @Test
    public void openFillsTheRowsAndEmbedsThePlan() {
        DynamicObject sal = collaRule("hpdi_collarulesal", "CR1");
        addRow(sal, "entryentity", "payrollact", row("hpdi_payrollact", "name", "A1"));
        addRow(sal, "entryentity", "payrollact", row("hpdi_payrollact", "name", "A2"));
        save(sal);
        DynamicObject rule = rule("hpdi_taskrule", "A", sal, collaRule("hpdi_collarulecdm", "CR2"));

        FormView view = FormView.open("hpdi_taskrule", rule.getPkValue());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Stored sequences 5 and 6 are shown as 1 and 2.
        assertEquals(1, rows.get(0).getInt("executeseq"));
        assertEquals(2, rows.get(1).getInt("executeseq"));
        // A rule's payroll activities are joined with a semicolon and a space; the cdm rule has
        // none and shows an empty string.
        assertEquals("A1; A2", rows.get(0).getString("payrollact"));
        assertEquals("HSAS", rows.get(0).getString("bizappname"));
        assertEquals("O1", rows.get(1).getString("hrorgname"));
        assertEquals("", rows.get(1).getString("payrollact"));
        // Filling these display fields on open must not mark the model as changed.
        assertFalse(((AbstractFormDataModel) view.getModel()).isDataChanged());
        assertTrue(view.isVisible("advconap1"));
        // The first shown form is the plan page, and it receives the stored execplanjson
        // unchanged.
        FormShowParameter plan = view.getShownForms().get(0);
        assertEquals("hpdi_taskruleschplan", plan.getFormId());
        assertEquals(TaskRuleOpTest.PLAN, plan.getCustomParams().get("execplanjson"));
        // the plan's times are date-times: after a plan given in milliseconds, an empty plan has none
        assertNull(planPage(FormView.openNew("hpdi_taskrule")).getModel().getDataEntity().getDate("starttime"));
        // An hpdi_taskarrange rule opens with no plan page shown at all.
        assertTrue(FormView.open("hpdi_taskarrange", rule("hpdi_taskarrange", "A").getPkValue()).getShownForms().isEmpty());
    }

    @Test
    public void lookupsOfferPayrollEventsAndUsableRulesOfTheBizType() {
        DynamicObject usable = collaRule("hpdi_collarulesal", "ok");
        collaRule("hpdi_collarulesal", "disabled", "enable", "0");
        collaRule("hpdi_collarulesal", "other event", "msgsubscriber", row("hrcs_msgsubscriber", "name", "S2"));
        collaRule("hpdi_collarulesal", "other org", "createorg", row("bos_org", "id", 200L));
        FormView view = FormView.open("hpdi_taskrule", rule("hpdi_taskrule", "A", usable).getPkValue());
        BasedataEdit collaRule = view.getControl("collarule");

        // Row 0 starts with no business type, so the first click is cancelled with a tip asking
        // for one.
        BeforeF7SelectEvent noType = collaRule.click(0);
        // With 107040 the lookup is cancelled again, with the unsupported-type tip.
        view.getModel().setValue("biztype", row("hbss_bizbelong", "id", 107040L), 0);
        BeforeF7SelectEvent badType = collaRule.click(0);
        // With 107010 the row's collaruletype becomes hpdi_collarulesal and any chosen rule is
        // cleared.
        view.getModel().setValue("biztype", row("hbss_bizbelong", "id", 107010L), 0);
        BeforeF7SelectEvent sal = collaRule.click(0);
        // The event lookup is clicked with row -1 because msgsubscriber is a header field, not an
        // entry field.
        BeforeF7SelectEvent event = ((BasedataEdit) view.getControl("msgsubscriber")).click(-1);

        assertTrue(noType.isCancel());
        assertTrue(badType.isCancel());
        // Tips are recorded in order, one per cancelled click.
        assertEquals("请先选择“业务类型”。", view.getTipNotifications().get(0));
        assertEquals("暂不支持该业务类型，请重新选择。", view.getTipNotifications().get(1));
        assertEquals("hpdi_collarulesal", view.getModel().getValue("collaruletype", 0));
        assertNull(view.getModel().getValue("collarule", 0));
        List<QFilter> filters = ((ListShowParameter) sal.getFormShowParameter()).getListFilterParameter().getQFilters();
        // Running the lookup's own filters against the store shows what it offers. Only the
        // enabled rule of the same event and org passes; the disabled, other-event and other-org
        // rules are each filtered out.
        DynamicObject[] offered = DataStore.query("hpdi_collarulesal", filters.toArray(new QFilter[0]), null, 0, 0);
        assertEquals(1, offered.length);
        assertEquals(usable.getPkValue(), offered[0].getPkValue());
        // These two subscribers differ only in subscribebd. The event lookup's filters keep the
        // 107010 one and drop the 107030 one, as well as S1, which has none.
        row("hrcs_msgsubscriber", "name", "tax", "subscribebd", 107030L);
        DynamicObject payroll = row("hrcs_msgsubscriber", "name", "pay", "subscribebd", 107010L);
        DynamicObject[] events = DataStore.query("hrcs_msgsubscriber",
            event.getCustomQFilters().toArray(new QFilter[0]), null, 0, 0);
        assertEquals(1, events.length);
        assertEquals(payroll.getPkValue(), events[0].getPkValue());
    }

    @Test
    public void auditAndEnableAskBeforeReplacingTheEnabledRuleOfTheOrgAndEvent() {
        // Two rules of the same org and event: one at C and enabled, and one at B that is about to
        // be audited.
        DynamicObject enabled = rule("hpdi_taskrule", "C");
        DynamicObject replacing = rule("hpdi_taskrule", "B");
        FormView view = FormView.open("hpdi_taskrule", replacing.getPkValue());

        // The first audit stops at a confirmation and leaves the status at B; only after the Yes
        // answer is the rule at C and the older rule disabled.
        assertFalse(view.invokeOperation("audit").isSuccess());
        assertEquals("B", stored("hpdi_taskrule", replacing.getPkValue()).getString("status"));
        assertEquals("O1下存在“S1”的已审核且可用协作任务编排数据，是否替换？", view.getConfirmMessages().get(0));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("C", stored("hpdi_taskrule", replacing.getPkValue()).getString("status"));
        assertEquals("0", stored("hpdi_taskrule", enabled.getPkValue()).getString("enable"));

        // A third rule, at C but disabled, is enabled to raise the same confirmation on enable.
        DynamicObject again = rule("hpdi_taskrule", "C");
        again.set("enable", "0");
        save(again);
        view = FormView.open("hpdi_taskrule", again.getPkValue());
        assertFalse(view.invokeOperation("enable").isSuccess());
        // This new view has recorded only the one confirmation raised by enable.
        assertEquals(1, view.getConfirmMessages().size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1", stored("hpdi_taskrule", again.getPkValue()).getString("enable"));
        // Enabling the third rule disables the rule audited above, so the org and event keep one
        // enabled rule.
        assertEquals("0", stored("hpdi_taskrule", replacing.getPkValue()).getString("enable"));
    }

    @Test
    public void disablingTheLastEnabledRuleAsksFirst() {
        // This is the only rule of its org and event, so disabling it would leave the event with
        // no enabled rule, and the form asks first.
        DynamicObject rule = rule("hpdi_taskarrange", "C");
        FormView view = FormView.open("hpdi_taskarrange", rule.getPkValue());

        assertFalse(view.invokeOperation("disable").isSuccess());
        assertEquals("禁用该协作任务编排后，对应的订阅消息将没有可用的协作任务编排，确定禁用？", view.getConfirmMessages().get(0));
        assertEquals("1", stored("hpdi_taskarrange", rule.getPkValue()).getString("enable"));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("0", stored("hpdi_taskarrange", rule.getPkValue()).getString("enable"));
    }

    @Test
    public void rowOperationsNeedAnEventAndRenumberTheRows() {
        // A new form has no event yet, so adding a row is refused with a tip.
        FormView empty = FormView.openNew("hpdi_taskrule");
        assertFalse(empty.invokeOperation("newentry").isSuccess());
        assertEquals("请先选择“已订阅业务事件”。", empty.getTipNotifications().get(0));

        FormView view = FormView.open("hpdi_taskrule",
            rule("hpdi_taskrule", "A", collaRule("hpdi_collarulesal", "CR1")).getPkValue());
        // stopexecafterfail is set on row 0 before rows are added; row 2 having it too shows that
        // new rows take the flag over.
        view.getModel().setValue("stopexecafterfail", Boolean.TRUE, 0);
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // The one stored row plus two new rows makes three, and the last is numbered 3.
        assertEquals(3, rows.get(2).getInt("executeseq"));
        assertTrue(rows.get(2).getBoolean("stopexecafterfail"));
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // Moving row 0 down swaps it with row 1, and the sequence numbers follow the new
        // positions.
        view.invokeOperation("moveentrydown");
        assertEquals("CR1", rows.get(1).getString("collarule.name"));
        assertEquals(2, rows.get(1).getInt("executeseq"));
        // Deleting the selected row leaves two rows, still numbered consecutively.
        view.invokeOperation("deleteentry");
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(1).getInt("executeseq"));
    }

    @Test
    public void changingTheEventClearsTheRowsOnlyWhenConfirmed() {
        DynamicObject other = row("hrcs_msgsubscriber", "name", "S2");
        FormView view = FormView.open("hpdi_taskrule",
            rule("hpdi_taskrule", "A", collaRule("hpdi_collarulesal", "CR1")).getPkValue());

        // Changing the header event raises a confirmation; Cancel restores the old subscriber and
        // keeps the row.
        view.getModel().setValue("msgsubscriber", other);
        assertEquals("更改已订阅业务事件，会清空协作规则设置，是否继续？", view.getConfirmMessages().get(0));
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(sub.getPkValue(), view.getModel().getDataEntity().getLong("msgsubscriber.id"));
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());

        // A second change answered Yes clears every row; the count of two shows that each change
        // asked once.
        view.getModel().setValue("msgsubscriber", other);
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
        assertEquals(2, view.getConfirmMessages().size());
    }

    /**
     * Returns the view of the most recently shown form, which is the plan page in these tests; it
     * needs at least one shown form.
     */
    private static FormView planPage(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return (FormView) view.getView(shown.get(shown.size() - 1).getPageId());
    }

    @Test
    public void saveDropsEmptyRowsAndKeepsThePlanOfThePlanPage() {
        DynamicObject collaRule = collaRule("hpdi_collarulesal", "CR1");
        // A new rule is filled in by hand: the first row gets a business type and a collaboration
        // rule, and the second row is left empty.
        FormView view = FormView.openNew("hpdi_taskrule");
        view.getModel().setValue("name", "R");
        view.getModel().setValue("createorg", org);
        view.getModel().setValue("msgsubscriber", sub);
        view.invokeOperation("newentry");
        view.getModel().setValue("biztype", row("hbss_bizbelong", "id", 107010L), 0);
        view.getModel().setValue("collarule", collaRule, 0);
        view.invokeOperation("newentry");
        FormView plan = planPage(view);
        // Times are set on the plan page as Date values; the plan's start time is checked in
        // milliseconds after the audit.
        plan.getModel().setValue("starttime", new Date(1767225600000L));
        plan.getModel().setValue("endtime", new Date(1893456000000L));
        plan.getModel().setValue("plan", "0 30 1 ? * 2");

        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject saved = stored("hpdi_taskrule", view.getModel().getDataEntity().getPkValue());
        // Only the filled row is stored; save drops the empty one.
        assertEquals(1, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals("hpdi_collarulesal", saved.getDynamicObjectCollection("entryentity").get(0).getString("collaruletype"));
        // The audit builds the scheduler plan from the plan page's cron and start time.
        assertTrue(view.invokeOperation("audit").isSuccess());
        saved = stored("hpdi_taskrule", saved.getPkValue());
        // The plan and the job are looked up through the ids that the audit wrote on the rule.
        PlanInfo schedule = Scheduler.getPlan(saved.getString("schedule.id"));
        assertEquals("0 30 1 ? * 2", schedule.getCronExpression());
        assertEquals(1767225600000L, schedule.getStartTime().getTimeInMillis());
        // the new rule is its own business object: its plan runs its waiting tasks
        assertEquals(saved.getString("id"), Scheduler.getJob(saved.getString("job.id")).getParams().get("taskRuleId"));
        // The waiting task and its entry start at B; after the plan is dispatched, the task reads
        // D.
        DynamicObject waiting = salTask(event(ONE_RECORD), saved, "B", 1, "B");
        Scheduler.dispatchPlan(schedule.getId());
        assertEquals("D", status("hpdi_taskcenter", waiting));
    }

    @Test
    public void aNewArrangementRunsImmediatelyAndIsSavedWithoutPlanOrJob() {
        DynamicObject collaRule = collaRule("hpdi_collarulesal", "CR1");
        // No name or plan is set, yet hpdi_taskarrange saves and comes back with immediately on
        // and no plan json or job.
        FormView view = FormView.openNew("hpdi_taskarrange");
        view.getModel().setValue("createorg", org);
        view.getModel().setValue("msgsubscriber", sub);
        view.invokeOperation("newentry");
        view.getModel().setValue("biztype", row("hbss_bizbelong", "id", 107010L), 0);
        view.getModel().setValue("collarule", collaRule, 0);

        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject saved = stored("hpdi_taskarrange", view.getModel().getDataEntity().getPkValue());
        assertTrue(saved.getBoolean("immediately"));
        assertEquals(1, saved.getDynamicObjectCollection("entryentity").size());
        assertNull(saved.get("execplanjson"));
        assertNull(saved.get("job"));
    }

    @Test
    public void switchingToImmediateAfterEditingThePlanAsksFirst() {
        // Editing the plan page first is what makes the later switch to immediately ask before the
        // plan is cleared.
        FormView view = FormView.open("hpdi_taskrule", rule("hpdi_taskrule", "A").getPkValue());
        planPage(view).getModel().setValue("plan", "0 0 3 * * ?");

        view.getModel().setValue("immediately", Boolean.TRUE);
        assertEquals("已设置任务执行调度计划，关闭开关，会清空调度计划，是否确定继续？", view.getConfirmMessages().get(0));
        // Cancel leaves the switch off, keeps the edited cron, and leaves the plan panel advconap1
        // visible.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertFalse(view.getModel().getDataEntity().getBoolean("immediately"));
        assertEquals("0 0 3 * * ?", planPage(view).getModel().getValue("plan"));
        assertTrue(view.isVisible("advconap1"));

        view.getModel().setValue("immediately", Boolean.TRUE);
        // Yes hides the plan panel, and the switch is saved as on.
        view.answerConfirm(MessageBoxResult.Yes);
        assertFalse(view.isVisible("advconap1"));
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(stored("hpdi_taskrule", view.getModel().getDataEntity().getPkValue()).getBoolean("immediately"));
    }

    @Test
    public void cancellingTheSwitchToImmediateKeepsThePlanThatIsSaved() {
        // The same start as the previous test, but answered Cancel: the save keeps the cron edited
        // on the plan page in execplanjson.
        FormView view = FormView.open("hpdi_taskrule", rule("hpdi_taskrule", "A").getPkValue());
        planPage(view).getModel().setValue("plan", "0 0 3 * * ?");
        view.getModel().setValue("immediately", Boolean.TRUE);
        view.answerConfirm(MessageBoxResult.Cancel);

        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject saved = stored("hpdi_taskrule", view.getModel().getDataEntity().getPkValue());
        assertFalse(saved.getBoolean("immediately"));
        assertTrue(saved.getString("execplanjson"), saved.getString("execplanjson").contains("0 0 3 * * ?"));
    }
}
