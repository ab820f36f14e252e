/*
 * Drives the summary verify bill's operations (save, submit, audit, workflow pass and fail,
 * delete, discard, unaudit and the create-task action) through execute, then checks the stored
 * bill, its sub-bills found by sumverifybillid, the hpdi_taskcenter tasks and the hpdi_msgreceive
 * row the bill points at. Each test builds its bill through bill with an id no other test uses, so
 * the sub-bills and tasks it queries by that id are its own. run fills in an empty option when
 * given null. firstError picks the first message of a result, and subBillValues the field values
 * of a sub-bill's first entry.
 */
package kd.swc.hpdi.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.HostTestCase;

/**
 * The operations of the summary verify bill hpdi_summaryvbill, run by key through the
 * dispatcher with the plug-ins of the operations metadata and the listeners of the preset
 * hpdi_verifybillconfig rows.
 */
public class SummaryVerifyBillOpTest extends HostTestCase {

    private static final String BILL = "hpdi_summaryvbill";

    private static OperationResult run(String key, DynamicObject bill, OperateOption option) {
        // A null option becomes OperateOption.create(), so the dispatcher always gets an option;
        // only the one bill is passed as data.
        return execute(key, BILL, option == null ? OperateOption.create() : option, bill);
    }

    private static String firstError(OperationResult result) {
        // Reads the first item of the error list. On a result with no errors, List.get(0) throws
        // IndexOutOfBoundsException, so this is only called on results that are expected to fail.
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    static DynamicObject[] subBills(String formId, Object billId) {
        // A sub-bill of any form is matched by its sumverifybillid field, which holds the summary
        // bill's id; an empty array means none was saved.
        return query(formId, "sumverifybillid", billId);
    }

    /** The field values of the first entry of the bill's sub-bill of that form, by field number. */
    static Map<String, String> subBillValues(String formId, Object billId) {
        Map<String, String> values = new HashMap<>();
        // Only the first sub-bill and its first entryentity row are read, and the pairs sit in
        // that row's subentryentity. A repeated field number keeps the last value put. With no
        // sub-bill, the [0] throws ArrayIndexOutOfBoundsException.
        for (DynamicObject sub : subBills(formId, billId)[0].getDynamicObjectCollection("entryentity").get(0)
            .getDynamicObjectCollection("subentryentity")) {
            values.put(sub.getString("fieldnumber"), sub.getString("fieldvalue"));
        }
        return values;
    }

    private static Map<String, Object> card(String objectNumber, String field, Object value) {
        // The value list is copied into an ArrayList because the list from Arrays.asList alone is
        // fixed-size and rejects add. A card is objectNumber plus objectValues, a list of
        // fieldNumber/fieldValue maps.
        return map("objectNumber", objectNumber, "objectValues",
            new ArrayList<>(Arrays.asList(map("fieldNumber", field, "fieldValue", value))));
    }

    /** A saved bill of a task rule, person's depemp (boid 77) changed on 2024-03-01. */
    private static DynamicObject bill(long id) {
        // The org serves as both the bill's org and the rule's createorg. The depemp's boid 77 is
        // the value the save test's salary file carries in its depemp field.
        DynamicObject org = row("bos_org", "name", "BU");
        DynamicObject rule = row("hpdi_taskrule", "number", "TR1", "createorg", org);
        DynamicObject depemp = row("hrpi_depemp", "boid", 77L);
        // The message starts at taskcreatestatus B. The delete and discard tests expect it to
        // become A once no other counting bill of the message is left.
        DynamicObject msg = row("hpdi_msgreceive", "name", "M1", "taskcreatestatus", "B");
        // The bill starts in status A, with the task rule as both taskarrange and taskarrangev and
        // with taskarrangeclass naming the rule's form; save later copies taskarrange into
        // taskrule.
        row(BILL, "id", id, "billno", "B" + id, "billstatus", "A", "auditstatus", "A", "org", org,
            "taskarrangeclass", "hpdi_taskrule", "taskarrange", rule, "taskarrangev", rule, "depemp", depemp,
            "changetime", new Date(1709251200000L), "executeseq", 1, "orgmsgrecvcenter", msg);
        // The bill handed back is what stored reads for the id, not the row just built, so the
        // tests pass operations the bill as it comes from the store.
        return stored(BILL, id);
    }

    // 38
    @Test
    public void saveLinksTheBillAndSavesTheSubBillsOfEachApp() {
        // The test expects one salary sub-bill carrying the org and the payroll group, an
        // insurance sub-bill holding the card's P1, and a tax sub-bill with no entries because no
        // card names it.
        DynamicObject bill = bill(5001L);
        DynamicObject group = row("hsas_payrollgrp", "name", "G1");
        // This salary file has status C and depemp 77, which matches the bill's depemp boid. Its
        // group G1 therefore replaces the card's payrollgroup value 1 in the sub-bill, as asserted
        // below.
        row("hsas_salaryfile", "depemp", 77L, "status", "C", "payrollgroup", group);
        Map<Long, Map<String, Object>> cards = new HashMap<>();
        cards.put(11L, card("hsas_salaryfile", "payrollgroup", 1L));
        cards.put(12L, card("hcsi_sinsurfile", "welfarepayer", "P1"));
        Map<Long, Object> billFieldValues = new HashMap<>();
        // The outer map is keyed by bill id, here 5001. The whole map travels base64-serialized in
        // the billFieldValues option variable, which is where save reads it.
        billFieldValues.put(5001L, cards);
        OperateOption option = OperateOption.create();
        option.setVariableValue("billFieldValues", SerializationUtils.serializeToBase64(billFieldValues));

        OperationResult result = run("save", bill, option);

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject saved = stored(BILL, 5001L);
        // Save links the bill to itself through relbillid, fills taskrule from taskarrange and
        // sets collataskclass to the task center form.
        assertEquals(5001L, saved.getLong("relbillid"));
        assertEquals(saved.getLong("taskarrange.id"), saved.getLong("taskrule.id"));
        assertEquals("hpdi_taskcenter", saved.getString("collataskclass"));
        assertEquals(1, subBills("hpdi_salaryverbill", 5001L).length);
        Map<String, String> values = subBillValues("hpdi_salaryverbill", 5001L);
        // the salary listener adds the bill's org and takes the payroll group of the salary file
        assertEquals(String.valueOf(bill.getLong("org.id")), values.get("org"));
        assertEquals(String.valueOf(group.getLong("id")), values.get("payrollgroup"));
        DynamicObjectCollection insurance = subBills("hpdi_sinsurverbill", 5001L)[0]
            .getDynamicObjectCollection("entryentity");
        assertEquals("P1", insurance.get(0).getDynamicObjectCollection("subentryentity").get(0)
            .getString("fieldvalue"));
        // A tax sub-bill still exists for the bill, but with no card for it, its entryentity stays
        // empty.
        assertEquals(0, subBills("hpdi_taxverbill", 5001L)[0].getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void saveFromTheListPostsNoEvent() {
        DynamicObject bill = bill(5002L);
        OperateOption fromList = OperateOption.create();
        // With bill_option_form set to LIST, the save still writes relbillid but builds no
        // sub-bill.
        fromList.setVariableValue("bill_option_form", "LIST");
        assertTrue(run("save", bill, fromList).isSuccess());
        assertEquals(5002L, stored(BILL, 5002L).getLong("relbillid"));
        assertEquals(0, subBills("hpdi_salaryverbill", 5002L).length);
    }

    // 39
    @Test
    public void sscSaveRefusesABillInProcess() {
        DynamicObject bill = bill(5003L);
        // An ssc_task in state 1 with pool type 1 for this bill and form makes a save from app
        // hpdi fail with the in-process message.
        row("ssc_task", "billid", 5003L, "entitynumber", BILL, "state", "1", "pooltype", "1");
        OperateOption option = OperateOption.create();
        option.setVariableValue("currbizappid", "hpdi");

        OperationResult result = run("save", bill, option);

        assertFalse(result.isSuccess());
        assertEquals("单据已在流程中流转，不能提交。", firstError(result));
        // another app's save, or a task of the pool 2 only, is not checked
        option.setVariableValue("currbizappid", "hsas");
        assertTrue(run("save", bill, option).isSuccess());
        // All ssc_task rows are cleared first, so only the pool 2 task remains for the last save.
        DataStore.delete("ssc_task", new QFilter[0]);
        row("ssc_task", "billid", 5003L, "entitynumber", BILL, "state", "1", "pooltype", "2");
        option.setVariableValue("currbizappid", "hpdi");
        assertTrue(run("save", bill, option).isSuccess());
    }

    // 40
    @Test
    public void auditCreatesTheTaskAndAuditsTheSubBills() {
        DynamicObject bill = bill(5004L);
        // The salary sub-bill starts at A. Audit must move it to C along with the bill and stamp
        // it with the new task's id.
        row("hpdi_salaryverbill", "sumverifybillid", 5004L, "billstatus", "A");

        OperationResult result = run("audit", bill, null);

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject saved = stored(BILL, 5004L);
        assertEquals("C", saved.getString("billstatus"));
        assertEquals("C", saved.getString("auditstatus"));
        // The new task is found through its own sumverifybillid, which is set to the bill's id.
        DynamicObject[] tasks = query("hpdi_taskcenter", "sumverifybillid", 5004L);
        assertEquals(1, tasks.length);
        // the task's id is written back to the bill and its sub-bills
        assertEquals(tasks[0].getLong("id"), saved.getLong("collatask.id"));
        DynamicObject sub = subBills("hpdi_salaryverbill", 5004L)[0];
        assertEquals(tasks[0].getLong("id"), sub.getLong("collataskid"));
        assertEquals("C", sub.getString("billstatus"));
    }

    @Test
    public void auditFailsWhenTheTaskCanNotBeSaved() {
        DynamicObject bill = bill(5017L);
        // a listener that can't be loaded leaves the bus without listeners: the task's write-back fails
        row("hpdi_verifybillconfig", "group", "SUMMARY_VERIFY_BILL", "servicename", "kd.swc.hpdi.NoSuchListener");

        OperationResult result = run("audit", bill, null);

        assertFalse(result.isSuccess());
        // This failure is read from result.getMessage, not from the error list that firstError
        // uses.
        assertEquals("在薪酬核定单审核过程中，创建协作任务失败，请联系系统管理员。", result.getMessage());
    }

    @Test
    public void approvalAuditsButABillWithATaskGetsNoNewOne() {
        DynamicObject bill = bill(5005L);
        // The bill already points at an enabled task, so approval moves the bill to C but the task
        // count stays at this one row.
        DynamicObject task = row("hpdi_taskcenter", "enable", "1");
        bill.set("collatask", task);

        OperationResult result = run("wfauditpass", bill, null);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("C", stored(BILL, 5005L).getString("billstatus"));
        assertEquals(1, DataStore.count("hpdi_taskcenter", null, null));
    }

    // 41
    @Test
    public void submitPassesTheStatusToTheSubBills() {
        DynamicObject bill = bill(5006L);
        // The adjustment sub-bill starts at A, and submit must carry the bill's B over to it.
        row("hpdi_adjverbill", "sumverifybillid", 5006L, "billstatus", "A");

        OperationResult result = run("submit", bill, null);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("B", stored(BILL, 5006L).getString("billstatus"));
        assertEquals("B", subBills("hpdi_adjverbill", 5006L)[0].getString("billstatus"));
    }

    // 42
    @Test
    public void deleteRemovesSubBillsAndResetsTheMessageWhenNoOtherBillRemains() {
        DynamicObject bill = bill(5007L);
        DynamicObject msg = bill.getDynamicObject("orgmsgrecvcenter");
        // A second bill shares the message, so deleting 5007 leaves the message at B. Only
        // deleting 5008 as well turns it to A.
        row(BILL, "id", 5008L, "orgmsgrecvcenter", msg);
        row("hpdi_taxverbill", "sumverifybillid", 5007L);

        OperationResult result = run("delete", bill, null);

        assertTrue(result.getMessage(), result.isSuccess());
        assertNull(stored(BILL, 5007L));
        assertEquals(0, subBills("hpdi_taxverbill", 5007L).length);
        assertEquals("B", stored("hpdi_msgreceive", msg.getPkValue()).getString("taskcreatestatus"));

        assertTrue(run("delete", stored(BILL, 5008L), null).isSuccess());
        assertEquals("A", stored("hpdi_msgreceive", msg.getPkValue()).getString("taskcreatestatus"));
    }

    @Test
    public void deleteAndDiscardRefuseABillWithAnEnabledTask() {
        DynamicObject bill = bill(5009L);
        // An enabled task linked through collataskclass and collatask makes both delete and
        // discard fail, each with its own message, and leaves the bill at A.
        DynamicObject task = row("hpdi_taskcenter", "enable", "1");
        bill.set("collataskclass", "hpdi_taskcenter");
        bill.set("collatask", task);

        OperationResult deleted = run("delete", bill, null);
        OperationResult discarded = run("discard", bill, null);

        assertEquals("核定单已生成协作任务，不允许删除。", firstError(deleted));
        assertEquals("核定单已生成协作任务，不允许废弃。", firstError(discarded));
        assertEquals("A", stored(BILL, 5009L).getString("billstatus"));
        // a disabled task does not hold the bill back
        task.set("enable", "0");
        // The task is saved so that the task in the store is disabled too, not only this object.
        save(task);
        assertTrue(run("delete", bill, null).isSuccess());
    }

    // 43
    @Test
    public void discardResetsTheMessageAndDiscardsTheSubBills() {
        DynamicObject bill = bill(5010L);
        DynamicObject msg = bill.getDynamicObject("orgmsgrecvcenter");
        // Bill 5011 shares the message, and its status E is set for the message check asserted at
        // the end.
        row(BILL, "id", 5011L, "orgmsgrecvcenter", msg, "billstatus", "E");
        row("hpdi_sinsurverbill", "sumverifybillid", 5010L, "billstatus", "A");

        OperationResult result = run("discard", bill, null);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("F", stored(BILL, 5010L).getString("billstatus"));
        assertEquals("F", subBills("hpdi_sinsurverbill", 5010L)[0].getString("billstatus"));
        // the other bill of the message is in E: it does not count
        assertEquals("A", stored("hpdi_msgreceive", msg.getPkValue()).getString("taskcreatestatus"));
    }

    @Test
    public void notApprovedDiscardsWithoutTheTaskCheck() {
        DynamicObject bill = bill(5012L);
        // Although an enabled task is linked, wfauditnotpass still succeeds. It moves the salary
        // sub-bill from B to F and resets the message to A, without the task check that blocks
        // discard.
        DynamicObject task = row("hpdi_taskcenter", "enable", "1");
        bill.set("collataskclass", "hpdi_taskcenter");
        bill.set("collatask", task);
        row("hpdi_salaryverbill", "sumverifybillid", 5012L, "billstatus", "B");

        OperationResult result = run("wfauditnotpass", bill, null);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("F", subBills("hpdi_salaryverbill", 5012L)[0].getString("billstatus"));
        assertEquals("A", stored("hpdi_msgreceive", bill.getLong("orgmsgrecvcenter.id"))
            .getString("taskcreatestatus"));
    }

    // 44
    @Test
    public void discardEndsTheSharedServiceTasksAndTheWorkflow() {
        DynamicObject bill = bill(5013L);
        // Bill 5013 has an ssc task in state 12 and a workflow instance whose businesskey is its
        // id as text. Bill 5014 has a task in state 3 with a person. Both bills go through one
        // discard call.
        DynamicObject draft = row("ssc_task", "billid", 5013L, "entitynumber", BILL, "state", "12");
        DynamicObject bill2 = bill(5014L);
        DynamicObject running = row("ssc_task", "billid", 5014L, "entitynumber", BILL, "state", "3", "personid", 9L);
        row("wf_processinstance", "businesskey", "5013");

        OperationResult result = execute("discard", BILL, OperateOption.create(), bill, bill2);

        assertTrue(result.getMessage(), result.isSuccess());
        // The state 12 task is deleted outright, while the state 3 task stays and is marked
        // terminated; the workflow instance is removed.
        assertNull(stored("ssc_task", draft.getPkValue()));
        assertEquals("terminated", stored("ssc_task", running.getPkValue()).getString("state"));
        assertEquals(0, DataStore.count("wf_processinstance", null, null));
    }

    // 45
    @Test
    public void unauditRefusesWhileTheTaskRunsOrItsManualRulesRan() {
        DynamicObject bill = bill(5015L);
        DynamicObject rule = row("hsbs_collarulesal", "name", "R1");
        // With task execute status C and no entries yet, unaudit fails with the still-running
        // message.
        DynamicObject task = row("hpdi_taskcenter", "enable", "1", "taskexecutestatus", "C");
        // The bill is set to C only on the object passed to the operations, not saved. The
        // sub-bill is created at C for the final unaudit.
        bill.set("billstatus", "C");
        bill.set("collataskclass", "hpdi_taskcenter");
        bill.set("collatask", task);
        assertEquals("反审批失败，协作任务执行中，请等待协作任务完成执行。", firstError(run("unaudit", bill, null)));

        task.set("taskexecutestatus", "D");
        // The first entry is a manual rule R1 already at D; the second is not manual and at A.
        // Together they make unaudit fail, naming R1 by its name field.
        addRow(task, "entryentity", "ismanualverify", true, "taskexecutestatusent", "D", "collarule", rule);
        DynamicObject auto = addRow(task, "entryentity", "taskexecutestatusent", "A");
        save(task);
        assertEquals("关联的协作任务的协作规则R1已根据核定单执行成功，不允许反审批。", firstError(run("unaudit", bill, null)));

        // a manual rule not yet run lets the bill go back
        auto.set("ismanualverify", true);
        // The second entry is now manual and the task is saved again. Unaudit then succeeds and
        // returns the bill and its salary sub-bill from C to A.
        save(task);
        row("hpdi_salaryverbill", "sumverifybillid", 5015L, "billstatus", "C");
        OperationResult result = run("unaudit", bill, null);
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("A", stored(BILL, 5015L).getString("billstatus"));
        assertEquals("A", subBills("hpdi_salaryverbill", 5015L)[0].getString("billstatus"));
    }

    // 46
    @Test
    public void createTaskNeedsAnApprovedBillWithoutAnEnabledTask() {
        DynamicObject bill = bill(5016L);
        DynamicObject task = row("hpdi_taskcenter", "enable", "1");
        // The bill is at A and linked to an enabled task, so both refusals come back, the
        // not-approved one first, and no task is added beyond this one.
        bill.set("collatask", task);

        OperationResult result = run("donothing_createtask", bill, null);

        assertEquals(Arrays.asList("只有审批通过的核定单才能创建任务。", "已生成协作任务。"), messages(result));
        assertEquals(1, DataStore.count("hpdi_taskcenter", null, null));
        // an approved bill without a task and one whose task is disabled each get a new task, linked back
        bill.set("billstatus", "C");
        bill.set("collatask", null);
        task.set("enable", "0");
        save(task);
        DynamicObject disabled = bill(5018L);
        disabled.set("billstatus", "C");
        disabled.set("collatask", task);
        // Both bills go into one call. Bill 5018's disabled task is replaced by a new one. The old
        // task has no sumverifybillid, so the query by each id finds only the new task.
        result = execute("donothing_createtask", BILL, OperateOption.create(), bill, disabled);
        assertTrue(result.getMessage(), result.isSuccess());
        for (long id : new long[] {5016L, 5018L}) {
            DynamicObject[] tasks = query("hpdi_taskcenter", "sumverifybillid", id);
            assertEquals(1, tasks.length);
            assertEquals(tasks[0].getLong("id"), stored(BILL, id).getLong("collatask.id"));
        }
    }
}
