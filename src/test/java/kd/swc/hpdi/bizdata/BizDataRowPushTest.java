/*
 * Drives the manual push (transsalary) of hpdi_bizdata rows into hsas_bizdata payroll data across
 * its main branches. Each test seeds an object rule, an employee, usually a salary file, an item
 * group and items, then pushes and inspects the stored rows. The tests cover several cases: new
 * rows (billtype "1") against expiry updates (billtype "2"), failures that set status "4" and an
 * error text on rows and bill entries, one error log per bill counting the failures, matching by
 * custom dimension, and the check of a cyclic item against its predecessor's used period.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.swc.hpdi.HostTestCase;

/** Push business data to payroll by hand (transsalary), split by bill type. */
public class BizDataRowPushTest extends HostTestCase {

    @Test
    public void pushRowsSplitsByBillType() {
        // Default object rule: default, enabled, current and matching by rule "1"; the dimension
        // test adds a second rule of its own.
        row("hsbs_bizdataobjrule", "default", "1", "enable", "1", "iscurrentversion", "1", "matchrule", "1");
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L, "person", 12L);
        row("hsas_salaryfile", "employee", 11L, "depemp", 13L, "payrollgroup", 14L, "iscurrentversion", "1");
        DynamicObject group = row("hsbs_bizitemgroup", "number", "G1");
        DynamicObject item = row("hsbs_bizitem", "number", "I1");
        DynamicObject add = row("hpdi_bizdata", "bizdatacode", "A1", "billtype", "1", "bizdatastatus", "1",
                "empposorgrel", emp, "depemp", 13L, "bizitemgroup", group, "bizitem", item,
                "effectivedate", new Date());
        // The update moves the expiry from 90 days ahead to 30 days ahead.
        Date oldEnd = new Date(System.currentTimeMillis() + 90L * DAY);
        Date newEnd = new Date(System.currentTimeMillis() + 30L * DAY);
        // source is the already-pushed row (status "3") with code U1, and its payroll copy carries
        // oldEnd in bsled.
        DynamicObject source = row("hpdi_bizdata", "bizdatacode", "U1", "billtype", "1", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", item, "expirydate", oldEnd);
        row("hsas_bizdata", "bizdatacode", "U1", "bizitem", item.getLong("id"), "bsled", oldEnd);
        // A billtype "2" row with the same code U1 is pushed as a change to source rather than as
        // a new payroll row.
        DynamicObject update = row("hpdi_bizdata", "bizdatacode", "U1", "billtype", "2", "bizdatastatus", "1",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", item, "expirydate", newEnd);

        OperationResult result = execute("transsalary", "hpdi_bizdata", null, add, update);

        assertTrue(result.isSuccess());
        assertEquals("推送算薪已完成，请刷新列表业务数据状态查看处理结果。", result.getMessage());
        assertEquals("3", stored("hpdi_bizdata", add.getPkValue()).getString("bizdatastatus"));
        assertEquals(1, query("hsas_bizdata", "bizdatacode", "A1").length);
        assertEquals("3", stored("hpdi_bizdata", update.getPkValue()).getString("bizdatastatus"));
        // The update's expiry is copied onto source and onto the payroll row's bsled.
        assertEquals(newEnd, stored("hpdi_bizdata", source.getPkValue()).getDate("expirydate"));
        assertEquals(newEnd, query("hsas_bizdata", "bizdatacode", "U1")[0].getDate("bsled"));
        // Exactly one operation history row is expected for the two pushed rows.
        assertEquals(1, DataStore.count("hpdi_bizdataoperatehis", null, null));
    }

    @Test
    public void pushFailuresMarkRowsAndBillEntriesAndAreCountedPerBill() {
        Date now = new Date();
        row("hsbs_bizdataobjrule", "default", "1", "enable", "1", "iscurrentversion", "1", "matchrule", "1");
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L);
        // calperiodtype 31 on the group matches the pay-node time below. That window runs from 9
        // days ago to 1 day ago, so it has already closed for period P1.
        DynamicObject group = row("hsbs_bizitemgroup", "number", "G1", "calperiodtype", 31L);
        DynamicObject period = row("hsbs_calperiod", "number", "P1");
        row("hsas_paynodetime", "bizitemgroup", group.getLong("id"), "periodnumber", "P1", "calperiodtype", 31L,
                "starttime", new Date(now.getTime() - 9 * DAY), "endtime", new Date(now.getTime() - DAY));
        DynamicObject bill = row("hpdi_bizdatabill", "billno", "B1", "handletype", "A");
        // No salary file is seeded in this test, so noFile fails with the text that no salary file
        // was matched.
        DynamicObject noFile = row("hpdi_bizdata", "bizdatacode", "F1", "billtype", "1", "bizdatastatus", "1",
                "applyno", "B1", "submission", "1", "empposorgrel", emp, "depemp", 13L, "bizitemgroup", group,
                "bizitem", 21L, "effectivedate", now);
        // closed carries calperiod P1, whose window has passed, so it fails with transsalaryerror
        // "3" and a message naming P1.
        DynamicObject closed = row("hpdi_bizdata", "bizdatacode", "F2", "billtype", "1", "bizdatastatus", "1",
                "applyno", "B1", "submission", "1", "empposorgrel", emp, "bizitemgroup", group, "bizitem", 22L,
                "effectivedate", now, "calperiod", period);
        DynamicObject entry = row("hpdi_bizdatabillent", "bizdatabillid", bill.getLong("id"), "bizdatacode", "F1");

        OperationResult result = execute("transsalary", "hpdi_bizdata", null, noFile, closed);

        // The operation itself reports success even though both rows fail; the failures are
        // recorded on the rows.
        assertTrue(result.isSuccess());
        DynamicObject failed = stored("hpdi_bizdata", noFile.getPkValue());
        assertEquals("4", failed.getString("bizdatastatus"));
        assertEquals("未匹配到薪资档案", failed.getString("errormsg"));
        assertEquals("4", stored("hpdi_bizdatabillent", entry.getPkValue()).getString("enttranssalarystatus"));
        DynamicObject late = stored("hpdi_bizdata", closed.getPkValue());
        assertEquals("4", late.getString("bizdatastatus"));
        assertEquals("3", late.getString("transsalaryerror"));
        assertTrue(late.getString("errormsg"), late.getString("errormsg").startsWith("不在薪资期间P1的时间窗口内"));
        // Both rows belong to bill B1, so a single error log counts one unmatched file and one row
        // outside the time window.
        DynamicObject[] logs = query("hpdi_bizdataerrorlog");
        assertEquals(1, logs.length);
        assertEquals(1, logs[0].getInt("notmatchfilenum"));
        assertEquals(1, logs[0].getInt("notintimewindownum"));
        assertEquals(0, DataStore.count("hsas_bizdata", null, null));
    }

