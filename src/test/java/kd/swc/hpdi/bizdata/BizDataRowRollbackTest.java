/*
 * Tests the two rollback operations on pushed hpdi_bizdata rows: nocirclerollback withdraws plain
 * pushed data, and circlerollback also restores expiry updates from the operation history. Every
 * call goes through rollback, which supplies the app id and form id as option variables. Results
 * are checked by success ids, per-row error messages prefixed with the row code, and status "7" on
 * withdrawn rows. The hsas helper checks whether hsas_bizdata copies are still present. Blocked
 * rows keep status "3" and their payroll rows.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.swc.hpdi.HostTestCase;

/** Roll back pushed business data (circlerollback / nocirclerollback). */
public class BizDataRowRollbackTest extends HostTestCase {

    /**
     * Every rollback in this class runs through here, so the operation always sees currbizappid
     * hpdi and billFormId hpdi_bizdata.
     */
    private static OperationResult rollback(String key, DynamicObject... rows) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("currbizappid", "hpdi");
        option.setVariableValue("billFormId", "hpdi_bizdata");
        return execute(key, "hpdi_bizdata", option, rows);
    }

    /**
     * Returns the first hsas_bizdata row with the code, or null when there is none, so tests can
     * assert withdrawal with assertEquals(null, ...).
     */
    private static DynamicObject hsas(String code) {
        DynamicObject[] rows = query("hsas_bizdata", "bizdatacode", code);
        return rows.length == 0 ? null : rows[0];
    }

    @Test
    public void noCircleRollbackWithdrawsUnusedDataAndReportsUsedData() {
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L);
        DynamicObject group = row("hsbs_bizitemgroup", "number", "G1");
        DynamicObject free = row("hpdi_bizdata", "bizdatacode", "A1", "billtype", "1", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", 21L, "effectivedate", new Date());
        DynamicObject used = row("hpdi_bizdata", "bizdatacode", "A2", "billtype", "1", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", 22L, "effectivedate", new Date());
        row("hsas_bizdata", "bizdatacode", "A1");
        // usagecount 1 on A2's payroll row is the only difference from A1, and it blocks A2's
        // rollback.
        row("hsas_bizdata", "bizdatacode", "A2", "usagecount", 1);

        OperationResult result = rollback("nocirclerollback", free, used);

        // Mixed outcome: the result counts as failed overall, yet A1 is still withdrawn and is the
        // only success id.
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(free.getPkValue()), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("A2：业务数据状态不是待推送或推送失败", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("7", stored("hpdi_bizdata", free.getPkValue()).getString("bizdatastatus"));
        assertEquals("3", stored("hpdi_bizdata", used.getPkValue()).getString("bizdatastatus"));
        assertEquals(null, hsas("A1"));
        // The withdrawal is logged with operatetype "10".
        assertEquals("10", query("hpdi_bizdataoperatelog")[0].getString("operatetype"));
    }

    @Test
    public void circleRollbackRestoresUpdatesAndWithdrawsAddsWithTheirUpdates() {
        // The update had cut the expiry from 90 days ahead to 30; rollback should put oldEnd back
        // on source and on the payroll row.
        Date oldEnd = new Date(System.currentTimeMillis() + 90L * DAY);
        Date newEnd = new Date(System.currentTimeMillis() + 30L * DAY);
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L);
        DynamicObject item = row("hsbs_bizitem", "number", "I1");
        DynamicObject source = row("hpdi_bizdata", "bizdatacode", "U1", "billtype", "1", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitem", item, "expirydate", newEnd);
        DynamicObject update = row("hpdi_bizdata", "bizdatacode", "U1", "billtype", "2", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitem", item, "expirydate", newEnd);
        // This history row with operatetype "20" is the only place oldEnd is stored, since source
        // already holds newEnd, so the restore must come from it.
        row("hpdi_bizdataoperatehis", "bizdata", update.getLong("id"), "currentbizdatacode", "U1",
                "operatetype", "20", "operatetime", new Date(), "beforupdatedate", oldEnd, "afterupdatedate", newEnd);
        row("hsas_bizdata", "bizdatacode", "U1", "bizitem", item, "bsled", newEnd);
        DynamicObject group = row("hsbs_bizitemgroup", "number", "G1");
        DynamicObject added = row("hpdi_bizdata", "bizdatacode", "A1", "billtype", "1", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", 22L, "effectivedate", new Date());
        // changed is a later billtype "2" row on A1 that is not selected, yet it is expected at
        // "7" after added is rolled back.
        DynamicObject changed = row("hpdi_bizdata", "bizdatacode", "A1", "billtype", "2", "bizdatastatus", "3");
        row("hsas_bizdata", "bizdatacode", "A1");

        OperationResult result = rollback("circlerollback", update, added);

        assertEquals(true, result.isSuccess());
        assertEquals("7", stored("hpdi_bizdata", added.getPkValue()).getString("bizdatastatus"));
        assertEquals("7", stored("hpdi_bizdata", changed.getPkValue()).getString("bizdatastatus"));
        assertEquals(null, hsas("A1"));
        assertEquals("7", stored("hpdi_bizdata", update.getPkValue()).getString("bizdatastatus"));
        assertEquals(oldEnd, stored("hpdi_bizdata", source.getPkValue()).getDate("expirydate"));
        assertEquals(oldEnd, hsas("U1").getDate("bsled"));
        // One history row with operatetype "25" is expected for the restored update.
        assertEquals(1, query("hpdi_bizdataoperatehis", "operatetype", "25").length);
    }

    @Test
    public void rollbackFiltersKeepBlockedRowsWithTheirReasons() {
        Date now = new Date();
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L);
        // The group's pay-node window for P1 ended a day ago, which blocks rollback of C1 because
        // C1 is tied to P1.
        DynamicObject group = row("hsbs_bizitemgroup", "number", "G1", "calperiodtype", 31L);
        DynamicObject period = row("hsbs_calperiod", "number", "P1");
        row("hsas_paynodetime", "bizitemgroup", group.getLong("id"), "periodnumber", "P1", "calperiodtype", 31L,
                "starttime", new Date(now.getTime() - 9 * DAY), "endtime", new Date(now.getTime() - DAY));
        DynamicObject earlier = row("hpdi_bizdata", "bizdatacode", "E1", "billtype", "1", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", 21L, "effectivedate", now);
        // L1 has the same item 21 as E1, takes effect a day later and is not selected, so E1 is
        // refused with a message naming L1.
        row("hpdi_bizdata", "bizdatacode", "L1", "billtype", "1", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", 21L, "effectivedate", new Date(now.getTime() + DAY));
        DynamicObject closed = row("hpdi_bizdata", "bizdatacode", "C1", "billtype", "1", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", 22L, "effectivedate", now, "calperiod", period);
        DynamicObject moved = row("hpdi_bizdata", "bizdatacode", "M1", "billtype", "1", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", 23L, "effectivedate", now);
        // An operation log with operatetype "30" on M1 leads to the message that payroll has
        // changed the data and rollback is not supported.
        row("hpdi_bizdataoperatelog", "bizdatacode", "M1", "operatetype", "30");
        for (String code : new String[] {"E1", "C1", "M1"}) {
            row("hsas_bizdata", "bizdatacode", code);
        }

        OperationResult result = rollback("nocirclerollback", earlier, closed, moved);

        assertEquals(0, result.getSuccessPkIds().size());
        Map<String, String> errors = new HashMap<>();
        // Each message starts with the two-character row code followed by a full-width colon, so
        // its first two characters key the error map.
        result.getAllErrorInfo().forEach(info -> errors.put(info.getMessage().substring(0, 2), info.getMessage()));
        assertEquals("E1：前置业务数据L1撤回失败，前置数据推送算薪时间", errors.get("E1"));
        assertTrue(errors.get("C1"), errors.get("C1").startsWith("C1：不在薪资期间P1的时间窗口内"));
        assertEquals("M1：业务数据已被算薪修改，不支持撤回。", errors.get("M1"));
        // Nothing is withdrawn, so all three payroll rows remain.
        assertEquals(3, DataStore.count("hsas_bizdata", null, null));
        assertEquals("3", stored("hpdi_bizdata", earlier.getPkValue()).getString("bizdatastatus"));
    }

    @Test
    public void circleRollbackRejectsAnUpdateThatIsNotTheLatestChange() {
        DynamicObject emp = row("hrpi_empposorgrel", "employee", 11L);
        DynamicObject first = row("hpdi_bizdata", "bizdatacode", "U1", "billtype", "2", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitem", 21L);
        DynamicObject second = row("hpdi_bizdata", "bizdatacode", "U1", "billtype", "2", "bizdatastatus", "3",
                "empposorgrel", emp, "bizitem", 21L);
        // Two updates share code U1. first's history is a day older, so second is the latest
        // change and first is refused with the message that another operation updated the expiry
        // date.
        row("hpdi_bizdataoperatehis", "bizdata", first.getLong("id"), "currentbizdatacode", "U1",
                "operatetype", "20", "operatetime", new Date(System.currentTimeMillis() - DAY));
        row("hpdi_bizdataoperatehis", "bizdata", second.getLong("id"), "currentbizdatacode", "U1",
                "operatetype", "20", "operatetime", new Date());

        OperationResult result = rollback("circlerollback", first);

        assertEquals(0, result.getSuccessPkIds().size());
        assertEquals("U1：业务数据已被其他操作更新失效日期。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("3", stored("hpdi_bizdata", first.getPkValue()).getString("bizdatastatus"));
    }
}
