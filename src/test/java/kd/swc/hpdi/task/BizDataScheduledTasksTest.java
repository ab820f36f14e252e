/*
 * Seeds waiting business data and bills, runs two scheduled tasks by class name, and reads the
 * stored rows back. The push task moves hpdi_bizdata rows that are in status 2 and were created
 * before today into hsas_bizdata. It fills their salary file and payroll group from the file that
 * matches the row's employee and depemp. A direct helper test checks batch sizes and record
 * grouping, and the bill task sums entry statuses into one status for bills flagged as changed.
 */
package kd.swc.hpdi.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.Scheduler;
import kd.swc.hpdi.HostTestCase;
import kd.swc.hpdi.business.helper.BizDataHelper;

/** The periodic push of waiting business data and the recount of bills' push status. */
public class BizDataScheduledTasksTest extends HostTestCase {

    /**
     * Package of the task classes, prefixed to the simple class name passed to Scheduler.runTask.
     */
    private static final String PKG = "kd.swc.hpdi.business.task.";

    @Test
    public void transSalaryTaskPushesWaitingRowsCreatedBeforeToday() {
        // A default, enabled, current object rule with matchrule 1, seeded before the push runs.
        row("hsbs_bizdataobjrule", "default", "1", "enable", "1", "iscurrentversion", "1", "matchrule", "1");
        // Relation 31 belongs to employee 51, and salary file 70 has the same employee and depemp
        // 41. Data on relation 31 with depemp 41 therefore resolves to file 70 and payroll group
        // 61.
        row("hrpi_empposorgrel", "id", 31L, "employee", 51L);
        row("hsas_salaryfile", "id", 70L, "employee", 51L, "depemp", 41L, "payrollgroup", 61L);
        // Created two days back, so it falls before today and is pushed.
        DynamicObject old = row("hpdi_bizdata", "bizdatacode", "C1", "bizdatastatus", "2", "billtype", "1",
                "createtime", new Date(System.currentTimeMillis() - 2 * DAY), "bizitem", 8L, "empposorgrel", 31L, "depemp", 41L);
        // Created now, so the task leaves it at status 2 and writes nothing for C2.
        DynamicObject fresh = row("hpdi_bizdata", "bizdatacode", "C2", "bizdatastatus", "2", "billtype", "1",
                "createtime", new Date(), "bizitem", 8L, "empposorgrel", 31L, "depemp", 41L);

        Scheduler.runTask(PKG + "BizDataTransSalaryTask", Collections.emptyMap());

        DynamicObject pushed = stored("hpdi_bizdata", old.getPkValue());
        // A pushed row moves to status 3 and gets the matched file and group.
        assertEquals("3", pushed.getString("bizdatastatus"));
        assertEquals(70L, pushed.getLong("salaryfile.id"));
        assertEquals(61L, pushed.getLong("payrollgrp.id"));
        assertEquals(1, query("hsas_bizdata", "bizdatacode", "C1").length);
        assertEquals("2", stored("hpdi_bizdata", fresh.getPkValue()).getString("bizdatastatus"));
        assertEquals(0, query("hsas_bizdata", "bizdatacode", "C2").length);
    }

    @Test
    public void pushBatchesHoldAtMost500RowsAndKeepRecordsTogether() {
        List<DynamicObject> rows = new ArrayList<>();
        // Rows for records 0, 1, 2 and 3 in groups of 600, 300, 150 and 520, 1570 rows in all.
        addRows(rows, 600, 0L);
        addRows(rows, 300, 1L);
        addRows(rows, 150, 2L);
        addRows(rows, 520, 3L);

        List<List<DynamicObject>> batches = BizDataHelper.splitBizData(rows);

        List<Integer> sizes = new ArrayList<>();
        for (List<DynamicObject> batch : batches) {
            sizes.add(batch.size());
            Set<Long> records = new HashSet<>();
            batch.forEach(row -> records.add(row.getLong("bizdatarecord.id")));
            for (Long record : records) {
                // Rows with record id 0 are exempt. Every other record must have all its rows
                // inside one batch.
                if (record != 0L) {
                    long inBatch = batch.stream().filter(row -> row.getLong("bizdatarecord.id") == record).count();
                    assertEquals(rows.stream().filter(row -> row.getLong("bizdatarecord.id") == record).count(), inBatch);
                }
            }
        }
        // 500 is the cap. The second batch holds 100, which is what remains when the 600 rows of
        // record 0 are cut at the cap.
        assertEquals(500, (int) sizes.get(0));
        assertEquals(100, (int) sizes.get(1));
        assertEquals(1570, sizes.stream().mapToInt(Integer::intValue).sum());
        assertEquals(4, sizes.size());
    }

    private static void addRows(List<DynamicObject> rows, int count, long recordId) {
        for (int i = 0; i < count; i++) {
            rows.add(record("hpdi_bizdata", "bizdatarecord", recordId));
        }
    }

    @Test
    public void billTransStatusTaskSummarisesChangedBills() {
        // Bills flagged ischange 1 with entry statuses 3,3, then 1,4, then 3,4, expect B, H and I.
        // The bill flagged 0 keeps a null status.
        DynamicObject allPushed = bill("1", "3", "3");
        DynamicObject someWaiting = bill("1", "1", "4");
        DynamicObject someFailed = bill("1", "3", "4");
        DynamicObject unchanged = bill("0", "3", "3");

        Scheduler.runTask(PKG + "BizDataBillTransStatusTask", Collections.emptyMap());

        assertEquals("B", stored("hpdi_bizdatabill", allPushed.getPkValue()).getString("transsalarystatus"));
        // Summarising also resets ischange to 0.
        assertEquals("0", stored("hpdi_bizdatabill", allPushed.getPkValue()).getString("ischange"));
        assertEquals("H", stored("hpdi_bizdatabill", someWaiting.getPkValue()).getString("transsalarystatus"));
        assertEquals("I", stored("hpdi_bizdatabill", someFailed.getPkValue()).getString("transsalarystatus"));
        assertEquals(null, stored("hpdi_bizdatabill", unchanged.getPkValue()).getString("transsalarystatus"));
    }

    /**
     * Stores a bill with the given flag and one entry per status, linked through the bill's
     * generated id.
     */
    private static DynamicObject bill(String isChange, String... entryStatuses) {
        DynamicObject bill = row("hpdi_bizdatabill", "ischange", isChange);
        for (String status : entryStatuses) {
            row("hpdi_bizdatabillent", "bizdatabillid", bill.getLong("id"), "enttranssalarystatus", status);
        }
        return bill;
    }
}
