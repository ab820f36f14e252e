/*
 * Feeds the same collaboration message to consumerSaveMsg twice and checks that each call stores a
 * hpdi_msgreceive record, but only the first gets tasks. The fixture seeds a task rule whose BU
 * manages the message's depemp, so the first record ends in task status B with one task.
 */
package kd.swc.hpdi.msgreceive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/** The HR message center hands a collaboration message to consumerSaveMsg of IHPDIService. */
public class ConsumerSaveMsgTest extends CollaMsgFixture {

    private DynamicObject businessType;
    private DynamicObject action;
    private DynamicObject app;

    /**
     * Builds a fresh unsaved record on each call, so both consumes hand over a new message with
     * the same number EV1 and the same content.
     */
    private DynamicObject incoming() {
        return record("hpdi_msgreceive", "number", "EV1", "name", "Hire EV1", "msgbusinesstype", businessType,
            "msgaction", action, "msgapp", app, "msgsubno", "SUB1", "msgcontent", CONTENT);
    }

    private static HRMServiceResult consume(DynamicObject msg) {
        return service("IHPDIService", "consumerSaveMsg", msg);
    }

    private static DynamicObject[] records() {
        return query("hpdi_msgreceive", "number", "EV1");
    }

    /**
     * Adds the business type, action and app rows the message refers to on top of the fixture's
     * rule.
     */
    private void seed() {
        seedRule(false);
        businessType = row("hrcs_msgbusinesstype", "number", "hire");
        action = row("hrcs_msgaction", "number", "add");
        app = row("bos_devportal_bizapp", "id", "APP1", "number", "hrpi");
    }

    @Test
    public void savesTheMessageAndCreatesItsTasksAndSkipsADuplicate() {
        seed();
        assertTrue(consume(incoming()).isSuccess());
        DynamicObject[] saved = records();
        assertEquals(1, saved.length);
        assertEquals("B", saved[0].getString("taskcreatestatus"));
        assertEquals(1, tasksOf(saved[0]).length);

        // The repeat is stored as a second record, marked B with a description that begins with
        // the duplicate notice, and gets no task of its own; the first keeps its single task.
        assertTrue(consume(incoming()).isSuccess());
        saved = records();
        assertEquals(2, saved.length);
        assertEquals("B", saved[1].getString("taskcreatestatus"));
        assertTrue(saved[1].getString("description").startsWith("已存在所属应用"));
        assertEquals(1, tasksOf(saved[0]).length);
        assertEquals(0, tasksOf(saved[1]).length);
    }
}
