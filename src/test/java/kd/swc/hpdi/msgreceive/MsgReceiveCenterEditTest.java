/*
 * Opens the message record form and checks what it loads on opening: the view status, which panels
 * show, the enabled related tasks in sequence order and the summary verify bills that qualify. A
 * message with nothing related opens with both panels hidden and no task rows.
 */
package kd.swc.hpdi.msgreceive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.swc.hpdi.HostTestCase;

/** A message record opens read-only, listing its enabled tasks and its live verify bills. */
public class MsgReceiveCenterEditTest extends HostTestCase {

    @Test
    public void listsTheRelatedTasksAndVerifyBillsReadOnly() {
        DynamicObject msg = row("hpdi_msgreceive", "number", "EV1");
        // T2 is created before T1, so the listed order can only come from executeseq; the disabled
        // T3 is left out.
        DynamicObject second = row("hpdi_taskcenter", "number", "T2", "orgmsgrecvcenter", msg, "enable", "1", "executeseq", 2);
        DynamicObject first = row("hpdi_taskcenter", "number", "T1", "orgmsgrecvcenter", msg, "enable", "1", "executeseq", 1);
        row("hpdi_taskcenter", "number", "T3", "orgmsgrecvcenter", msg, "enable", "0", "executeseq", 3);
        // Only V1 qualifies: V2 has audit status F, and V3 belongs to a task arrangement rather
        // than a task rule.
        row("hpdi_summaryvbill", "billno", "V1", "name", "bill 1", "orgmsgrecvcenter", msg, "auditstatus", "A",
            "taskarrangeclass", "hpdi_taskrule");
        row("hpdi_summaryvbill", "billno", "V2", "orgmsgrecvcenter", msg, "auditstatus", "F",
            "taskarrangeclass", "hpdi_taskrule");
        row("hpdi_summaryvbill", "billno", "V3", "orgmsgrecvcenter", msg, "auditstatus", "A",
            "taskarrangeclass", "hpdi_taskarrange");

        FormView view = FormView.open("hpdi_msgreceive", msg.getPkValue());

        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertTrue(view.isVisible("reltaskflex"));
        assertFalse(view.isVisible("reltaskflexnew"));
        // Rows follow executeseq, with T1 first and T2 second.
        DynamicObjectCollection tasks = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, tasks.size());
        assertEquals(first.getLong("id"), tasks.get(0).getLong("taskcenter.id"));
        assertEquals("T2", tasks.get(1).getString("taskcenter.number"));
        DynamicObjectCollection bills = view.getModel().getEntryEntity("summaryvbillentity");
        assertEquals(1, bills.size());
        assertEquals("V1", bills.get(0).getString("billno"));
        // The bill's name field appears in the entry as billname.
        assertEquals("bill 1", bills.get(0).getString("billname"));
    }

    @Test
    public void hidesThePanelsWhenNothingIsRelated() {
        DynamicObject msg = row("hpdi_msgreceive", "number", "EV1");
        FormView view = FormView.open("hpdi_msgreceive", msg.getPkValue());
        assertFalse(view.isVisible("reltaskflex"));
        assertFalse(view.isVisible("summaryvbillflex"));
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
    }
}
