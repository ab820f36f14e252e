/*
 * Runs the createtask operation on hpdi_msgreceive records and checks the task status written back
 * to each message, the hpdi_taskcenter tasks made, and the summary verify bill made when the rule
 * asks for manual verification. The fixture's rule setup decides the BU and the task rule; tests
 * that break one piece of it read the reason from the message's errormsg. The operation reports
 * success even when a message fails, with status C recording the failure, except when an enabled
 * task already exists, in which case it is refused.
 */
package kd.swc.hpdi.msgreceive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Creating collaboration tasks from a received message (createtask on hpdi_msgreceive). */
public class MsgReceiveCreateTaskTest extends CollaMsgFixture {

    /**
     * Starts the message in status C with errormsg old, so a run that succeeds must overwrite
     * both.
     */
    static DynamicObject message(String content) {
        return row("hpdi_msgreceive", "number", "EV1", "name", "Hire EV1", "msgsubno", "SUB1", "msgcontent", content,
            "taskcreatestatus", "C", "errormsg", "old");
    }

    static OperationResult createTask(DynamicObject msg) {
        // Runs on a copy read back from storage, so changes saved to the message after it was
        // created, such as a new action, take effect.
        return execute("createtask", "hpdi_msgreceive", null, stored("hpdi_msgreceive", msg.getPkValue()));
    }

