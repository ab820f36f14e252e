package kd.swc.hpdi.bizdata;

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
import kd.swc.hpdi.HostTestCase;

/**
 * The rows a business-data bill rests on: an org, an audited item group (vertical unless made horizontal) with a
 * decimal item and an amount item, the default business-data rule, a pay period of January 2026 and an employee.
 */
public abstract class BizDataBillFixture extends HostTestCase {

    protected DynamicObject org;
    protected DynamicObject decimalItem;
    protected DynamicObject amountItem;
    protected DynamicObject group;
    protected DynamicObject period;
    protected DynamicObject emp;
    protected DynamicObject currency;

    protected static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Seeds the base rows; modelType "1" vertical, "2" horizontal; matchRule "1" turns dimension checks off. */
    protected void seed(String modelType, String matchRule, int maxInputTime) {
        org = row("bos_org", "name", "org", "number", "O1");
        DynamicObject decimalType = row("hsbs_datatype", "id", 1010L, "number", "1010_S", "name", "decimal");
        DynamicObject amountType = row("hsbs_datatype", "id", 1020L, "number", "1020_S", "name", "amount");
        decimalItem = row("hsbs_bizitem", "number", "HOURS", "name", "hours", "enable", "1", "status", "C",
            "datatype", decimalType, "cycle", Boolean.FALSE, "maxinputtime", maxInputTime, "isminvalnull", Boolean.FALSE,
            "minvalue", java.math.BigDecimal.ZERO, "ismaxvalnull", Boolean.TRUE, "scalelimit", "2");
        amountItem = row("hsbs_bizitem", "number", "BONUS", "name", "bonus", "enable", "1", "status", "C",
            "datatype", amountType, "cycle", Boolean.FALSE, "maxinputtime", maxInputTime, "isminvalnull", Boolean.TRUE,
            "ismaxvalnull", Boolean.TRUE);
        currency = row("bd_currency", "number", "CNY", "name", "yuan", "amtprecision", 2);
        row("hsbs_bizdataobjrule", "number", "R1", "default", "1", "enable", "1", "iscurrentversion", "1",
            "matchrule", matchRule);
        DynamicObject periodType = new DynamicObject(EntityMetadataCache.getDataEntityType("hsbs_calperiodtype"));
        DynamicObjectCollection periods = periodType.getDynamicObjectCollection("entryentity");
        DynamicObject month = new DynamicObject(periods.getDynamicObjectType());
        month.set("periodnumber", "P202601");
        month.set("periodname", "2026-01");
        month.set("startdate", date("2026-01-01"));
        month.set("enddate", date("2026-01-31"));
        periods.add(month);
        kd.bos.orm.DataStore.save("hsbs_calperiodtype", new DynamicObject[] {periodType});
        group = new DynamicObject(EntityMetadataCache.getDataEntityType("hsbs_bizitemgroup"));
        group.set("calperiodtype", periodType);
        group.set("number", "G1");
        group.set("name", "group");
        group.set("status", "C");
        group.set("enable", "1");
        group.set("modeltype", modelType);
        group.set("createorg", org);
        group.set("transalarymode", "0");
        DynamicObjectCollection items = group.getDynamicObjectCollection("entryentity");
        for (DynamicObject item : new DynamicObject[] {decimalItem, amountItem}) {
            DynamicObject ent = new DynamicObject(items.getDynamicObjectType());
            ent.set("bizitem", item);
            ent.set("submitminvalue", java.math.BigDecimal.ZERO);
            ent.set("submitmaxvalue", new java.math.BigDecimal("1000"));
            items.add(ent);
        }
        kd.bos.orm.DataStore.save("hsbs_bizitemgroup", new DynamicObject[] {group});
        period = row("hsbs_calperiod", "number", "P202601", "name", "2026-01", "periodtypeid", 7L,
            "startdate", date("2026-01-01"), "enddate", date("2026-01-31"));
        DynamicObject person = row("hrpi_person", "number", "E001", "name", "Zhang");
        DynamicObject employee = row("hrpi_employee", "person", person, "empnumber", "E001");
        DynamicObject depemp = row("hrpi_depemp", "person", person, "employee", employee);
        emp = row("hrpi_empposorgrel", "person", person, "employee", employee, "depemp", depemp, "number", "E001");
        DynamicObject payroll = row("hsas_payrollgrp", "number", "PG1", "name", "payroll");
        row("hsas_salaryfile", "person", person, "employee", employee.getLong("id"), "depemp", depemp.getLong("id"),
            "payrollgroup", payroll, "iscurrentversion", "1", "status", "C", "datastatus", "1");
    }

    /** A saved bill head of the given type and status on the seeded group and period. */
    protected DynamicObject bill(String billType, String status) {
        return row("hpdi_bizdatabill", "billno", "BD-1", "billtype", billType, "billstatus", status, "handletype", "B",
            "bizitemgroup", group, "calperiod", period, "org", org, "bizdatacount", 1);
    }

    /** A stored bill entry (hpdi_bizdatabillent) of one item with one detail row. */
    protected DynamicObject entry(DynamicObject bill, String code, DynamicObject item, String value, Date effective) {
        DynamicObject ent = new DynamicObject(EntityMetadataCache.getDataEntityType("hpdi_bizdatabillent"));
        ent.set("bizdatabillid", bill.getLong("id"));
        ent.set("empposorgrel", emp);
        ent.set("bizdatacode", code);
        ent.set("originalbizdatacode", code);
        if (item == amountItem) {
            ent.set("currency", currency);
        }
        DynamicObjectCollection details = ent.getDynamicObjectCollection("entryentity");
        DynamicObject detail = new DynamicObject(details.getDynamicObjectType());
        detail.set("bizitem", item);
        detail.set("value", value);
        detail.set("effectivedate", effective);
        details.add(detail);
        return ent;
    }

    /** A bill row as the form holds it: employee, item, value and dates on one line of entryentity. */
    protected static DynamicObject line(DynamicObject bill, DynamicObject emp, DynamicObject item, String value, Date effective) {
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("entryentity");
        DynamicObject line = new DynamicObject(lines.getDynamicObjectType());
        line.set("empposorgrel", emp);
        line.set("bizitem", item);
        line.set("value", value);
        line.set("effectivedate", effective);
        line.set("bizdatacode", "C" + (lines.size() + 1));
        lines.add(line);
        return line;
    }

    /** Stores bill entries as job 1 leaves them. */
    protected static void store(DynamicObject... entries) {
        kd.bos.orm.DataStore.save("hpdi_bizdatabillent", entries);
    }

    protected static List<String> messages(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            list.add(info.getMessage());
        }
        return list;
    }
}
