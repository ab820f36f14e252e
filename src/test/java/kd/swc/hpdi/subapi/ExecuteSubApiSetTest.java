/*
 * Builds subscription SUB1, the APIs it lists or registers, and an hpdi_subapiset setting, then
 * calls executeSubApiSet with a subscription number and entity data. The returned map holds
 * success and, under data, two results keyed by API number. apiResult holds the raw rows, and
 * convertedApiResult holds the converted rows. A row whose setting has a target object becomes
 * entity objects, and the others stay maps with renamed keys. Further cases cover a common API
 * that queries an entity, incomplete input answered with a message, and the exceptions for no
 * enabled setting and for more than one.
 */
package kd.swc.hpdi.subapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.swc.hpdi.HostTestCase;

/**
 * A sub-API setting run by name (IHPDIService.executeSubApiSet): the subscription's APIs are
 * called through the other apps' services and their rows converted as the setting maps them.
 */
public class ExecuteSubApiSetTest extends HostTestCase {

    /**
     * The subscriber SUB1, which setting links each hpdi_subapiset to.
     */
    private DynamicObject sub;
    /**
     * The job of the current job relation; its id is compared with the converted row's job.
     */
    private DynamicObject job;

    /**
     * Wraps both arguments in the single map, with keys msgSubNo and entityData, that the service
     * takes.
     */
    private static Map<String, Object> run(String msgSubNo, Map<String, Object> entityData) {
        return service("IHPDIService", "executeSubApiSet", map("msgSubNo", msgSubNo, "entityData", entityData));
    }

    /**
     * Entity data for one person. The incomplete-input test sets depempId to 0 on a copy of this
     * map.
     */
    private static Map<String, Object> person(long personId) {
        return map("personId", personId, "employeeId", 12L, "comempId", 14L, "depempId", 501L);
    }

    /** The person 11 with one job relation, and subscription SUB1. */
    private void seedPerson() {
        // The subscriber's name hire is what the many-settings error message quotes.
        sub = row("hrcs_msgsubscriber", "number", "SUB1", "name", "hire");
        row("hrpi_person", "id", 11L, "name", "Zhang", "number", "E001");
        job = row("hrbd_job", "number", "J1");
        // Current job relation of person 11 with boid 70, the row the job API's listInfo call
        // should return.
        row("hrpi_empjobrel", "person", 11L, "boid", 70L, "job", job, "iscurrentversion", "1");
    }