    @Test
    public void pushByDimensionMatchesTheSalaryFileFirst() {
        // rule has matchrule "2" and is linked to the group, so rows of this group are matched by
        // dimension instead of by the default rule.
        DynamicObject rule = row("hsbs_bizdataobjrule", "matchrule", "2");
        row("hsbs_bizdataobjrule", "default", "1", "enable", "1", "iscurrentversion", "1", "matchrule", "1");
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L, "person", 12L);
        DynamicObject file = row("hsas_salaryfile", "person", 12L, "payrollgroup", 14L);
        DynamicObject group = row("hsbs_bizitemgroup", "number", "G1", "bizdataobjrule", rule);
        // The salary file shares person 12 with emp and payrollgroup 14 with this dimension, and
        // its id is expected in matched's salaryfile.
        DynamicObject dim = row("hpdi_bizdatadim", "payrollgroup", 14L);
        DynamicObject matched = row("hpdi_bizdata", "bizdatacode", "M1", "billtype", "1", "bizdatastatus", "1",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", 21L, "bizdatadim", dim);
        // noDim has no bizdatadim, so under the dimension rule it fails with the message that the
        // submit dimension is not filled.
        DynamicObject noDim = row("hpdi_bizdata", "bizdatacode", "M2", "billtype", "1", "bizdatastatus", "1",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", 22L);

        execute("transsalary", "hpdi_bizdata", null, matched, noDim);

        DynamicObject pushed = stored("hpdi_bizdata", matched.getPkValue());
        assertEquals("3", pushed.getString("bizdatastatus"));
        assertEquals(file.getPkValue(), pushed.getLong("salaryfile"));
        DynamicObject failed = stored("hpdi_bizdata", noDim.getPkValue());
        assertEquals("4", failed.getString("bizdatastatus"));
        assertEquals("使用“自定义维度”推送算薪，但“提报维度”未填写", failed.getString("errormsg"));
        assertEquals(1, DataStore.count("hsas_bizdata", null, null));
    }

    @Test
    public void pushOfACycleItemRefusesAStartInsideThePeriodPayrollUsedForItsPredecessor() {
        // Timeline: the predecessor O1 starts 40 days ago, its used period P1 runs from then until
        // 10 days ago, and next starts 11 days ago, inside P1.
        Date start = new Date(System.currentTimeMillis() - 40L * DAY);
        Date periodEnd = new Date(System.currentTimeMillis() - 10L * DAY);
        row("hsbs_bizdataobjrule", "default", "1", "enable", "1", "iscurrentversion", "1", "matchrule", "1");
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L, "person", 12L);
        row("hsas_salaryfile", "employee", 11L, "depemp", 13L, "payrollgroup", 14L, "iscurrentversion", "1");
        DynamicObject group = row("hsbs_bizitemgroup", "number", "G1");
        // The item has cycle "1", which is what brings the predecessor check into play.
        DynamicObject item = row("hsbs_bizitem", "number", "I1", "cycle", "1");
        DynamicObject period = row("hsbs_calperiod", "number", "P1", "startdate", start, "enddate", periodEnd);
        row("hpdi_bizdata", "bizdatacode", "O1", "billtype", "1", "bizdatastatus", "3", "empposorgrel", emp,
                "bizitemgroup", group, "bizitem", item, "effectivedate", start);
        // O1's payroll copy records usageperiod P1, so that period counts as used by the
        // predecessor.
        row("hsas_bizdata", "bizdatacode", "O1", "bizitem", item.getLong("id"), "usageperiod", period.getLong("id"));
        DynamicObject next = row("hpdi_bizdata", "bizdatacode", "N1", "billtype", "1", "bizdatastatus", "1",
                "empposorgrel", emp, "depemp", 13L, "bizitemgroup", group, "bizitem", item,
                "effectivedate", new Date(periodEnd.getTime() - DAY));

        OperationResult result = execute("transsalary", "hpdi_bizdata", null, next);

        assertTrue(result.isSuccess());
        // next is refused with the message that the linked original data's salary period is
        // already used, and no payroll row is written for N1.
        DynamicObject refused = stored("hpdi_bizdata", next.getPkValue());
        assertEquals("4", refused.getString("bizdatastatus"));
        assertEquals("关联原业务数据薪资期间已被使用", refused.getString("errormsg"));
        assertEquals(0, query("hsas_bizdata", "bizdatacode", "N1").length);
    }
}
