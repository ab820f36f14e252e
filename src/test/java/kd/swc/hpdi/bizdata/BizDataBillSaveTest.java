/*
 * Saves business-data bills through the save operation and reads back what landed in
 * hpdi_bizdatabillent. A bill save splits the form's rows into entries and validates them through
 * a nested entry operation. It stores the entries only when every check passes, so a failed item
 * or value leaves the table empty. Changes to entries can also arrive through an app cache keyed
 * by the bill's pk, along with ids to delete in the option. Horizontal groups map line fields to
 * items through the bizItemKeys option.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Saving a business-data bill with its entries. */
public class BizDataBillSaveTest extends BizDataBillFixture {

    /**
     * This two-argument save runs the operation. The one-argument save inherited from HostTestCase
     * only stores a record, as the calls for decimalItem and second do.
     */
    private static OperationResult save(DynamicObject bill, OperateOption option) {
        return execute("save", "hpdi_bizdatabill", option, bill);
    }

    @Test
    public void saveStoresTheEntriesThroughTheNestedOperations() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        // The fixture's line numbers codes by position, so these rows become C1 and C2.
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

    @Test
    public void itemOutsideTheGroupStopsTheSave() {
        seed("1", "1", 5);
        // The stray item is audited and enabled but not in the group's item list.
        DynamicObject stray = row("hsbs_bizitem", "number", "STRAY", "name", "stray", "enable", "1", "status", "C");
        DynamicObject bill = bill("1", "A");
        line(bill, emp, decimalItem, "1", date("2026-01-10"));
        line(bill, emp, stray, "1", date("2026-01-10"));
        OperationResult result = save(bill, OperateOption.create());
        // Row 2's item no longer belongs to the template, so nothing is stored, including row 1.
        assertEquals("[”业务数据”第2行，业务数据模板业务项目构成发生改变，请重新选择业务项目。]", messages(result).toString());
        assertEquals(0, DataStore.count("hpdi_bizdatabillent", null, null));
    }

