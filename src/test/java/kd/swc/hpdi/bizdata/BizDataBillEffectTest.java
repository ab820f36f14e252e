/*
 * Drives submit-and-effect and the workflow status keys through execute on a bill with two stored
 * entries. An effect turns each error-free entry into an hpdi_bizdata row under the bill number.
 * Unless the item group's transfer mode holds the data back, it also pushes that row into
 * hsas_bizdata, and the tests check both tables afterwards. The fixture's seed must run before
 * bill, entry and store, because they read its fields.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Submit-and-effect and the workflow status operations of a business-data bill. */
public class BizDataBillEffectTest extends BizDataBillFixture {

    private static OperationResult op(String key, DynamicObject bill, OperateOption option) {
        return execute(key, "hpdi_bizdatabill", option, bill);
    }

    /**
     * Ordered by bizdatacode, so index 0 is C1 and index 1 is C2 in these tests.
     */
    private static DynamicObject[] bizData(String billNo) {
        return DataStore.query("hpdi_bizdata", new QFilter[] {new QFilter("applyno", "=", billNo)}, "bizdatacode", 0, 0);
    }

    private DynamicObject billOfTwo(String status) {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", status);
        // C1 is a decimal item with no currency and C2 an amount item. The fixture's entry gives a
        // currency only to the amount item.
        store(entry(bill, "C1", decimalItem, "8.5", date("2026-01-10")), entry(bill, "C2", amountItem, "100", date("2026-01-12")));
        return bill;
    }

    /** The bill's two entries became business data of the bill number, pushed to payroll (status 3). */
    private void assertGeneratedAndPushed(DynamicObject bill) {
        DynamicObject[] rows = bizData("BD-1");
        assertEquals(2, rows.length);
        assertEquals("8.5", rows[0].getString("value"));
        // Currency id 0 means the generated row carries no currency, as its source entry had none.
        assertEquals(0L, rows[0].getLong("currency.id"));
        assertEquals(currency.getLong("id"), rows[1].getLong("currency.id"));
        assertEquals(period.getLong("id"), rows[1].getLong("calperiod.id"));
        assertEquals("3", rows[0].getString("bizdatastatus"));
        assertEquals("3", rows[1].getString("bizdatastatus"));
        // All payroll rows in code order. The second one is C2, whose value is 100 and whose bsed
        // is its effective date.
        DynamicObject[] pushed = DataStore.query("hsas_bizdata", null, "bizdatacode", 0, 0);
        assertEquals(2, pushed.length);
        assertEquals("100", pushed[1].getString("value"));
        assertEquals(date("2026-01-12"), pushed[1].getDate("bsed"));
        // A zero fail count shows that both entries were generated.
        assertEquals(0, stored("hpdi_bizdatabill", bill.getPkValue()).getInt("bizdatafailcount"));
    }

    @Test
    public void submitAndEffectGeneratesBizDataAndPushesItToPayroll() {
        DynamicObject bill = billOfTwo("A");
        OperationResult result = op("submitandeffect", bill, OperateOption.create());
        assertTrue(messages(result) + result.getMessage(), result.isSuccess());
        assertEquals("C", stored("hpdi_bizdatabill", bill.getPkValue()).getString("billstatus"));
        assertGeneratedAndPushed(bill);
    }

    @Test
    public void auditPassEffectsTheBillAndPushesItsData() {
        // D is the status the workflow keys below move a bill to. Audit pass from there effects
        // the bill, stamps the audit date and generates the data.
        DynamicObject bill = billOfTwo("D");
        assertTrue(op("wfauditpass", bill, null).isSuccess());
        DynamicObject head = stored("hpdi_bizdatabill", bill.getPkValue());
        assertEquals("C", head.getString("billstatus"));
        assertNotNull(head.getDate("auditdate"));
        assertGeneratedAndPushed(bill);
    }

    @Test
    public void workflowKeysSetTheirStatusWithoutGeneratingData() {
        DynamicObject bill = billOfTwo("B");
        // The same bill runs through each key in turn. Every key sets its own status whatever the
        // previous one was, and none of them creates business data.
        String[][] keys = {{"wfauditing", "D"}, {"wfreject", "D"}, {"wfrejecttosubmit", "G"}, {"dosubmit", "D"},
            {"wfauditnotpass", "E"}};
        for (String[] key : keys) {
            op(key[0], bill, null);
            assertEquals(key[0], key[1], stored("hpdi_bizdatabill", bill.getPkValue()).getString("billstatus"));
        }
        assertEquals(0, bizData("BD-1").length);
    }

    @Test
    public void updateBillPushesTheNewExpiryDate() {
        seed("1", "1", 5);
        // Existing payroll data S1 is the row that the type-2 (update) bill changes.
        row("hsas_bizdata", "bizdatacode", "S1", "bizitem", decimalItem.getLong("id"), "bsed", date("2026-01-02"));
        DynamicObject bill = bill("2", "A");
        DynamicObject ent = entry(bill, "S1", decimalItem, "4", date("2026-01-02"));
        // An update bill carries its new expiry in updateexpirydate. The effect copies it to the
        // business data's expirydate and to payroll's bsled.
        ent.set("updateexpirydate", date("2026-01-20"));
        store(ent);
        OperationResult result = op("submitandeffect", bill, OperateOption.create());
        assertTrue(messages(result) + result.getMessage(), result.isSuccess());
        assertEquals(date("2026-01-20"), bizData("BD-1")[0].getDate("expirydate"));
        assertEquals(date("2026-01-20"), query("hsas_bizdata")[0].getDate("bsled"));
    }

    @Test
    public void failedEntriesStayOnTheBillAndModeOneLeavesThePushToLater() {
        DynamicObject bill = billOfTwo("A");
        // With transfer mode 1 the effect still generates data but pushes nothing. That leaves the
        // status at 1 instead of 3, and hsas_bizdata empty.
        group.set("transalarymode", "1");
        save(group);
        // The C2 entry is fetched again so that it can get an error message before the effect.
        DynamicObject failed = query("hpdi_bizdatabillent", "bizdatacode", "C2")[0];
        failed.set("errormsg", "no salary file");
        store(failed);
        assertTrue(op("submitandeffect", bill, OperateOption.create()).isSuccess());
        DynamicObject[] rows = bizData("BD-1");
        assertEquals(1, rows.length);
        assertEquals("C1", rows[0].getString("bizdatacode"));
        assertEquals("1", rows[0].getString("bizdatastatus"));
        assertEquals(0, DataStore.count("hsas_bizdata", null, null));
        DynamicObject head = stored("hpdi_bizdatabill", bill.getPkValue());
        // The one failed entry is counted on the bill, which gets data status 3. The entry itself
        // is marked 2 and gets no business data.
        assertEquals(1, head.getInt("bizdatafailcount"));
        assertEquals("3", head.getString("datastatus"));
        assertEquals("2", DataStore.find("hpdi_bizdatabillent", failed.getPkValue()).getString("bizdatastatus"));
    }

    @Test
    public void optionFalseLeavesTheBillUntouched() {
        DynamicObject bill = billOfTwo("A");
        OperateOption option = OperateOption.create();
        // With the variable set to false the effect does nothing: the status stays A and no data
        // appears.
        option.setVariableValue("isSubmitAndEffectSuccess", "false");
        op("submitandeffect", bill, option);
        assertEquals("A", stored("hpdi_bizdatabill", bill.getPkValue()).getString("billstatus"));
        assertEquals(0, bizData("BD-1").length);
    }
}
