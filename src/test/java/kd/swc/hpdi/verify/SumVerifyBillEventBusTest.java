/*
 * Tests the SumVerifyBillEventBus singleton by posting a write-back event and then a clear event
 * for one summary bill. It checks the task id on that bill and on its four sub bills. It also
 * checks that a save whose listener cannot finish fails as a whole. The assertions right after
 * post expect the listeners' effects and the event's success flag to be in place when post
 * returns.
 */
package kd.swc.hpdi.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hpdi.HostTestCase;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.business.verify.event.ClearTaskIdEvent;
import kd.swc.hpdi.business.verify.event.WriteBackTaskIdEvent;

/**
 * The summary verify bill's event bus, its listeners loaded from the preset hpdi_verifybillconfig
 * rows of group SUMMARY_VERIFY_BILL.
 */
public class SumVerifyBillEventBusTest extends HostTestCase {

    /**
     * The sub-bill forms whose collataskid the listeners set and clear alongside the summary
     * bill's collatask.
     */
    private static final String[] SUB_BILLS = {"hpdi_salaryverbill", "hpdi_adjverbill", "hpdi_sinsurverbill",
        "hpdi_taxverbill"};

    /**
     * Builds the event payload under key "idMap", mapping the bill id to the task form name and
     * task id. For example, bill 5 and task 7 give idMap {5 -> {collaTaskClass: hpdi_taskcenter,
     * collaTaskId: 7}}.
     */
    private static Map<String, Object> idMap(long billId, long taskId) {
        return map("idMap", Collections.singletonMap(billId, map("collaTaskClass", "hpdi_taskcenter", "collaTaskId", taskId)));
    }

    @Test
    public void theConfiguredListenersWriteBackAndClearTheTaskOfEveryBill() {
        DynamicObject bill = row("hpdi_summaryvbill", "billno", "B1");
        DynamicObject task = row("hpdi_taskcenter", "enable", "1");
        Map<String, Long> subIds = new HashMap<>();
        // Each sub bill points to the summary bill through sumverifybillid. Its id is kept so it
        // can be read back after each event.
        for (String formId : SUB_BILLS) {
            subIds.put(formId, (Long) row(formId, "sumverifybillid", bill.getPkValue()).getPkValue());
        }

        WriteBackTaskIdEvent writeBack = new WriteBackTaskIdEvent(idMap((Long) bill.getPkValue(), (Long) task.getPkValue()));
        SumVerifyBillEventBus.getInstance().post(writeBack);

        assertTrue(writeBack.isSuccess());
        assertEquals(task.getPkValue(), stored("hpdi_summaryvbill", bill.getPkValue()).getLong("collatask.id"));
        for (String formId : SUB_BILLS) {
            assertEquals(formId, task.getPkValue(), stored(formId, subIds.get(formId)).getLong("collataskid"));
        }

        // Clearing uses the same payload. Afterwards the summary bill's collatask reads null and
        // each sub bill's collataskid reads 0.
        ClearTaskIdEvent clear = new ClearTaskIdEvent(idMap((Long) bill.getPkValue(), (Long) task.getPkValue()));
        SumVerifyBillEventBus.getInstance().post(clear);

        assertTrue(clear.isSuccess());
        assertNull(stored("hpdi_summaryvbill", bill.getPkValue()).get("collatask"));
        for (String formId : SUB_BILLS) {
            assertEquals(formId, 0L, stored(formId, subIds.get(formId)).getLong("collataskid"));
        }
    }

    @Test
    public void aFailingListenerFailsTheEventAndTheSaveReportsTheTips() {
        // without a change time the salary listener can't look for the person's salary file
        DynamicObject bill = row("hpdi_summaryvbill", "taskarrangeclass", "hpdi_taskrule", "billstatus", "A");
        // Maps the bill id to key 11 and then to an empty field map. With no changetime entry, the
        // listener fails. The save reads this from the billFieldValues option variable as Base64.
        Map<Long, Object> billFieldValues = Collections.singletonMap((Long) bill.getPkValue(),
            Collections.singletonMap(11L, new HashMap<String, Object>()));
        OperateOption option = OperateOption.create();
        option.setVariableValue("billFieldValues", SerializationUtils.serializeToBase64(new HashMap<>(billFieldValues)));

        OperationResult result = execute("save", "hpdi_summaryvbill", option, bill);

        // The save reports one fixed message rather than passing through a message from the
        // listener.
        assertFalse(result.isSuccess());
        assertEquals("操作出现异常，请联系系统管理员。", result.getMessage());
    }
}
