package kd.swc.hpdi.bizdata;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.swc.hpdi.HostTestCase;

/**
 * The rows a business-data bill rests on: an org, an audited item group (vertical or horizontal) with a decimal
 * and an amount item, the default business-data rule, the pay period January 2026, an employee with a salary file.
 */
public abstract class BizDataBillFixture extends HostTestCase {

    protected DynamicObject org, decimalItem, amountItem, group, period, emp, currency;

    protected static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A new row of the entry collection with these field/value pairs. */
    protected static DynamicObject add(DynamicObjectCollection rows, Object... fieldValues) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        rows.add(row);
        return row;
    }

    /** modelType "1" vertical, "2" horizontal; matchRule "1" turns dimension checks off. */
    protected void seed(String modelType, String matchRule, int maxInputTime) {
        org = row("bos_org", "name", "org", "number", "O1");
        decimalItem = row("hsbs_bizitem", "number", "HOURS", "name", "hours", "enable", "1", "status", "C", "datatype",
            row("hsbs_datatype", "id", 1010L, "number", "1010_S"), "cycle", false, "maxinputtime", maxInputTime,
            "isminvalnull", false, "minvalue", BigDecimal.ZERO, "ismaxvalnull", true, "scalelimit", "2");
        amountItem = row("hsbs_bizitem", "number", "BONUS", "name", "bonus", "enable", "1", "status", "C", "datatype",
            row("hsbs_datatype", "id", 1020L, "number", "1020_S"), "cycle", false, "maxinputtime", maxInputTime,
            "isminvalnull", true, "ismaxvalnull", true);
        currency = row("bd_currency", "number", "CNY", "name", "yuan", "amtprecision", 2);
        row("hsbs_bizdataobjrule", "default", "1", "enable", "1", "iscurrentversion", "1", "matchrule", matchRule);
        DynamicObject periodType = new DynamicObject(EntityMetadataCache.getDataEntityType("hsbs_calperiodtype"));
        add(periodType.getDynamicObjectCollection("entryentity"), "periodnumber", "P202601", "startdate",
            date("2026-01-01"), "enddate", date("2026-01-31"));
        DataStore.save("hsbs_calperiodtype", new DynamicObject[] {periodType});
        group = new DynamicObject(EntityMetadataCache.getDataEntityType("hsbs_bizitemgroup"));
        for (Object[] kv : new Object[][] {{"calperiodtype", periodType}, {"number", "G1"}, {"status", "C"},
            {"enable", "1"}, {"modeltype", modelType}, {"createorg", org}, {"transalarymode", "0"}}) {
            group.set((String) kv[0], kv[1]);
        }
        for (DynamicObject item : new DynamicObject[] {decimalItem, amountItem}) {
            add(group.getDynamicObjectCollection("entryentity"), "bizitem", item, "submitminvalue", BigDecimal.ZERO,
                "submitmaxvalue", new BigDecimal("1000"));
        }
        DataStore.save("hsbs_bizitemgroup", new DynamicObject[] {group});
        period = row("hsbs_calperiod", "number", "P202601", "periodtypeid", 7L, "startdate", date("2026-01-01"),
            "enddate", date("2026-01-31"));
        DynamicObject person = row("hrpi_person", "number", "E001", "name", "Zhang");
        DynamicObject employee = row("hrpi_employee", "person", person);
        DynamicObject depemp = row("hrpi_depemp", "person", person, "employee", employee);
        emp = row("hrpi_empposorgrel", "person", person, "employee", employee, "depemp", depemp);
        row("hsas_salaryfile", "person", person, "employee", employee.getLong("id"), "depemp", depemp.getLong("id"),
            "payrollgroup", row("hsas_payrollgrp", "number", "PG1"), "iscurrentversion", "1", "status", "C");
    }

    /** A saved bill head of the given type and status on the seeded group and period. */
    protected DynamicObject bill(String billType, String status) {
        return row("hpdi_bizdatabill", "billno", "BD-1", "billtype", billType, "billstatus", status, "handletype", "B",
            "bizitemgroup", group, "calperiod", period, "org", org, "bizdatacount", 1);
    }

    /** A bill entry (hpdi_bizdatabillent) of one item with one detail row, as job 1 stores it. */
    protected DynamicObject entry(DynamicObject bill, String code, DynamicObject item, String value, Date effective) {
        DynamicObject ent = new DynamicObject(EntityMetadataCache.getDataEntityType("hpdi_bizdatabillent"));
        for (Object[] kv : new Object[][] {{"bizdatabillid", bill.getLong("id")}, {"empposorgrel", emp},
            {"bizdatacode", code}, {"originalbizdatacode", code}, {"currency", item == amountItem ? currency : null}}) {
            ent.set((String) kv[0], kv[1]);
        }
        add(ent.getDynamicObjectCollection("entryentity"), "bizitem", item, "value", value, "effectivedate", effective);
        return ent;
    }

    /** A bill row as the form holds it: employee, item, value and date on one line of entryentity. */
    protected static DynamicObject line(DynamicObject bill, DynamicObject emp, DynamicObject item, String value, Date effective) {
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("entryentity");
        return add(lines, "empposorgrel", emp, "bizitem", item, "value", value, "effectivedate", effective, "bizdatacode",
            "C" + (lines.size() + 1));
    }

    protected static void store(DynamicObject... entries) {
        DataStore.save("hpdi_bizdatabillent", entries);
    }

    protected static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            list.add(info.getMessage());
        }
        return list;
    }
}
