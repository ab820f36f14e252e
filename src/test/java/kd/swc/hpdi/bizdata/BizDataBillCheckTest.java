/*
 * Runs the submit, submitandeffect, workflow common check and abandon operations against bills
 * whose item group has a pay-node window. Each check reports through the operation result's
 * messages rather than by exception. The tests then read the stored bill to see whether its status
 * moved. windowBill wires the window to the bill through matching group, period number, period
 * type and org.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Submit check, workflow common check and abandon of a business-data bill. */
public class BizDataBillCheckTest extends BizDataBillFixture {

    /**
     * One hour in milliseconds, used to place window edges just before or after now.
     */
    private static final long HOUR = 3600_000L;

    /** A bill of item group/period with a pay-node window [start, end] of the payroll app. */
    private DynamicObject windowBill(String status, int count, String billType, Date start, Date end) {
        DynamicObject org = row("bos_org", "name", "org");
        DynamicObject group = row("hsbs_bizitemgroup", "name", "grp", "createorg", org);
        // Period number P202601 and period type 7 match the pay-node row below, which is what
        // links the bill to that window.
        DynamicObject period = row("hsbs_calperiod", "number", "P202601", "periodtypeid", 7L);
        row("hsas_paynodetime", "bizitemgroup", group.getLong("id"), "periodnumber", "P202601", "calperiodtype", 7L,
            "org", org.getLong("id"), "starttime", start, "endtime", end);
        return row("hpdi_bizdatabill", "billno", "B1", "billstatus", status, "bizdatacount", count, "billtype", billType,
            "handletype", "A", "bizitemgroup", group, "calperiod", period);
    }

    private static OperationResult run(String op, DynamicObject bill) {
        return execute(op, "hpdi_bizdatabill", null, bill);
    }

    @Test
    public void submitPassesInsideTheWindowAndSetsTheStatus() {
        long now = System.currentTimeMillis();
        // Status G is allowed for submit, the count is above zero and now lies inside the window.
        // So submit succeeds and the status becomes B.
        DynamicObject bill = windowBill("G", 2, "1", new Date(now - HOUR), new Date(now + HOUR));
        OperationResult result = run("submit", bill);
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("B", stored("hpdi_bizdatabill", bill.getPkValue()).getString("billstatus"));
    }

    @Test
    public void submitCheckReportsStatusCountAndWindow() {
        long now = System.currentTimeMillis();
        // Status C, zero data and a window that closed an hour ago each fail a check. The three
        // messages come in that order and the stored status stays C.
        DynamicObject bill = windowBill("C", 0, "1", new Date(now - 2 * HOUR), new Date(now - HOUR));
        OperationResult result = run("submit", bill);
        List<String> msgs = messages(result);
        assertEquals(msgs.toString(), 3, msgs.size());
        assertEquals("只可提交审批状态为暂存或待重新提交的单据。", msgs.get(0));
        assertEquals("请先添加业务数据再提交。", msgs.get(1));
        assertTrue(msgs.get(2), msgs.get(2).startsWith("当前时间不在时间窗口范围内 ") && msgs.get(2).contains("~"));
        assertEquals("C", stored("hpdi_bizdatabill", bill.getPkValue()).getString("billstatus"));
    }

    @Test
    public void submitAndEffectAcceptsOnlySavedBills() {
        long now = System.currentTimeMillis();
        // Status G may be submitted but not submitted-and-effected, so only the status message
        // appears. The open start with a future end raises no window message.
        DynamicObject bill = windowBill("G", 1, "1", null, new Date(now + HOUR));
        assertEquals("[只可提交并生效审批状态为暂存的单据。]", messages(run("submitandeffect", bill)).toString());
    }

    @Test
    public void windowIsNotCheckedForUpdateBillsAndOpenStartShowsUnlimited() {
        long now = System.currentTimeMillis();
        // Bill type 2 passes even though its window has not opened yet, so the window is checked
        // only for type 1.
        DynamicObject update = windowBill("A", 1, "2", new Date(now + HOUR), null);
        assertTrue(run("wfcommvalidate", update).isSuccess());
        DynamicObject add = windowBill("A", 1, "1", null, new Date(now - HOUR));
        List<String> msgs = messages(run("wfcommvalidate", add));
        assertEquals(1, msgs.size());
        // A null start is printed as the unlimited marker before the ~. The end date follows, so
        // the text continues with the year.
        assertTrue(msgs.get(0), msgs.get(0).startsWith("当前时间不在时间窗口范围内 不限制~20"));
    }

    @Test
    public void abandonSetsStatusFOnlyForSavedBills() {
        DynamicObject saved = row("hpdi_bizdatabill", "billstatus", "A");
        DynamicObject submitted = row("hpdi_bizdatabill", "billstatus", "B");
        // Both bills go in one call and each is judged on its own. The saved one becomes F, while
        // the submitted one keeps B and yields the single message.
        OperationResult result = execute("doabandon", "hpdi_bizdatabill", null, saved, submitted);
        assertEquals("[暂存的单据才能废弃。]", messages(result).toString());
        assertEquals("F", stored("hpdi_bizdatabill", saved.getPkValue()).getString("billstatus"));
        assertEquals("B", stored("hpdi_bizdatabill", submitted.getPkValue()).getString("billstatus"));
    }
}
