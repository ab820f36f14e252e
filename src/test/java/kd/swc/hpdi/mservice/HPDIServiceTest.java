/*
 * Calls the payroll callback synBizData and rejectBizData by service name, and checks the
 * hpdi_bizdata and hpdi_bizdatarecord rows they change. synBizData matches each returned
 * bizDataCode to a row and sets its status from that row's outcome, or fails every listed row when
 * the push itself failed. rejectBizData rejects rows and records by code and prefixes the message
 * with the user's name.
 */
package kd.swc.hpdi.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.HostTestCase;

/** The payroll callback and the rejection of business data, called by service name. */
public class HPDIServiceTest extends HostTestCase {

    /**
     * Generic in its result, so each test takes the answer as the type it needs or ignores it.
     */
    private static <T> T invoke(String method, Object arg) {
        return service("IHPDIService", method, arg);
    }

    @Test
    public void synBizDataWritesThePayrollOutcomePerRow() {
        DynamicObject period = row("hsbs_calperiod", "number", "202612");
        DynamicObject done = row("hpdi_bizdata", "bizdatacode", "BD1", "bizdatastatus", "2", "applyno", "AP1");
        DynamicObject failed = row("hpdi_bizdata", "bizdatacode", "BD2", "bizdatastatus", "2", "applyno", "AP1");
        DynamicObject other = row("hpdi_bizdata", "bizdatacode", "BD3", "bizdatastatus", "2");

        // Status 1 marks a row calculated, and status 2 marks it failed with errorReason as its
        // message; BD3 is not listed.
        invoke("synBizData", map("success", Boolean.TRUE, "result", Arrays.asList(
                map("bizDataCode", "BD1", "status", "1", "calPeriodId", period.getPkValue()),
                map("bizDataCode", "BD2", "status", "2", "errorReason", "no salary file"))));

        DynamicObject doneRow = stored("hpdi_bizdata", done.getPkValue());
        // A calculated row goes to status 3 with a calculation date, the period of calPeriodId,
        // and a batchnum copied from its applyno AP1.
        assertEquals("3", doneRow.getString("bizdatastatus"));
        assertNotNull(doneRow.getDate("calsalarydate"));
        assertEquals(period.getLong("id"), doneRow.getLong("calperiod.id"));
        assertEquals("AP1", doneRow.getString("batchnum"));
        DynamicObject failedRow = stored("hpdi_bizdata", failed.getPkValue());
        assertEquals("4", failedRow.getString("bizdatastatus"));
        assertEquals("no salary file", failedRow.getString("errormsg"));
        assertNull(failedRow.getDate("calsalarydate"));
        // A row absent from the result keeps status 2.
        assertEquals("2", stored("hpdi_bizdata", other.getPkValue()).getString("bizdatastatus"));
    }

    @Test
    public void synBizDataFailsEveryRowWhenThePushFailed() {
        DynamicObject row = row("hpdi_bizdata", "bizdatacode", "BD1", "bizdatastatus", "2");

        // With success false, the per-row status 1 is ignored: the row fails with the top-level
        // message.
        invoke("synBizData", map("success", Boolean.FALSE, "message", "period closed", "result",
                Collections.singletonList(map("bizDataCode", "BD1", "status", "1"))));

        DynamicObject stored = stored("hpdi_bizdata", row.getPkValue());
        assertEquals("4", stored.getString("bizdatastatus"));
        assertEquals("period closed", stored.getString("errormsg"));
    }

    @Test
    public void rejectBizDataRejectsRowsAndRecordsByCode() {
        DynamicObject user = row("bos_user", "name", "Zhang");
        DynamicObject data = row("hpdi_bizdata", "bizdatacode", "BD1", "bizdatastatus", "3");
        DynamicObject record = row("hpdi_bizdatarecord", "bizdatacode", "BD1", "bizdatastatus", "3");
        DynamicObject untouched = row("hpdi_bizdata", "bizdatacode", "BD2", "bizdatastatus", "3", "errormsg", "old");
        List<Map<String, Object>> params = new ArrayList<>();
        // BD1 exists as both a data row and a record; BD2 has neither user nor message; BD9
        // matches nothing and does not fail the call.
        params.add(map("bizdatacode", "BD1", "userid", user.getPkValue(), "errormsg", "wrong value"));
        params.add(map("bizdatacode", "BD2"));
        params.add(map("bizdatacode", "BD9", "userid", user.getPkValue(), "errormsg", "unknown"));

        Map<String, Object> result = invoke("rejectBizData", params);

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("", result.get("errormsg"));
        for (DynamicObject rejected : new DynamicObject[] {stored("hpdi_bizdata", data.getPkValue()),
                stored("hpdi_bizdatarecord", record.getPkValue())}) {
            assertEquals("6", rejected.getString("bizdatastatus"));
            // The stored message is the user's name, a colon, then the given errormsg.
            assertEquals("Zhang:wrong value", rejected.getString("errormsg"));
        }
        // without a user the row is rejected and keeps its message
        DynamicObject noUser = stored("hpdi_bizdata", untouched.getPkValue());
        assertEquals("6", noUser.getString("bizdatastatus"));
        assertEquals("old", noUser.getString("errormsg"));
    }

    @Test
    public void rejectBizDataFailsWithoutCodes() {
        // An empty list and a list whose only entry has no bizdatacode both fail with the same
        // error text.
        for (List<Map<String, Object>> params : Arrays.asList(new ArrayList<Map<String, Object>>(),
                Collections.singletonList(map("errormsg", "no code")))) {
            Map<String, Object> result = invoke("rejectBizData", params);
            assertEquals(Boolean.FALSE, result.get("success"));
            assertEquals("调用异常", result.get("errormsg"));
        }
    }
}