    @Test
    public void createsATaskFromTheRuleOfTheMessagesBu() {
        seedRule(false);
        DynamicObject msg = message(CONTENT);
        assertTrue(createTask(msg).isSuccess());

        DynamicObject after = stored("hpdi_msgreceive", msg.getPkValue());
        // errormsg serves as the assertion text, so a failed run reports its reason.
        assertEquals(after.getString("errormsg"), "B", after.getString("taskcreatestatus"));
        DynamicObject[] tasks = tasksOf(msg);
        assertEquals(1, tasks.length);
        assertEquals(bu.getLong("id"), tasks[0].getLong("org.id"));
        // The task refers to the rule row with iscurrentversion 1, not to the version row that
        // rule points to.
        assertEquals(rule.getLong("id"), tasks[0].getLong("taskrule.id"));
        assertEquals("B", tasks[0].getString("taskexecutestatus"));
        assertEquals(1, tasks[0].getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void aManualVerifyRuleMakesASummaryVerifyBill() {
        seedRule(true);
        seedSubscribedApi();
        DynamicObject msg = message(CONTENT);
        assertTrue(createTask(msg).isSuccess());

        DynamicObject after = stored("hpdi_msgreceive", msg.getPkValue());
        assertEquals(after.getString("errormsg"), "B", after.getString("taskcreatestatus"));
        // With manual verification, the message gets a summary verify bill instead of a task; the
        // person name is read through the subscribed API from person 11.
        assertEquals(0, tasksOf(msg).length);
        DynamicObject[] bills = query("hpdi_summaryvbill", "orgmsgrecvcenter", msg.getPkValue());
        assertEquals(1, bills.length);
        assertEquals("Zhang", bills[0].getString("personname"));
        assertEquals(rule.getLong("id"), bills[0].getLong("taskarrange.id"));
    }

    /** Runs createtask on a message of that content and gives the stored record's errormsg, asserting it failed (C). */
    static String failure(String content) {
        DynamicObject msg = message(content);
        // createtask reports success even when no task comes of it; the failure shows only on the
        // message.
        assertTrue(createTask(msg).isSuccess());
        DynamicObject after = stored("hpdi_msgreceive", msg.getPkValue());
        assertEquals("C", after.getString("taskcreatestatus"));
        assertEquals(0, tasksOf(msg).length);
        return after.getString("errormsg");
    }

    @Test
    public void anEventThatAlreadyHasAnEnabledTaskIsRefused() {
        seedRule(false);
        DynamicObject msg = message(CONTENT);
        // An enabled task already linked to the message makes the operation itself fail, naming
        // that task, and leaves the message in status C.
        row("hpdi_taskcenter", "number", "TASK-9", "orgmsgrecvcenter", msg, "enable", "1");
        OperationResult result = createTask(msg);
        assertFalse(result.isSuccess());
        assertEquals("该业务事件已经存在协作任务TASK-9，无法重复创建，请先废弃协作任务。",
            result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("C", stored("hpdi_msgreceive", msg.getPkValue()).getString("taskcreatestatus"));
        assertEquals(1, tasksOf(msg).length);
    }

    @Test
    public void eachSplitRecordMakesATaskInSequence() {
        seedRule(false);
        DynamicObject msg = message("{\"flowType\":\"1\",\"data\":[{\"personId\":11,\"employeeId\":12,\"depempId\":501},"
            + "{\"personId\":11,\"employeeId\":12,\"depempId\":501}]}");
        createTask(msg);
        DynamicObject[] tasks = tasksOf(msg);
        assertEquals(2, tasks.length);
        // Two entries in data give two tasks; their sequences add up to 3, as 1 and 2 do,
        // whichever task holds which.
        assertEquals(3, tasks[0].getInt("executeseq") + tasks[1].getInt("executeseq"));
    }

    @Test
    public void anExperienceChangeMessageListsItsRecordsUnderRecords() {
        seedRule(false);
        // With this action type set on the message, content that lists its entries under records,
        // with no data key, still yields one task.
        DynamicObject action = row("hrcs_msgaction", "actiontype", row("hrcs_actiontype", "id", 101260L, "number", "exp"));
        DynamicObject msg = message("{\"billNo\":\"B1\",\"flowType\":\"1\","
            + "\"records\":[{\"id\":77,\"personId\":11,\"employeeId\":12,\"depempId\":501}]}");
        msg.set("msgaction", action);
        save(msg);
        createTask(msg);
        assertEquals("B", stored("hpdi_msgreceive", msg.getPkValue()).getString("taskcreatestatus"));
        assertEquals(1, tasksOf(msg).length);
    }

    @Test
    public void theBuComesFromAValidSalaryFileFirst() {
        seedRule(false);
        // Removing the BU's management strategy leaves the salary file of employee 12 on depemp
        // 501 as the only link to the BU.
        DataStore.delete("hrcs_manageempstrategy", new QFilter[] {new QFilter("hrbu", "=", bu.getLong("id"))});
        row("hsas_salaryfile", "employee", 12L, "depemp", 501L, "org", bu, "datastatus", "1", "status", "C");
        DynamicObject msg = message(CONTENT);
        createTask(msg);
        assertEquals(bu.getLong("id"), tasksOf(msg)[0].getLong("org.id"));
    }

    @Test
    public void aMessageThatCannotBeMatchedEndsFailedWithTheReason() {
        // The first three calls run before seedRule: empty content splits into nothing, content
        // without data fails validation naming bill B7, and valid content finds no BU.
        assertEquals("此消息没有拆分出任何有效的协作任务。", failure(""));
        assertTrue(failure("{\"billNo\":\"B7\",\"personId\":11}").startsWith("单据“B7”的事物变动记录数据校验错误："));
        assertEquals("匹配算发薪管理组织失败。", failure(CONTENT));
        seedRule(false);
        // A disabled rule leaves no task arrangement for the BU, whose name HR BU appears in the
        // reason.
        rule.set("enable", "0");
        save(rule);
        assertEquals("没有匹配到创建组织为“HR BU”的协作任务编排。", failure(CONTENT));
        rule.set("enable", "1");
        save(rule);
        // A referenced colla rule in status A is not audited, and the reason names both TR1 and
        // CR1.
        collaRule.set("status", "A");
        save(collaRule);
        assertEquals("协作任务编排（TR1）所引用的协作规则（CR1）不是已审核且可用，请提交审核或启用后再试。", failure(CONTENT));
    }

    @Test
    public void aTaskWithoutVerifyBillGetsTheRuleVersionAndTheCurrentUser() {
        seedRule(false);
        DynamicObject msg = message(CONTENT);
        assertTrue(createTask(msg).isSuccess());

        DynamicObject task = tasksOf(msg)[0];
        // The entry's rule version points to the colla rule row itself, and creator and modifier
        // are the user running the operation.
        assertEquals(collaRule.getLong("id"), task.getDynamicObjectCollection("entryentity").get(0).getLong("collarulev.id"));
        assertEquals(RequestContext.get().getCurrUserId(), task.getLong("creator.id"));
        assertEquals(RequestContext.get().getCurrUserId(), task.getLong("modifier.id"));
    }
}
