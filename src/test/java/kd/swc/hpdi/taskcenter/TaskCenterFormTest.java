/*
 * Opens the hpdi_taskcenter form and list views over stored tasks and checks what their plugins
 * set: lookup filters, enabled and visible controls, the next run time taken from the rule's
 * schedule plan, hidden entry operations, and the forms they open. scheduledTask builds the shared
 * fixture: an org, an event of that org, and a task rule whose schedule holds a plan from plan().
 * It also adds a task with one SAL entry and one entry without a rule. Choosing a task rule on the
 * form copies the rule's version and entry rows into the task, replacing any rows it held.
 */
package kd.swc.hpdi.taskcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.executor.Scheduler;

/**
 * The task form and the task list.
 */
public class TaskCenterFormTest extends TaskCenterTestCase {

    /** A daily 08:00 plan starting 2040-01-01: its next run is 2040-01-01 08:00. */
    private static String plan() {
        // Cron 0 0 8 * * ? fires at second 0, minute 0, hour 8 every day. With a start of
        // 2040-01-01 00:00, the first firing is 2040-01-01 08:00, the value the tests expect.
        PlanInfo plan = new PlanInfo();
        plan.setCronExpression("0 0 8 * * ?");
        plan.setStartTime(new GregorianCalendar(2040, Calendar.JANUARY, 1));
        plan.setEnable(true);
        // The returned plan id becomes the id of the sch_schedule row that the rule's schedule
        // field points to.
        return Scheduler.createPlan(plan);
    }

    private static DynamicObject scheduledTask(String status) {
        DynamicObject org = row("bos_org", "number", "O1", "name", "O1");
        DynamicObject event = event("[]");
        event.set("org", org);
        save(event);
        DynamicObject rule = row("hpdi_taskrule", "enable", "1", "schedule", row("sch_schedule", "id", plan()));
        // The first entry has a SAL rule and the second has none, both with status B. Only the
        // first is then flagged as manually verified, which is what keeps its verify bill action.
        DynamicObject task = newTask("hpdi_taskcenter", event, rule, status, 1, "0",
                row("hpdi_collarulesal", "number", "SAL"), "hpdi_collarulesal", "B",
                null, null, "B");
        task.set("org", org);
        task.getDynamicObjectCollection("entryentity").get(0).set("ismanualverify", Boolean.TRUE);
        return save(task);
    }

