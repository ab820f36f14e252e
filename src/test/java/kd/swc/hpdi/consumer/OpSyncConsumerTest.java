/*
 * Publishes messages to the hpdi.opsync queue and checks both the returned message state and the
 * rows the consumer wrote. Each message is a map of tag, entity and data, and the shape of data
 * depends on the tag. Addnew and update take a header map keyed by entity number plus an entry
 * list. Delete and the his_ tags take id lists. Statuschange and enablechange take an id-to-fields
 * map. Writebacktaskcenter takes a flat map of header and entryentity-prefixed keys.
 * SYNC_PAYROLLACTG_DATA takes a list of entityNumber and ids maps. The tests assert on stored rows
 * straight after publish returns, and check that hsas_ source rows appear in hpdi_ entities under
 * the same ids.
 */
package kd.swc.hpdi.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.HostTestCase;

/** Messages on the queue bound to OpSyncConsumer. */
public class OpSyncConsumerTest extends HostTestCase {

    /**
     * Entity number of the hpdi payroll activity group, the target of most messages.
     */
    private static final String GROUP = "hpdi_payrollactg";

    /** Publishes {tag, entity, data} and returns the message's state (ack / deny). */
    private static String publish(String tag, String entity, Object data) {
        return MessageQueue.getState(MessageQueue.publish("hpdi.opsync", map("tag", tag, "entity", entity, "data", data)));
    }

    /**
     * Saves a record of the given entity with one entry whose payrollact is id 600, the entry the
     * copies are later expected to carry.
     */
    private static DynamicObject group(String entity, Object... fieldValues) {
        DynamicObject group = record(entity, fieldValues);
        addRow(group, "entryentity", "payrollact", 600L);
        return save(group);
    }

    /**
     * One record goes through addnew, update and delete in order, and each step reads back id 500.
     * The last publish shows that addnew also works for hpdi_triggercolla, which has no entries.
     */
    @Test
    public void addUpdateAndDeleteMirrorTheRecord() {
        // The header map sits under the entity number itself, next to an entryentity list. Org
        // arrives as the bare id 9 and is read back through org.id.
        String state = publish("addnew", GROUP, map(GROUP, map("id", 500L, "number", "G1", "name", "Group", "org", 9L),
                "entryentity", Collections.singletonList(map("id", 501L, "seq", 1, "payrollact", 600L))));

        assertEquals("ack", state);
        DynamicObject added = stored(GROUP, 500L);
        assertEquals("G1", added.getString("number"));
        assertEquals(9L, added.getLong("org.id"));
        assertEquals(600L, added.getDynamicObjectCollection("entryentity").get(0).getLong("payrollact.id"));

        // The update header carries only id and name, so number stays G1. The entry list replaces
        // the old one, leaving two entries where there was one.
        publish("update", GROUP, map(GROUP, map("id", 500L, "name", "Renamed"),
                "entryentity", Arrays.asList(map("id", 502L, "seq", 1, "payrollact", 601L), map("id", 503L, "seq", 2, "payrollact", 602L))));

        DynamicObject updated = stored(GROUP, 500L);
        assertEquals("Renamed", updated.getString("name"));
        assertEquals("G1", updated.getString("number"));
        DynamicObjectCollection entries = updated.getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals(601L, entries.get(0).getLong("payrollact.id"));

        // Delete takes a plain list of record ids.
        assertEquals("ack", publish("delete", GROUP, Collections.singletonList(500L)));
        assertNull(stored(GROUP, 500L));

        publish("addnew", "hpdi_triggercolla", map("hpdi_triggercolla", map("id", 510L, "number", "T1", "name", "Trigger")));
        assertEquals("T1", stored("hpdi_triggercolla", 510L).getString("number"));
        assertEquals("Trigger", stored("hpdi_triggercolla", 510L).getString("name"));
    }

    @Test
    public void statusChangeSetsFieldsAndCopiesThePayrollVersions() {
        // Group 500 has two hsas versions seeded: 700 with boid 500, and 701 with boid 501. The
        // statuschange for 500 sets status C and copies only version 700, with its entry, into the
        // hpdi entity. Version 701 belongs to another boid and is not copied.
        row(GROUP, "id", 500L, "number", "G1", "status", "A", "enable", "1", "iscurrentversion", "1");
        group("hsas_payrollactg", "id", 700L, "boid", 500L, "number", "G1", "name", "V1", "iscurrentversion", "0");
        row("hsas_payrollactg", "id", 701L, "boid", 501L, "number", "G2", "iscurrentversion", "0");
        // Statuschange and enablechange data map each record id to the fields to set.
        Map<Long, Object> status = new HashMap<>();
        status.put(500L, map("status", "C"));

        assertEquals("ack", publish("statuschange", GROUP, status));

        assertEquals("C", stored(GROUP, 500L).getString("status"));
        DynamicObject version = stored(GROUP, 700L);
        assertEquals("V1", version.getString("name"));
        assertEquals(500L, version.getLong("boid"));
        assertEquals(600L, version.getDynamicObjectCollection("entryentity").get(0).getLong("payrollact.id"));
        assertNull(stored(GROUP, 701L));

        Map<Long, Object> enable = new HashMap<>();
        enable.put(500L, map("enable", "0"));
        // Enablechange sets only enable; the status from the previous message stays C.
        publish("enablechange", GROUP, enable);
        assertEquals("0", stored(GROUP, 500L).getString("enable"));
        assertEquals("C", stored(GROUP, 500L).getString("status"));
    }

