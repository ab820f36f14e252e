package kd.swc.hpdi.msgreceive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.HostTestCase;

/**
 * Rows a collaboration message needs: an HR BU that manages department 601 (where depemp 501 works,
 * business type 1020), a payroll colla rule and a task rule of that BU on subscription SUB1, with its version.
 */
abstract class CollaMsgFixture extends HostTestCase {

    static final String CONTENT = "{\"billNo\":\"B1\",\"flowType\":\"1\",\"data\":[{\"personId\":11,\"employeeId\":12,"
        + "\"depempId\":501,\"comempId\":14}]}";

    DynamicObject bu;
    DynamicObject collaRule;
    DynamicObject rule;
    DynamicObject sub;

    void seedRule(boolean manualVerify) {
        bu = row("bos_org", "number", "BU1", "name", "HR BU");
        row("hrpi_empposorgrel", "depemp", 501L, "adminorg", 601L, "iscurrentversion", "1");
        row("hrpi_depemp", "id", 501L, "adminorg", 601L, "iscurrentversion", "1");
        row("hrcs_manageempstrategy", "adminorg", 601L, "businesstype", 1020L, "hrbu", bu.getLong("id"));
        collaRule = row("hpdi_collarulesal", "number", "CR1", "status", "C", "enable", "1");
        sub = row("hrcs_msgsubscriber", "number", "SUB1", "name", "hire", "msgsubno", "SUB1");
        DynamicObject version = taskRule("0", sub, manualVerify);
        rule = taskRule("1", sub, manualVerify);
        rule.set("sourcevid", version.getLong("id"));
        save(rule);
    }

    /**
     * The subscription's API (the person record of the message, read through hrpi listInfo) and its
     * enabled parameter setting (hpdi_subapiset) that feeds the message's personId to it.
     */
    void seedSubscribedApi() {
        DynamicObject deploy = row("hrcs_apiregister", "number", "API1");
        row("hrcs_msgsubapi", "id", deploy.getLong("id"), "msgsubno", "SUB1", "number", "API1", "apitype", "0",
            "service", "IHRPIPersonSyncService", "method", "listInfo", "bizcloud", "hrmp", "bizapp", "hrpi",
            "inputparam", "[{\"key\":\"entity\",\"default\":\"hrpi_person\"},{\"key\":\"id\"},{\"key\":\"person\"},"
                + "{\"key\":\"owner\"}]");
        DynamicObject set = record("hpdi_subapiset", "msgsubscriber", sub, "enable", "1", "status", "C");
        addRow(addRow(set, "entryentity", "apideploy", deploy), "inputsubentryentity", "fieldkey", "id",
            "fieldsource", "personId");
        save(set);
        row("hrpi_person", "id", 11L, "name", "Zhang", "number", "E001", "iscurrentversion", "1");
    }

    private DynamicObject taskRule(String current, DynamicObject sub, boolean manualVerify) {
        DynamicObject tr = record("hpdi_taskrule", "number", "TR1", "name", "rule 1", "createorg", bu, "msgsubscriber", sub,
            "status", "C", "enable", "1", "iscurrentversion", current);
        addRow(tr, "entryentity", "collaruletype", "hpdi_collarulesal", "collarule", collaRule, "ismanualverify",
            manualVerify);
        return save(tr);
    }

    static DynamicObject[] tasksOf(DynamicObject msg) {
        return query("hpdi_taskcenter", "orgmsgrecvcenter", msg.getPkValue());
    }
}