    @Test
    public void anInvalidEntryFailsTheSaveWithTheNestedMessage() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        line(bill, emp, decimalItem, "1.234", date("2026-01-10"));
        OperationResult result = save(bill, OperateOption.create());
        assertFalse(result.isSuccess());
        // The nested entry validation's message comes back as the bill save's message.
        assertEquals("“业务数据”第1行，“hours”项目值小数位数需控制在2内。", result.getMessage());
        assertEquals(0, DataStore.count("hpdi_bizdatabillent", null, null));
    }

    @Test
    public void cachedChangedEntriesAreSavedAndRemovedOnesDeleted() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        DynamicObject kept = entry(bill, "C1", decimalItem, "1", date("2026-01-10"));
        DynamicObject removed = entry(bill, "C2", decimalItem, "2", date("2026-01-11"));
        store(kept, removed);
        // The changed entry reuses kept's id and code. Only its value and date differ.
        DynamicObject changed = line(bill, emp, decimalItem, "9", date("2026-01-20"));
        changed.set("id", kept.getLong("id"));
        changed.set("bizdatacode", "C1");
        // The cache holds the ids of changed entries, plus each changed entry serialized under its
        // own id. The save reads these instead of the bill rows, which is why the entryentity is
        // cleared.
        ISWCAppCache cache = SWCAppCache.get("hpdi_bizdatabill_entry_changed_" + bill.getPkValue());
        cache.put("changed_entry_id_collection", new HashSet<>(Arrays.asList(kept.getLong("id"), removed.getLong("id"))));
        cache.put(String.valueOf(kept.getLong("id")), SerializationUtils.serializeToBase64(changed));
        bill.getDynamicObjectCollection("entryentity").clear();
        OperateOption option = OperateOption.create();
        // Listing removed's id in deleteentryids makes the save delete it. Only kept remains, now
        // holding the cached values 9 and 2026-01-20.
        option.setVariableValue("deleteentryids", String.valueOf(removed.getLong("id")));
        OperationResult result = save(bill, option);
        // Removes the id set right after the save, so the cached changes are not picked up again.
        cache.remove("changed_entry_id_collection");
        assertTrue(messages(result) + result.getMessage(), result.isSuccess());
        DynamicObject[] ents = query("hpdi_bizdatabillent");
        assertEquals(1, ents.length);
        assertEquals(kept.getLong("id"), ents[0].getLong("id"));
        DynamicObject detail = ents[0].getDynamicObjectCollection("entryentity").get(0);
        assertEquals("9", detail.getString("value"));
        assertEquals(date("2026-01-20"), detail.getDate("effectivedate"));
    }

    @Test
    public void horizontalLineBecomesOneDetailPerItemWithTheGroupCurrency() {
        DynamicObject bill = horizontalBill();
        OperateOption option = OperateOption.create();
        // A JSON array of line field names. Each named field becomes a detail row of the matching
        // item, so the hours and bonus line gives two details.
        option.setVariableValue("bizItemKeys", "[\"hours\",\"bonus\"]");
        OperationResult result = save(bill, option);
        assertTrue(messages(result) + result.getMessage(), result.isSuccess());
        DynamicObject ent = query("hpdi_bizdatabillent")[0];
        assertEquals(currency.getLong("id"), ent.getLong("currency.id"));
        assertEquals(2, ent.getDynamicObjectCollection("entryentity").size());
        for (DynamicObject detail : ent.getDynamicObjectCollection("entryentity")) {
            // Bonus is an amount filled in the group currency, whose precision is 2, so 100 is
            // stored as 100.00 while hours stays 8.
            assertEquals(detail.getLong("bizitem.id") == amountItem.getLong("id") ? "100.00" : "8", detail.getString("value"));
        }
        // A key with no matching item in the group stops the save with the template-changed
        // message.
        option.setVariableValue("bizItemKeys", "[\"hours\",\"gone\"]");
        assertEquals("[业务数据模板业务项目构成发生改变，请重新进入单据。]", messages(save(bill, option)).toString());
    }

    @Test
    public void cycleEntryIsRelatedToThePushedDataItFollows() {
        seed("1", "1", 5);
        decimalItem.set("cycle", Boolean.TRUE);
        save(decimalItem);
        // Earlier submitted cycle data that the new 2026-01-15 entry follows.
        row("hpdi_bizdata", "bizdatacode", "S1", "applyno", "BD-0", "bizitem", decimalItem, "empposorgrel", emp,
            "bizdatastatus", "3", "effectivedate", date("2026-01-02"), "billtype", "1");
        DynamicObject bill = bill("1", "A");
        line(bill, emp, decimalItem, "5", date("2026-01-15"));
        OperationResult result = save(bill, OperateOption.create());
        assertTrue(messages(result) + result.getMessage(), result.isSuccess());
        DynamicObject relation = query("hpdi_bizdatarelation")[0];
        assertEquals("C1", relation.getString("bizdatacode"));
        assertEquals("S1", relation.getString("relationbizdatacode"));
        // The new entry C1 is linked to S1 in hpdi_bizdatarelation and marked A in relationdata.
        assertEquals("A", query("hpdi_bizdatabillent")[0].getString("relationdata"));
    }

    @Test
    public void savingTwoBillsStoresTheEntriesOfBoth() {
        seed("1", "1", 5);
        DynamicObject first = bill("1", "A");
        line(first, emp, decimalItem, "8.5", date("2026-01-10"));
        DynamicObject second = bill("1", "A");
        // The second bill needs its own bill number and a stored id before its line refers to it.
        second.set("billno", "BD-2");
        save(second);
        line(second, emp, decimalItem, "3", date("2026-01-11"));
        OperationResult result = execute("save", "hpdi_bizdatabill", OperateOption.create(), first, second);
        assertTrue(messages(result) + result.getMessage(), result.isSuccess());
        DynamicObject[] ents = DataStore.query("hpdi_bizdatabillent",
            new QFilter[] {new QFilter("bizdatabillid", "=", second.getLong("id"))}, "bizdatacode", 0, 0);
        assertEquals(1, ents.length);
        assertEquals("3", ents[0].getDynamicObjectCollection("entryentity").get(0).getString("value"));
    }
}
