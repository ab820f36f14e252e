package kd.swc.hpdi.bizdata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.swc.hpdi.HostTestCase;

/**
 * The rows a business-data bill rests on: an org, an audited item group (vertical or horizontal) with a decimal
 * and an amount item, the default business-data rule, the pay period January 2026, an employee with a salary file.
 */
public abstract class BizDataBillFixture extends HostTestCase {

    protected DynamicObject org, decimalItem, amountItem, group, period, emp, currency;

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
        DynamicObject periodType = record("hsbs_calperiodtype");
        addRow(periodType, "entryentity", "periodnumber", "P202601", "startdate", date("2026-01-01"), "enddate",
            date("2026-01-31"));
        group = record("hsbs_bizitemgroup", "calperiodtype", save(periodType), "number", "G1", "status", "C",
            "enable", "1", "modeltype", modelType, "createorg", org, "transalarymode", "0");
        for (DynamicObject item : new DynamicObject[] {decimalItem, amountItem}) {
            addRow(group, "entryentity", "bizitem", item, "submitminvalue", BigDecimal.ZERO, "submitmaxvalue",
                new BigDecimal("1000"));
        }
        save(group);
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

    /** On a horizontal group filling amounts in its currency, a bill of one line: hours 8, bonus 100. */
    protected DynamicObject horizontalBill() {
        seed("2", "1", 5);
        group.set("currencyfilltype", "2");
        group.set("sysfillcurrency", currency);
        save(group);
        DynamicObject bill = bill("1", "A");
        DynamicObject line = line(bill, emp, null, null, date("2026-01-10"));
        line.set("hours", "8");
        line.set("bonus", "100");
        return bill;
    }

    /** A bill entry (hpdi_bizdatabillent) of one item with one detail row, as a bill save stores it. */
    protected DynamicObject entry(DynamicObject bill, String code, DynamicObject item, String value, Date effective) {
        DynamicObject ent = record("hpdi_bizdatabillent", "bizdatabillid", bill.getLong("id"), "empposorgrel", emp,
            "bizdatacode", code, "originalbizdatacode", code, "currency", item == amountItem ? currency : null);
        addRow(ent, "entryentity", "bizitem", item, "value", value, "effectivedate", effective);
        return ent;
    }

    /** A bill row as the form holds it: employee, item, value and date on one line of entryentity. */
    protected static DynamicObject line(DynamicObject bill, DynamicObject emp, DynamicObject item, String value, Date effective) {
        int next = bill.getDynamicObjectCollection("entryentity").size() + 1;
        return addRow(bill, "entryentity", "empposorgrel", emp, "bizitem", item, "value", value, "effectivedate",
            effective, "bizdatacode", "C" + next);
    }

    protected static void store(DynamicObject... entries) {
        DataStore.save("hpdi_bizdatabillent", entries);
    }
}
