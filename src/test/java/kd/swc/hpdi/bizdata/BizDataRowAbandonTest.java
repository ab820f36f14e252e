/*
 * Checks abandoning business-data rows directly on hpdi_bizdata with a mixed selection: a row in
 * status "1" linked to a bill entry, and a row already in status "3". The test expects the
 * operation to fail overall while still abandoning the first row. It also expects one message,
 * prefixed with the refused row's code, and one operation log. The linked bill entry and its bill
 * must be updated as well.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hpdi.HostTestCase;

/** Abandon business-data rows (doabandon). */
public class BizDataRowAbandonTest extends HostTestCase {

    @Test
    public void abandonRowsDisablesLogsAndSyncsTheBillEntry() {
        DynamicObject bill = row("hpdi_bizdatabill", "billno", "B1");
        DynamicObject ent = row("hpdi_bizdatabillent", "bizdatabillid", bill.getLong("id"), "bizdatacode", "C1",
                "enttranssalarystatus", "1");
        DynamicObject toPush = row("hpdi_bizdata", "bizdatacode", "C1", "bizdatastatus", "1", "submission", "1",
                "applyno", "B1");
        // A row in status "3" is refused, so the result is unsuccessful and carries one message
        // that starts with its code C2.
        DynamicObject pushed = row("hpdi_bizdata", "bizdatacode", "C2", "bizdatastatus", "3");

        OperationResult result = execute("doabandon", "hpdi_bizdata", null, toPush, pushed);

        assertFalse(result.isSuccess());
        assertEquals(1, messages(result).size());
        assertTrue(messages(result).get(0).startsWith("C2:"));
        assertEquals("5", stored("hpdi_bizdata", toPush.getPkValue()).getString("bizdatastatus"));
        assertEquals("3", stored("hpdi_bizdata", pushed.getPkValue()).getString("bizdatastatus"));
        // Only the abandoned row is logged, and beforeupdate holds the status name rather than the
        // code "1".
        DynamicObject[] logs = query("hpdi_bizdataoperatelog");
        assertEquals(1, logs.length);
        assertEquals("35", logs[0].getString("operatetype"));
        assertEquals("1", logs[0].getString("modeltype"));
        assertEquals("待推送", logs[0].getString("beforeupdate"));
        // The entry belongs to bill B1 with code C1, the same bill toPush names in applyno. Its
        // salary status follows the row to "5", and the bill gets ischange "1".
        assertEquals("5", stored("hpdi_bizdatabillent", ent.getPkValue()).getString("enttranssalarystatus"));
        assertEquals("1", stored("hpdi_bizdatabill", bill.getPkValue()).getString("ischange"));
    }
}