    @Test
    public void historyMessagesCopyVersionsAndTheRecordThenDeleteThem() {
        // The hpdi row 500 starts with name Old, while the hsas row 500 holds the confirmed name.
        row(GROUP, "id", 500L, "number", "G1", "name", "Old", "iscurrentversion", "1");
        row("hsas_payrollactg", "id", 500L, "number", "G1", "name", "Confirmed", "iscurrentversion", "1");
        row("hsas_payrollactg", "id", 700L, "boid", 500L, "number", "G1", "name", "V1", "iscurrentversion", "0");

        // His_confirmchange for 500 overwrites hpdi row 500 with hsas row 500 and copies the hsas
        // version whose boid is 500.
        assertEquals("ack", publish("his_confirmchange", GROUP, Collections.singletonList(500L)));

        assertEquals("Confirmed", stored(GROUP, 500L).getString("name"));
        assertEquals("V1", stored(GROUP, 700L).getString("name"));

        row("hsas_payrollactg", "id", 701L, "boid", 500L, "number", "G1", "name", "V2", "iscurrentversion", "0");
        // His_save for the same id copies version 701, which was added after the confirm.
        publish("his_save", GROUP, Collections.singletonList(500L));
        assertEquals("V2", stored(GROUP, 701L).getString("name"));

        // His_delete takes version ids, removes both versions and leaves row 500 as it was.
        publish("his_delete", GROUP, Arrays.asList(700L, 701L));
        assertNull(stored(GROUP, 700L));
        assertNull(stored(GROUP, 701L));
        assertEquals("Confirmed", stored(GROUP, 500L).getString("name"));
    }

    /**
     * Saves a task center record at overall status C, linked to the given message event, with one
     * entry per status given, in order.
     */
    private static DynamicObject task(DynamicObject event, String... entryStatuses) {
        DynamicObject task = record("hpdi_taskcenter", "enable", "1", "taskexecutestatus", "C", "flowtype", "0",
                "orgmsgrecvcenter", event);
        for (String status : entryStatuses) {
            addRow(task, "entryentity", "taskexecutestatusent", status);
        }
        return save(task);
    }

    /**
     * Sends the flat write-back form: the task id plus entryentity-prefixed keys for the entry id,
     * its new status and its fail message. The entry argument is an index into the task's entry
     * list.
     */
    private static String writeBack(DynamicObject task, int entry, String status, String failMsg) {
        Long entryId = task.getDynamicObjectCollection("entryentity").get(entry).getLong("id");
        return publish("writebacktaskcenter", "hpdi_taskcenter", map("id", task.getLong("id"), "entryentity.id", entryId,
                "entryentity.taskexecutestatusent", status, "entryentity.executefailmsgent", failMsg));
    }

    @Test
    public void writeBackMergesTheEntryAndRecountsTheTask() {
        DynamicObject event = row("hpdi_msgreceive", "msgsubno", "SUB1", "msgcenterbo", 77L, "enable", "1");
        DynamicObject task = task(event, "C", "D");

        assertEquals("ack", writeBack(task, 0, "E", "payroll refused"));

        DynamicObject after = stored("hpdi_taskcenter", task.getPkValue());
        assertEquals("F", after.getString("taskexecutestatus"));
        assertEquals("payroll refused", after.getString("executefailmsg"));
        assertEquals("E", after.getDynamicObjectCollection("entryentity").get(0).getString("taskexecutestatusent"));
        DynamicObject[] callbacks = query("hrcs_msgconsume");
        assertEquals(1, callbacks.length);
        assertEquals("3", callbacks[0].getString("handlestatus"));
        assertEquals(77L, callbacks[0].getLong("msgcenterid"));
    }

