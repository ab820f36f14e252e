package kd.swc.hpdi.taskcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Job 27: saving tasks stores them with status C and runs at once those whose rule says "immediately".
 */
public class TaskCenterSaveTest extends TaskCenterTestCase {

    private static DynamicObject newTask(DynamicObject event, DynamicObject rule, DynamicObject collaRule) {
        DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType("hpdi_taskcenter"));
        task.set("enable", "1");
        task.set("taskexecutestatus", "B");
        task.set("executeseq", 1);
        task.set("flowtype", "0");
        task.set("orgmsgrecvcenter", event);
        task.set("taskrule", rule);
        DynamicObject entry = new DynamicObject(task.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        entry.set("collarule", collaRule);
        entry.set("collaruleclass", "hpdi_collarulesal");
        entry.set("taskexecutestatusent", "B");
        task.getDynamicObjectCollection("entryentity").add(entry);
        return task;
    }

    @Test
    public void saveStoresTasksAndRunsImmediateOnesAutomatically() {
        DynamicObject event = event("[{\"flowType\":\"0\"}]");
        DynamicObject immediate = row("hpdi_taskrule", "enable", "1", "immediately", Boolean.TRUE);
        DynamicObject scheduled = row("hpdi_taskrule", "enable", "1", "immediately", Boolean.FALSE);
        DynamicObject sal = row("hpdi_collarulesal", "number", "SAL");
        DynamicObject now = newTask(event, immediate, sal);
        DynamicObject later = newTask(event, scheduled, sal);

        OperationResult result = OperationServiceHelper.executeOperate("save", "hpdi_taskcenter",
                new DynamicObject[] {now, later}, OperateOption.create());

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject nowStored = stored("hpdi_taskcenter", now.getPkValue());
        DynamicObject laterStored = stored("hpdi_taskcenter", later.getPkValue());
        assertEquals("C", nowStored.getString("status"));
        assertEquals("C", laterStored.getString("status"));
        assertEquals("D", nowStored.getString("taskexecutestatus"));
        assertEquals("auto", nowStored.getDynamicObjectCollection("entryentity").get(0).getString("taskexecmanner"));
        assertEquals("B", laterStored.getString("taskexecutestatus"));
    }

    @Test
    public void immediateRunRejectedByTheExecuteCheckMarksTheTaskFailed() {
        DynamicObject event = event("[{\"flowType\":\"0\"}]");
        event.set("enable", "0");
        DataStore.save("hpdi_msgreceive", new DynamicObject[] {event});
        DynamicObject immediate = row("hpdi_taskrule", "enable", "1", "immediately", Boolean.TRUE);
        DynamicObject task = newTask(event, immediate, row("hpdi_collarulesal", "number", "SAL"));

        assertTrue(OperationServiceHelper.executeOperate("save", "hpdi_taskcenter",
                new DynamicObject[] {task}, OperateOption.create()).isSuccess());

        DynamicObject stored = stored("hpdi_taskcenter", task.getPkValue());
        assertEquals("E", stored.getString("taskexecutestatus"));
        assertEquals("数据校验发现错误。" + System.lineSeparator() + "任务关联的业务事件已废弃，不允许执行。",
                stored.getString("executefailmsg"));
    }
}
