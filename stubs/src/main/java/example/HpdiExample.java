// Plays the host's part: boots the stand-in, puts a few rows in the store and calls one micro-service by name.
package example;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlDatabase;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Another app hands two business-data rows to the service IHPDIBizDataService.saveBizData of app hpdi:
 * the first is valid, the second takes effect after the end of its pay period. The service saves the
 * first through the save operation of hpdi_bizdata and reports the second row's error code.
 */
public class HpdiExample {

    public static void main(String[] args) {
        DataStore.reset();
        SqlDatabase.reset();

        DynamicObject org = save("bos_org", row("bos_org", 1L, "number", "ORG01", "name", "Head office"));
        DynamicObject bizItem = save("hsbs_bizitem", row("hsbs_bizitem", 4001L, "number", "BI001",
            "name", "Overtime hours", "cycle", "1", "enable", "1", "status", "C"));
        DynamicObject period = save("hsbs_calperiod", row("hsbs_calperiod", 3001L, "number", "202612",
            "startdate", date(2026, 12, 1), "enddate", date(2026, 12, 31), "enable", "1", "status", "C"));
        DynamicObject periodType = row("hsbs_calperiodtype", 2001L, "number", "MONTH", "enable", "1", "status", "C");
        entry("hsbs_calperiodtype", periodType, 3001L);
        periodType = save("hsbs_calperiodtype", periodType);
        DynamicObject group = row("hsbs_bizitemgroup", 1001L, "number", "G001", "name", "Attendance",
            "modeltype", "1", "createorg", org, "calperiodtype", periodType, "enable", "1", "status", "C");
        entry("hsbs_bizitemgroup", group, 1101L, "bizitem", bizItem);
        save("hsbs_bizitemgroup", group);
        DynamicObject depEmp = save("hrpi_depemp", row("hrpi_depemp", 5001L, "number", "E001",
            "enable", "1", "status", "C"));
        save("hrpi_empposorgrel", row("hrpi_empposorgrel", 6001L, "depemp", depEmp, "adminorg", org,
            "iscurrentversion", "1", "enable", "1", "status", "C"));

        List<Map<String, Object>> data = new ArrayList<>();
        data.add(bizData("BD0001", date(2026, 12, 5), "12"));
        data.add(bizData("BD0002", date(2027, 2, 1), "8"));
        Map<String, Object> params = new HashMap<>();
        params.put("batchnum", "B202612-msg");
        params.put("bizitemgroupid", 1001L);
        params.put("calperiodid", period.getLong("id"));
        params.put("data", data);

        Object result = DispatchServiceHelper.invokeBizService("swc", "hpdi", "IHPDIBizDataService", "saveBizData",
            params);
        System.out.println("saveBizData returned: " + JSON.toJSONString(result));
        for (DynamicObject saved : new SWCDataServiceHelper("hpdi_bizdata").query("id,bizdatacode,value,bizdatastatus",
            new QFilter[0])) {
            System.out.println("stored hpdi_bizdata " + saved.getString("bizdatacode") + " value "
                + saved.getString("value") + " status " + saved.getString("bizdatastatus"));
        }
    }

    private static Map<String, Object> bizData(String code, Date effectiveDate, String value) {
        Map<String, Object> row = new HashMap<>();
        row.put("bizdatacode", code);
        row.put("depempid", 5001L);
        row.put("bizitemid", 4001L);
        row.put("effectivedate", effectiveDate);
        row.put("value", value);
        return row;
    }

    private static DynamicObject row(String entity, long id, Object... values) {
        return fill(new SWCDataServiceHelper(entity).generateEmptyDynamicObject(), id, values);
    }

    private static void entry(String entity, DynamicObject parent, long id, Object... values) {
        DynamicObject entry = new SWCDataServiceHelper(entity).generateEmptyEntryDynamicObject(parent, "entryentity");
        parent.getDynamicObjectCollection("entryentity").add(fill(entry, id, values));
    }

    private static DynamicObject fill(DynamicObject row, long id, Object[] values) {
        row.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    private static DynamicObject save(String entity, DynamicObject row) {
        new SWCDataServiceHelper(entity).save(new DynamicObject[] {row});
        return new SWCDataServiceHelper(entity).queryOne(row.getLong("id"));
    }

    private static Date date(int year, int month, int day) {
        return new java.util.GregorianCalendar(year, month - 1, day).getTime();
    }
}
