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
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Submit-and-effect (job 4) and the workflow status operations (job 5) of a business-data bill. */
public class BizDataBillEffectTest extends BizDataBillFixture {

    private static DynamicObject[] bizData(String billNo) {
        return DataStore.query("hpdi_bizdata", new QFilter[] {new QFilter("applyno", "=", billNo)}, "bizdatacode", 0, 0);
    }

    @Test
    public void submitAndEffectGeneratesBizDataAndPushesItToPayroll() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        store(entry(bill, "C1", decimalItem, "8.5", date("2026-01-10")),
            entry(bill, "C2", amountItem, "100", date("2026-01-12")));
        OperationResult result = OperationServiceHelper.executeOperate("submitandeffect", "hpdi_bizdatabill",
            new DynamicObject[] {bill}, OperateOption.create());
        assertTrue(messages(result) + result.getMessage(), result.isSuccess());
        assertEquals("C", stored("hpdi_bizdatabill", bill.getPkValue()).getString("billstatus"));
        assertGeneratedAndPushed(bill);
    }

    /** The bill's two entries became business data of the bill number, pushed to payroll (status 3). */
    private void assertGeneratedAndPushed(DynamicObject bill) {
        DynamicObject[] rows = bizData("BD-1");
        assertEquals(2, rows.length);
        assertEquals("8.5", rows[0].getString("value"));
        assertEquals(0L, rows[0].getLong("currency.id"));
        assertEquals(currency.getLong("id"), rows[1].getLong("currency.id"));
        assertEquals(period.getLong("id"), rows[1].getLong("calperiod.id"));
        assertEquals("3", rows[0].getString("bizdatastatus"));
        assertEquals("3", rows[1].getString("bizdatastatus"));
        DynamicObject[] pushed = DataStore.query("hsas_bizdata", null, "bizdatacode", 0, 0);
        assertEquals(2, pushed.length);
        assertEquals("C2", pushed[1].getString("bizdatacode"));
        assertEquals("100", pushed[1].getString("value"));
        assertEquals(date("2026-01-12"), pushed[1].getDate("bsed"));
        DynamicObject head = stored("hpdi_bizdatabill", bill.getPkValue());
        assertEquals(0, head.getInt("bizdatafailcount"));
    }

    @Test
    public void auditPassEffectsTheBillAndPushesItsData() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "D");
        store(entry(bill, "C1", decimalItem, "8.5", date("2026-01-10")),
            entry(bill, "C2", amountItem, "100", date("2026-01-12")));
        OperationResult result = OperationServiceHelper.executeOperate("wfauditpass", "hpdi_bizdatabill",
            new DynamicObject[] {bill}, OperateOption.create());
        assertTrue(result.isSuccess());
        DynamicObject head = stored("hpdi_bizdatabill", bill.getPkValue());
        assertEquals("C", head.getString("billstatus"));
        assertNotNull(head.getDate("auditdate"));
        assertGeneratedAndPushed(bill);
    }

    @Test
    public void workflowKeysSetTheirStatusWithoutGeneratingData() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "B");
        store(entry(bill, "C1", decimalItem, "8.5", date("2026-01-10")));
        String[][] keys = {{"wfauditing", "D"}, {"wfreject", "D"}, {"wfrejecttosubmit", "G"}, {"dosubmit", "D"},
            {"wfauditnotpass", "E"}};
        for (String[] key : keys) {
            OperationServiceHelper.executeOperate(key[0], "hpdi_bizdatabill", new DynamicObject[] {bill}, null);
            assertEquals(key[0], key[1], stored("hpdi_bizdatabill", bill.getPkValue()).getString("billstatus"));
        }
        assertEquals(0, bizData("BD-1").length);
    }

    @Test
    public void updateBillPushesTheNewExpiryDate() {
        seed("1", "1", 5);
        row("hsas_bizdata", "bizdatacode", "S1", "bizitem", decimalItem.getLong("id"), "bsed", date("2026-01-02"),
            "value", "4");
        row("hpdi_bizdata", "bizdatacode", "S1", "applyno", "BD-0", "bizitem", decimalItem, "empposorgrel", emp,
            "bizdatastatus", "3", "effectivedate", date("2026-01-02"), "value", "4", "billtype", "1", "bizitemgroup", group);
        DynamicObject bill = bill("2", "A");
        DynamicObject ent = entry(bill, "S1", decimalItem, "4", date("2026-01-02"));
        ent.set("updateexpirydate", date("2026-01-20"));
        store(ent);
        OperationResult result = OperationServiceHelper.executeOperate("submitandeffect", "hpdi_bizdatabill",
            new DynamicObject[] {bill}, OperateOption.create());
        assertTrue(messages(result) + result.getMessage(), result.isSuccess());
        DynamicObject[] rows = bizData("BD-1");
        assertEquals(1, rows.length);
        assertEquals(date("2026-01-20"), rows[0].getDate("expirydate"));
        assertEquals("3", rows[0].getString("bizdatastatus"));
        assertEquals(date("2026-01-20"), DataStore.query("hsas_bizdata", null, null, 0, 0)[0].getDate("bsled"));
    }

    @Test
    public void failedEntriesStayOnTheBillAndModeOneLeavesThePushToLater() {
        seed("1", "1", 5);
        group.set("transalarymode", "1");
        DataStore.save("hsbs_bizitemgroup", new DynamicObject[] {group});
        DynamicObject bill = bill("1", "A");
        DynamicObject failed = entry(bill, "C2", amountItem, "100", date("2026-01-12"));
        failed.set("errormsg", "no salary file");
        store(entry(bill, "C1", decimalItem, "8.5", date("2026-01-10")), failed);
        OperationResult result = OperationServiceHelper.executeOperate("submitandeffect", "hpdi_bizdatabill",
            new DynamicObject[] {bill}, OperateOption.create());
        assertTrue(result.isSuccess());
        DynamicObject[] rows = bizData("BD-1");
        assertEquals(1, rows.length);
        assertEquals("C1", rows[0].getString("bizdatacode"));
        assertEquals("1", rows[0].getString("bizdatastatus"));
        assertEquals(0, DataStore.count("hsas_bizdata", null, null));
        DynamicObject head = stored("hpdi_bizdatabill", bill.getPkValue());
        assertEquals(1, head.getInt("bizdatafailcount"));
        assertEquals("3", head.getString("datastatus"));
        assertEquals("2", DataStore.query("hpdi_bizdatabillent", new QFilter[] {new QFilter("bizdatacode", "=", "C2")},
            null, 0, 0)[0].getString("bizdatastatus"));
    }

    @Test
    public void optionFalseLeavesTheBillUntouched() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        store(entry(bill, "C1", decimalItem, "8.5", date("2026-01-10")));
        OperateOption option = OperateOption.create();
        option.setVariableValue("isSubmitAndEffectSuccess", "false");
        OperationServiceHelper.executeOperate("submitandeffect", "hpdi_bizdatabill", new DynamicObject[] {bill}, option);
        assertEquals("A", stored("hpdi_bizdatabill", bill.getPkValue()).getString("billstatus"));
        assertEquals(0, bizData("BD-1").length);
    }
}
