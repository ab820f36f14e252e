package kd.swc.hpdi.msgreceive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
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
        DataStore.save("hpdi_taskrule", new DynamicObject[] {rule});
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
        DynamicObject set = new DynamicObject(EntityMetadataCache.getDataEntityType("hpdi_subapiset"));
        set.set("msgsubscriber", sub);
        set.set("enable", "1");
        set.set("status", "C");
        DynamicObjectCollection entries = set.getDynamicObjectCollection("entryentity");
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entry.set("apideploy", deploy);
        DynamicObjectCollection inputs = entry.getDynamicObjectCollection("inputsubentryentity");
        DynamicObject input = new DynamicObject(inputs.getDynamicObjectType());
        input.set("fieldkey", "id");
        input.set("fieldsource", "personId");
        inputs.add(input);
        entries.add(entry);
        DataStore.save("hpdi_subapiset", new DynamicObject[] {set});
        row("hrpi_person", "id", 11L, "name", "Zhang", "number", "E001", "iscurrentversion", "1");
    }

    private DynamicObject taskRule(String current, DynamicObject sub, boolean manualVerify) {
        DynamicObject tr = new DynamicObject(EntityMetadataCache.getDataEntityType("hpdi_taskrule"));
        tr.set("number", "TR1");
        tr.set("name", "rule 1");
        tr.set("createorg", bu);
        tr.set("msgsubscriber", sub);
        tr.set("status", "C");
        tr.set("enable", "1");
        tr.set("iscurrentversion", current);
        DynamicObject entry = new DynamicObject(tr.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        entry.set("collaruletype", "hpdi_collarulesal");
        entry.set("collarule", collaRule);
        entry.set("ismanualverify", manualVerify);
        tr.getDynamicObjectCollection("entryentity").add(entry);
        DataStore.save("hpdi_taskrule", new DynamicObject[] {tr});
        return tr;
    }

    static DynamicObject[] tasksOf(DynamicObject msg) {
        return DataStore.query("hpdi_taskcenter",
            new QFilter[] {new QFilter("orgmsgrecvcenter", "=", msg.getPkValue())}, null, 0, 0);
    }
}
