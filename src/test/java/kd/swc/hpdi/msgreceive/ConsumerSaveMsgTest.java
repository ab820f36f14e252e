package kd.swc.hpdi.msgreceive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/** Job 64: the HR message center hands a collaboration message to consumerSaveMsg of IHPDIService. */
public class ConsumerSaveMsgTest extends CollaMsgFixture {

    private DynamicObject businessType;
    private DynamicObject action;
    private DynamicObject app;

    private DynamicObject incoming() {
        DynamicObject msg = new DynamicObject(EntityMetadataCache.getDataEntityType("hpdi_msgreceive"));
        msg.set("number", "EV1");
        msg.set("name", "Hire EV1");
        msg.set("msgbusinesstype", businessType);
        msg.set("msgaction", action);
        msg.set("msgapp", app);
        msg.set("msgsubno", "SUB1");
        msg.set("msgcontent", CONTENT);
        return msg;
    }

    private static HRMServiceResult consume(DynamicObject msg) {
        return (HRMServiceResult) DispatchServiceHelper.invokeBizService("swc", "hpdi", "IHPDIService",
            "consumerSaveMsg", msg);
    }

    private static DynamicObject[] records() {
        return DataStore.query("hpdi_msgreceive", new QFilter[] {new QFilter("number", "=", "EV1")}, "id", 0, 0);
    }

    private void seed() {
        seedRule(false);
        businessType = row("hrcs_msgbusinesstype", "number", "hire");
        action = row("hrcs_msgaction", "number", "add");
        app = row("bos_devportal_bizapp", "id", "APP1", "number", "hrpi");
    }

    @Test
    public void savesTheMessageAndCreatesItsTasks() {
        seed();
        assertTrue(consume(incoming()).isSuccess());
        DynamicObject[] saved = records();
        assertEquals(1, saved.length);
        assertEquals("B", saved[0].getString("taskcreatestatus"));
        assertEquals(1, tasksOf(saved[0]).length);
    }

    @Test
    public void aDuplicateIsSavedAsSkippedWithoutTasks() {
        seed();
        consume(incoming());
        assertTrue(consume(incoming()).isSuccess());
        DynamicObject[] saved = records();
        assertEquals(2, saved.length);
        assertEquals("B", saved[1].getString("taskcreatestatus"));
        assertTrue(saved[1].getString("description").startsWith("已存在所属应用"));
        assertEquals(1, tasksOf(saved[0]).length);
        assertEquals(0, tasksOf(saved[1]).length);
    }
}
