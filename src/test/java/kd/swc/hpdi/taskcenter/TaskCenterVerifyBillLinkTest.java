/*
 * Checks that saving a task writes the task's key and entity name into the summary verify bill it
 * points to. It also checks the salary verify bills under that summary, and that deleting a task
 * empties those fields again. The link runs from the task's sumverifybillid to the summary bill.
 * It runs back from the salary bill's own sumverifybillid to the same summary.
 */
package kd.swc.hpdi.taskcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Saving a task writes its id back to its verify bills; deleting it clears the link.
 */
public class TaskCenterVerifyBillLinkTest extends TaskCenterTestCase {

    @Test
    public void saveWritesTheTaskIdBackToItsVerifyBills() {
        DynamicObject summary = row("hpdi_summaryvbill", "billno", "S1");
        // The salary bill is reached only through the summary id, never through the task itself.
        DynamicObject salary = row("hpdi_salaryverbill", "sumverifybillid", summary.getPkValue());
        // hpdi_collatask is saved here and hpdi_taskcenter is deleted below, so the link is
        // checked on both task entities.
        DynamicObject task = record("hpdi_collatask", "enable", "1", "taskrule", row("hpdi_taskarrange", "enable", "1"),
                "sumverifybillid", summary.getPkValue());

        OperationResult saved = execute("save", "hpdi_collatask", OperateOption.create(), task);

        assertTrue(saved.getMessage(), saved.isSuccess());
        for (DynamicObject bill : new DynamicObject[] {stored("hpdi_summaryvbill", summary.getPkValue()),
                stored("hpdi_salaryverbill", salary.getPkValue())}) {
            // Each of the two bills must carry the task key as collataskid and the task's entity
            // name as collataskclass.
            assertEquals(task.getPkValue(), bill.getLong("collataskid"));
            assertEquals("hpdi_collatask", bill.getString("collataskclass"));
        }
    }

    @Test
    public void deleteClearsTheTaskFromItsVerifyBills() {
        DynamicObject summary = row("hpdi_summaryvbill", "billno", "S1", "collataskclass", "hpdi_taskcenter");
        DynamicObject salary = row("hpdi_salaryverbill", "sumverifybillid", summary.getPkValue(),
                "collataskclass", "hpdi_taskcenter");
        DynamicObject task = row("hpdi_taskcenter", "enable", "1", "sumverifybillid", summary.getPkValue());
        // Re-saving the summary by its id adds the task key, which did not exist yet when the
        // summary row was first made.
        row("hpdi_summaryvbill", "id", summary.getPkValue(), "collataskid", task.getPkValue());

        // operate reloads the stored task before deleting it, and the null option falls back to a
        // fresh one.
        OperationResult deleted = operate("delete", "hpdi_taskcenter", null, task);

        assertTrue(deleted.getMessage(), deleted.isSuccess());
        assertNull(stored("hpdi_taskcenter", task.getPkValue()));
        // After the delete the cleared id reads as 0 and the cleared class reads as null.
        assertEquals(0L, stored("hpdi_summaryvbill", summary.getPkValue()).getLong("collataskid"));
        assertNull(stored("hpdi_salaryverbill", salary.getPkValue()).getString("collataskclass"));
    }
}
