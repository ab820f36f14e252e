/*
 * Calls saveBizData of IHPDIBizDataService through service and checks both the per-row results it
 * returns and the hpdi_bizdata rows it stores. Before each test, seed builds an item group with
 * one item, a period type holding one period, and an employee with a current org relation. The
 * seeded ids are kept in fields that bizData and save put into every call. A call returns either a
 * result per row, with success, errorcode and message, or one errorcode for a refused batch.
 * byCode indexes the per-row results by bizdatacode.
 */
package kd.swc.hpdi.mservice;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.HostTestCase;

/** IHPDIBizDataService.saveBizData, which saves rows through the save operation of hpdi_bizdata. */
public class BizDataSaveServiceTest extends HostTestCase {

    /**
     * Ids from seed; one test sets groupId to 1 before its last call.
     */
    private long groupId;

    private long periodId;

    private long itemId;

    private long depEmpId;

    /**
     * The relation that stored rows are expected to reference through empposorgrel.
     */
    private long relId;

    @Before
    public void seed() {
        DynamicObject org = row("bos_org", "number", "ORG01");
        DynamicObject item = row("hsbs_bizitem", "number", "BI001", "cycle", "1", "enable", "1", "status", "C");
        DynamicObject period = row("hsbs_calperiod", "number", "202612", "startdate", date("2026-12-01"),
                "enddate", date("2026-12-31"), "enable", "1", "status", "C");
        DynamicObject periodType = record("hsbs_calperiodtype", "number", "MONTH", "enable", "1", "status", "C");
        // The period type's single entry carries the seeded period's id.
        addRow(periodType, "entryentity", "id", period.getPkValue());
        DynamicObject group = record("hsbs_bizitemgroup", "number", "G001", "modeltype", "1", "createorg", org,
                "calperiodtype", save(periodType), "enable", "1", "status", "C");
        addRow(group, "entryentity", "bizitem", item);
        save(group);
        DynamicObject depEmp = row("hrpi_depemp", "number", "E001", "enable", "1", "status", "C");
        // The relation is the employee's current version in org ORG01. Stored rows reach it from
        // the employee id alone, since no input row names it.
        DynamicObject rel = row("hrpi_empposorgrel", "depemp", depEmp, "adminorg", org, "iscurrentversion", "1",
                "enable", "1", "status", "C");
        groupId = group.getLong("id");
        periodId = period.getLong("id");
        itemId = item.getLong("id");
        depEmpId = depEmp.getLong("id");
        relId = rel.getLong("id");
    }

    /**
     * Builds one input row for the seeded employee and item. The effective date may be a Date or a
     * string, and the value may be null.
     */
    private Map<String, Object> bizData(String code, Object effectiveDate, String value) {
        return map("bizdatacode", code, "depempid", depEmpId, "bizitemid", itemId, "effectivedate", effectiveDate,
                "value", value);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> save(String batchNum, List<Map<String, Object>> rows) {
        Map<String, Object> result = service("IHPDIBizDataService", "saveBizData",
                map("batchnum", batchNum, "bizitemgroupid", groupId, "calperiodid", periodId, "data", rows));
        assertEquals(Boolean.TRUE, result.get("success"));
        return (Map<String, Object>) result.get("data");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> byCode(Map<String, Object> data) {
        Map<String, Map<String, Object>> rows = new HashMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) data.get("data")) {
            rows.put((String) row.get("bizdatacode"), row);
        }
        return rows;
    }

    private static DynamicObject[] storedRows() {
        // All stored hpdi_bizdata rows, sorted by bizdatacode.
        return DataStore.query("hpdi_bizdata", new QFilter[0], "bizdatacode", 0, 0);
    }

    @Test
    public void saveBizDataSavesValidRowsAndReportsTheOthers() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(bizData("BD1", "2026-12-05", "12"));
        rows.add(bizData("BD2", date("2027-02-01"), "8"));
        rows.add(bizData("BD3", date("2026-12-06"), null));
        rows.add(bizData("BD4", "5 Dec", "3"));

        Map<String, Map<String, Object>> result = byCode(save("B1-msg", rows));

        assertEquals(Boolean.TRUE, result.get("BD1").get("success"));
        assertEquals("", result.get("BD1").get("errorcode"));
        assertEquals("4202", result.get("BD2").get("errorcode"));
        assertEquals("生效日期不在期间范围内", result.get("BD2").get("message"));
        assertEquals("4006", result.get("BD3").get("errorcode"));
        assertEquals("4108", result.get("BD4").get("errorcode"));
        DynamicObject[] stored = storedRows();
        assertEquals(1, stored.length);
        assertEquals("BD1", stored[0].getString("bizdatacode"));
        assertEquals("1", stored[0].getString("bizdatastatus"));
        assertEquals("B1-msg", stored[0].getString("batchnum"));
        assertEquals(relId, stored[0].getLong("empposorgrel.id"));
        assertEquals(periodId, stored[0].getLong("calperiod.id"));
        assertEquals(date("2026-12-05"), stored[0].getDate("effectivedate"));
    }

    @Test
    public void rowsOfOneEmployeeAndItemAreSavedInSuccessiveBatches() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(bizData("BD2", date("2026-12-10"), "2"));
        rows.add(bizData("BD1", date("2026-12-03"), "1"));
        rows.add(bizData("BD3", date("2026-12-10"), "3"));

        Map<String, Map<String, Object>> result = byCode(save("B2", rows));

        // the later batch sees the rows saved before it: a cyclic item needs a later effective date
        assertEquals(Boolean.TRUE, result.get("BD1").get("success"));
        assertEquals(Boolean.TRUE, result.get("BD2").get("success"));
        assertEquals("4205", result.get("BD3").get("errorcode"));
        assertEquals(2, storedRows().length);
    }

    @Test
    public void saveBizDataRefusesTheWholeBatch() {
        // Sending batch number B3 a second time gets 4101.
        save("B3", Collections.singletonList(bizData("BD1", date("2026-12-05"), "1")));
        assertEquals("4101", save("B3", Collections.singletonList(bizData("BD2", date("2026-12-06"), "1")))
                .get("errorcode"));

        List<Map<String, Object>> tooMany = new ArrayList<>();
        // The loop runs from 0 to 10000 inclusive, giving 10001 rows. The whole batch is refused
        // with success false and errorcode 0.
        for (int i = 0; i <= 10000; i++) {
            tooMany.add(bizData("X" + i, date("2026-12-05"), "1"));
        }
        Map<String, Object> refused = save("B4", tooMany);
        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("0", refused.get("errorcode"));

        // With groupId set to 1, save sends that id and the batch gets 4104. In the end, only the
        // row from the first B3 call is stored.
        groupId = 1L;
        assertEquals("4104", save("B5", Collections.singletonList(bizData("BD3", date("2026-12-05"), "1")))
                .get("errorcode"));
        assertEquals(1, storedRows().length);
    }

    @Test
    public void anEffectiveDateWithAnAfternoonTimeIsStoredAtMidnight() {
        // The time is set to 15:30 on a day inside the period. The stored date equals that day at
        // midnight, so the time part is dropped.
        Calendar afternoon = Calendar.getInstance();
        afternoon.setTime(date("2026-12-05"));
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        afternoon.set(Calendar.MINUTE, 30);

        Map<String, Map<String, Object>> result = byCode(save("B6",
                Collections.singletonList(bizData("BD1", afternoon.getTime(), "1"))));

        assertEquals(Boolean.TRUE, result.get("BD1").get("success"));
        assertEquals(date("2026-12-05"), storedRows()[0].getDate("effectivedate"));
    }
}