    /** An API the HR common service lists for SUB1 (hrcs_msgsubapi), with its register row of the same id. */
    private static DynamicObject listedApi(String number, String apiType, String service, String method,
            String app, String... more) {
        // The register row is stored first so that its generated id can be reused as the id of the
        // hrcs_msgsubapi row.
        DynamicObject deploy = row("hrcs_apiregister", "number", number, "name", number);
        Object[] values = {"id", deploy.getLong("id"), "msgsubno", "SUB1", "number", number, "apitype", apiType,
            "service", service, "method", method, "bizcloud", "hrmp", "bizapp", app};
        // Appends the caller's extra key/value pairs, such as inputparam or params, after the
        // fixed ones in a single array sized for both.
        Object[] all = new Object[values.length + more.length];
        System.arraycopy(values, 0, all, 0, values.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        row("hrcs_msgsubapi", all);
        return deploy;
    }

    /** The enabled, audited setting of SUB1; each row: api, input key, its source, then output key/mapped key pairs. */
    private void setting(DynamicObject target, Object[]... apis) {
        // With enable 1 and status C the setting counts as usable for SUB1. Its entries are added
        // to the record before the final save.
        DynamicObject set = record("hpdi_subapiset", "msgsubscriber", sub, "enable", "1", "status", "C");
        for (Object[] api : apis) {
            // Only the first API row converts, and only when a target is given; later rows get a
            // null target. api == apis[0] compares references, so it holds only for the first
            // array passed.
            DynamicObject entry = addRow(set, "entryentity", "apideploy", api[0], "isconvertobject",
                target != null && api == apis[0], "targetobject", api == apis[0] ? target : null);
            addRow(entry, "inputsubentryentity", "fieldkey", api[1], "fieldsource", api[2]);
            // Output pairs start at index 3, and the elements after the source must come in pairs.
            // With {jobApi, "person", "personId", "job", "job", "boid", "boid"}, i takes 3 and
            // then 5, mapping job to job and boid to boid.
            for (int i = 3; i < api.length; i += 2) {
                addRow(entry, "outputsubentryentity", "apifieldkey", api[i], "mapfieldkey", api[i + 1]);
            }
        }
        save(set);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void callsTheSubscribedApisAndConvertsTheirRows() {
        seedPerson();
        // Input template: the entity key gets its default from String.format, while id, person and
        // owner have no default.
        String args = "[{\"key\":\"entity\",\"default\":\"%s\"},{\"key\":\"id\"},{\"key\":\"person\"},{\"key\":\"owner\"}]";
        DynamicObject jobApi = listedApi("API1", "0", "IHRPIPersonSyncService", "listInfo", "hrpi",
            "inputparam", String.format(args, "hrpi_empjobrel"));
        // API2 is not listed by the HR common service: its description comes from the API register
        DynamicObject cloud = row("bos_devportal_bizcloud", "number", "HRMP");
        DynamicObject app = row("bos_devportal_bizapp", "number", "HRPI");
        DynamicObject personApi = row("hrcs_apiregister", "number", "API2", "name", "Person", "bizcloud", cloud,
            "bizapp", app);
        // The full description is stored as XML, with the register id, type, service, method and
        // the input parameters in a CDATA block.
        personApi.set("xmldesc", "<Api><Id>" + personApi.getLong("id") + "</Id><Number>API2</Number><Name>Person</Name>"
            + "<ApiType>0</ApiType><Service>IHRPIPersonSyncService</Service><Method>listInfo</Method>"
            + "<InputParam><![CDATA[" + String.format(args, "hrpi_person") + "]]></InputParam></Api>");
        save(personApi);
        DynamicObject target = row("bos_entityobject", "number", "hrpi_empjobrel");
        // API1 converts to hrpi_empjobrel, takes its person input from personId and outputs job
        // and boid. API2 takes id from personId and renames name to personname.
        setting(target, new Object[] {jobApi, "person", "personId", "job", "job", "boid", "boid"},
            new Object[] {personApi, "id", "personId", "name", "personname"});

        // Runs for person 11, the person the seeded job relation and name Zhang belong to.
        Map<String, Object> result = run("SUB1", person(11L));

        assertEquals(Boolean.TRUE, result.get("success"));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        Map<String, List<Map<String, Object>>> apiResult = (Map<String, List<Map<String, Object>>>) data.get("apiResult");
        // Both API numbers appear in the raw results.
        assertEquals(2, apiResult.size());
        assertEquals("Zhang", apiResult.get("API2").get(0).get("name"));
        Map<String, Object> converted = (Map<String, Object>) data.get("convertedApiResult");
        // The converted rows of the target API are hrpi_empjobrel objects carrying the mapped job
        // id and boid 70.
        List<DynamicObject> jobs = (List<DynamicObject>) converted.get("API1");
        assertEquals("hrpi_empjobrel", jobs.get(0).getDataEntityType().getName());
        assertEquals(job.getLong("id"), jobs.get(0).getLong("job"));
        assertEquals(70L, jobs.get(0).getLong("boid"));
        // The API without a target keeps map rows, with name replaced by personname rather than
        // copied.
        List<Map<String, Object>> persons = (List<Map<String, Object>>) converted.get("API2");
        assertEquals("Zhang", persons.get(0).get("personname"));
        // The original key name is gone from the converted map.
        assertFalse(persons.get(0).containsKey("name"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCommonPersonApiQueriesItsEntityByTheMappedSources() {
        seedPerson();
        // A second person, so the query has to select id 13 from the entity data instead of
        // returning every person.
        row("hrpi_person", "id", 13L, "name", "Li", "number", "E002");
        // apitype 1 with IHRCSApiDataService.query. params holds the key id with an empty value,
        // which the mapped source personId fills.
        DynamicObject api = listedApi("API3", "1", "IHRCSApiDataService", "query", "hrcs",
            "params", "{\"id\":\"\"}");
        // The register row's entity names hrpi_person as the object to query.
        api.set("entity", "hrpi_person");
        save(api);
        setting(null, new Object[] {api, "id", "personId"});

        Map<String, Object> data = (Map<String, Object>) run("SUB1", person(13L)).get("data");

        List<Map<String, Object>> rows = ((Map<String, List<Map<String, Object>>>) data.get("apiResult")).get("API3");
        // Exactly one row comes back: person 13, named Li.
        assertEquals(1, rows.size());
        assertEquals("Li", rows.get(0).get("name"));
    }

    @Test
    public void incompleteInputIsAnsweredWithAMessage() {
        Map<String, Object> noEmployee = person(11L);
        // depempId 0 counts as incomplete and yields the same message as null entity data.
        noEmployee.put("depempId", 0L);
        // Each call returns success false with a message that requires msgSubNo and entityData;
        // neither call throws.
        for (Map<String, Object> result : new Map[] {run("SUB1", null), run("SUB1", noEmployee)}) {
            assertEquals(Boolean.FALSE, result.get("success"));
            assertTrue(String.valueOf(result.get("msg")).contains("must contain 'msgSubNo' and 'entityData'"));
        }
    }

    @Test
    public void aSubscriptionNeedsExactlyOneEnabledSetting() {
        seedPerson();
        // With no setting for SUB1, the service throws KDBizException instead of returning a
        // result, and fail() catches a missing throw.
        try {
            run("SUB1", person(11L));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("没有匹配到可用的协作API参数配置"));
        }
        // Two enabled settings for the same subscription make the lookup ambiguous. The message
        // then names the business event hire.
        setting(null, new Object[] {row("hrcs_apiregister", "number", "A"), "id", "personId"});
        setting(null, new Object[] {row("hrcs_apiregister", "number", "B"), "id", "personId"});
        try {
            run("SUB1", person(11L));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("已订阅业务事件“hire”存在多个可用的协作API参数配置"));
        }
    }
}