    @Test
    public void openingATaskChainsItsLookupsShowsTheNextRunAndItsVerifyBill() {
        DynamicObject task = scheduledTask("B");
        long orgId = task.getLong("org.id");

        FormView view = FormView.open("hpdi_taskcenter", task.getPkValue());

        assertTrue(view.isEnable("orgmsgrecvcenter"));
        assertTrue(view.isEnable("taskrule"));
        // The event lookup is filtered by org.id equal to the task's org, and the rule lookup's
        // filter must mention both createorg.id and the SUB1 subscription.
        QFilter eventFilter = ((BasedataEdit) view.getControl("orgmsgrecvcenter")).getQFilters().get(0);
        assertEquals("org.id", eventFilter.getProperty());
        assertEquals(orgId, eventFilter.getValue());
        String ruleFilter = ((BasedataEdit) view.getControl("taskrule")).getQFilters().get(0).toString();
        assertTrue(ruleFilter, ruleFilter.contains("createorg.id") && ruleFilter.contains("SUB1"));
        assertEquals("2040-01-01 08:00:00", view.getModel().getValue("nextexecutetime"));
        // only the manually verified row with a rule keeps the verify bill action
        EntryGrid grid = view.getControl("entryentity");
        assertTrue(grid.getHiddenOperateItems(0).isEmpty());
        assertEquals(Collections.singletonList("donothing_showverifybill"), grid.getHiddenOperateItems(1));
        assertTrue(view.isVisible("operationcolumnap"));

        // No sumverifybillid is set yet, so the action gives a tip instead of opening a form.
        view.invokeOperation("donothing_showverifybill");
        assertEquals("您要读取的核定单数据在系统中不存在，可能已经被删除。", view.getTipNotifications().get(0));

        DynamicObject bill = row("hpdi_summaryvbill", "billno", "S1");
        // Once a bill id is set on the data entity, the same action opens hpdi_sumvbillview on
        // that bill in a new main tab.
        view.getModel().getDataEntity().set("sumverifybillid", bill.getPkValue());
        view.invokeOperation("donothing_showverifybill");
        BaseShowParameter shown = (BaseShowParameter) view.getShownForms().get(0);
        assertEquals("hpdi_sumvbillview", shown.getFormId());
        assertEquals(bill.getPkValue(), shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    public void abandonedTaskHidesItsButtonsAndNextRun() {
        DynamicObject task = scheduledTask("B");
        // Setting enable to 0 abandons the task; the form is then expected to hide the execute and
        // disable buttons and leave nextexecutetime null.
        task.set("enable", "0");
        save(task);

        FormView view = FormView.open("hpdi_taskcenter", task.getPkValue());

        assertFalse(view.isVisible("bar_execute"));
        assertFalse(view.isVisible("bar_disable"));
        assertNull(view.getModel().getValue("nextexecutetime"));
    }

    @Test
    public void newTaskTakesTheCallersValuesAndChoosingARuleCopiesItsRows() {
        DynamicObject org = row("bos_org", "number", "O1");
        DynamicObject event = event("[]");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hpdi_taskcenter");
        // These custom params prefill the new task. orgid is passed as a string, yet the form's
        // org value is expected to be the org object with the same key.
        parameter.setCustomParam("name", "N1");
        parameter.setCustomParam("orgmsgrecvcenter", event.getPkValue());
        parameter.setCustomParam("orgid", String.valueOf(org.getPkValue()));

        FormView view = FormView.open(parameter);

        assertEquals("N1", view.getModel().getValue("name"));
        assertEquals(org.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertTrue(view.isEnable("taskrule"));
        // The rule's vid of 900 is expected to become the task's taskrulev once the rule is
        // chosen.
        DynamicObject rule = record("hpdi_taskrule", "vid", 900L);
        addRow(rule, "entryentity", "payrollactg", row("hsbs_payrollactg", "number", "P1"), "stopexecafterfail", true);
        save(rule);

        // Setting taskrule starts the copy: the rule's single entry, with stopexecafterfail set,
        // becomes the task's only row.
        view.getModel().setValue("taskrule", stored("hpdi_taskrule", rule.getPkValue()));

        assertEquals(900L, view.getModel().getDataEntity().getLong("taskrulev"));
        List<DynamicObject> rows = view.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getBoolean("stopexecafterfail"));
    }

    @Test
    public void listShowsTheNextRunOfWaitingEnabledTasksAndRefreshesAfterExecute() {
        DynamicObject waiting = scheduledTask("B");
        DynamicObject failed = scheduledTask("E");

        ListView list = ListView.open("hpdi_taskcenter");

        for (Map<String, Object> shown : list.getShownRows()) {
            Object next = shown.get("nextexecutetime");
            // Only the waiting, enabled task gets a next run time (2040-01-01 08:00); the failed
            // (E) task shows null.
            if (waiting.getPkValue().equals(shown.get("id"))) {
                assertEquals(new GregorianCalendar(2040, Calendar.JANUARY, 1, 8, 0).getTime(), next);
            } else {
                assertEquals(failed.getPkValue(), shown.get("id"));
                assertNull(next);
            }
        }
        list.invokeOperation("executetask");
        // Index 1 of the invoked operations: after executetask, the list is expected to invoke
        // refresh.
        assertEquals("refresh", list.getInvokedOperations().get(1));
        list.invokeOperation("validatenew");
        assertEquals("hpdi_taskcenter", list.getShownForms().get(0).getFormId());
    }

    @Test
    public void choosingAnotherRuleReplacesAllRowsOfThePreviousRule() {
        DynamicObject task = scheduledTask("B");
        // A third row is added, so the task holds three rows before the rule change.
        addRow(task, "entryentity", "payrollactg", row("hsbs_payrollactg", "number", "OLD3"));
        save(task);
        FormView view = FormView.open("hpdi_taskcenter", task.getPkValue());
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        DynamicObject rule = record("hpdi_taskrule", "vid", 901L);
        DynamicObject actg = row("hsbs_payrollactg", "number", "P1");
        addRow(rule, "entryentity", "payrollactg", actg, "stopexecafterfail", true);
        save(rule);

        // After choosing the new rule, only that rule's one row remains, carrying its payrollactg.
        view.getModel().setValue("taskrule", stored("hpdi_taskrule", rule.getPkValue()));

        List<DynamicObject> rows = view.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals(actg.getPkValue(), rows.get(0).getDynamicObject("payrollactg").getPkValue());
    }
}
