package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Saving a business-data bill with its entries (job 1). */
public class BizDataBillSaveTest extends BizDataBillFixture {

    private static OperationResult save(DynamicObject bill, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", "hpdi_bizdatabill", new DynamicObject[] {bill}, option);
    }

    @Test
    public void saveStoresTheEntriesThroughTheNestedOperations() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        line(bill, emp, decimalItem, "8.5", date("2026-01-10"));
        line(bill, emp, decimalItem, "2", date("2026-01-12"));
        OperationResult result = save(bill, OperateOption.create());
        assertTrue(messages(result) + result.getMessage(), result.isSuccess());
        DynamicObject[] ents = DataStore.query("hpdi_bizdatabillent",
            new QFilter[] {new QFilter("bizdatabillid", "=", bill.getLong("id"))}, "bizdatacode", 0, 0);
        assertEquals(2, ents.length);
        assertEquals("C1", ents[0].getString("bizdatacode"));
        assertEquals("8.5", ents[0].getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals(decimalItem.getLong("id"), ents[1].getLong("entryentity.bizitem.id"));
    }
}
