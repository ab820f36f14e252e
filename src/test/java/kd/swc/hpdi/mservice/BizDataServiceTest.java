/*
 * Drives the business data service by name and checks both the returned maps and the rows left in
 * storage. One test saves a bill and asks which items of a group its lines use. The changeDepemp
 * tests move rows and records to another employment and read per-record error codes that the
 * service writes back into the request maps. The updateBizData tests reject pushed data, move its
 * expiry, and check the logs, the history, the source bill and the message sent. Rows are seeded
 * with row and read back with stored or query, so each assertion sees what the service persisted.
 */
package kd.swc.hpdi.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.bizdata.BizDataBillFixture;

/** IHPDIBizDataService: item usage, change of employment, update of pushed data. */
public class BizDataServiceTest extends BizDataBillFixture {

    /**
     * Every call in this class goes to the same service, so only the method name and its single
     * argument vary; the answer comes back as a map.
     */
    private static Map<String, Object> invoke(String method, Object arg) {
        return service("IHPDIBizDataService", method, arg);
    }

    @Test
    public void getUsedBizItemsFromBizItemGroupReadsTheLinesOfSavedBillsNotAbandoned() {
        DynamicObject bill = horizontalBill();
        OperateOption option = OperateOption.create();
        // The bill must be saved before the lookup counts its lines; the save runs with a
        // bizItemKeys option naming the item keys.
        option.setVariableValue("bizItemKeys", "[\"hours\",\"bonus\"]");
        assertTrue(execute("save", "hpdi_bizdatabill", option, bill).isSuccess());
        // One real item id and one id, 999, that no item has; only the real one comes back as
        // used, and the answer still echoes the full asked list and the group id.
        JSONArray asked = new JSONArray(Arrays.asList(amountItem.getPkValue(), 999L));
        Map<String, Object> askedOfGroup = map("bizItemGroupId", group.getPkValue(), "bizItemIds", asked);

        Map<String, Object> result = invoke("getUsedBizItemsFromBizItemGroup", askedOfGroup);

        assertEquals(Collections.singleton(amountItem.getLong("id")), result.get("bizItemIdsUsed"));
        assertEquals(group.getPkValue(), result.get("bizItemGroupId"));
        assertEquals(asked, result.get("bizItemIds"));
        // without item ids every used item of the group; a group id that is no Long gives nothing
        assertEquals(new HashSet<>(Arrays.asList(decimalItem.getLong("id"), amountItem.getLong("id"))),
                invoke("getUsedBizItemsFromBizItemGroup", map("bizItemGroupId", group.getPkValue()))
                        .get("bizItemIdsUsed"));
        // The same group id passed as a String instead of a Long yields an empty map, not an
        // error.
        assertTrue(invoke("getUsedBizItemsFromBizItemGroup",
                map("bizItemGroupId", String.valueOf(group.getPkValue()), "bizItemIds", asked)).isEmpty());
        // Abandoning the bill takes its lines out of the lookup, so the same request that found
        // the amount item now returns an empty map.
        assertTrue(execute("doabandon", "hpdi_bizdatabill", null, stored("hpdi_bizdatabill", bill.getPkValue()))
                .isSuccess());
        assertTrue(invoke("getUsedBizItemsFromBizItemGroup", askedOfGroup).isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void changeDepempMovesRowsAndRecordsToTheNewEmployment() {
        // Old and new employment both belong to employee 11, so the move passes the employee
        // check; the data row and its record both start on the old one, the row in status 1.
        DynamicObject oldEmp = row("hrpi_depemp", "employee", 11L);
        DynamicObject newEmp = row("hrpi_depemp", "employee", 11L);
        DynamicObject record = row("hpdi_bizdatarecord", "bizdatacode", "BD1", "depemp", oldEmp);
        DynamicObject data = row("hpdi_bizdata", "bizdatacode", "BD1", "bizdatastatus", "1", "depemp", oldEmp,
                "bizdatarecord", record);

        // The extra name field is not echoed back: the answer for each record carries only
        // bizdatacode.
        Map<String, Object> result = invoke("changeDepemp", map("batchnum", "C1", "data", new ArrayList<>(
                Collections.singletonList(map("bizdatacode", "BD1", "employeeid", 11L, "depempid",
                        newEmp.getPkValue(), "name", "dropped")))));

        assertEquals(Boolean.TRUE, result.get("success"));
        // The answer sits two levels down: result.data is a map whose data entry is the list of
        // per-record answers.
        Map<String, Object> answer = ((List<Map<String, Object>>) ((Map<String, Object>) result.get("data"))
                .get("data")).get(0);
        assertEquals(Collections.singleton("bizdatacode"), answer.keySet());
        // Both the data row and the record it refers to now point to the new employment.
        assertEquals(newEmp.getLong("id"), stored("hpdi_bizdata", data.getPkValue()).getLong("depemp.id"));
        assertEquals(newEmp.getLong("id"), stored("hpdi_bizdatarecord", record.getPkValue()).getLong("depemp.id"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void changeDepempChecksEachRecord() {
        DynamicObject oldEmp = row("hrpi_depemp", "employee", 11L);
        DynamicObject newEmp = row("hrpi_depemp", "employee", 11L);
        DynamicObject otherEmp = row("hrpi_depemp", "employee", 12L);
        // BD1 is in status 4 and still moves; BD2 is in status 3, which the service refuses.
        row("hpdi_bizdata", "bizdatacode", "BD1", "bizdatastatus", "4", "depemp", oldEmp);
        row("hpdi_bizdata", "bizdatacode", "BD2", "bizdatastatus", "3", "depemp", oldEmp);
        // Each record hits one check: 0 lacks employeeid, 1 targets the status-3 row, 2 names an
        // unknown code, 3 moves to employee 12's employment, 4 names a missing depemp 999, 5 is
        // valid, and 6 repeats 5 exactly.
        List<Map<String, Object>> records = Arrays.asList(
                map("bizdatacode", "BD1", "depempid", newEmp.getPkValue()),
                map("bizdatacode", "BD2", "employeeid", 11L, "depempid", newEmp.getPkValue()),
                map("bizdatacode", "BD9", "employeeid", 11L, "depempid", newEmp.getPkValue()),
                map("bizdatacode", "BD1", "employeeid", 11L, "depempid", otherEmp.getPkValue()),
                map("bizdatacode", "BD1", "employeeid", 11L, "depempid", 999L),
                map("bizdatacode", "BD1", "employeeid", 11L, "depempid", newEmp.getPkValue()),
                map("bizdatacode", "BD1", "employeeid", 11L, "depempid", newEmp.getPkValue()));

        Map<String, Object> data = (Map<String, Object>) invoke("changeDepemp",
                map("batchnum", "C1", "data", records)).get("data");

        // The service writes errorcode into the request maps themselves; the valid record 5 gets
        // none, and its repeat 6 is flagged 4216 rather than applied twice.
        String[] codes = {"4211", "4215", "4210", "4214", "4213", null, "4216"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("record " + i, codes[i], records.get(i).get("errorcode"));
        }
        assertEquals(newEmp.getLong("id"), query("hpdi_bizdata", "bizdatacode", "BD1")[0].getLong("depemp.id"));
        assertEquals(oldEmp.getLong("id"), query("hpdi_bizdata", "bizdatacode", "BD2")[0].getLong("depemp.id"));
        // An empty batchnum fails the whole call with 4000 in data itself, before any record is
        // checked.
        assertEquals("4000", ((Map<String, Object>) invoke("changeDepemp", map("batchnum", "", "data",
                Collections.singletonList(map("bizdatacode", "BD1")))).get("data")).get("errorcode"));
        // The data list returned by the first call equals the request list, error codes included.
        assertEquals(data.get("data"), records);
        List<Map<String, Object>> tooMany = new ArrayList<>();
        // i runs 0 through 10000, giving 10001 records, one past the size this call accepts.
        for (int i = 0; i <= 10000; i++) {
            tooMany.add(map("bizdatacode", "BD1", "employeeid", 11L, "depempid", oldEmp.getPkValue()));
        }
        Map<String, Object> refused = (Map<String, Object>) invoke("changeDepemp",
                map("batchnum", "C2", "data", tooMany)).get("data");
        // The oversized batch is refused with errorcode 0 and nothing moves: BD1 still points to
        // the new employment even though every record asks for the old one.
        assertEquals("0", refused.get("errorcode"));
        assertEquals(newEmp.getLong("id"), query("hpdi_bizdata", "bizdatacode", "BD1")[0].getLong("depemp.id"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void updateBizDataRejectsPushedDataAndMovesItsExpiry() {
        // The creator is both the bill's creator and the modifier passed in, and ends up as the
        // receiver of the notification.
        DynamicObject creator = row("bos_user", "name", "Li");
        DynamicObject group = row("hsbs_bizitemgroup", "name", "Attendance");
        DynamicObject item = row("hsbs_bizitem", "number", "I1", "cycle", Boolean.TRUE);
        DynamicObject file = row("hsas_salaryfile", "number", "SF1");
        DynamicObject bill = row("hpdi_bizdatabill", "billno", "AP1", "creator", creator, "bizitemgroup", group);
        // The bill entry links to the bill by id and to the data by code, and starts in status 3
        // like the data row.
        DynamicObject entry = row("hpdi_bizdatabillent", "bizdatabillid", bill.getPkValue(), "bizdatacode", "BD1",
                "enttranssalarystatus", "3");
        // Pushed data (status 3) from bill AP1, expiring 2026-12-31; operate 20 with status 6 and
        // bsled 2027-01-31 rejects it and moves the expiry one month on.
        DynamicObject data = row("hpdi_bizdata", "bizdatacode", "BD1", "bizdatastatus", "3", "billtype", "1",
                "submission", "1", "applyno", "AP1", "bizitem", item, "bizitemgroup", group, "salaryfile", file,
                "expirydate", date("2026-12-31"));
        List<Map<String, Object>> params = Collections.singletonList(map("bizdatacode", "BD1", "salaryfile",
                file.getPkValue(), "modeltype", "1", "bizitem", item.getPkValue(), "operate", "20", "status", "6",
                "bsled", date("2027-01-31"), "modifier", creator.getPkValue()));

        Map<String, Object> result = invoke("updateBizData", params);

        assertEquals(Boolean.TRUE, result.get("success"));
        // Besides the top-level success, each request map receives its own success flag.
        assertEquals(Boolean.TRUE, params.get(0).get("success"));
        DynamicObject updated = stored("hpdi_bizdata", data.getPkValue());
        assertEquals("6", updated.getString("bizdatastatus"));
        assertEquals(date("2027-01-31"), updated.getDate("expirydate"));
        // One log row per changed field: updatefield 1 holds the status labels before and after,
        // and updatefield 2 holds the expiry dates formatted as yyyy-MM-dd.
        DynamicObject statusLog = query("hpdi_bizdataoperatelog", "updatefield", "1")[0];
        assertEquals("已推送", statusLog.getString("beforeupdate"));
        assertEquals("薪资核算驳回", statusLog.getString("afterupdate"));
        DynamicObject expiryLog = query("hpdi_bizdataoperatelog", "updatefield", "2")[0];
        assertEquals("2026-12-31", expiryLog.getString("beforeupdate"));
        assertEquals("2027-01-31", expiryLog.getString("afterupdate"));
        // The history row keeps the new expiry date.
        assertEquals(date("2027-01-31"), query("hpdi_bizdataoperatehis", "bizdata", data.getPkValue())[0]
                .getDate("afterupdatedate"));
        // The change reaches the source bill found through applyno AP1: its entry takes status 6,
        // and the bill is marked changed with ischange 1.
        assertEquals("6", stored("hpdi_bizdatabillent", entry.getPkValue()).getString("enttranssalarystatus"));
        assertEquals("1", stored("hpdi_bizdatabill", bill.getPkValue()).getString("ischange"));
        // One message goes to the bill's creator; receivers holds the user id as text.
        assertEquals(String.valueOf(creator.getPkValue()), query("msg_message")[0]
                .getString("receivers"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void updateBizDataFlagsEachRecord() {
        DynamicObject file = row("hsas_salaryfile", "number", "SF1");
        // A horizontal record H1 and a data row sharing its code, both pushed.
        DynamicObject record = row("hpdi_bizdatarecord", "bizdatacode", "H1", "bizdatastatus", "3");
        DynamicObject rowOfRecord = row("hpdi_bizdata", "bizdatacode", "H1", "bizdatastatus", "3", "billtype", "1");
        row("hpdi_bizdata", "bizdatacode", "BD2", "bizdatastatus", "1", "billtype", "1");
        // Request 0 lacks both code and item; 1 targets BD2, which is only in status 1; 2 is a
        // horizontal request whose own code H9 is unknown but whose operatebizdatacode is H1.
        List<Map<String, Object>> params = Arrays.asList(
                map("modeltype", "1"),
                map("bizdatacode", "BD2", "salaryfile", file.getPkValue(), "modeltype", "1", "bizitem", 1L,
                        "operate", "20", "status", "6"),
                map("bizdatacode", "H9", "operatebizdatacode", "H1", "salaryfile", file.getPkValue(),
                        "modeltype", "2", "operate", "20", "status", "6"));

        Map<String, Object> result = invoke("updateBizData", params);

        // Failures of single records leave the call as a whole successful.
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(Boolean.FALSE, params.get(0).get("success"));
        // The message holds two reasons, the missing code and then the missing item, each followed
        // by the failure text and joined by full-width semicolons.
        assertEquals("业务数据编码为空；处理失败；业务项目为空；处理失败", params.get(0).get("message"));
        // only pushed data can be updated
        assertEquals(Boolean.FALSE, params.get(1).get("success"));
        assertEquals("1", query("hpdi_bizdata", "bizdatacode", "BD2")[0].getString("bizdatastatus"));
        // a horizontal record is found by its operate code and takes its rows along
        assertNull(params.get(2).get("success"));
        // Updating the record also sets the hpdi_bizdata row of the same code to 6, while no
        // success flag is written to request 2.
        assertEquals("6", stored("hpdi_bizdatarecord", record.getPkValue()).getString("bizdatastatus"));
        assertEquals("6", stored("hpdi_bizdata", rowOfRecord.getPkValue()).getString("bizdatastatus"));

        List<Map<String, Object>> tooMany = new ArrayList<>();
        // i runs 0 through 5000, so 5001 records, one past the size updateBizData accepts.
        for (int i = 0; i <= 5000; i++) {
            tooMany.add(map("bizdatacode", "X" + i));
        }
        result = invoke("updateBizData", tooMany);
        // The oversized list is refused as a whole with a failure message before any record is
        // looked at, so no request map gets a success flag.
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("处理失败", result.get("message"));
        assertNull(tooMany.get(0).get("success"));
    }

    @Test
    public void updateBizDataOfAHorizontalRecordWithoutPushedRowsIsKept() {
        DynamicObject file = row("hsas_salaryfile", "number", "SF1");
        // Only the record exists; there is no hpdi_bizdata row with code H1.
        DynamicObject record = row("hpdi_bizdatarecord", "bizdatacode", "H1", "bizdatastatus", "3");
        List<Map<String, Object>> params = Collections.singletonList(map("bizdatacode", "H1", "salaryfile",
                file.getPkValue(), "modeltype", "2", "operate", "20", "status", "6"));

        Map<String, Object> result = invoke("updateBizData", params);

        assertEquals(Boolean.TRUE, result.get("success"));
        // With no pushed rows to carry along, the record is still updated, and the request map
        // again gets no success flag.
        assertNull(params.get(0).get("success"));
        assertEquals("6", stored("hpdi_bizdatarecord", record.getPkValue()).getString("bizdatastatus"));
    }
}
