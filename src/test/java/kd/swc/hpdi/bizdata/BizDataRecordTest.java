/*
 * Exercises the record-level operations on hpdi_bizdatarecord, each of which is expected to reach
 * the hpdi_bizdata rows that share the record. Each test builds rows with the HostTestCase helpers
 * and runs one operation through execute. It then reads stored state back to check the record, its
 * child rows, unrelated rows, the operation logs and the hsas_bizdata payroll rows. Abandon and
 * rollback are each expected to write exactly one operation log with modeltype "2". Push is
 * checked together with a following rollback as a round trip.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.swc.hpdi.HostTestCase;

/** Abandon, push and roll back horizontal records (hpdi_bizdatarecord). */
public class BizDataRecordTest extends HostTestCase {

    @Test
    public void abandonRecordsDisablesTheirRows() {
        DynamicObject record = row("hpdi_bizdatarecord", "bizdatacode", "R1", "bizdatastatus", "4");
        DynamicObject child = row("hpdi_bizdata", "bizdatacode", "R1", "bizdatastatus", "4",
                "bizdatarecord", record.getLong("id"));
        // other has the same status but a different code and no record link, so it stays at "4";
        // this proves that abandon only touches rows tied to the record.
        DynamicObject other = row("hpdi_bizdata", "bizdatacode", "R2", "bizdatastatus", "4");

        OperationResult result = execute("doabandon", "hpdi_bizdatarecord", null, record);

        assertTrue(result.isSuccess());
        assertEquals("5", stored("hpdi_bizdatarecord", record.getPkValue()).getString("bizdatastatus"));
        assertEquals("5", stored("hpdi_bizdata", child.getPkValue()).getString("bizdatastatus"));
        assertEquals("4", stored("hpdi_bizdata", other.getPkValue()).getString("bizdatastatus"));
        // A single log with modeltype "2" is expected for the record operation, not one log per
        // child row.
        DynamicObject[] logs = query("hpdi_bizdataoperatelog");
        assertEquals(1, logs.length);
        assertEquals("2", logs[0].getString("modeltype"));
    }

    @Test
    public void pushRecordsPushesTheirRows() {
        row("hsbs_bizdataobjrule", "default", "1", "enable", "1", "iscurrentversion", "1", "matchrule", "1");
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L);
        row("hsas_salaryfile", "employee", 11L, "depemp", 13L, "payrollgroup", 14L);
        DynamicObject group = row("hsbs_bizitemgroup", "number", "G1");
        DynamicObject record = row("hpdi_bizdatarecord", "bizdatacode", "R1", "bizdatastatus", "1");
        DynamicObject child = null;
        // Two child rows differ only by item (21 and 22). child keeps only the second one, so the
        // status check covers that row, and the payroll count below covers both.
        for (long item : new long[] {21L, 22L}) {
            child = row("hpdi_bizdata", "bizdatacode", "R1", "billtype", "1", "bizdatastatus", "1", "bizdatarecord",
                    record, "empposorgrel", emp, "depemp", 13L, "bizitemgroup", group, "bizitem", item,
                    "effectivedate", new Date());
        }

        OperationResult result = execute("transsalary", "hpdi_bizdatarecord", null, record);

        assertEquals("推送算薪已完成，请刷新列表业务数据状态查看处理结果。", result.getMessage());
        assertEquals("3", stored("hpdi_bizdata", child.getPkValue()).getString("bizdatastatus"));
        assertEquals("3", stored("hpdi_bizdatarecord", record.getPkValue()).getString("bizdatastatus"));
        // One hsas_bizdata row per child row is expected: two child rows in, two payroll rows out.
        assertEquals(2, DataStore.count("hsas_bizdata", null, null));
        // rolling the record back removes both of its payroll rows
        assertTrue(execute("rollback", "hpdi_bizdatarecord", null, stored("hpdi_bizdatarecord", record.getPkValue()))
                .isSuccess());
        assertEquals(0, DataStore.count("hsas_bizdata", null, null));
    }

    @Test
    public void rollbackRecordsWithdrawsTheirRowsAndReportsFailuresByCode() {
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L);
        DynamicObject group = row("hsbs_bizitemgroup", "number", "G1");
        // free gets two child rows whose payroll row has no usage, and used gets one whose payroll
        // row has usagecount 2, so rollback should succeed only for free.
        DynamicObject free = row("hpdi_bizdatarecord", "bizdatacode", "R1", "bizdatastatus", "3");
        DynamicObject used = row("hpdi_bizdatarecord", "bizdatacode", "R2", "bizdatastatus", "3");
        DynamicObject[] children = new DynamicObject[3];
        int i = 0;
        // The loop pairs children[0] and children[1] with free and children[2] with used; items
        // 21, 22 and 23 keep the three rows distinct.
        for (DynamicObject record : new DynamicObject[] {free, free, used}) {
            children[i] = row("hpdi_bizdata", "bizdatacode", record.getString("bizdatacode"), "billtype", "1",
                    "bizdatastatus", "3", "bizdatarecord", record, "empposorgrel", emp, "bizitemgroup", group,
                    "bizitem", 21L + i, "effectivedate", new Date());
            i++;
        }
        row("hsas_bizdata", "bizdatacode", "R1");
        // The used payroll row blocks rollback of R2, and the error is reported with the record
        // code R2 as its prefix.
        row("hsas_bizdata", "bizdatacode", "R2", "usagecount", 2);

        OperationResult result = execute("rollback", "hpdi_bizdatarecord", null, free, used);

        assertEquals(Collections.singletonList(free.getPkValue()), result.getSuccessPkIds());
        assertEquals("R2：业务数据状态不是待推送或推送失败", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("7", stored("hpdi_bizdatarecord", free.getPkValue()).getString("bizdatastatus"));
        assertEquals("7", stored("hpdi_bizdata", children[0].getPkValue()).getString("bizdatastatus"));
        assertEquals("7", stored("hpdi_bizdata", children[1].getPkValue()).getString("bizdatastatus"));
        assertEquals("3", stored("hpdi_bizdata", children[2].getPkValue()).getString("bizdatastatus"));
        DynamicObject[] logs = query("hpdi_bizdataoperatelog");
        assertEquals(1, logs.length);
        assertEquals("2", logs[0].getString("modeltype"));
        // Only R1's payroll row is withdrawn; R2's stays because its record failed.
        assertEquals(0, query("hsas_bizdata", "bizdatacode", "R1").length);
    }
}