    @Test
    public void writeBackStatusRules() {
        DynamicObject event = row("hpdi_msgreceive", "msgsubno", "SUB1", "msgcenterbo", 77L, "enable", "1");
        DynamicObject allDone = task(event, "C", "D");
        DynamicObject allFailed = task(event, "C", "E");
        DynamicObject stillRunning = task(event, "C", "C");

        writeBack(allDone, 0, "D", "");
        writeBack(allFailed, 0, "E", "no");
        writeBack(stillRunning, 0, "C", "");

        assertEquals("D", stored("hpdi_taskcenter", allDone.getPkValue()).getString("taskexecutestatus"));
        assertEquals("E", stored("hpdi_taskcenter", allFailed.getPkValue()).getString("taskexecutestatus"));
        assertEquals("C", stored("hpdi_taskcenter", stillRunning.getPkValue()).getString("taskexecutestatus"));
    }

    @Test
    public void writeBackWithoutEntrySetsTheHeader() {
        // This event carries only a msgsubno.
        DynamicObject task = task(row("hpdi_msgreceive", "msgsubno", "SUB1"), "C");

        // With no entryentity keys, the message sets the header fields directly, and the entry
        // keeps status C.
        assertEquals("ack", publish("writebacktaskcenter", "hpdi_taskcenter",
                map("id", task.getLong("id"), "taskexecutestatus", "E", "executefailmsg", "stopped")));

        DynamicObject after = stored("hpdi_taskcenter", task.getPkValue());
        assertEquals("E", after.getString("taskexecutestatus"));
        assertEquals("stopped", after.getString("executefailmsg"));
        assertEquals("C", after.getDynamicObjectCollection("entryentity").get(0).getString("taskexecutestatusent"));
    }

    /**
     * The sync list names five entities, including hsas_unknown, and the message is still acked.
     * Trigger, act and template are copied into hpdi_ entities under the same ids, with their
     * bizapp and entries. The act's entry resolves to trigger T1, and the template's entry
     * resolves to the act named Act.
     */
    @Test
    public void payrollGroupSyncReplacesTheHpdiCopies() {
        group("hsas_payrollactg", "id", 500L, "number", "G1", "name", "From payroll", "enable", "1");
        // A stale hpdi row with the same id 500 and status A exists before the sync.
        row(GROUP, "id", 500L, "number", "G1", "name", "Stale", "status", "A");
        DynamicObject app = row("bos_devportal_bizapp", "id", "APP1");
        row("hsas_triggercolla", "id", 510L, "number", "T1", "name", "Trigger", "bizapp", app);
        DynamicObject act = record("hsas_payrollact", "id", 520L, "number", "A1", "name", "Act", "bizapp", app);
        addRow(act, "entryentity", "triggercolla", 510L);
        save(act);
        DynamicObject tpl = record("hsas_payrollactgtpl", "id", 530L, "number", "P1", "name", "Tpl", "bizapp", app);
        addRow(tpl, "entryentity", "payrollact", 520L);
        save(tpl);
        List<Map<String, Object>> data = Arrays.asList(map("entityNumber", "hsas_payrollactg", "ids", Collections.singletonList(500L)),
                map("entityNumber", "hsas_unknown", "ids", Collections.singletonList(1L)),
                map("entityNumber", "hsas_triggercolla", "ids", Collections.singletonList(510L)),
                map("entityNumber", "hsas_payrollact", "ids", Collections.singletonList(520L)),
                map("entityNumber", "hsas_payrollactgtpl", "ids", Collections.singletonList(530L)));

        // No entity is given; each item in the data list names its own source entity.
        assertEquals("ack", publish("SYNC_PAYROLLACTG_DATA", null, data));

        DynamicObject trigger = stored("hpdi_triggercolla", 510L);
        assertEquals("T1", trigger.getString("number"));
        assertEquals("APP1", trigger.getString("bizapp.id"));
        DynamicObject syncedAct = stored("hpdi_payrollact", 520L);
        assertEquals("Act", syncedAct.getString("name"));
        assertEquals("APP1", syncedAct.getString("bizapp.id"));
        assertEquals("T1", syncedAct.getDynamicObjectCollection("entryentity").get(0).getString("triggercolla.number"));
        DynamicObject syncedTpl = stored("hpdi_payrollactgtpl", 530L);
        assertEquals("P1", syncedTpl.getString("number"));
        assertEquals("APP1", syncedTpl.getString("bizapp.id"));
        assertEquals("Act", syncedTpl.getDynamicObjectCollection("entryentity").get(0).getString("payrollact.name"));

        // The copy takes the payroll name, has no status, and carries the entry with payrollact
        // 600. A count of one shows the stale row was replaced, not duplicated.
        DynamicObject copy = stored(GROUP, 500L);
        assertEquals("From payroll", copy.getString("name"));
        assertNull(copy.getString("status"));
        assertEquals(600L, copy.getDynamicObjectCollection("entryentity").get(0).getLong("payrollact.id"));
        assertEquals(1, DataStore.count(GROUP, null, new QFilter[0]));
    }
}
